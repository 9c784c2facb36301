/*
 * Guides the user through installing an OBD device, as a retained fragment whose ViewFlipper shows
 * one of five screens indexed by the STEP constants. Blocking network work runs on plain threads:
 * they look up or create the server-side installation, download fitting images and poll the
 * installation status. Results come back as sticky EventBus events, which are delivered on the
 * main thread while the fragment is resumed, or as Runnables posted through the handler. The
 * volatile aborted and stopInstallation flags end the polling loop. The status and currentScreen
 * fields decide which screen and texts are shown, and an "activated" status reloads contracts
 * before moving to the navigation module.
 */
package com.tordefen.mobile.obdwizardmodule;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.tordefen.mobile.appframework.AppConfiguration;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.appframework.events.AppEvent;
import com.tordefen.mobile.appframework.ui.AppToolbar;
import com.tordefen.mobile.appframework.ui.CobraBaseActivity;
import com.tordefen.mobile.appframework.ui.CobraBaseFragment;
import com.tordefen.mobile.appframework.ui.CobraDialogFragment;
import com.tordefen.mobile.appframework.ui.CobraUIModule;
import com.tordefen.mobile.cobraserverlibrary.CobraNetworkException;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;
import com.tordefen.mobile.shared.logger.Logger;
import com.github.kevinsawicki.http.HttpRequest;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONObject;

public class OBDEWizardFragment extends CobraBaseFragment {

    /**
     * Main-thread Handler that holds this fragment weakly. Background threads post UI work through
     * it, and message 999 starts the delayed navigation to the login module in handleMessage.
     */
    protected BaseFragmentHandler handler;
    View rootView;
    /**
     * Index of the child shown in viewFlipper. The STEP constants are used directly as child
     * indices, so the layout's children must be in the order 0 to 4.
     */
    int currentScreen = 0;
    /**
     * Replaced in onCreate by the configured type. SELF_INSTALL_V3 switches the image API, the
     * resource names (the "_v3" suffix) and some button visibility.
     */
    int selfInstallVersion = AppConfiguration.SELF_INSTALL_V2;
    private static final int STEP_FIRST_SCREEN = 0;
    private static final int STEP_SECOND_SCREEN = 1;
    private static final int STEP_CHECK_CONNECTION_SCREEN = 2;
    private static final int STEP_EVERYTHING_OK_SCREEN = 3;
    private static final int STEP_CONNECTION_ERROR_SCREEN = 4;
    private TextView txtTitle, txtMessage, txtErrorCode, txtDiagProgressMessage, txtDiagProgressTitle, txtOKMessage;
    private ProgressBar diagProgressBar;
    private ImageView ivStep;
    private ViewPager imagePager;
    private ViewFlipper viewFlipper;
    private Timer cdTimer;
    /**
     * Suffix appended to resource names such as "obde_res1", "obde_proc_title_1" and
     * "obde_proc_text_1". It starts at 2, goBackProcedure and goForwardProcedure keep it within
     * 2..3, and Try Again resets it to 2.
     */
    private int subStep = 2;
    /**
     * Written on the main thread and read by the polling and progress threads, hence volatile. The
     * aborted flag ends both the polling loop and the startWait loop, while stopInstallation ends
     * only the polling loop.
     */
    private volatile boolean aborted = false, stopInstallation = false;
    /**
     * 120000 ms. It is used as the progress bar maximum and the loop bound in startWait, and the
     * cast to int does not overflow.
     */
    public static final long INSTALL_TIMEOUT = 2 * 60 * 1000;
    private Button abortButton;
    /**
     * Makes the first activateScreen call after onCreateView switch the freshly inflated flipper,
     * even when the retained currentScreen equals the requested screen.
     */
    private boolean firstLaunch = true;
    /**
     * Server id of the installation, taken from the retrieve or create response and placed in the
     * getInstallationStatus URL. It is null until one of those responses arrives.
     */
    private String correlationId = null;
    /**
     * Last polling JSON whose status was error or outdated. On the non-V3 error screen its
     * "failures" array is turned into error text.
     */
    private JSONObject errObject;
    /**
     * Last normalized, lowercased installation status. It is compared with each new status to
     * detect a change and is used to build resource names such as "install_status_" + status.
     */
    private String status;
    /**
     * Set by Try Again, so that the next Proceed tap creates a new installation instead of looking
     * up an existing one. The Proceed handler clears it.
     */
    private boolean isRetryAfterError = false;
    private boolean useMock = false;

    /**
     * Retaining the instance keeps fields such as currentScreen, status and correlationId across
     * configuration changes while onCreateView rebuilds the views. The options menu flag routes
     * the home button to onOptionsItemSelected.
     */
    public OBDEWizardFragment() {
        super();
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    /**
     * Called by BaseFragmentHandler for every message, but only what == 999 is acted on. After a
     * 500 ms delay the stored password is cleared and the login module's activity is started. If
     * anything in that block throws, the activity is only finished.
     */
    public void handleMessage(final Message msg) {
        if (msg.what == 999) {
            //Navigate away
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    appConfig().getNavigationModuleName();
                    try {
                        getCurrentContract();
                        Prefs.getAppPrefs().setPassword(null).save();
                        CobraUIModule nextModule = appLib.getModuleWithName(appConfig().getLoginModuleName());
                        Intent i = new Intent(getActivity(), nextModule.getActivityClass());
                        // CLEAR_TOP together with NEW_TASK starts the login activity with the
                        // activities above it cleared, and this activity is finished as well.
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        startActivity(i);
                        getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        getActivity().finish();
                    } catch (Exception e) {
                        Logger.error("Error launching Navigation Module", e);
                        getActivity().finish();
                    }
                }
            }, 500);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The handler is created here, so nothing may post through it before onCreate has run.
        super.onCreate(savedInstanceState);
        handler = new BaseFragmentHandler(this);
        selfInstallVersion = appConfig().selfInstallType;
    }

    /**
     * Delivered on the main thread by EventBus. Removing the sticky copy stops the same event from
     * being delivered again when registerSticky runs in the next onResume.
     */
    public void onEventMainThread(final InstallationEvent e) {
        Logger.debug("Ricevuto evento:" + e + " source:" + e.getSource());
        EventBus.getDefault().removeStickyEvent(e);
        viewFlipper.setVisibility(View.VISIBLE);
        // Acts only while the first screen is showing. A newly created installation fetches the
        // images, and that fetch always ends on the second screen. An installation that already
        // exists (resumed) skips straight to the check screen, which starts polling.
        if (e.getSource() != null) {
            if (currentScreen == STEP_FIRST_SCREEN) {
                if (!e.resumed) {
                    // retrieveImage performs blocking HTTP calls, so it runs on its own thread and
                    // posts its view changes back through the handler.
                    new Thread() {
                        @Override
                        public void run() {
                            retrieveImage();
                        }
                    }.start();
                } else {
                    //se si rientra nella prima schermata perchè gia presente una installazione si passa a checkConnection
                    dismissDefaultProgressDialog();
                    activateScreen(STEP_CHECK_CONNECTION_SCREEN);
                }
            }
            return;
        }
        //creato new installation, inizio polling
        if (e.getSource() != null && currentScreen == STEP_CHECK_CONNECTION_SCREEN) {
            aborted = false;
            stopInstallation = false;
            checkInstallation();
        }

        // An event with no source or with an error stops polling and shows the error screen.
        if (e.getSource() == null || e.getError() != null) {
            stopInstallation = true;
            activateScreen(STEP_CONNECTION_ERROR_SCREEN);
        }

    }

    /**
     * Parses the status JSON, normalizes the status, picks the message and title strings by
     * resource name, and then branches by status. For example, with V3 and status "key_on" it
     * looks up "install_status_key_on_v3". When that resource is missing, the message falls back
     * to the raw status and the title to install_title_to_plug. Terminal statuses set
     * stopInstallation, which ends the polling thread after its current sleep.
     */
    public void managePollingEvent(final InstallationPollingEvent e) {
        if (e == null || e.getSource() == null)
            return;
        Logger.debug("Managing polling event:" + e.getSource());
        try {
            String sv = "";
            // V3 resource names carry this suffix. Every other version uses the bare name.
            if (selfInstallVersion == AppConfiguration.SELF_INSTALL_V3)
                sv = "_v3";
            JSONObject stat = new JSONObject(e.getSource().toString());
            // optString yields "" when "status" is absent, so toLowerCase cannot fail here. An
            // empty status falls through to the default branch, which only updates the text.
            String newStatus = stat.optString("status").toLowerCase();
            if (useMock && "wait_activation".equalsIgnoreCase(newStatus)) {
                if ("keep_key_off".equalsIgnoreCase(status)) {
                    //ritornare un valoore
                    newStatus = "diag_error";
                }

                if ("diag_error".equalsIgnoreCase(status)) {
                    //ritornare un valoore
                    newStatus = "error";
                }
            }

            //flag di cambiamento del messaggio
            boolean changeStatusText = false;
            //normalizzare valori di key on off
            if ("to_key_on".equals(newStatus)) {
                newStatus = "key_on";
            } else if ("to_key_off".equals(newStatus)) {
                newStatus = "key_off";
            }

            // True only when the normalized status differs from the previous one. This flag
            // chooses the longer text delay below.
            if (!newStatus.equalsIgnoreCase(status)) {
                status = newStatus;
                changeStatusText = true;
            }

            // getIdentifier returns 0 when no string of that name exists, and the check below
            // relies on that.
            int id = getResources().getIdentifier("install_status_" + status + sv, "string", getActivity().getPackageName());
            String msg = status;
            if (id != 0) {
                msg = getString(id);
            }

            id = getResources().getIdentifier("install_title_" + status + sv, "string", getActivity().getPackageName());
            String title = getString(R.string.install_title_to_plug);
            if (id != 0) {
                title = getString(id);
            }

            // Both error and outdated stop polling and keep the JSON for the error screen. The
            // screen switch is posted only while the fragment is resumed.
            if ("error".equalsIgnoreCase(status)
                    || "outdated".equalsIgnoreCase(status)) {
                //in caso di errore darlo alla view del messaggio di errore
                stopInstallation = true;
                errObject = stat;
                if (isResumed())
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            activateScreen(STEP_CONNECTION_ERROR_SCREEN, true);
                        }
                    });
            } else if ("diag_error".equalsIgnoreCase(status)) {
                if (isResumed())
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            activateScreen(STEP_EVERYTHING_OK_SCREEN, true);
                        }
                    });
            } else if ("wait_activation".equalsIgnoreCase(status)) {
                // wait_activation ends polling and shows the OK screen, whose V3 text is chosen
                // from the status.
                stopInstallation = true;
                if (isResumed())
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            activateScreen(STEP_EVERYTHING_OK_SCREEN, true);
                        }
                    });
            } else if ("activated".equalsIgnoreCase(status)) {
                //in caso di contratt attivato verificare che la data sia valorizzata poi restituire al layout
                stopInstallation = true;
                if (isResumed())
                    checkContractActivation();
            } else {
                // The default branch only updates the progress texts, after 500 ms. When the
                // status has just changed to key_on or key_off the delay is 15000 ms instead. For
                // example, a first key_on report shows 15 s later, and a repeated key_on shows 0.5
                // s later.
                long delay = 500;
                if ("key_on".equalsIgnoreCase(status) && changeStatusText) {
                    delay = 15000;
                }
                if ("key_off".equalsIgnoreCase(status) && changeStatusText) {
                    delay = 15000;
                }
                final String finalMsg = msg;
                final String finalTitle = title;
                txtDiagProgressMessage.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again when the Runnable runs, because the fragment may have
                        // paused during the delay.
                        if (isResumed()) {
                            txtDiagProgressMessage.setText(finalMsg);
                            txtDiagProgressTitle.setText(finalTitle);
                        }
                    }
                }, delay);
            }
        } catch (Exception ex) {
            // A parse or resource failure is logged and its text replaces the progress message.
            Logger.error("MCC", ex, "Error", new Object[0]);
            txtDiagProgressMessage.setText(ex.toString());

        }
    }

    /**
     * Removes the sticky copy so a later registerSticky does not replay it, then defers handling
     * by 500 ms through the handler.
     */
    public void onEventMainThread(final InstallationPollingEvent e) {
        Logger.debug("Received polling:" + e + " source:" + e.getSource());
        EventBus.getDefault().removeStickyEvent(e);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                managePollingEvent(e);
            }
        }, 500);
    }

    /**
     * Shows the dialog with request code 335 only while the status is to_plug and the fragment is
     * resumed. Any other status cancels and clears cdTimer if one exists.
     */
    public void showInstallPopup() {
        if ("to_plug".equalsIgnoreCase(status)) {
            if (isResumed()) {

                buildAlertDialog(
                        335,
                        getString(R.string.info),
                        getString(R.string.auto_install_not_started),
                        getString(R.string.bt_ok),
                        true).show(getFragmentManager(), "install_popup");

            }
        } else {
            if (cdTimer != null) {
                cdTimer.cancel();
                cdTimer.purge();
                cdTimer = null;
            }
        }
    }

    /**
     * Carica l'immagine relativa al modello della vettura selezionato
     */
    public void retrieveImage() {
        // Runs on a background thread. The lookup goes brand list, then model list, then fitting
        // types, then image downloads, and each step proceeds only when the previous one found a
        // case-insensitive description match. Whatever happens, the finally block moves the wizard
        // to the second screen.
        if (selfInstallVersion == AppConfiguration.SELF_INSTALL_V3) {
            retrieveImageV3();
            return;
        }
        // Maps country of service to market. For example, "IE" gives "VA_UK", while a code missing
        // from the map, or a null or empty country, gives "VA_INTERNATIONAL".
        HashMap<String, String> marketMap = new HashMap<String, String>();
        marketMap.put("IT", "COBRA_IT");
        marketMap.put("SK", "COBRA_SK");
        marketMap.put("FR", "VA_FRANCE");
        marketMap.put("BR", "VA_BRASIL");
        marketMap.put("GB", "VA_UK");
        marketMap.put("IE", "VA_UK");
        marketMap.put("MT", "VA_UK");
        String countryOfService = getCurrentContract().countryOfService;
        String market = "VA_INTERNATIONAL";
        if (countryOfService != null && countryOfService.length() > 0) {
            market = marketMap.get(countryOfService);
            if (market == null)
                market = "VA_INTERNATIONAL";
        }
        Logger.debug("Avvio retrieveImage");
        try {
            String brand = getCurrentContract().asset.maker;
            String model = getCurrentContract().asset.model;
            String selfInstallType = "OBD_EMBEDDED";
            if (useMock) {
                brand = "ALFA ROMEO";
                model = "147";
                selfInstallType = "OBD_1X";
            }
            String baseUrl = CobraServerLibrary.getInstance().OBD_API_URL;
            String apiKey = CobraServerLibrary.getInstance().OBD_APIKEY;
            HttpRequest request = null;
            // GET with the apikey header. body() sends the request and blocks until the whole
            // response has been read.
            request = new HttpRequest(baseUrl + "validatedBrandList/market/" + market + "/obd/" + selfInstallType, "GET").header("apikey", apiKey);
            JSONObject resp = new JSONObject(request.body());
            Logger.debug("brandList:" + resp.toString());
            JSONArray brands = resp.getJSONObject("validatedBrandList").getJSONArray("brandList");
            //trovare la marca dalla lista
            String brandId = null;
            if (brands.length() > 0) {
                // The first brand whose description equals the contract maker, ignoring case,
                // wins. If none matches, brandId stays null and only the finally block's screen
                // change happens.
                for (int i = 0; i < brands.length(); i++) {
                    JSONObject brandObj = brands.getJSONObject(i);
                    if (brand.equalsIgnoreCase(brandObj.optString("description"))) {
                        //se ha trovato un match uscire dal loop
                        brandId = brandObj.optString("id");
                        break;
                    }
                }
            }
            if (brandId != null) {
                //trovata la marca, cercare la lista di modelli
                request = new HttpRequest(baseUrl + "validatedModelList/obd/" + selfInstallType + "/brand/" + brandId, "GET").header("apikey", apiKey);
                resp = new JSONObject(request.body());
                Logger.debug("modelList:" + resp.toString());
                // optJSONObject and optJSONArray return null instead of throwing, so a missing key
                // makes the next call throw, and the outer catch handles it.
                JSONArray models = resp.optJSONObject("validatedModelList").optJSONArray("modelList");
                //estrarre il modello
                String modelId = null;
                if (models.length() > 0) {
                    for (int i = 0; i < models.length(); i++) {
                        JSONObject modelObj = models.getJSONObject(i);
                        if (model.equalsIgnoreCase(modelObj.optString("description"))) {
                            //se ha trovato un match uscire dal loop
                            modelId = modelObj.optString("id");
                            break;
                        }
                    }
                }
                if (modelId != null) {
                    //trovato il modello, cercare la lista di tatting relativa brand-model
                    request = new HttpRequest(baseUrl + "validatedFittingTypeList/market/" + market, "POST").header("apikey", apiKey);
                    request.acceptJson();
                    request.contentType("application/json");
                    // The JSON body is built by string concatenation from the type code and the
                    // two matched ids.
                    request.send("{\"obdCode\":\"" + selfInstallType + "\",\"brandId\":\"" + brandId + "\", \"modelId\":\"" + modelId + "\"}");
                    resp = new JSONObject(request.body());
                    Logger.debug("fitting type:" + resp.toString());

                    //estrarre la lista delle immagini
                    JSONArray images = resp.getJSONObject("fittingTypeValidationResultList").getJSONArray("fittingTypeValidationResultList").getJSONObject(0).getJSONObject("images").getJSONArray("imageList");
                    int len = images.length();
                    final String[] imageIds = new String[len];
                    final Bitmap[] imageBitmaps = new Bitmap[len];
                    for (int i = 0; i < len; i++) {
                        imageIds[i] = images.getJSONObject(i).optString("id");
                        request = new HttpRequest(baseUrl + "validatedFittingTypeList/imageLink/" + imageIds[i], "GET").header("apikey", apiKey);
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        request.receive(out);
                        byte image[] = out.toByteArray();
                        // decodeByteArray returns null for bytes it cannot decode. Such an entry
                        // stays null in imageBitmaps, and its pager page shows no image.
                        Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
                        Logger.debug("bitmap[" + i + "]:" + bitmap);
                        imageBitmaps[i] = bitmap;
                    }
                    // View changes must run on the main thread. The adapter replaces the static
                    // step image with the pager of downloaded images.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            GalleryAdapter adapter = new GalleryAdapter(getContext(), rootView, imageIds, imageBitmaps);
                            imagePager.setAdapter(adapter);
                            ivStep.setVisibility(View.GONE);
                            rootView.findViewById(R.id.imagesPagerContainer).setVisibility(View.VISIBLE);
                            Logger.debug("Image Adapter Updated!");
                        }
                    });
                }
            }
        } catch (Exception e) {
            Logger.error("MCC", e, "Error", new Object[0]);
            Logger.error("Error fetching images", e);

        } finally {
            // Runs on success, on no match and on failure alike, so the user always reaches the
            // second screen with the progress dialog closed.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    dismissDefaultProgressDialog();
                    activateScreen(STEP_SECOND_SCREEN);
                }
            });
        }
    }

    /**
     * Makes one validation call with basic auth and reads up to four image ids under fixed keys,
     * in key order. Each download has its own try, so a failure skips only that image. Only
     * decoded bitmaps are kept, which keeps the id and bitmap arrays aligned. The arrays may be
     * empty, giving a pager with no pages.
     */
    public void retrieveImageV3() {
        Logger.debug("Avvio retrieveImageV3");

        try {
            String modelId = getCurrentContract().asset.modelId;
            String baseUrl = CobraServerLibrary.getInstance().OBD_API_URL;
            String apiKey = CobraServerLibrary.getInstance().OBD_APIKEY;
            String selfInstallType = "OBD_EMBEDDED";
            HttpRequest request = null;
            request = new HttpRequest(baseUrl + "model/" + modelId + "/device/" + selfInstallType + "/validation", "GET").header("apikey", apiKey);
            request.basic("obdp", CobraServerLibrary.getInstance().OBD_SDP_PWD);
            Logger.debug("request images from:" + baseUrl + "model/" + modelId + "/device/" + selfInstallType + "/validation");
            String body = request.body();
            Logger.debug("retrieve image reply:" + body);
            JSONObject resp = new JSONObject(body);
            Logger.debug("resp:" + resp.toString());
            JSONObject validation = resp.getJSONObject("validation");
            //estrarre 4 immagini
            String[] keys = new String[]{"coverLessImageId", "coverImageId", "dongleImageId", "panoramicImageId"};
            final List<String> idsList = new ArrayList<String>();
            final List<Bitmap> bmpList = new ArrayList<Bitmap>();
            for (int i = 0; i < 4; i++) {
                // optString with a null fallback returns null when the key is absent, so missing
                // images are skipped without a request.
                String coverLessImageId = validation.optString(keys[i], null);
                if (coverLessImageId != null) {
                    try {
                        request = new HttpRequest(baseUrl + "image/" + coverLessImageId + "/content", "GET").header("apikey", apiKey);
                        request.basic("obdp", CobraServerLibrary.getInstance().OBD_SDP_PWD);
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        request.receive(out);
                        byte image[] = out.toByteArray();
                        Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
                        Logger.debug("bitmap[" + i + "]:" + bitmap);
                        if (bitmap != null) {
                            idsList.add(coverLessImageId);
                            bmpList.add(bitmap);
                        }
                    } catch (Exception e) {
                        Logger.error("Error retrieving image:" + e.toString());
                    }
                }
            }
            // Converted to arrays of equal length, because GalleryAdapter indexes both by the same
            // position.
            final String[] imageIds = idsList.toArray(new String[0]);
            final Bitmap[] imageBitmaps = bmpList.toArray(new Bitmap[0]);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    GalleryAdapter adapter = new GalleryAdapter(getContext(), rootView, imageIds, imageBitmaps);
                    imagePager.setAdapter(adapter);
                    ivStep.setVisibility(View.GONE);
                    rootView.findViewById(R.id.imagesPagerContainer).setVisibility(View.VISIBLE);
                    Logger.debug("Image Adapter Updated!");
                }
            });
        } catch (Exception e) {
            Logger.error("MCC", e, "Error", new Object[0]);
            Logger.error("Error fetching images", e);
        } finally {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    dismissDefaultProgressDialog();
                    activateScreen(STEP_SECOND_SCREEN);
                }
            });
        }
    }

    /**
     * Retrieve the current installation if existing, if not will launch call Init Installation
     */
    public void retrieveInstallation(boolean fromOnCreate) {
        // Cleared first, so that a failed lookup does not leave the previous installation's id in
        // use.
        correlationId = null;
        // The contract number comes from the analytic contract index currently stored in the
        // preferences.
        String contractNumber = getCurrentContract().getAnalyticContractNumber(Prefs.getAppPrefs().getCurrentAnalyticContractIndex());
        if (useMock)
            contractNumber = "mock";
        // initInstallation uses the same URL with POST to create the installation.
        String reqUrl = appLib.getServerLib().OBD_SDP_URL + contractNumber + "/installation?serialNumber=" + getCurrentContract().serialNumber;
        String apiKey = CobraServerLibrary.getInstance().OBD_APIKEY;
        Logger.debug("checking installation from:" + reqUrl);
        HttpRequest request = new HttpRequest(reqUrl, "GET");
        request.header("apikey", apiKey);
        request.basic("obdp", appLib.getServerLib().OBD_SDP_PWD);
        try {
            // code() sends the request and blocks. A 204 means there is no installation, a 200
            // carries the existing one, and any other code or any exception is handled like the
            // 204 case.
            int resp = request.code();
            Logger.debug("esito richiesta:" + resp);
            // With fromOnCreate true, a missing installation is created. With false, the progress
            // dialog is closed after 1 s and the flipper is shown again, without creating one.
            if (resp == 204) {
                //se non trovato installazione avviare installazione
                if (fromOnCreate) {
                    initInstallation();
                } else {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dismissDefaultProgressDialog();
                            viewFlipper.setVisibility(View.VISIBLE);
                        }
                    }, 1000);
                }
            } else if (resp == 200) {
                //se ho trovato installazione posso avviare polling
                String body = request.body();
                Logger.debug("richiesta eseguita!\n" + body);
                final JSONObject installStatus = new JSONObject(body);
                // optString returns "" when the key is missing, so correlationId becomes empty
                // rather than null in that case.
                correlationId = installStatus.optString("correlationId");
                if (!fromOnCreate) {
                    //inviare evento polling
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dismissDefaultProgressDialog();
                            // managePollingEvent parses source.toString(), so passing the JSON
                            // text works the same as passing a polling event built from JSON.
                            managePollingEvent(new InstallationPollingEvent(installStatus.toString()));
                            viewFlipper.setVisibility(View.VISIBLE);
                        }
                    }, 1000);
                } else {
                    // resumed = true tells onEventMainThread to go straight to the check screen
                    // instead of fetching images.
                    EventBus.getDefault().postSticky(new InstallationEvent(installStatus, true));
                }
            } else {
                Logger.debug("richiesta fallita :( " + resp + " ->" + request.body());
                if (fromOnCreate) {
                    initInstallation();
                }else {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dismissDefaultProgressDialog();
                            viewFlipper.setVisibility(View.VISIBLE);
                        }
                    }, 1000);
                }
            }
        } catch (Exception e) {
            Logger.error("MCC", e, "Error", new Object[0]);
            if (fromOnCreate) {
                initInstallation();
            } else {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissDefaultProgressDialog();
                        viewFlipper.setVisibility(View.VISIBLE);
                    }
                }, 1000);
            }
        }
    }

    /**
     * Creates the installation with a POST. A 200 stores correlationId and posts a sticky
     * InstallationEvent with resumed = false, which leads to image retrieval. Any other code or
     * exception posts an event built from a CobraNetworkException with code -1000, and that event
     * shows the error screen.
     */
    public void initInstallation() {
        //creare una nuova installazione
        String contractNumber = getCurrentContract().getAnalyticContractNumber(Prefs.getAppPrefs().getCurrentAnalyticContractIndex());
        if (useMock)
            contractNumber = "mock";
        String reqUrl = appLib.getServerLib().OBD_SDP_URL + contractNumber + "/installation?serialNumber=" + getCurrentContract().serialNumber;
        String apiKey = CobraServerLibrary.getInstance().OBD_APIKEY;
        Logger.debug("creating new installation with reqUrl:" + reqUrl);
        HttpRequest request = new HttpRequest(reqUrl, "POST");
        request.header("apikey", apiKey);
        request.basic("obdp", appLib.getServerLib().OBD_SDP_PWD);
        Map<String, String> params = new HashMap<String, String>();
        params.put("serialNumber", getCurrentContract().serialNumber);
        try {
            int resp = request.code();
            Logger.debug("esito richiesta:" + resp);
            if (resp == 200) {
                String body = request.body();
                Logger.debug("richiesta eseguita!\n" + body);
                JSONObject installation = new JSONObject(body);
                correlationId = installation.optString("correlationId");
                EventBus.getDefault().postSticky(new InstallationEvent(installation, false));
            } else {
                Logger.debug("richiesta fallita :( " + resp + " ->" + request.body());
                CobraNetworkException exp = new CobraNetworkException(-1000, "Unable to contact the server", null);

                EventBus.getDefault().postSticky(new InstallationEvent(exp));
            }
        } catch (Exception e) {
            Logger.error("MCC", e, "Error", new Object[0]);
            CobraNetworkException exp = new CobraNetworkException(-1000, "Unable to contact the server", e);

            EventBus.getDefault().postSticky(new InstallationEvent(exp));
        }
    }

    /**
     * Makes one status request for the installation identified by correlationId and posts the
     * result as a sticky InstallationPollingEvent, built from either the JSON or an exception. It
     * is called repeatedly by the checkInstallation thread.
     */
    public void getInstallationStatus() {
        String contractNumber = getCurrentContract().getAnalyticContractNumber(Prefs.getAppPrefs().getCurrentAnalyticContractIndex());
        if (useMock)
            contractNumber = "mock";
        String apiKey = CobraServerLibrary.getInstance().OBD_APIKEY;
        HttpRequest request = new HttpRequest(appLib.getServerLib().OBD_SDP_URL + contractNumber + "/installation/" + correlationId, "GET");
        request.header("apikey", apiKey);
        request.basic("obdp", appLib.getServerLib().OBD_SDP_PWD);
        try {
            int resp = request.code();
            Logger.debug("esito richiesta:" + resp);
            if (resp == 200) {
                String body = request.body();
                Logger.debug("richiesta eseguita!\n" + body);
                JSONObject installStatus = new JSONObject(body);
                EventBus.getDefault().postSticky(new InstallationPollingEvent(installStatus));
            } else {
                Logger.debug("richiesta fallita :( " + resp + " ->" + request.body());
                CobraNetworkException exp = new CobraNetworkException(-1000, "Unable to contact the server", null);
                EventBus.getDefault().postSticky(new InstallationPollingEvent(exp));
            }
        } catch (Exception e) {
            Logger.error("MCC", e, "Error", new Object[0]);

            CobraNetworkException exp = new CobraNetworkException(-1000, "Unable to contact the server", e);
            EventBus.getDefault().postSticky(new InstallationPollingEvent(exp));
        }
    }

    /**
     * Configures the toolbar. Its back button navigates away with message 999 on the OK screen,
     * and everywhere else asks for confirmation through dialog 888. For V3 it also sets the texts,
     * hides the flipper until the lookup finishes, shows a progress dialog after 1 s, and looks up
     * an existing installation without creating one.
     */
    public void prepareView() {

        //titolo appbar
        CobraBaseActivity activity = (CobraBaseActivity) getActivity();
        AppToolbar bar = (AppToolbar) rootView.findViewById(R.id.toolbar);
        bar.configure(activity, false);
        bar.setTitle(activity.getString(R.string.obde_wizard_title));
        bar.getBackButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentScreen == STEP_EVERYTHING_OK_SCREEN) {
                    handler.sendEmptyMessage(999);
                } else
                    CobraDialogFragment.build(OBDEWizardFragment.this, 888, getString(R.string.info), getString(R.string.ask_abort_pairing_procedure), false, false, false, 0, getString(R.string.bt_yes), getString(R.string.bt_no), null).show(getFragmentManager(), "abort_dialog");
            }
        });

        if (selfInstallVersion == AppConfiguration.SELF_INSTALL_V3) {
            TextView txtProcTitle = (TextView) rootView.findViewById(R.id.txtProcMsg1);
            txtProcTitle.setText(R.string.obde_proc_text_1_v3);

            txtDiagProgressMessage.setText(getString(R.string.install_status_to_plug_v3));
            txtDiagProgressTitle.setText(R.string.install_title_to_plug_v3);
            viewFlipper.setVisibility(View.INVISIBLE);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showProgressDialog(0, null);
                }
            }, 1000);
            Logger.debug("starting retrieve installation, after error:" + isRetryAfterError);
            retrieveInstallation(false);
        }
    }

    /**
     * Inflates the layout, binds the views, wires and tints the buttons, and keeps the screen on.
     * It then redisplays the retained currentScreen, so a rebuilt view after rotation shows the
     * same step.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(
                R.layout.obde_install_wizard_layout, container, false);
        //inserire logo app
        ImageView im = (ImageView) rootView.findViewById(R.id.ivLogoTerms);

        // Each logo view is set only if the inflated layout contains it.
        if (im != null) {
            im.setImageBitmap(appConfig().getAppLogoIcon());
        }
        im = (ImageView) rootView.findViewById(R.id.ivLogoTermsTablet);
        if (im != null) {
            im.setImageBitmap(appConfig().getAppLogoIconAccent());
        }

        txtTitle = (TextView) rootView.findViewById(R.id.txtPairTitle1);
        txtMessage = (TextView) rootView.findViewById(R.id.txtPairMsg1);
        ivStep = (ImageView) rootView.findViewById(R.id.guideImg1b);
        rootView.findViewById(R.id.btCloseZoom).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rootView.findViewById(R.id.zoomContainer).setVisibility(View.GONE);
            }
        });
        imagePager = (ViewPager) rootView.findViewById(R.id.imagesPager);
        viewFlipper = (ViewFlipper) rootView.findViewById(R.id.guideContainer);
        txtErrorCode = (TextView) rootView.findViewById(R.id.txtErrorCode);

        txtDiagProgressMessage = (TextView) rootView.findViewById(R.id.txtProgressMessage);
        txtDiagProgressTitle = (TextView) rootView.findViewById(R.id.txtProgressTitle);
        diagProgressBar = (ProgressBar) rootView.findViewById(R.id.diagnosisProgress);

        txtOKMessage = (TextView) rootView.findViewById(R.id.txtOKMessage);


        //bottoni
        Button bt = (Button) rootView.findViewById(R.id.btProceed1);
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //andare al prossimo step da qualunque substep
                showProgressDialog(0, null);
                Logger.debug("starting retrieve installation, after error:" + isRetryAfterError);
                final boolean retry = isRetryAfterError;
                isRetryAfterError = false;
                new Thread() {
                    @Override
                    public void run() {
                        if (retry) {
                            initInstallation();
                        } else
                            retrieveInstallation(true);
                    }
                }.start();
            }
        });

        // Moving to the check screen starts the polling thread through activateScreen.
        bt = (Button) rootView.findViewById(R.id.btProceed1b);
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //andare al prossimo step da qualunque substep
                activateScreen(STEP_CHECK_CONNECTION_SCREEN);
            }
        });
        bt = (Button) rootView.findViewById(R.id.btTryAgain);
        // Clearing aborted lets a later polling loop run. The first screen then starts again from
        // substep 2, with the next Proceed creating a new installation.
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                aborted = false;
                subStep = 2;
                isRetryAfterError = true;
                activateScreen(STEP_FIRST_SCREEN);
            }
        });
        bt = (Button) rootView.findViewById(R.id.btPairBack);
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBackProcedure();
            }
        });

        bt = (Button) rootView.findViewById(R.id.btCallCustomerNumber);
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callCustomerNumber();
            }
        });


        bt = (Button) rootView.findViewById(R.id.btProceed3);
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handler.sendEmptyMessage(999);
            }
        });


        bt = (Button) rootView.findViewById(R.id.btProceed1c);
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //mostra popup abortisci
                CobraDialogFragment.build(OBDEWizardFragment.this, 888, getString(R.string.info), getString(R.string.ask_abort_pairing_procedure), false, false, false, 0, getString(R.string.bt_yes), getString(R.string.bt_no), null).show(getFragmentManager(), "abort_dialog");
            }
        });
        bt = (Button) rootView.findViewById(R.id.btTryAgain2);
        // Shows a progress dialog and rechecks activation, which either opens the navigation
        // module or shows an alert. V3 hides this button below.
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //ricontrollare l'attivazione
                showProgressDialog(0, null);
                checkContractActivation();
            }
        });
        // Returns to the second screen without stopping the flags or the polling thread.
        abortButton = (Button) rootView.findViewById(R.id.btAbortPairing);
        abortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activateScreen(STEP_SECOND_SCREEN);
            }
        });

        bt = (Button) rootView.findViewById(R.id.btAbort0);
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //mostra popup abortisci
                CobraDialogFragment.build(OBDEWizardFragment.this, 888, getString(R.string.info), getString(R.string.ask_abort_pairing_procedure), false, false, false, 0, getString(R.string.bt_yes), getString(R.string.bt_no), null).show(getFragmentManager(), "abort_dialog");
            }
        });
        Utils.tintButton((Button) rootView.findViewById(R.id.btProceed1),
                appConfig().getPrimaryColor(),
                appConfig().getPrimaryTextColor());
        Utils.tintButton((Button) rootView.findViewById(R.id.btPairBack),
                appConfig().getAccentColorDark(),
                appConfig().getAccentTextColor());
        Utils.tintButton((Button) rootView.findViewById(R.id.btAbort0),
                appConfig().getAccentColorDark(),
                appConfig().getAccentTextColor());
        Utils.tintButton((Button) rootView.findViewById(R.id.btProceed1b),
                appConfig().getPrimaryColor(),
                appConfig().getPrimaryTextColor());
        Utils.tintButton((Button) rootView.findViewById(R.id.btAbortPairing),
                appConfig().getAccentColorDark(),
                appConfig().getPrimaryTextColor());
        Utils.tintButton((Button) rootView.findViewById(R.id.btProceed3),
                appConfig().getAccentColorDark(),
                appConfig().getAccentTextColor());
        Utils.tintButton((Button) rootView.findViewById(R.id.btTryAgain),
                appConfig().getAccentColorDark(),
                appConfig().getAccentTextColor());
        Utils.tintButton((Button) rootView.findViewById(R.id.btAbortPairing3),
                appConfig().getAccentColorDark(),
                appConfig().getAccentTextColor());
        Utils.tintButton((Button) rootView.findViewById(R.id.btCallCustomerNumber),
                appConfig().getPrimaryColor(),
                appConfig().getPrimaryTextColor());
        Utils.tintButton((Button) rootView.findViewById(R.id.btProceed5),
                appConfig().getPrimaryColor(),
                appConfig().getPrimaryTextColor());
        Utils.tintButton((Button) rootView.findViewById(R.id.btProceed6),
                appConfig().getPrimaryColor(),
                appConfig().getPrimaryTextColor());
        Utils.tintButton((Button) rootView.findViewById(R.id.btAcceptTerms),
                appConfig().getPrimaryColor(),
                appConfig().getPrimaryTextColor());
        Utils.tintButton((Button) rootView.findViewById(R.id.btProceed1c),
                appConfig().getPrimaryColor(),
                appConfig().getPrimaryTextColor());
        bt = (Button) rootView.findViewById(R.id.btTryAgain2);
        Utils.tintButton(bt, appConfig().getPrimaryColor(),
                appConfig().getPrimaryTextColor());
        if (selfInstallVersion == AppConfiguration.SELF_INSTALL_V3) {
            bt.setVisibility(View.GONE);
        }
        // Adds the keep-screen-on flag to the window of the hosting activity.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Paired with forceDispaly = true, this makes activateScreen switch the new flipper to the
        // retained screen and rerun that screen's setup.
        firstLaunch = true;
        activateScreen(currentScreen, true);
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.debug("option menu selected:" + item);
        // The home button does not leave directly. It opens the same abort confirmation (request
        // code 888) as the abort buttons.
        if (item.getItemId() == android.R.id.home) {
            //quando si clicca sul tasto indietro mostrare un popup che abortisce l'installazione!!!
            CobraDialogFragment.build(this, 888, getString(R.string.info), getString(R.string.ask_abort_pairing_procedure), false, false, false, 0, getString(R.string.bt_yes), getString(R.string.bt_no), null).show(getFragmentManager(), "abort_dialog");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * ACTION_CALL dials immediately and requires the CALL_PHONE permission. Without it, or without
     * an app to handle the intent, the exception text is shown in an alert.
     */
    private void callCustomerNumber() {
        try {
            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.parse("tel:" + getCurrentContract().customerServicePhone));

            startActivity(intent);
        } catch (Exception e) {
            Logger.error("MCC", e, "Error", new Object[0]);
            buildAlertDialog(0, getString(R.string.info), e.toString(), getString(R.string.bt_ok), true).show(getFragmentManager(), "call_error");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // registerSticky also delivers the latest sticky events posted while the fragment was
        // paused. This is why the background methods post sticky events rather than plain ones.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    public void onPause() {
        // Unregistering here means events posted while paused wait as sticky events until the next
        // onResume.
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.debug("PairingFragment", "onActivityResult:" + requestCode + "," + resultCode, new Object[0]);
        if (requestCode == 335) {
            if (cdTimer != null) {
                cdTimer.cancel();
                cdTimer.purge();
                cdTimer = null;
            }
        } else if (requestCode == 888 && resultCode == Activity.RESULT_OK) {
            //abort procedure sessione gia aperta
            aborted = true;
            try {
                // If counting contracts or launching login throws, the error is logged and the
                // from_login branch below still runs.
                if (appLib.getActivatedContractsCount() <= 0) {
                    Prefs.getAppPrefs().setPassword(null).save();
                    CobraUIModule nextModule = appLib.getModuleWithName(appConfig().getLoginModuleName());
                    Intent i = new Intent(getActivity(), nextModule.getActivityClass());
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    startActivity(i);
                    getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    getActivity().finish();
                    return;
                }
            } catch (Exception e) {
                Logger.error("Error launching Navigation Module", e);
            }
            if (getActivity().getIntent().getBooleanExtra("from_login", false)) {
                String nextModName = appConfig().getNavigationModuleName();
                try {
                    CobraUIModule nextModule = appLib.getModuleWithName(nextModName);
                    Intent i = new Intent(getActivity(), nextModule.getActivityClass());
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    startActivity(i);
                    getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    getActivity().finish();
                } catch (Exception e) {
                    Logger.error("Error launching Navigation Module", e);
                }

            } else {
                getActivity().finish();
            }
        } else if (requestCode == 576 && resultCode == Activity.RESULT_OK) {
            aborted = true;
            activateScreen(STEP_CONNECTION_ERROR_SCREEN);
        } else if (requestCode == 222 && resultCode == Activity.RESULT_OK) {
            //retornare al primo step
            activateScreen(STEP_FIRST_SCREEN);
        } else if (requestCode == 444) {
            //retornare al primo step
            activateScreen(STEP_FIRST_SCREEN);
        } else if (requestCode == 777 && resultCode == Activity.RESULT_OK) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    buildAlertDialog(0, getString(R.string.done), getString(R.string.operation_completed), null, true).show(getFragmentManager(), "done_dialog");
                }
            }, 500);

        } else
            super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Unforced variant: does nothing when the screen is already showing.
     */
    private void activateScreen(int screen) {
        activateScreen(screen, false);
    }

    /**
     * When forceDispaly is true for the screen already showing, the flipper is left alone and only
     * the per-screen setup reruns. For example, goBackProcedure from subStep 3 reloads the substep
     * 2 texts in place. Every call that gets past the first check closes the progress dialog.
     */
    private void activateScreen(int screen, boolean forceDispaly) {
        Logger.debug("Activate screen:" + screen + ", force:" + forceDispaly + ", currentScreen=" + currentScreen + ", status="+status);
        if (currentScreen == screen && !forceDispaly)
            return;
        boolean changeText = true;

        if (currentScreen == screen) {
            changeText = false;
        }
        currentScreen = screen;
        if (changeText || firstLaunch)
            viewFlipper.setDisplayedChild(currentScreen);
        firstLaunch = false;
        dismissDefaultProgressDialog();
        switch (currentScreen) {
            case STEP_FIRST_SCREEN:
                break;
            case STEP_SECOND_SCREEN:
                // Two lookups: the string "obde_res1" + subStep holds a drawable name, which is
                // then resolved to a drawable id.
                String imageName = getString(getResources().getIdentifier("obde_res1" + subStep, "string", getActivity().getPackageName()));
                int imageId = getResources().getIdentifier(imageName, "drawable", getActivity().getPackageName());
                getResources().getDrawable(imageId);
                Logger.debug("substep:" + subStep);
                //cambio descrizione
                int titleId = getResources().getIdentifier("obde_proc_title_1" + subStep, "string", getActivity().getPackageName());
                txtTitle.setText(titleId);
                String text = Utils.getString(getActivity(), "obde_proc_text_1" + subStep);
                if (selfInstallVersion == AppConfiguration.SELF_INSTALL_V3)
                    text = getString(R.string.obde_proc_text_12_v3);
                txtMessage.setText(text);
                // Forces a new measure and redraw after the message text changes length.
                txtMessage.requestLayout();
                txtMessage.postInvalidate();
                break;
            case STEP_CHECK_CONNECTION_SCREEN:
                if (selfInstallVersion == AppConfiguration.SELF_INSTALL_V3)
                    txtDiagProgressMessage.setText(R.string.install_status_to_plug_v3);
                else
                    txtDiagProgressMessage.setText(R.string.install_status_to_plug);
                // The message is reset to the to_plug text, and a polling thread is started for
                // the current correlationId.
                checkInstallation();
                break;
            case STEP_EVERYTHING_OK_SCREEN:
                //mostrare il messaggio relativo alla versione
                if (selfInstallVersion == AppConfiguration.SELF_INSTALL_V3) {
                   TextView txtTitle = (TextView) rootView.findViewById(R.id.txtOkScreenTitle);
                   if(txtTitle!=null)
                       txtTitle.setText(R.string.install_title_ok_v3);
                   if(txtOKMessage!=null){
                       // The OK text follows the final status. For example, wait_activation uses
                       // "install_status_wait_activation_v3".
                       int id = getResources().getIdentifier("install_status_" + status + "_v3", "string", getActivity().getPackageName());

                       txtOKMessage.setText(id);
                   }
                }

                break;
            case STEP_CONNECTION_ERROR_SCREEN:

                try {
                    String errorsTxt = "";
                    // V3 shows a single message chosen by status. Other versions map each entry of
                    // errObject's "failures" array, lowercased, to "install_error_" + entry and
                    // skip entries that have no such string.
                    if (selfInstallVersion == AppConfiguration.SELF_INSTALL_V3) {
                       TextView error = (TextView) rootView.findViewById(R.id.txtErrorMessage);
                       int id = getResources().getIdentifier("install_status_" + status + "_v3", "string", getActivity().getPackageName());
                       if(id!=0){
                           String msg = getString(id);
                           if(msg!=null)
                               error.setText(msg);
                       }
                    } else {
                        JSONArray errors = errObject.optJSONArray("failures");
                        for (int i = 0; i < errors.length(); i++) {
                            String errStr = errors.getString(i).toLowerCase();
                            //cercare una sringa
                            int id = getResources().getIdentifier("install_error_" + errStr, "string", getActivity().getPackageName());
                            if(id!=0){
                                String msg = getString(id);
                                if(msg!=null)
                                    errorsTxt+="\n"+msg;
                            }
                        }
                        // Each message is added with a leading newline, so substring(1) drops the
                        // first one. For example, two matches give "msgA\nmsgB".
                        if (errorsTxt.length()>0)
                            ((TextView) rootView.findViewById(R.id.txtErrorCode)).setText(errorsTxt.substring(1));
                    }
                } catch (Exception e) {
                }
                //inviare il log
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            if (Logger.LOG_ENABLED)
                                Logger.sendLog();
                        } catch (Exception e) {
                            Logger.error("MCC", e, "Error", new Object[0]);
                        }
                    }
                }.start();
                break;
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Background countdown: it updates the progress bar about once a second up to INSTALL_TIMEOUT
     * and then, unless aborted, moves to the OK screen. For example, after about 60 s the bar
     * reads 60000 of 120000. Setting aborted ends the loop after the current sleep.
     */
    public void startWait() {
        new Thread() {
            public void run() {

                final long aTime = System.currentTimeMillis();
                // A one-element array lets the posted Runnables read the elapsed time. Each reads
                // it when it runs, so it may show a slightly later value than when it was posted.
                final long[] cTime = new long[]{0};
                diagProgressBar.setMax((int) INSTALL_TIMEOUT);
                while (cTime[0] < INSTALL_TIMEOUT && !aborted) {
                    if (!aborted)
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {

                        }

                    cTime[0] = System.currentTimeMillis() - aTime;

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (isResumed())
                                diagProgressBar.setProgress((int) cTime[0]);
                        }
                    });

                }
                if (!aborted) {
                    if (isResumed()) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                activateScreen(STEP_EVERYTHING_OK_SCREEN);
                            }
                        });
                    }

                }
            }
        }.start();

    }

    /**
     * Resets stopInstallation and starts a polling thread. Each pass makes a blocking status
     * request, whose sticky event the fragment handles, and then sleeps 16 s unless a flag was set
     * meanwhile. Requests therefore go out about 16 s apart plus request time, until a terminal
     * status, an error event or an exception sets a flag.
     */
    public void checkInstallation() {
        stopInstallation = false;
        new Thread() {
            @Override
            public void run() {
                while (!aborted && !stopInstallation) {
                    try {
                        getInstallationStatus();
                        if (!aborted && !stopInstallation)
                            Thread.currentThread().sleep(16000);
                    } catch (Exception e) {
                        Logger.error("MCC", e, "Error", new Object[0]);
                        // getInstallationStatus catches its own request failures, so this path is
                        // reached mainly when the sleep is interrupted. It stops both loops.
                        aborted = true;
                        stopInstallation = true;
                    }
                }
            }
        }.start();
    }

    /**
     * Blocking contract reload, so it must be called off the main thread. On success the OK screen
     * appears 5 s after the posted Runnable runs. On failure the error screen is forced.
     */
    public void reloadContractAfterActivation() {
        try {
            appLib.getServerLib().loadUserContracts(true, true);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            activateScreen(STEP_EVERYTHING_OK_SCREEN);
                        }
                    }, 5000);

                }
            });
        } catch (Exception e) {
            Logger.error("OBD Wizard", e, "Error reloading contract", new Object[0]);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    activateScreen(STEP_CONNECTION_ERROR_SCREEN, true);
                }
            });
        }
    }

    /**
     * Blocking contract reload. If the current contract now has an activation date, it opens the
     * navigation module and finishes this activity. Otherwise, from the check screen it shows the
     * OK screen, and from any other screen it shows a not-active alert.
     */
    public void checkContractActivation() {
        try {
            Logger.debug("Chcking contract activation from step " + currentScreen);
            appLib.getServerLib().loadUserContracts(true, true);
            if (getCurrentContract().activationDate != null) {
                // A Handler on the main looper posts to the main thread whichever thread this
                // method runs on.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            dismissDefaultProgressDialog();
                            //navigare al modulo di navigazione
                            String nextModName = appConfig().getNavigationModuleName();
                            CobraUIModule nextModule = appLib.getModuleWithName(nextModName);

                            Intent i = new Intent(getActivity(), nextModule.getActivityClass());
                            // Unlike the abort path, no clear-task flags are added, and finish()
                            // removes this activity.
                            startActivity(i);
                            getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                            getActivity().finish();
                        } catch (Exception ex) {
                            Logger.error("MCC", ex, "Error", new Object[0]);
                        }
                    }
                });
                return;
            }
        } catch (Exception e) {
            Logger.error("OBD Wizard", e, "Error reloading contract", new Object[0]);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    dismissDefaultProgressDialog();
                    if (currentScreen == STEP_CHECK_CONNECTION_SCREEN) {
                        activateScreen(STEP_EVERYTHING_OK_SCREEN);
                    } else {

                        CobraDialogFragment.buildAlertDialog(null, 0, getString(R.string.info), getString(R.string.obde_contract_not_active), false, getString(R.string.bt_ok)).show(getFragmentManager(), "alert");
                    }
                } catch (Exception ex) {
                    Logger.error("MCC", ex, "Error", new Object[0]);
                }
            }
        });
    }

    /**
     * From subStep 3 it steps back to 2 and refreshes the current screen in place. At 2 it returns
     * to the first screen.
     */
    private void goBackProcedure() {
        if (subStep > 2) {
            subStep--;
            activateScreen(currentScreen, true);
        } else {
            activateScreen(STEP_FIRST_SCREEN);
        }
    }

    /**
     * From subStep 2 it steps to 3 and refreshes in place. At 3 it moves on to the check screen,
     * which starts polling.
     */
    private void goForwardProcedure() {
        if (subStep < 3) {
            subStep++;
            activateScreen(currentScreen, true);
        } else {
            activateScreen(STEP_CHECK_CONNECTION_SCREEN);
        }
    }

    public void abortProcedure() {
        // Navigates away only while resumed and not being removed, which avoids starting the login
        // activity from a fragment that is already going away.
        if (isResumed() && !isRemoving()) {
            handler.sendEmptyMessage(999);
        }
    }

    public void refuseTerms() {
        abortProcedure();
    }


    /**
     * Pager over two parallel arrays. getCount uses ids.length, so thumbs must be at least as
     * long. Tapping a page shows its bitmap in the zoom overlay inside the fragment's root view,
     * and btCloseZoom hides the overlay again.
     */
    static class GalleryAdapter extends PagerAdapter {

        private String[] ids;
        private Context context;
        private Bitmap[] thumbs;
        private View rootView;

        public GalleryAdapter(Context context, View rootView, String[] ids, Bitmap[] thumbs) {
            this.context = context;
            this.ids = ids;
            this.thumbs = thumbs;
            this.rootView = rootView;
        }

        public Bitmap[] getThumbs() {
            return this.thumbs;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {

            // A new ImageView is created for every page, fit to center and 200 dp tall.
            ImageView imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setImageBitmap(thumbs[position]);
            container.addView(imageView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, Utils.dpToPx(200f, context.getResources())));
            imageView.setClickable(true);
            //allegare il click per aprire in grande!
            imageView.setOnClickListener(new View.OnClickListener()

            {
                @Override
                public void onClick(View v) {
                    final int curPos = position;
                    //aprire popup con immagine zoomata
                    ImageView zoomView = (ImageView) rootView.findViewById(R.id.zoomImage);
                    // The bitmap is wrapped in a BitmapDrawable with the context's resources, so
                    // it scales for the screen density.
                    zoomView.setImageDrawable(new BitmapDrawable(context.getResources(), getThumbs()[curPos]));
                    rootView.findViewById(R.id.zoomContainer).setVisibility(View.VISIBLE);
                }
            });
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ImageView imageView = (ImageView) object;
            // Clears the bitmap from the view before removing it, so the discarded page no longer
            // points to the bitmap.
            imageView.setImageBitmap(null);
            container.removeView(imageView);
        }

        @Override
        public int getCount() {
            return ids.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the view itself as the key, so identity comparison is
            // enough.
            return view == object;
        }
    }

    /**
     * Result of one status request, built from either the status JSON or an exception. Consumed by
     * onEventMainThread(InstallationPollingEvent).
     */
    public static class InstallationPollingEvent extends AppEvent {

        public InstallationPollingEvent(Object source) {
            super(source);
        }

        public InstallationPollingEvent(Exception error) {
            super(error);
        }
    }

    public static class InstallationEvent extends AppEvent {

        /**
         * True when an existing installation was found (skip images and go to the check screen),
         * and false for a new one (fetch images).
         */
        public boolean resumed = false;

        public InstallationEvent(Exception error) {
            super(error);
        }

        public InstallationEvent(Object source, boolean resumed) {
            super(source);
            this.resumed = resumed;
        }
    }

    /**
     * Uses the looper of the thread that constructs it, which is the main thread when built in
     * onCreate. The weak reference does not keep the fragment reachable, and messages that arrive
     * after the fragment is collected are dropped.
     */
    private static class BaseFragmentHandler extends Handler {

        private WeakReference<OBDEWizardFragment> mFragment;

        /**
         * Leaves mFragment null until setFragmentReference is called. getRefFragment returns null
         * in that state.
         */
        public BaseFragmentHandler() {
            super();
        }

        public BaseFragmentHandler(OBDEWizardFragment fragment) {
            super();
            mFragment = new WeakReference<OBDEWizardFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            // The fragment may already have been collected, so the reference is checked before
            // dispatching.
            OBDEWizardFragment fragment = mFragment.get();
            if (fragment != null) {
                fragment.handleMessage(msg);
            }
        }

        public OBDEWizardFragment getRefFragment() {
            if (mFragment == null) {
                return null;
            }
            return mFragment.get();
        }

        public void setFragmentReference(OBDEWizardFragment fragment) {
            // Replaces the reference, so later messages go to the given fragment.
            mFragment = new WeakReference<OBDEWizardFragment>(fragment);
        }
    }
}
