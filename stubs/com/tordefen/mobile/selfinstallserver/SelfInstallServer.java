/*
 * Plain stand-in of the OBD self-install portal (compatibility lists and fitting images at
 * OBD_API_URL, installations at OBD_SDP_URL) and of the support log upload (Logger.serverUrl).
 * The real servers register and watch dongles; they are not rebuilt here. This small HTTP server on
 * 127.0.0.1 answers the requests that the OBD-E and BFD wizards and Logger.sendLog make, with the
 * fields they read:
 *   /portal/...  brand and model lists, fitting types and their images (a plain PNG each)
 *   /sdp/{contract}/installation?serialNumber=S  GET: 204, or 200 with the open installation;
 *                                                POST: opens an installation ("to_plug")
 *   /sdp/{contract}/installation/{correlationId} GET: the status; each call moves the installation one
 *                                                step on, to "wait_activation", or to "error" with its
 *                                                failures for a dongle listed in FAILURES
 *   /log  POST: keeps the last log sent.
 * Manual run: java -cp target/classes com.tordefen.mobile.selfinstallserver.SelfInstallServer [port]
 * (port 8099, the one the app's settings name).
 */
package com.tordefen.mobile.selfinstallserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class SelfInstallServer {

    /** Brand id, brand name and its models (id, name), as the compatibility portal lists them. */
    private static final String[][] BRANDS = {
            {"12", "Fiat", "120", "Panda", "121", "Tipo"},
            {"15", "Ford", "150", "Focus", "151", "Fiesta"},
    };
    private static final String[] STEPS = {"to_plug", "key_on", "wait_activation"};
    /** Dongles whose installation fails, with the failures the portal reports. */
    private static final Map<String, String> FAILURES = new HashMap<>();

    static {
        FAILURES.put("2033000009", "dongle_not_detected");
    }

    private static SelfInstallServer running;

    private final HttpServer server;
    private final Map<String, Installation> installations = new HashMap<>();
    private int lastId;
    /** The query and body of the last log sent to /log. */
    public volatile String lastLogQuery, lastLog;

    private static class Installation {
        String correlationId, serialNumber;
        int step;
    }

    private SelfInstallServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The server of this process, started on the given port (0: any free one) at the first call. */
    public static synchronized SelfInstallServer start(int port) throws IOException {
        if (running == null)
            running = new SelfInstallServer(port);
        return running;
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public static void main(String[] args) throws IOException {
        SelfInstallServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8099);
        System.out.println("Self-install portal and log upload at " + s.url("/"));
    }

    private void handle(HttpExchange ex) throws IOException {
        String[] p = ex.getRequestURI().getPath().substring(1).split("/");
        String query = ex.getRequestURI().getRawQuery();
        byte[] body = readAll(ex.getRequestBody());
        String method = ex.getRequestMethod();
        try {
            if (p[0].equals("log")) {
                lastLogQuery = query;
                lastLog = new String(body, StandardCharsets.UTF_8);
                reply(ex, 200, "text/plain", "OK".getBytes());
            } else if (p[0].equals("portal")) {
                portal(ex, p, new String(body, StandardCharsets.UTF_8));
            } else if (p[0].equals("sdp") && p.length >= 3 && p[2].equals("installation")) {
                sdp(ex, method, p, query);
            } else {
                reply(ex, 404, "text/plain", new byte[0]);
            }
        } catch (RuntimeException e) {
            reply(ex, 500, "text/plain", String.valueOf(e).getBytes());
        }
    }

    private void portal(HttpExchange ex, String[] p, String body) throws IOException {
        String what = p[1];
        if (what.equals("validatedBrandList")) {
            StringBuilder list = new StringBuilder();
            for (String[] b : BRANDS)
                list.append(list.length() > 0 ? "," : "").append(item(b[0], b[1]));
            json(ex, "{\"validatedBrandList\":{\"brandList\":[" + list + "]}}");
        } else if (what.equals("validatedModelList")) {
            StringBuilder list = new StringBuilder();
            for (String[] b : BRANDS)
                if (b[0].equals(p[p.length - 1]))
                    for (int i = 2; i < b.length; i += 2)
                        list.append(list.length() > 0 ? "," : "").append(item(b[i], b[i + 1]));
            json(ex, "{\"validatedModelList\":{\"modelList\":[" + list + "]}}");
        } else if (what.equals("validatedFittingTypeList") && p[2].equals("imageLink")) {
            png(ex, p[3]);
        } else if (what.equals("validatedFittingTypeList")) {
            String model = body.replaceAll(".*\"modelId\"\\s*:\\s*\"([^\"]*)\".*", "$1");
            json(ex, "{\"fittingTypeValidationResultList\":{\"fittingTypeValidationResultList\":[{\"images\":{\"imageList\":["
                    + "{\"id\":\"" + model + "-1\"},{\"id\":\"" + model + "-2\"}]}}]}}");
        } else if (what.equals("model")) {
            String model = p[2];
            json(ex, "{\"validation\":{\"coverLessImageId\":\"" + model + "-1\",\"dongleImageId\":\"" + model + "-2\"}}");
        } else if (what.equals("image")) {
            png(ex, p[2]);
        } else {
            reply(ex, 404, "text/plain", new byte[0]);
        }
    }

    private synchronized void sdp(HttpExchange ex, String method, String[] p, String query) throws IOException {
        String contract = p[1];
        if (p.length == 4) {
            Installation inst = installations.get(contract);
            if (inst == null || !inst.correlationId.equals(p[3])) {
                reply(ex, 404, "text/plain", new byte[0]);
                return;
            }
            inst.step++;
            json(ex, status(inst));
            return;
        }
        String serial = query != null && query.startsWith("serialNumber=") ? query.substring(13) : null;
        if (method.equals("POST")) {
            Installation inst = new Installation();
            inst.correlationId = "corr-" + (++lastId);
            inst.serialNumber = serial;
            installations.put(contract, inst);
            json(ex, status(inst));
        } else {
            Installation inst = installations.get(contract);
            if (inst == null || !inst.serialNumber.equals(serial))
                reply(ex, 204, "text/plain", new byte[0]);
            else
                json(ex, status(inst));
        }
    }

    private static String status(Installation inst) {
        String failure = FAILURES.get(inst.serialNumber);
        String status = STEPS[Math.min(inst.step, STEPS.length - 1)];
        String failures = "";
        if (failure != null && inst.step > 0) {
            status = "error";
            failures = ",\"failures\":[\"" + failure + "\"]";
        }
        return "{\"correlationId\":\"" + inst.correlationId + "\",\"serialNumber\":\"" + inst.serialNumber
                + "\",\"status\":\"" + status + "\"" + failures + "}";
    }

    private static String item(String id, String description) {
        return "{\"id\":\"" + id + "\",\"description\":\"" + description + "\"}";
    }

    /** A plain placeholder image, one solid colour per image id. */
    private static void png(HttpExchange ex, String id) throws IOException {
        BufferedImage img = new BufferedImage(160, 100, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(id.hashCode() & 0x7f7f7f));
        g.fillRect(0, 0, 160, 100);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        reply(ex, 200, "image/png", out.toByteArray());
    }

    private static void json(HttpExchange ex, String json) throws IOException {
        reply(ex, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, code == 204 || body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            if (code != 204 && body.length > 0)
                out.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; )
            out.write(buf, 0, n);
        return out.toByteArray();
    }
}
