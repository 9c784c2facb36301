/*
 * Stand-in for com.github.kevinsawicki.http.HttpsRequest, which the served http-request 6.0 does
 * not hold. A thin wrapper that hands every call on to that library's HttpRequest, with only the
 * members the app calls (trip report maps and roads, OBD self-install wizards).
 */
package com.github.kevinsawicki.http;

import java.io.OutputStream;

public class HttpsRequest {

    private final HttpRequest request;

    public HttpsRequest(String url, String method) {
        request = new HttpRequest(url, method);
    }

    public static HttpsRequest get(String url) {
        return new HttpsRequest(url, HttpRequest.METHOD_GET);
    }

    public HttpsRequest connectTimeout(int timeout) {
        request.connectTimeout(timeout);
        return this;
    }

    public HttpsRequest readTimeout(int timeout) {
        request.readTimeout(timeout);
        return this;
    }

    public HttpsRequest header(String name, String value) {
        request.header(name, value);
        return this;
    }

    public HttpsRequest basic(String name, String password) {
        request.basic(name, password);
        return this;
    }

    public HttpsRequest acceptJson() {
        request.acceptJson();
        return this;
    }

    public HttpsRequest contentType(String contentType) {
        request.contentType(contentType);
        return this;
    }

    public HttpsRequest send(String body) {
        request.send(body);
        return this;
    }

    public HttpsRequest receive(OutputStream output) {
        request.receive(output);
        return this;
    }

    public int code() {
        return request.code();
    }

    public boolean ok() {
        return request.ok();
    }

    public String body() {
        return request.body();
    }

    public byte[] bytes() {
        return request.bytes();
    }
}
