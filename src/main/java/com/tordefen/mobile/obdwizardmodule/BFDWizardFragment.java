/*
 * Drives a five-screen wizard that guides the user through fitting a device to the vehicle of the
 * current contract, then waits for a remote installation service to report it working. Pressing
 * proceed on the first screen looks up or creates an installation record on a worker thread. The
 * result comes back as a sticky EventBus event that either loads fitting images and moves to the
 * instruction screen or, for an existing installation, goes straight to the check-connection
 * screen. That screen starts a background loop that fetches the installation status roughly every
 * 16 seconds; each reply is posted as a sticky event, handled on the main thread, and mapped to
 * progress text or to the success or error screen. The fields currentScreen, status, subStep,
 * correlationId and the aborted and stopInstallation flags are shared between the main thread and
 * these workers, and the retained instance keeps them across view recreation.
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
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONObject;

public class BFDWizardFragment extends CobraBaseFragment {

	/**
	 * Created in onCreate and used to post UI updates from worker threads and delayed steps; it
	 * forwards messages to this fragment through a weak reference.
	 */
	protected BaseFragmentHandler handler;
	/**
	 * Message 999 is the wizard's exit path. Half a second later it clears the saved password,
	 * opens the configured login module as a new task with the back stack cleared, and finishes
	 * the activity. If anything in that chain throws, the error is logged and the activity is
	 * finished anyway.
	 */
	public void handleMessage(Message msg)	{
		if (msg.what == 999) {
			handler.postDelayed(new Runnable() {
				public void run() {
					String nmName = appConfig().getNavigationModuleName();
					try {
						getCurrentContract();
						// logout from application and go to login
						Prefs.getAppPrefs().setPassword(null).save();
						CobraUIModule module = appLib.getModuleWithName(appConfig().getLoginModuleName());
						Intent intent = new Intent(getActivity(), module.getActivityClass());
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
						getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
						getActivity().finish();
					} catch (Exception ex) {
						Logger.error("Error launching Navigation Module", ex);
						getActivity().finish();
						return;
					}
				}
			}, 500);
		}
	}
	/**
	 * Each step value doubles as the child index passed to the ViewFlipper in activateScreen, so
	 * the flipper's children must stay in this order.
	 */
	private static final int STEP_FIRST_SCREEN = 0;
	private static final int STEP_SECOND_SCREEN = 1;
	private static final int STEP_CHECK_CONNECTION_SCREEN = 2;
	private static final int STEP_EVERYTHING_OK_SCREEN = 3;
	private static final int STEP_CONNECTION_ERROR_SCREEN = 4;



	/**
	 * Index of the visible wizard step; because the instance is retained it survives view
	 * recreation, and onCreateView re-shows it.
	 */
	int currentScreen = 0;
	/**
	 * Two minutes in milliseconds (2*60*1000 = 120000), used by startWait both as the loop limit
	 * and as the progress bar maximum.
	 */
	public static final long INSTALL_TIMEOUT = 2*60*1000;
	private Timer cdTimer;
	int selfInstallVersion = AppConfiguration.SELF_INSTALL_V2;
	/**
	 * Instruction sub-page on the second screen. goForwardProcedure and goBackProcedure keep it at
	 * 2 or 3, and it is appended to resource names such as bfd_proc_title_1 to pick the texts.
	 */
	private int subStep = 2;
	/**
	 * When true, the server calls use the contract id "mock", the image lookup uses a fixed
	 * vehicle, a found installation is treated as missing, and several statuses are rewritten.
	 */
	private boolean useMock = false;
	
	private Button abortButton;

	public BFDWizardFragment() {
		// Retaining the instance keeps the wizard's state fields and the handler across
		// configuration changes; only the views are rebuilt in onCreateView.
		setRetainInstance(true);
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The handler must exist before any view or worker code runs, since nearly every path
		// posts to it.
		handler = new BaseFragmentHandler(this);
		// Chooses between the V3 flow (validation-based images, _v3 texts) and the older
		// fitting-type flow.
		selfInstallVersion = appConfig().selfInstallType;
	}

	/**
	 * Result of looking up or creating an installation. resumed is true when the installation
	 * already existed on the server, and false when initInstallation just created it.
	 */
	public static class InstallationEvent extends AppEvent {
		public boolean resumed = false;
		public InstallationEvent(Exception ex) {
			super(ex);
		}
		public InstallationEvent(Object source, boolean resumed) {
			super(source);
			this.resumed = resumed;
		}
	}
	/**
	 * Carries one installation status reply from getInstallationStatus, or the error raised while
	 * fetching it.
	 */
	public static class InstallationPollingEvent extends AppEvent {
		public InstallationPollingEvent(Object source) {
			super(source);
		}
		public InstallationPollingEvent(Exception ex) {
			super(ex);
		}
	}

	/**
	 * Handles the installation lookup result on the main thread. A result with a source either
	 * starts image loading or, for an existing installation, skips to the check-connection screen,
	 * and it acts only while the wizard is still on the first screen.
	 */
	public void onEventMainThread(InstallationEvent event) {
		Logger.debug("Ricevuto evento:"+event+" source:"+event.getSource());
		// Events are posted sticky so they survive a pause; removing the event here keeps the same
		// result from being handled again at the next registerSticky in onResume.
		EventBus.getDefault().removeStickyEvent(event);


		viewFlipper.setVisibility(View.VISIBLE);
		if (event.getSource()!=null) {
			if (currentScreen==STEP_FIRST_SCREEN) {
				// va a prendere le immagini e a mostrarle.
				if (!event.resumed) {
					// Image download does blocking HTTP calls, so it runs off the main thread;
					// retrieveImage itself posts the screen change when done.
					new Thread() {
						@Override
						public void run() {
							retrieveImage();
						}
					}.start();
				} else {
					dismissDefaultProgressDialog();
					// installation has already been done, auto-go to check connection
					activateScreen(STEP_CHECK_CONNECTION_SCREEN);
				}
			}
			// A result with a source always returns here, even when the wizard has already moved
			// past the first screen.
			return;
		}


		if (event.getSource() != null && currentScreen == STEP_CHECK_CONNECTION_SCREEN) {
			aborted = false;
			stopInstallation = false;
			checkInstallation(); // poll
		}
		// Only events without a source reach this point; they stop any polling loop and show the
		// error screen.
		if (event.getSource() == null ||  event.getError() != null) {
			// finished with no contract
			// or error
			stopInstallation = true;
			activateScreen(STEP_CONNECTION_ERROR_SCREEN);
		}

	}

	/**
	 * Last error or outdated reply, kept for the non-V3 error screen, which lists its failures
	 * array.
	 */
	private JSONObject errObject;
	/**
	 * Last normalized lowercase status from the server. It selects status strings, decides whether
	 * a poll counts as a change, and drives the texts of the success and error screens.
	 */
	private String status;
	/**
	 * Turns one status reply into UI: it normalizes the status and looks up localized text, then
	 * either ends polling with a result screen or schedules a progress text update. It is called
	 * from the polling event handler, and directly by retrieveInstallation when an existing
	 * installation is found without initializing.
	 */
	public void managePollingEvent(InstallationPollingEvent event) {
		if (event != null && event.getSource() != null) {
			Logger.debug("Managing polling event:"+event.getSource());
			try {
				String vSuffix = "";
				// V3 uses its own resource names, distinguished by the _v3 suffix.
				if (selfInstallVersion == AppConfiguration.SELF_INSTALL_V3) {
					vSuffix = "_v3";
				} else {
					vSuffix = "";
				}

				JSONObject respObj = new JSONObject(event.getSource().toString());


				// optString gives an empty string for a missing status, which matches no branch
				// below and is treated as still waiting.
				String newStatus = respObj.optString("status").toLowerCase();
				if ("activated".equalsIgnoreCase(newStatus)) {
					// activated status is handled as waiting for activation
					newStatus = "wait_activation";
				}
				// With useMock, a wait_activation reply that follows keep_key_off becomes
				// diag_error, and any diag_error then becomes error.
				if (useMock && "wait_activation".equalsIgnoreCase(newStatus) && "keep_key_off".equalsIgnoreCase(status)) {
					newStatus = "diag_error";
				}
				if (useMock && "diag_error".equalsIgnoreCase(newStatus)) {
					newStatus = "error";
				}

				// Transitional to_key_on and to_key_off are folded into key_on and key_off so they
				// share texts and the delay rule below.
				if ("to_key_on".equals(newStatus)) {
					newStatus = "key_on";
				} else if ("to_key_off".equals(newStatus)) {
					newStatus = "key_off";
				}

				// changed compares against the previous poll; the first poll always counts as a
				// change because status starts null.
				boolean changed = false;
				if (!newStatus.equalsIgnoreCase(status)) {
					changed = true;
					status = newStatus;
				}
				// Builds a resource name from the status. For example, status key_on in V3 looks
				// up bfd_install_status_key_on_v3. getIdentifier returns 0 when no such string
				// exists, and then the raw status is shown instead.
				int resid = getResources().getIdentifier("bfd_install_status_" + status+vSuffix, "string", getActivity().getPackageName());
				String statusText = status;
				if (resid != 0) {
					statusText = getString(resid);
				}
				int resid2 = getResources().getIdentifier("bfd_install_title_" + status+vSuffix, "string", getActivity().getPackageName());
				// The title falls back to the V3 to_plug title whenever no status-specific title
				// exists, in either version.
				String statusTitle = getString(R.string.bfd_install_title_to_plug_v3);
				if (resid2 != 0) {
					statusTitle = getString(resid2);
				}

				boolean startWaitTimer = false;
				if (useMock) {
					startWaitTimer = "key_on".equalsIgnoreCase(status);
				}

				// error and outdated end polling, and the reply is saved for the error screen's
				// failure list. The screen change is posted only while the fragment is resumed, so
				// a reply handled while paused just stops polling.
				if ("ERROR".equalsIgnoreCase(status) || "OUTDATED".equalsIgnoreCase(status)) {
					stopInstallation = true;
					errObject = respObj;
					if (isResumed()) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								// force=true refreshes the error texts even if the error screen is
								// already showing.
								activateScreen(STEP_CONNECTION_ERROR_SCREEN, true);
							}
						});
					}
				} else if ("DIAG_ERROR".equalsIgnoreCase(status)) {
					// diag_error also ends on the error screen, where activateScreen offers a
					// restart instead of the abort button in V3.
					stopInstallation = true;
					if (isResumed()) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								activateScreen(STEP_CONNECTION_ERROR_SCREEN, true);
							}
						});
					}
				} else if ("WAIT_ACTIVATION".equalsIgnoreCase(status)) {
					// end of procedure
					stopInstallation = true;
					if (isResumed()) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								activateScreen(STEP_EVERYTHING_OK_SCREEN, true);
							}
						});
					}
				} else if ("ACTIVATED".equalsIgnoreCase(status)) {
					// end of procedure
					stopInstallation = true;
					if (isResumed()) {
						checkContractActivation();
					}

				} else {
					// still waiting

					long delay = 500;
					// Progress text normally updates after 500 ms, but after 15 s when the status
					// has just changed to key_on or key_off. For example, the first key_on reply
					// waits 15000 ms and a repeated key_on reply waits 500 ms.
					if ("key_on".equalsIgnoreCase(status)) {
						if (changed) {
							delay = 15000;
						}
					}
					if ("key_off".equalsIgnoreCase(status)) {
						if (changed) {
							delay = 15000;
						}
					}
					// The posted Runnable needs final copies of the computed texts.
					final String finalStatusText = statusText;
					final String finalStatusTitle = statusTitle;

					long finalDelay = delay;
					txtDiagProgressMessage.postDelayed(new Runnable() {
						@Override
						public void run() {
							// The update is skipped if the fragment is no longer resumed when the
							// delay ends.
							if (isResumed()) {
								txtDiagProgressMessage.setText(finalStatusText);
								txtDiagProgressTitle.setText(finalStatusTitle);
							}
						}
					}, finalDelay);

					if ("to_plug".equalsIgnoreCase(status)) {
					}
				}
			} catch (Exception ex) {
				// A parse or lookup failure is logged and its message shown in place of the
				// progress text; polling is not stopped here.
				Logger.error("MCC",ex, "Error");
                txtDiagProgressMessage.setText(ex.toString());
			}

		}
	}

	/**
	 * Each status reply is handled half a second after delivery, on the main thread through the
	 * handler.
	 */
	public void onEventMainThread(InstallationPollingEvent event) {
		Logger.debug("Received polling:"+event+" source:"+event.getSource());
		EventBus.getDefault().removeStickyEvent(event);
		
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				managePollingEvent(event);
			}
			
		}, 500);
		
	}

	/**
	 * Shows the alert with request code 335 only while the status is still to_plug and the
	 * fragment is resumed; otherwise any running countdown timer is cancelled and dropped.
	 */
	public void showInstallPopup() {
		if ("to_plug".equalsIgnoreCase(status) && isResumed()) {
			buildAlertDialog(335, getString(R.string.info), getString(R.string.auto_install_not_started), getString(R.string.bt_ok),true).show(getFragmentManager(), "install_popup");
		} else {
			if (cdTimer != null) {
				cdTimer.cancel();
				cdTimer.purge();
				cdTimer = null;
			}
		}
	}

	/**
	 * Non-V3 path: resolves the contract's vehicle to fitting images through three chained lookups
	 * (brand, model, fitting type), then downloads each image. It runs on a worker thread and
	 * always ends by moving to the second screen.
	 */
	public void retrieveImage() {
		if (selfInstallVersion == AppConfiguration.SELF_INSTALL_V3) {
			retrieveImageV3();
			return;
		}
		// Maps the contract's country of service to a market code; an unmapped or empty country
		// falls back to VA_INTERNATIONAL.
		HashMap<String,String> countriesMap = new HashMap<String,String>();
		countriesMap.put("IT","COBRA_IT");
		countriesMap.put("SK","COBRA_SK");
		countriesMap.put("FR","VA_FRANCE");
		countriesMap.put("BR","VA_BRASIL");
		countriesMap.put("GB","VA_UK");
		countriesMap.put("IE","VA_UK");
		countriesMap.put("MT","VA_UK");

		String country = null;
		String market = "VA_INTERNATIONAL";
		// For example, IE gives VA_UK, while a country not listed here keeps the default market.
		country = getCurrentContract().countryOfService;
		if (country != null && country.length() > 0) {
			String mapped = countriesMap.get(country);
			if (mapped != null){
				market = mapped;
			}
		}

		Logger.debug("Avvio retrieveImage");
		String marketCode = market;

		try {
			String obDCode = "OBD_EMBEDDED";
			String maker = getCurrentContract().asset.maker;
			String model = getCurrentContract().asset.model;

			if (useMock) {
				obDCode = "OBD_1X";
				maker = "ALFA ROMEO";
				model = "147";
			}


			String baseUrl = CobraServerLibrary.getInstance().OBD_API_URL;
			String apiKey = CobraServerLibrary.getInstance().OBD_APIKEY;
			// Step one fetches the brands validated for this market and device code. The
			// contract's maker is matched case-insensitively against each brand description, and
			// the first match wins.
			String reqUrl = baseUrl + "validatedBrandList/market/"+marketCode+"/obd/"+obDCode;

			HttpRequest request = new HttpRequest(reqUrl, "GET");
			request.header("apikey", apiKey);
			JSONObject resp = new JSONObject(request.body());
			Logger.debug("brandList:"+resp.toString());

			JSONObject validatedBrandList = resp.getJSONObject("validatedBrandList");
			JSONArray brandList = validatedBrandList.getJSONArray("brandList");

			String brandId = null;
			if (brandList.length()>0) {
                for (int i = 0; i < brandList.length(); i++) {
                    JSONObject b = brandList.getJSONObject(i);
                    if (maker.equalsIgnoreCase(b.optString("description"))) {
                        brandId = b.optString("id");
                        break;
                    }
                }
            }
			// Without a matching brand or model, no further request is made, yet the finally block
			// still moves to the second screen with ivStep still shown.
			if (brandId != null) {
				// Now retrieve model info
				reqUrl = baseUrl + "validatedModelList/obd/" + obDCode + "/brand/" +brandId;
				request = new HttpRequest(reqUrl, "GET");
				request.header("apikey", apiKey);
				resp = new JSONObject(request.body());
				Logger.debug("modelList:"+resp.toString());

				JSONObject validatedModelList = resp.optJSONObject("validatedModelList");
				JSONArray modelList = validatedModelList.optJSONArray("modelList");
				String modelId = null;
				if (modelList.length()>0) {
                    for (int i = 0; i < modelList.length(); i++) {
                        JSONObject m = modelList.getJSONObject(i);
                        // Step two applies the same first-match, case-insensitive rule to the
                        // model descriptions of the matched brand.
                        if (model.equalsIgnoreCase(m.optString("description"))) {
                            modelId = m.optString("id");
                            break;
                        }
                    }
                }

				if (modelId != null) {
					// Now retrieve fitting type info
					reqUrl = baseUrl + "validatedFittingTypeList/market/"+marketCode;
					// Step three is a POST with a JSON body built from the device code and the two
					// matched ids.
					request = new HttpRequest(reqUrl, "POST");
					request.header("apikey", apiKey);
					request.acceptJson();
					request.contentType("application/json");
					String postData = "{\"obdCode\":\""+obDCode+"\",\"brandId\":\""+brandId+"\", \"modelId\":\""+modelId+"\"}";
					request.send(postData);
					resp = new JSONObject(request.body());
					Logger.debug("fitting type:"+resp.toString());

					JSONObject fittingTypeValidationResultList = resp.getJSONObject("fittingTypeValidationResultList");
					// Only the first fitting-type result is used; an empty result array throws and
					// lands in the catch.
					JSONObject imagesObj = fittingTypeValidationResultList.getJSONArray("fittingTypeValidationResultList").getJSONObject(0).getJSONObject("images");
					JSONArray imagesList = imagesObj.getJSONArray("imageList");

					// Ids and bitmaps are filled index by index, so GalleryAdapter can pair them
					// by position.
					final String[] imageIds = new String[imagesList.length()];
					final Bitmap[] imageBitmaps = new Bitmap[imagesList.length()];

					for (int i = 0; i < imagesList.length(); i++) {
						// per ogni immagine, fai il "retrieve"
						JSONObject img = imagesList.getJSONObject(i);
						imageIds[i] = img.optString("id");

						reqUrl = baseUrl + "validatedFittingTypeList/imageLink/"+imageIds[i];
						request = new HttpRequest(reqUrl, "GET");
						request.header("apikey", apiKey);

						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						request.receive(baos);
						byte[] btMap = baos.toByteArray();

						// A bitmap that fails to decode stays null in its slot.
						Bitmap bitmap = BitmapFactory.decodeByteArray(btMap, 0, btMap.length);
						Logger.debug("bitmap["+i+"]:"+bitmap);

						imageBitmaps[i] = bitmap;

					}


					// Adapter and visibility changes must happen on the main thread. This post is
					// queued before the one in finally, so the gallery is in place when the second
					// screen appears.
					handler.post(new Runnable() {
						public void run() {
							GalleryAdapter gaAdapter = new GalleryAdapter(getContext(), rootView, imageIds, imageBitmaps);
							imagePager.setAdapter(gaAdapter);
							ivStep.setVisibility(View.GONE);
							rootView.findViewById(R.id.imagesPagerContainer).setVisibility(View.VISIBLE);
							Logger.debug("Image Adapter Updated!");
						}
					});
				}
			}
		} catch (Exception ex) {
			Logger.error("MCC", ex, "Error");
			Logger.error("Error fetching images", ex);
		} finally {
			// Runs on success and on every failure, so the progress dialog is dismissed and the
			// wizard advances in every case.
			handler.post(new Runnable() {
				public void run() {
					dismissDefaultProgressDialog();
					activateScreen(STEP_SECOND_SCREEN);
				}
			});

		}



	}

	/**
	 * V3 path: one validation request for the contract's model id names up to four images, and
	 * each is fetched and decoded separately. Missing or broken images are skipped rather than
	 * failing the whole gallery.
	 */
	public void retrieveImageV3() {
		Logger.debug("Avvio retrieveImageV3");
		try {
			String modelId = getCurrentContract().asset.modelId;
			String baseUrl = CobraServerLibrary.getInstance().OBD_API_URL;
			String apiKey = CobraServerLibrary.getInstance().OBD_APIKEY;
			String reqUrl = baseUrl + "model/"+modelId+"/device/OBD_BFD/validation";

			HttpRequest request = new HttpRequest(reqUrl, "GET");
			request.header("apikey", apiKey);
			// V3 endpoints use HTTP basic auth with user name obdp, in addition to the apikey
			// header.
			request.basic("obdp", CobraServerLibrary.getInstance().OBD_SDP_PWD);

			Logger.debug("request images from:"+ baseUrl + "model/"+modelId+"/device/OBD_BFD/validation");
			String respBody = request.body();
			Logger.debug("retrieve image reply:"+respBody);
			if (respBody == null || respBody.isEmpty()) {
                Logger.debug("retrieve image reply is empty");
                handler.post(new Runnable() {
                    public void run() {
                        dismissDefaultProgressDialog();
                        activateScreen(STEP_SECOND_SCREEN);
                    }
                });
            }

			JSONObject resp = new JSONObject(respBody);
			Logger.debug("resp:"+resp.toString());

			JSONObject validation = resp.getJSONObject("validation"); // this is an object, not in an array
			// Images are tried in this fixed order, which becomes the gallery page order;
			// optString with a null default returns null when a field is absent.
			String[] imageIdNames = new String[] {"coverLessImageId","coverImageId","dongleImageId","panoramicImageId"};
			ArrayList<String> imageIds = new ArrayList<String>();
			ArrayList<Bitmap> imageBitmaps = new ArrayList<Bitmap>();

			for (int i = 0; i < 4; i++) {
				// per ogni immagine, fai il "retrieve"
				String imgId = validation.optString(imageIdNames[i], null);

				if (imgId != null) {

					// A failure on one image is logged, and the loop goes on to the next.
					try {
						reqUrl = baseUrl + "image/" + imgId + "/content";
						request = new HttpRequest(reqUrl, "GET");
						request.header("apikey", apiKey);
						request.basic("obdp", CobraServerLibrary.getInstance().OBD_SDP_PWD);

						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						request.receive(baos);
						byte[] btMap = baos.toByteArray();

						Bitmap bitmap = BitmapFactory.decodeByteArray(btMap, 0, btMap.length);
						Logger.debug("bitmap[" + i + "]:" + bitmap);
						// Only decodable images are kept, and the id and bitmap are added together
						// so both lists stay aligned. For example, if only the cover and dongle
						// images decode, the gallery has two pages in that order.
						if (bitmap != null) {
							imageIds.add(imgId);
							imageBitmaps.add(bitmap);
						}
					} catch (Exception ex) {
						Logger.error("Error retrieving image:"+ex.toString());
					}

				}
			}

			// With no images, the step image stays visible.
			if (imageIds.size() > 0) {
				final String[] fImageIds = imageIds.toArray(new String[0]);
				final Bitmap[] fImageBitmaps = imageBitmaps.toArray(new Bitmap[0]);
				handler.post(new Runnable() {
					public void run() {
						GalleryAdapter gaAdapter = new GalleryAdapter(getContext(), rootView, fImageIds, fImageBitmaps);
						imagePager.setAdapter(gaAdapter);
						ivStep.setVisibility(View.GONE);
						rootView.findViewById(R.id.imagesPagerContainer).setVisibility(View.VISIBLE);
						Logger.debug("Image Adapter Updated!");
					}
				});
			} else {
				Logger.debug("No images retrieved");
			}
		} catch (Exception ex) {
			Logger.error("MCC", ex, "Error");
			Logger.error("Error fetching images", ex);
		} finally {
			handler.post(new Runnable() {
				public void run() {
					dismissDefaultProgressDialog();
					activateScreen(STEP_SECOND_SCREEN);
				}
			});

		}



	}

	/**
	 * Looks up the installation for the current contract and serial number. With
	 * initIfNotExists=true (proceed button), a missing installation or any failure leads to
	 * initInstallation, and an existing one is announced as a resumed InstallationEvent. With
	 * false (prepareView), it only reveals the wizard and feeds an existing installation's status
	 * to managePollingEvent.
	 */
	public void retrieveInstallation(final boolean initIfNotExists) {
		// Cleared first so that a failed lookup leaves no id from an earlier installation.
		correlationId = null;
		String serialNumber = getCurrentContract().serialNumber;

		final String contractId;

		String sdp_contract = getCurrentContract().contractNumber;
		if (useMock) {
			sdp_contract = "mock";
		}
		contractId = sdp_contract;
		String reqUrl = appLib.getServerLib().OBD_SDP_URL+contractId+"/installation?serialNumber="+serialNumber;


		String apiKey = CobraServerLibrary.getInstance().OBD_APIKEY;
		Logger.debug("checking installation from:"+reqUrl);
		HttpRequest request = null;

		request = new HttpRequest(reqUrl, "GET");

		request.header("apikey", apiKey);
		request.basic("obdp", appLib.getServerLib().OBD_SDP_PWD);

		try {
			// code() performs the request and blocks until the response status arrives.
			int responseCode = request.code();
			Logger.debug("esito richiesta:"+responseCode);


			// useMock treats a found installation as absent, forcing the creation path.
			if (useMock && 	responseCode == 200) {
				responseCode = 204;
			}

			// 204 means no installation exists for this contract and serial number.
			if (responseCode == 204) {
				if (initIfNotExists) {
					initInstallation();
				} else {
					// lascia visible la schermata
					handler.postDelayed(new Runnable() {
						public void run() {
							dismissDefaultProgressDialog();
							viewFlipper.setVisibility(View.VISIBLE);
						}
					}, 1000);
				}

			} else if (responseCode == 200) {
				final String respBody = request.body();
				Logger.debug("richiesta eseguita!\n"+ respBody);
				final JSONObject resp = new JSONObject(respBody);

				// The correlation id identifies this installation in later status requests.
				correlationId = resp.optString("correlationId");

				// Without init, the reply is handled a second later on the main thread exactly
				// like a polling result, so a finished or failed installation shows its result
				// screen at once. With init, it is posted sticky so the result still arrives if
				// the fragment is paused.
				if (!initIfNotExists) {
					handler.postDelayed(new Runnable() {
						public void run() {
							dismissDefaultProgressDialog();
							managePollingEvent(new InstallationPollingEvent(resp.toString()));
							viewFlipper.setVisibility(View.VISIBLE);
						}
					}, 1000);


				} else {
					// notifico l'evento
					EventBus.getDefault().postSticky(new InstallationEvent(resp, true));
				}
			} else {
				// error...
				Logger.debug("richiesta fallita :( "+responseCode+" ->"+request.body());


				// Any other status code is handled the same way as 204, and so is an exception
				// below.
				if (initIfNotExists) {
					initInstallation();
				} else {
					// lascia visible la schermata
					handler.postDelayed(new Runnable() {
						public void run() {
							dismissDefaultProgressDialog();
							viewFlipper.setVisibility(View.VISIBLE);
						}
					}, 1000);
				}
			}


		} catch (Exception ex) {
			Logger.error("MCC", ex, "Error");
			if (initIfNotExists) {
				initInstallation();
			} else {
				// lascia visible la schermata
				handler.postDelayed(new Runnable() {
					public void run() {
						dismissDefaultProgressDialog();
						viewFlipper.setVisibility(View.VISIBLE);
					}
				}, 1000);
			}
		}
	}

	/**
	 * Set by retrieveInstallation or initInstallation and appended to the status URL by
	 * getInstallationStatus.
	 */
	private String correlationId = null;
	/**
	 * Creates a new installation with a POST to the same URL. Success stores the correlation id
	 * and posts a non-resumed InstallationEvent; any other code or exception posts an
	 * InstallationEvent carrying a CobraNetworkException with code -1000.
	 */
	public void initInstallation() {
		final String contractId;
		String serialNumber = getCurrentContract().serialNumber;
		String sdp_contract = getCurrentContract().contractNumber;
		if (useMock) {
			sdp_contract = "mock";
		}
		contractId = sdp_contract;

		String reqUrl = appLib.getServerLib().OBD_SDP_URL+contractId+"/installation?serialNumber="+serialNumber;
		String apiKey = CobraServerLibrary.getInstance().OBD_APIKEY;
		Logger.debug("creating new installation with reqUrl:"+reqUrl);
		HttpRequest request = null;
		request = new HttpRequest(reqUrl, "POST");

		request.header("apikey", apiKey);
		request.basic("obdp", appLib.getServerLib().OBD_SDP_PWD);

		HashMap<String,Object> bodyData = new HashMap<String,Object>();
		bodyData.put("serialNumber", getCurrentContract().serialNumber);
		try {
			int responseCode = request.code();
			Logger.debug("esito richiesta:"+responseCode);
			if (responseCode == 200) {
				String respBody = request.body();
				Logger.debug("richiesta eseguita!\n"+ respBody);
				JSONObject resp = new JSONObject(respBody);
				correlationId = resp.optString("correlationId");

				EventBus.getDefault().postSticky(new InstallationEvent(resp, false));
			} else {
				// error ...
				Logger.debug("richiesta fallita :( "+responseCode+" ->"+request.body());

				EventBus.getDefault().postSticky(new InstallationEvent(new CobraNetworkException(-1000, "Unable to contact the server", null)));
			}


		} catch (Exception ex) {
			Logger.error("MCC", ex, "Error");
			EventBus.getDefault().postSticky(new InstallationEvent(new CobraNetworkException(-1000, "Unable to contact the server", ex)));
		}
	}

	/**
	 * Performs one status poll and is called repeatedly from the checkInstallation loop. It
	 * reports the reply, or a -1000 network error, as a sticky InstallationPollingEvent.
	 */
	public void getInstallationStatus() {
		String apiKey = CobraServerLibrary.getInstance().OBD_APIKEY;

		String sdp_contract = getCurrentContract().contractNumber;
		if (useMock) {
			sdp_contract = "mock";
		}
		String contractId = sdp_contract;
		String reqUrl = appLib.getServerLib().OBD_SDP_URL+contractId+"/installation/"+correlationId;

		HttpRequest request = new HttpRequest(reqUrl, "GET");

		request.header("apikey", apiKey);
		request.basic("obdp", appLib.getServerLib().OBD_SDP_PWD);
		try {
			int responseCode = request.code();
			Logger.debug("esito richiesta:"+responseCode);
			if (responseCode == 200) {
				String respBody = request.body();
				Logger.debug("richiesta eseguita!\n"+ respBody);
				JSONObject resp = new JSONObject(respBody);

				EventBus.getDefault().postSticky(new InstallationPollingEvent(resp));
			} else {
				// errore ...
				Logger.debug("richiesta fallita :( "+responseCode+" ->"+request.body());

				EventBus.getDefault().postSticky(new InstallationPollingEvent(new CobraNetworkException(-1000, "Unable to contact the server", null)));
			}


		} catch (Exception ex) {
			Logger.error("MCC", ex, "Error");
			EventBus.getDefault().postSticky(new InstallationPollingEvent(new CobraNetworkException(-1000, "Unable to contact the server", ex)));
		}
	}

	/**
	 * ivStep is the fixed step image that is hidden once a gallery loads; imagePager shows the
	 * gallery pages.
	 */
	private ImageView ivStep;
	private ViewPager imagePager;
	/**
	 * Sets up the toolbar. In V3 it also prepares the check texts and starts an existence-only
	 * installation lookup, hiding the flipper until that lookup decides what to reveal.
	 */
	public void prepareView() {
		final CobraBaseActivity activity = ((CobraBaseActivity)getActivity());
		AppToolbar toolbar = rootView.findViewById(R.id.toolbar);
		toolbar.configure(activity,false);
		String title = activity.getString(R.string.bfd_wizard_title);
		toolbar.setTitle(title);

		// The back arrow leaves directly only from the success screen; anywhere else it asks for
		// confirmation through dialog 888, which is answered in onActivityResult.
		toolbar.getBackButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (currentScreen == STEP_EVERYTHING_OK_SCREEN) {
					handler.sendEmptyMessage(999);
				} else {
					CobraDialogFragment.build(BFDWizardFragment.this, 888, getString(R.string.info),getString(R.string.ask_abort_pairing_procedure), false, false, false,0,
							getString(R.string.bt_yes),getString(R.string.bt_no), null)
							.show(getFragmentManager(), "abort_dialog");
				}
			}
		});

		if (selfInstallVersion==AppConfiguration.SELF_INSTALL_V3) {
			((TextView) rootView.findViewById(R.id.txtProcMsg1)).setText(R.string.bfd_proc_text_1_v3);
			txtDiagProgressMessage.setText(getString(R.string.bfd_install_status_to_plug_v3));
			txtDiagProgressTitle.setText(R.string.bfd_install_title_to_plug_v3);
			// Kept invisible until retrieveInstallation(false) or the InstallationEvent handler
			// makes it visible, so no step shows before the installation state is known.
			viewFlipper.setVisibility(View.INVISIBLE);
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// The progress dialog appears a second later; retrieveInstallation's delayed
					// posts dismiss it.
					showProgressDialog(0, null);
				}
			}, 1000);

			Logger.debug("starting retrieve installation, after error:"+isRetryAfterError);

			retrieveInstallation(false); //only verify if it exists
		}
	}
	View rootView;
	private TextView txtTitle;
	private TextView txtMessage;
	private ViewFlipper viewFlipper;

	/**
	 * Set by the try-again button so the next proceed press skips the lookup and always creates a
	 * fresh installation.
	 */
	private boolean isRetryAfterError = false;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.bfd_install_wizard_layout,
				container, false);

		ImageView ivLogo = (ImageView) rootView.findViewById(R.id.ivLogoTerms);
		if (ivLogo != null) {
			ivLogo.setImageBitmap(appConfig().getAppLogoIcon());
		}
		ImageView ivLogo2 = (ImageView) rootView.findViewById(R.id.ivLogoTermsTablet);
		if (ivLogo2 != null) {
			ivLogo2.setImageBitmap(appConfig().getAppLogoIconAccent());
		}

		txtTitle = (TextView)rootView.findViewById(R.id.txtPairTitle1);
		txtMessage = (TextView)rootView.findViewById(R.id.txtPairMsg1);
		ivStep = (ImageView)rootView.findViewById(R.id.guideImg1b);
		// Hides the full-size overlay opened by tapping a gallery image.
		rootView.findViewById(R.id.btCloseZoom).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rootView.findViewById(R.id.zoomContainer).setVisibility(View.GONE);
			}
		});
		imagePager = rootView.findViewById(R.id.imagesPager);
		viewFlipper = (ViewFlipper)rootView.findViewById(R.id.guideContainer);
		txtErrorCode = (TextView)rootView.findViewById(R.id.txtErrorCode);



		txtDiagProgressMessage = (TextView)rootView.findViewById(R.id.txtProgressMessage);
		txtDiagProgressTitle = (TextView)rootView.findViewById(R.id.txtProgressTitle);
        diagProgressBar  = (ProgressBar)rootView.findViewById(R.id.diagnosisProgress);

		txtOKMessage = (TextView)rootView.findViewById(R.id.txtOKMessage);


		((Button)rootView.findViewById(R.id.btProceed1)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The dialog is dismissed by whichever screen change or delayed post follows the
				// lookup.
				showProgressDialog(0, null);

				Logger.debug("starting retrieve installation, after error:"+isRetryAfterError);

				// Both branches do blocking HTTP, hence the worker threads.
				if (isRetryAfterError) {
					isRetryAfterError = false;

					new Thread() {
						@Override
						public void run() {
							initInstallation(); // always initialize
						}
					}.start();

				} else {

					new Thread() {
						@Override
						public void run() {
							retrieveInstallation(true); // initialize installation if it does not exists
						}
					}.start();
				}


			}
		});

		((Button)rootView.findViewById(R.id.btProceed1b)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				goForwardProcedure();
			}
		});

		((Button)rootView.findViewById(R.id.btTryAgain)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Resets the wizard to its start: aborted is cleared so polling loops can run
				// again, and the sub-page returns to its first value.
				aborted = false;
				subStep = 2;
				isRetryAfterError = true;
				activateScreen(STEP_FIRST_SCREEN);

			}
		});


		((Button)rootView.findViewById(R.id.btPairBack)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				goBackProcedure();
			}
		});




		((Button)rootView.findViewById(R.id.btCallCustomerNumber)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				callCustomerNumber();
			}
		});



		((Button)rootView.findViewById(R.id.btProceed3)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Finishes the wizard through the delayed exit in handleMessage.
				handler.sendEmptyMessage(999);

			}
		});
		((Button)rootView.findViewById(R.id.btProceed1c)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				CobraDialogFragment.build(BFDWizardFragment.this, 888, getString(R.string.info),getString(R.string.ask_abort_pairing_procedure), false, false, false,0,
						getString(R.string.bt_yes),getString(R.string.bt_no), null)
						.show(getFragmentManager(), "abort_dialog");
			}
		});
		((Button)rootView.findViewById(R.id.btTryAgain2)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showProgressDialog(0, null);
				// Rechecks contract activation on demand; this button is hidden in V3 below.
				checkContractActivation();
			}
		});
		abortButton = (Button)rootView.findViewById(R.id.btAbortPairing);
		abortButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Returns from a later screen to the instruction pages at the current sub-page.
				activateScreen(STEP_SECOND_SCREEN);
			}
		});
		((Button)rootView.findViewById(R.id.btAbort0)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				CobraDialogFragment.build(BFDWizardFragment.this, 888, getString(R.string.info),getString(R.string.ask_abort_pairing_procedure), false, false, false,0,
						getString(R.string.bt_yes),getString(R.string.bt_no), null)
						.show(getFragmentManager(), "abort_dialog");
			}
		});

		Utils.tintButton((Button)rootView.findViewById(R.id.btProceed1), appConfig().getPrimaryColor(),appConfig().getPrimaryTextColor());
		Utils.tintButton((Button)rootView.findViewById(R.id.btPairBack), appConfig().getAccentColorDark(),appConfig().getAccentTextColor());
		Utils.tintButton((Button)rootView.findViewById(R.id.btAbort0), appConfig().getAccentColorDark(),appConfig().getAccentTextColor());
		Utils.tintButton((Button)rootView.findViewById(R.id.btProceed1b), appConfig().getPrimaryColor(),appConfig().getPrimaryTextColor());
		Utils.tintButton((Button)rootView.findViewById(R.id.btAbortPairing), appConfig().getAccentColorDark(),appConfig().getPrimaryTextColor());
		Utils.tintButton((Button)rootView.findViewById(R.id.btProceed3), appConfig().getAccentColorDark(),appConfig().getAccentTextColor());
		Utils.tintButton((Button)rootView.findViewById(R.id.btTryAgain), appConfig().getAccentColorDark(),appConfig().getAccentTextColor());
		Utils.tintButton((Button)rootView.findViewById(R.id.btAbortPairing3), appConfig().getAccentColorDark(),appConfig().getAccentTextColor());

		Utils.tintButton((Button)rootView.findViewById(R.id.btCallCustomerNumber), appConfig().getPrimaryColor(),appConfig().getPrimaryTextColor());
		Utils.tintButton((Button)rootView.findViewById(R.id.btProceed5), appConfig().getPrimaryColor(),appConfig().getPrimaryTextColor());
		Utils.tintButton((Button)rootView.findViewById(R.id.btProceed6), appConfig().getPrimaryColor(),appConfig().getPrimaryTextColor());
		Utils.tintButton((Button)rootView.findViewById(R.id.btAcceptTerms), appConfig().getPrimaryColor(),appConfig().getPrimaryTextColor());
		Utils.tintButton((Button)rootView.findViewById(R.id.btProceed1c), appConfig().getPrimaryColor(),appConfig().getPrimaryTextColor());
		Button btTryAgain2 = (Button)rootView.findViewById(R.id.btTryAgain2);
		Utils.tintButton(btTryAgain2, appConfig().getPrimaryColor(),appConfig().getPrimaryTextColor());
		if (selfInstallVersion==AppConfiguration.SELF_INSTALL_V3) {
			btTryAgain2.setVisibility(View.GONE);
		}
		// Keeps the display on while the user works through the steps.
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		firstLaunch = true;
		// firstLaunch together with force makes activateScreen set the flipper child even though
		// currentScreen is unchanged, which a recreated view needs.
		activateScreen(currentScreen, true); // show the current screen


		return rootView;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Logger.debug("option menu selected:"+item);
		// The home button also asks for confirmation instead of simply closing.
		if (item.getItemId() == android.R.id.home) {
			// Do not execute plain onback
			CobraDialogFragment.build(BFDWizardFragment.this, 888, getString(R.string.info),getString(R.string.ask_abort_pairing_procedure), false, false, false,0,
					getString(R.string.bt_yes),getString(R.string.bt_no), null)
					.show(getFragmentManager(), "abort_dialog");
			return true;
		}


		return super.onOptionsItemSelected(item);
	}

	/**
	 * Dials the contract's customer service number directly with ACTION_CALL. A failure, such as a
	 * SecurityException when call permission is not granted, is shown as an alert with the
	 * exception text.
	 */
	private void callCustomerNumber() {
		try {
			Intent intent = new Intent(Intent.ACTION_CALL);
			intent.setData(Uri.parse("tel:" + getCurrentContract().customerServicePhone));
			startActivity(intent);
		} catch (Exception ex) {
			Logger.error("MCC", ex, "Error");
			buildAlertDialog(0, getString(R.string.info), ex.toString(), getString(R.string.bt_ok), true).show(getFragmentManager(), "call_error");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// registerSticky delivers the last sticky event of each type right away, so results that
		// arrived while paused are handled now.
		EventBus.getDefault().registerSticky(this);

	}

	@Override
	public void onPause() {
		// Unregistering stops delivery to a fragment that is not on screen.
		EventBus.getDefault().unregister(this);

		super.onPause();

	}

	@Override
	public void onStop() {
		super.onStop();
	}


	@Override
	public void onActivityResult(int requestCode, int responseCode, Intent data){
		Logger.debug("PairingFragment", "onActivityResult:"+requestCode+","+responseCode);

        // 335 is the to_plug alert from showInstallPopup; closing it with any result stops the
        // countdown timer.
        if (requestCode == 335) {
            if (cdTimer != null) {
                cdTimer.cancel();
                cdTimer.purge();
                cdTimer = null;
            }
            return;
        }

		// 888 is the abort confirmation. aborted=true ends the polling and wait loops. The user is
		// then sent to login if no activated contract remains, to the navigation module if the
		// wizard was opened from login, or back by finishing the activity.
		if (requestCode == 888 && responseCode == Activity.RESULT_OK) {
			// Back to login - abort procedure

			aborted = true;

			try {
				// A failure here is only logged, and the code falls through to the from_login
				// check.
				if (appLib.getActivatedContractsCount() <= 0) {
					// no contracts, logout from application and go to login
					Prefs.getAppPrefs().setPassword(null).save();
					CobraUIModule module = appLib.getModuleWithName(appConfig().getLoginModuleName());
					Intent intent = new Intent(getActivity(), module.getActivityClass());
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
					getActivity().finish();
					return;
				}
			} catch (Exception ex) {
				Logger.error("Error launching Navigation Module", ex);
			}

			if (getActivity().getIntent().getBooleanExtra("from_login", false)) {
				String nmName = appConfig().getNavigationModuleName();
				try {
					CobraUIModule module = appLib.getModuleWithName(nmName);
					Intent intent = new Intent(getActivity(), module.getActivityClass());
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
					getActivity().finish();
				} catch (Exception ex) {
					Logger.error("Error launching Navigation Module", ex);

				}
			} else {
				getActivity().finish();
			}


			return;
		}


		// 576 confirmed aborts to the error screen; 222 confirmed or 444 with any result restart
		// at the first screen; 777 confirmed shows a completion alert after half a second.
		if (requestCode == 576 && responseCode == Activity.RESULT_OK) {
			aborted = true;
			activateScreen(STEP_CONNECTION_ERROR_SCREEN);
			return;
		}

	    if (requestCode == 222 && responseCode == Activity.RESULT_OK) {
            activateScreen(STEP_FIRST_SCREEN);
	        return;
	    }

		if (requestCode == 444) {
			activateScreen(STEP_FIRST_SCREEN);
			return;
		}

		if (requestCode == 777 && responseCode == Activity.RESULT_OK) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					BFDWizardFragment.this.buildAlertDialog(0, getString(R.string.done), getString(R.string.operation_completed), null, true).show(getFragmentManager(), "alert");
				}
			}, 500);

			return;
		}

		super.onActivityResult(requestCode, responseCode, data);
	}

	/**
	 * Stop flag for the polling and wait loops, written on the main thread and read by worker
	 * threads; try-again clears it again.
	 */
	private boolean aborted = false;
	/**
	 * True only for the first activateScreen call after onCreateView.
	 */
	private boolean firstLaunch = true;
	private TextView txtOKMessage;
	private void activateScreen(int step) {
		activateScreen(step, false);
	}
	/**
	 * Switches the flipper to a step and fills in its texts. Without force, a request for the
	 * current step does nothing; with force on the current step, only the texts are refreshed,
	 * which goForwardProcedure and goBackProcedure use to change sub-pages.
	 */
	private void activateScreen(int step, boolean force) {
		Logger.debug("Activate screen:"+step+", force:"+force+", currentScreen="+currentScreen+", substep="+subStep+", status="+status);





		if (currentScreen == step && !force) {
			return;
		}
		boolean refreshing = currentScreen == step;
		currentScreen = step;
		if (!refreshing || firstLaunch) {
			viewFlipper.setDisplayedChild(currentScreen);
		}
		firstLaunch = false;
		// Every step change closes any progress dialog left open by the previous action.
		dismissDefaultProgressDialog();

		String drawableName = null;

		switch(step) {
			case STEP_FIRST_SCREEN:
				break;
			case STEP_SECOND_SCREEN:
				// Resource names are built from subStep; for example, subStep 3 reads the title
				// bfd_proc_title_13 and the text bfd_proc_text_13.
				drawableName = getString (this.getResources().getIdentifier("bfd_res1"+subStep, "string", getActivity().getPackageName()));
				this.getResources().getDrawable(this.getResources().getIdentifier(drawableName, "drawable", getActivity().getPackageName()));
				Logger.debug("substep:"+subStep);
				txtTitle.setText(this.getResources().getIdentifier("bfd_proc_title_1"+subStep, "string", getActivity().getPackageName()));
				String msg = Utils.getString(getActivity(), "bfd_proc_text_1"+subStep);
				txtMessage.setText(msg);
				txtMessage.requestLayout();
				txtMessage.postInvalidate();
				break;
			case STEP_CHECK_CONNECTION_SCREEN:
				if (selfInstallVersion==AppConfiguration.SELF_INSTALL_V3) {
					txtDiagProgressMessage.setText(R.string.bfd_install_status_to_plug_v3);
				} else {
					txtDiagProgressMessage.setText(R.string.bfd_install_status_to_plug_v3);
				}
				// Entering this screen starts the polling loop.
				checkInstallation();
				break;
			case STEP_EVERYTHING_OK_SCREEN:
				if (selfInstallVersion==AppConfiguration.SELF_INSTALL_V3) {
					TextView txtOkScreenTitle = (TextView)rootView.findViewById(R.id.txtOkScreenTitle);
					if (txtOkScreenTitle != null) {
						txtOkScreenTitle.setText(R.string.bfd_proc_title_3);
					}

					if (txtOKMessage!=null) {
						// In V3 the success text depends on the final status; for example,
						// wait_activation reads bfd_install_status_wait_activation_v3.
						int stepDescresid = getResources().getIdentifier("bfd_install_status_"+status+"_v3", "string", getActivity().getPackageName());
						txtOKMessage.setText(stepDescresid);
					}
				}
				break;
			case STEP_CONNECTION_ERROR_SCREEN:
				// Any failure while filling in the error texts is ignored, so the screen still
				// appears.
				try {

					String errors = "";
					if (selfInstallVersion==AppConfiguration.SELF_INSTALL_V3) {
						TextView txtErrorMsg = (TextView)rootView.findViewById(R.id.txtErrorMessage);

						int stepDesc3resid = getResources().getIdentifier("bfd_install_status_" + status+"_v3", "string", getActivity().getPackageName());

						if (stepDesc3resid != 0) {
							String value = getString(stepDesc3resid);
							if (value != null) {
								txtErrorMsg.setText(value);
							}
						}

						Button btTryAgain = (Button)rootView.findViewById(R.id.btTryAgain);
						Button btAbortPairing3 = (Button)rootView.findViewById(R.id.btAbortPairing3);

						// A diagnostic error offers a restart and hides the abort button; other
						// errors show both.
						if ("diag_error".equalsIgnoreCase(status)) {
							btTryAgain.setText(R.string.bfd_restart);
							btAbortPairing3.setVisibility(View.GONE);
						} else {
							btAbortPairing3.setVisibility(View.VISIBLE);
							btTryAgain.setText(R.string.pair_proc_bt_4);
						}
					} else {
						// Non-V3 maps each failure code in the saved reply to an install_error_
						// string and joins the ones found with newlines. For example, two known
						// failures build "\nA\nB", and substring(1) drops the leading newline.
						JSONArray failures = errObject.optJSONArray("failures");
						for (int i = 0; i<failures.length(); i++) {
							String failure = failures.getString(i).toLowerCase();
							int stepDesc1resid = getResources().getIdentifier("install_error_" + failure, "string", getActivity().getPackageName());

							if (stepDesc1resid != 0) {
								String value = getString(stepDesc1resid);
								if (value != null) {
									errors += "\n" + value;
								}
							}
						}
						if (errors.length() > 0) {
							txtErrorCode.setText(errors.substring(1));
						}
					}
				} catch (Exception ex) {

				}

				// Uploads the log in the background each time the error screen is shown, if
				// logging is enabled.
				new Thread() {
					@Override
					public void run() {
						try {
							if (Logger.LOG_ENABLED) {
								Logger.sendLog();
							}
						} catch (Exception ex) {
							Logger.error("MCC",ex, "Error");
						}
					}
				}.start();

				break;

		}





	}

    /**
     * Steps back from sub-page 3 to 2; from 2, it leaves to the first screen.
     */
    private void goBackProcedure() {
        if (subStep>2) {
            subStep--;
            activateScreen(currentScreen, true);
        } else {
			activateScreen(STEP_FIRST_SCREEN);
        }
    }
    /**
     * Steps forward from sub-page 2 to 3; from 3, it moves to the check-connection screen, which
     * starts polling.
     */
    private void goForwardProcedure() {
		if (subStep<3) {
			subStep++;
			activateScreen(currentScreen, true);
		} else {
			activateScreen(STEP_CHECK_CONNECTION_SCREEN);
		}
    }
    /**
     * Acts only while the fragment is resumed and not being removed, and then exits through
     * message 999.
     */
    public void abortProcedure() {
        if (!isResumed() || isRemoving()) return;
        handler.sendEmptyMessage(999);
    }
    public void refuseTerms() {
        abortProcedure();
    }


	/**
	 * Counts up to INSTALL_TIMEOUT on a worker thread, updating the progress bar about once a
	 * second, and shows the success screen at the end unless aborted.
	 */
	public void startWait() {
		new Thread () {
			@Override
			public void run () {
				long started = System.currentTimeMillis();
				// A one-element array lets the posted Runnables read the elapsed time, which
				// changes on each pass; each post reads whatever value it holds when it runs.
				final long[] elapsed = {0};
				diagProgressBar.setMax((int) INSTALL_TIMEOUT);
				while (elapsed[0]<INSTALL_TIMEOUT && !aborted) {
					try {
						if (!aborted) {
							Thread.sleep(1000);
						}
					} catch (InterruptedException e) {
					}
					elapsed[0] = System.currentTimeMillis() - started;
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (isResumed()) {
								diagProgressBar.setProgress((int) elapsed[0]);
							}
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
	 * Set when a status reply is final or on error, and read by the polling thread to end its
	 * loop.
	 */
	private boolean stopInstallation = false;
	/**
	 * Starts the polling loop: getInstallationStatus runs immediately, then again after each
	 * 16-second sleep until aborted or stopInstallation is set. Because the reply is handled
	 * through the event bus half a second later, a final status's flag is seen when the sleep
	 * ends.
	 */
	public void checkInstallation() {
		// contact api and check installation..
		stopInstallation = false;
		new Thread() {
			@Override
			public void run() {
				while (!aborted && !stopInstallation) {
					try {
						getInstallationStatus();
						if (!aborted && !stopInstallation) {
							Thread.currentThread().sleep(16000);
						}
					} catch (Exception ex) {
						// An unexpected failure ends the loop by setting both flags.
						Logger.error("MCC", ex,"Error");
						aborted = true;
						stopInstallation = true;
					}
				}
			}
		}.start();
	}
	
	/**
	 * Reloads the user's contracts, then shows the success screen five seconds later; if the
	 * reload throws, the error screen is forced instead.
	 */
	public void reloadContractAfterActivation() {
		try {
			appLib.getServerLib().loadUserContracts(true, true);
			
			handler.post(new Runnable() {
				public void run() {
					// passati 5 secondi di attesa, per sicurezza, passa al prossimo screen
					handler.postDelayed(new Runnable() {
						public void run() {
							// operazioni dell'ultimo step
							activateScreen(STEP_EVERYTHING_OK_SCREEN);
						}

					}, 5000);
				}
			});

		} catch (Exception ex) {
			Logger.error("OBD Wizard",ex,"Error reloading contract");
			// Posts through the main looper whichever thread calls this, since activateScreen
			// touches views.
			Handler h2 = new Handler(Looper.getMainLooper());
			h2.post(new Runnable() {
				public void run() {
					activateScreen(STEP_CONNECTION_ERROR_SCREEN, true);
				}
			});
		}
	}

	/**
	 * Reloads contracts, and if the current contract now has an activation date, opens the
	 * navigation module and finishes. Otherwise the result depends on the screen: from the
	 * check-connection screen it still moves to the success screen, and elsewhere it shows a
	 * not-active alert.
	 */
	public void checkContractActivation() {

		try {
			Logger.debug("Chcking contract activation from step "+currentScreen);
			appLib.getServerLib().loadUserContracts(true, true);
			// A failure while reloading is logged and treated like a contract that is not yet
			// active.
			if (getCurrentContract().activationDate != null) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						try {
							dismissDefaultProgressDialog();
							String nmName = appConfig().getNavigationModuleName();
							CobraUIModule module = appLib.getModuleWithName(nmName);
							Intent intent = new Intent(getActivity(), module.getActivityClass());
							startActivity(intent);
							getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
							getActivity().finish();
						} catch (Exception ex) {
							Logger.error("MCC",ex, "Error");
						}
					}
				});

				return;
			}
		} catch (Exception ex) {
			Logger.error("OBD Wizard",ex,"Error reloading contract");
		}

			Handler h = new Handler(Looper.getMainLooper());
			h.post(new Runnable() {
				public void run() {
					try {
						dismissDefaultProgressDialog();
						if (currentScreen == STEP_CHECK_CONNECTION_SCREEN) {
							activateScreen(STEP_EVERYTHING_OK_SCREEN);
						} else {
							CobraDialogFragment cf = CobraDialogFragment.buildAlertDialog(null, 0, getString(R.string.info), getString(R.string.bfd_contract_not_active), false, getString(R.string.bt_ok));
							cf.show(getFragmentManager(), "alert");
						}
					} catch (Exception ex) {
						Logger.error("MCC",ex, "Error");
					}
				}
			});


	}

	/**
	 * Pages the downloaded images. ids and thumbs are parallel arrays and the page count comes
	 * from ids, so both must have the same length.
	 */
	static class GalleryAdapter extends PagerAdapter {
		private Context context;
		private Bitmap[] thumbs;
		private String[] ids;
		private View rootView;
		public GalleryAdapter(Context context, View rootView, String[] ids, Bitmap[] thumbs) {
			super();
			this.context = context;
			this.ids = ids;
			this.thumbs = thumbs;
			this.rootView = rootView;
		}
		public Bitmap[] getThumbs() {
			return thumbs;
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			ImageView iv = new ImageView(context);
			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
			iv.setImageBitmap(thumbs[position]);
			// Each page is a full-width image 200 dp tall, scaled to fit.
			container.addView(iv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.dpToPx(200, context.getResources())));

			iv.setClickable(true);
			// Tapping a page shows the same bitmap in the wizard layout's full-size zoom overlay.
			iv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					ImageView zoomImage = rootView.findViewById(R.id.zoomImage);
					zoomImage.setImageDrawable(new BitmapDrawable(context.getResources(), getThumbs()[position]));
					rootView.findViewById(R.id.zoomContainer).setVisibility(View.VISIBLE);
				}
				
			});
			return iv;
		}

		/**
		 * Clears the bitmap before removing the view, so the dropped page no longer references its
		 * image.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			ImageView iv = (ImageView)object;
			iv.setImageBitmap(null);
			container.removeView(iv);
		}

		@Override
		public int getCount() {
			return ids.length;
		}
		@Override
		public boolean isViewFromObject(View view, Object object) {
		    return view == object;
		}
		
	}
	
    /**
     * A static handler that holds the fragment weakly, so the handler itself does not keep the
     * fragment reachable; messages that arrive after the fragment is collected are dropped.
     */
    private static class BaseFragmentHandler extends Handler {
        private WeakReference<BFDWizardFragment> mFragment;
        public BaseFragmentHandler() {
        }

        public BaseFragmentHandler(BFDWizardFragment fragment) {
            mFragment = new WeakReference<BFDWizardFragment>(fragment);
        }

        public void handleMessage(Message msg) {
            BFDWizardFragment fragment = mFragment.get();
            if (fragment != null) {
               fragment.handleMessage(msg);
            }
        }
        /**
         * Returns null when no fragment was ever set or the fragment has been collected.
         */
        public BFDWizardFragment getRefFragment() {
            if (mFragment == null) {
                return null;
            } else {
                return mFragment.get();
            }
        }
        /**
         * Points the handler at another fragment instance.
         */
        public void setFragmentReference(BFDWizardFragment fragment) {
            mFragment = new WeakReference<BFDWizardFragment>(fragment);
        }
    }
    
	/**
	 * Progress and error views, bound in onCreateView and updated by the polling and error
	 * screens.
	 */
	private TextView txtDiagProgressMessage;
	private TextView txtDiagProgressTitle;
	private ProgressBar diagProgressBar;
	private TextView txtErrorCode;
}
