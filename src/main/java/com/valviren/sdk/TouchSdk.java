/*
 * Runs an SDK as process-wide static state behind a static facade. init validates its arguments
 * once. It then starts battery and network-signal monitoring, counts app opens, reports device
 * identifiers, and starts the subsystem controllers. Finally it fetches a remote config, and only
 * after that arrives does it call the listener's onReady. Most public methods check isAvailable()
 * and the matching subsystem flag. If both pass they forward to a controller; if not they answer
 * the callback with a failure value, return quietly, or throw. login stores the user, then caches
 * the offer wall list and fetches per-user config, with doubling retry delays on the shared
 * Handler. The host must forward activity lifecycle calls so that analytics, heartbeat, receivers
 * and activity results stay in step.
 */
package com.valviren.sdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Never instantiated: every field and method is static, so one configuration and one user session
 * are shared by the whole process. Receivers, API callbacks and Handler runnables all read and
 * write these fields.
 */
public class TouchSdk {
	/**
	 * The activity given to init. The receivers are registered on it, and dialogs, device reports
	 * and crash reports use it later; onActivityDestroy unregisters only when this exact instance
	 * is destroyed.
	 */
	static Activity rootActivity;
	static Context applicationContext;
	/**
	 * Created in init on the calling thread's Looper; every delayed retry (device report, user
	 * config, offer list) is posted here.
	 */
	static Handler handler;
	static TouchSdkListener listener;

	final static String version = "3";
	static String appKey;
	static String secret;

	/**
	 * Holds the package versionCode as text, and stays empty if the package lookup in init fails.
	 */
	static String appVersionCode = "";
	/**
	 * setLang accepts only "zh" or "en"; until init calls setLang this default picks the Chinese
	 * unit in getUnit.
	 */
	static String lang = "zh";
	static String unitZh = "";
	static String unitEn = "";
	static double prizeRatio = 0;
	static String packageName = "";
	static String facebookAppId = "";

	/**
	 * currentUser and isLoggedIn are set together in login's callback and cleared together in
	 * logout.
	 */
	static TouchUser currentUser = null;
	static boolean isLoggedIn = false;

	static DeviceUser deviceUser = null;

	/**
	 * Reset to 0 on every login and logout, then filled from purchase_count once fetchUserConfig
	 * succeeds for that same user.
	 */
	static int userPurchaseCount = 0;

	/**
	 * Persisted counter, raised by one on each successful init and sent as open_count with
	 * config_get.
	 */
	static int openCount = 0;
	/**
	 * Stays null unless fetchAdvertisingId finds an id with ad tracking not limited.
	 */
	static String advertisingId = null;
	static String deviceId = "";

	static int batteryLevel = 0;
	/**
	 * Starts as UNKNOWN with level 0, and is replaced only when a Wi-Fi RSSI broadcast or mobile
	 * signal callback arrives while that network type is active.
	 */
	static NetworkSignal networkSignal = new NetworkSignal(NetworkSignal.TYPE.UNKNOWN, 0);

	/**
	 * Retry delays in seconds, doubled after each scheduled retry and capped at 60, giving 1, 2,
	 * 4, 8, 16, 32, 60, 60.
	 */
	static int fetchUserConfigRetryTime = 1;
	static int cacheOfferListRetryTime = 1;


	/**
	 * Returns the cached id if init has already set it. Otherwise it reads "deviceId" from the
	 * default SharedPreferences and replaces any value that fails Util.isUUIDValid with a fresh
	 * random UUID. The method does not store into the static field; init does that.
	 */
	public static String getDeviceId(Activity activity) {
		String result;
		if (deviceId != null && !deviceId.equals("")) {
			result = deviceId;
		}
		else{
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
			result = settings.getString("deviceId","");
			if (Util.isUUIDValid(result) == false) {
				Log.v("Create from randomUUID");
				result = UUID.randomUUID().toString();
				// commit writes synchronously, so the new id is on disk before it is returned and
				// later launches reuse it.
				settings.edit().putString("deviceId", result).commit();
			}
			Log.v("DeviceID: " + result);
		}
		return result;
	}

	/**
	 * Holds the pending user-config retry. fetchUserConfig removes it from the handler, so a
	 * direct fetch cancels a scheduled one.
	 */
	static Runnable userConfigRunnable;

	/**
	 * Set only in init and never cleared in this class, so init can succeed once per process;
	 * later calls return false.
	 */
	static boolean isInit = false;
	/**
	 * Each of these is set by its own initX helper, which makes that helper a no-op after its
	 * first call.
	 */
	static boolean isFacebookInit = false;
	static boolean isShareInit = false;
	static boolean isNotificationInit = false;
	static boolean isGoogleAnalyticsInit = false;
	static boolean isGoogleGameInit = false;
	static boolean isGoogleBillingInit = false;
	static boolean isLogcatInit = false;
	static boolean isHeartBeatInit = false;
	static boolean isLoginInit = false;
	static boolean isFirebaseInit = false;
	static boolean isEventInit = false;

	/**
	 * Filled by doConfig from the server config; the offer wall and Facebook paths check these
	 * before acting.
	 */
	static boolean isFacebookEnable = false;
	/**
	 * Set when a config request starts and cleared only after doConfig succeeds, so it stays true
	 * while the error dialog is waiting.
	 */
	static boolean isConfigFetching = false;
	/**
	 * Set at the end of doConfig only when every config field parsed; isAvailable depends on it.
	 */
	static boolean isConfigLoad = false;
	static boolean isUserConfigFetch = false;
	static boolean isOfferWallEnable = false;
	/**
	 * Stops a second offerwall_list request while one is in flight; it is cleared as soon as the
	 * response callback runs.
	 */
	static boolean isCachingOfferList = false;
	static boolean isRunning = false;

	static BroadcastReceiver batteryReceiver;
	static BroadcastReceiver wifiReceiver;
	static PhoneStateListener phoneStateListener;

	/**
	 * The last toast from showToast, kept so it can be cancelled before a new one is shown instead
	 * of being queued.
	 */
	static Toast toast = null;

	static int SHARE_RC = 16000;

	/**
	 * Returns false and changes nothing unless appKey and secret are non-empty, a listener is
	 * given, and init has not yet succeeded. An invalid lang is only rejected by setLang, which
	 * leaves the current language in place.
	 */
	public static boolean init(final Activity activity, String appKey, String secret, String lang, TouchSdkListener listener) {
		if (appKey != null
				&& appKey.compareTo("") != 0
				&& secret != null
				&& secret.compareTo("") != 0
				&& listener != null
				&& isInit == false) {
			try {
				// If this lookup fails, appVersionCode stays empty and init carries on.
				PackageInfo pInfo = activity.getPackageManager().getPackageInfo(
						activity.getPackageName(), 0);
				appVersionCode = "" + pInfo.versionCode;
			} catch (PackageManager.NameNotFoundException e) {
			}

			// A no-argument Handler binds to the current thread's Looper, so init must run on a
			// thread that has one.
			handler = new Handler();
			TouchSdk.listener = listener;
			TouchSdk.rootActivity = activity;
			TouchSdk.applicationContext = activity.getApplicationContext();
			// deviceId is still empty here, so getDeviceId reads or creates the stored id.
			TouchSdk.deviceId = TouchSdk.getDeviceId(activity);
			TouchSdk.appKey = appKey;
			TouchSdk.secret = secret;
			packageName = applicationContext.getPackageName();


			// Monitor battery level
			batteryReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();

					if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
						int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
						int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
						// The float cast avoids integer division: level 45 of scale 50 gives 0.9 *
						// 100 = 90, where 45 / 50 in int math would give 0.
						batteryLevel = Math.round((float) level / scale * 100f);
						Log.v("getBatteryLevel " + batteryLevel);
						// The listener is told only once init has finished. Because
						// ACTION_BATTERY_CHANGED is sticky, the last known battery state is also
						// delivered soon after registration.
						if (TouchSdk.listener != null && isInit) {
							TouchSdk.listener.onBatteryLevelChange(batteryLevel);
						}
					}
				}
			};
			// Registered on the activity rather than the application context, which is why
			// onActivityDestroy must unregister it on that same activity.
			activity.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));


			// Monitor signal level
			wifiReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					ConnectivityManager cm =
							(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

					NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
					// RSSI broadcasts are ignored unless Wi-Fi is the active network, so a mobile
					// reading is not overwritten.
					if (activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
						WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
						WifiInfo wifiInfo = wifiManager.getConnectionInfo();
						// calculateSignalLevel with 100 levels maps the RSSI to 0..99, which is
						// then used as a percentage.
						int level = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 100);
						networkSignal = new NetworkSignal(NetworkSignal.TYPE.WIFI, level);

						if (TouchSdk.listener != null && isInit) {
							TouchSdk.listener.onNetworkSignalChange(networkSignal);
						}
					}
				}
			};
			activity.registerReceiver(wifiReceiver, new IntentFilter(WifiManager.RSSI_CHANGED_ACTION));


			// Signal strength from the telephony service is used only while mobile data is the
			// active network.
			TelephonyManager tel = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
			phoneStateListener = new PhoneStateListener() {
				@Override
				public void onSignalStrengthsChanged(SignalStrength signalStrength) {
					super.onSignalStrengthsChanged(signalStrength);
					ConnectivityManager cm = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
					if (activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
						int level = 0;
						int gsmStrength = signalStrength.getGsmSignalStrength();
						// Values outside 0..31, such as 99 for unknown, leave level at 0; for
						// example 15 becomes round(15 / 31 * 100) = round(48.39) = 48.
						if (gsmStrength >= 0 && gsmStrength <= 31) {
							// GSM strength ranges 0..31, scaled to a percentage
							level = Math.round(gsmStrength / 31f * 100f);
						}

						networkSignal = new NetworkSignal(NetworkSignal.TYPE.MOBILE, level);
						if (TouchSdk.listener != null && isInit) {
							TouchSdk.listener.onNetworkSignalChange(networkSignal);
						}
					}
				}
			};
			tel.listen(phoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);




			// These must be set before setLang, which refuses to act unless isInit is true; the
			// monitoring callbacks above also wait for it.
			isInit = true;
			isRunning = true;

			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(applicationContext);
			// Read, raise and write back, so the first launch stores 1 and the third stores 3.
			TouchSdk.openCount = settings.getInt("openCount",0) + 1;

			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("openCount", openCount);
			editor.commit();


			setLang(activity, lang);
			deviceUser = new DeviceUser();
			deviceUser.load();

			// device_report is sent once the advertising id lookup ends, found or not. org.json's
			// put drops a key whose value is null, so advertisingId is simply absent when no id
			// was found.
			fetchAdvertisingId(activity, new Callback() {
				@Override
				public void onFinished(Object... obj) {
					try {
						final JSONObject json = new JSONObject();
						json.put("imei", Util.getIMEI(rootActivity));
						json.put("advertisingId", advertisingId);
						json.put("androidID", Util.getAndroidID(rootActivity));

						// A response with result false, or one missing result, resultCode or data,
						// makes the same payload be resent after 10 seconds. There is no retry
						// limit, so reporting repeats until a well-formed response with result
						// true arrives.
						final APICallback deviceReportCallback = new APICallback() {
							@Override
							public void onFinished(Object... object) {
								JSONObject jsonReturn = (JSONObject) object[0];

								try {
									boolean result = jsonReturn.getBoolean("result");
									String resultCode = jsonReturn.getString("resultCode");
									JSONObject data = jsonReturn.getJSONObject("data");

									if (!result) {
										// Inside the anonymous class, this is the callback itself,
										// captured so the delayed request reports back into the
										// same retry logic.
										final APICallback retryCallback = this;
										handler.postDelayed(new Runnable() {
											@Override
											public void run() {
												new API().request("device_report", json, retryCallback);
											}
										}, 10000);
									}
								} catch (JSONException e) {
									final APICallback retryCallback = this;
									handler.postDelayed(new Runnable() {
										@Override
										public void run() {
											new API().request("device_report", json, retryCallback);
										}
									}, 10000);
								}
							}
						};
						new API().request("device_report", json, deviceReportCallback);
					} catch (JSONException e) {}
				}
			});

			// I must init these
			initGoogleGame(activity);
			initLogcat(activity);
			initGoogleBilling(activity);
			initNotification(activity);
			initShare(activity);
			initHeartBeat(activity);
			initLogin(activity);
			initFirebase(activity);
			initEvent(activity);

			// Facebook and Google Analytics are not started above because they need config values;
			// doConfig starts them. onReady follows only after a config loads, and until then
			// isAvailable is false.
			fetchConfig(activity, new Callback() {
				@Override
				public void onFinished(Object... obj) {
					EventController.logEvent(EventController.EventName.APP_OPEN);
					Log.v("On Ready");
					// Reads the static listener at call time, so a listener swapped in with
					// setTouchSdkListener before the config arrives is the one that gets onReady.
					TouchSdk.listener.onReady();
				}
			});
			// Sends any referrer left in preferences from an earlier run.
			logReferrer();
			FirebaseController.updateToken();

			Log.v("Init success");


            // Captures the handler that was the default when it was built, reports the crash
            // through the API, then passes the throwable on so normal crash handling still runs.
            class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {
                private Thread.UncaughtExceptionHandler mDefaultHandler;

                public CustomExceptionHandler() {
                    this.mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
                }

                public void uncaughtException(Thread t, Throwable e) {
                    Log.v("CAUGHT");
                    e.printStackTrace();
                    TouchSdk.reportCrash(e.getClass().getSimpleName(), android.util.Log.getStackTraceString(e), "TouchSdk");
                    mDefaultHandler.uncaughtException(t, e);
                }
            }

			// Installed last, so crashes during the init steps above go to the previous handler.
			Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler());




			return true;
		}
		return false;
	}




	/**
	 * True only after init has succeeded and a config has loaded; most public entry points check
	 * this first.
	 */
	public static boolean isAvailable() {
		return isInit && isConfigLoad;
	}


	/**
	 * Before init it returns false and keeps no listener; after init it replaces the listener used
	 * for onReady and the battery and signal events.
	 */
	public static boolean setTouchSdkListener(Activity activity, TouchSdkListener listener) {
		if (isInit) {
			TouchSdk.listener = listener;
			return true;
		}
		return false;
	}


	/**
	 * Case-sensitive: only exactly "zh" or "en" is applied, and only after init; anything else
	 * returns false and keeps the previous language.
	 */
	public static boolean setLang(Activity activity, String lang) {
		if (isInit && lang != null && (lang.compareTo("zh") == 0 || lang.compareTo("en") == 0)) {
			TouchSdk.lang = lang;
			Language.setSystemLanguage(lang);
			return true;
		}
		return false;
	}


	/**
	 * All getX reads happen before any side effect, so a missing or mistyped key throws before any
	 * subsystem starts and isConfigLoad stays false. Fields read before the failing key do keep
	 * their new values.
	 */
	private static boolean doConfig(String config) {
		try {
			JSONObject json = new JSONObject(config);

			unitZh = json.getString("unit_zh");
			unitEn = json.getString("unit_en");
			prizeRatio = json.getDouble("prize_ratio");

			// Only the exact text "true" turns a feature on; any other text leaves it off.
			isFacebookEnable = (json.getString("is_facebook_enable").compareTo("true") == 0);
			isOfferWallEnable = (json.getString("is_offerwall_enable").compareTo("true") == 0);
			boolean isRemoteLoggingEnable = (json.getString("is_remote_logging_enable").compareTo("true") == 0);

			facebookAppId = json.getString("facebook_app_id");
			String googleAnalyticsTrackingId = json.getString("google_analytics_tracking_id");

			// Analytics is started here because its tracking id comes from the config; an empty id
			// leaves it off.
			if (!googleAnalyticsTrackingId.equals("")) {
				initGoogleAnalytics(rootActivity, googleAnalyticsTrackingId);
			}


			// The flag only switches debug mode and capture on; a false value does not stop
			// capture started elsewhere.
			if (isRemoteLoggingEnable) {
				TouchSdk.setDebugMode(true);
				LogcatController.startCapture();
			}


			// Facebook starts only when the config enables it and gives an app id; initFacebook
			// checks both again.
			if (isFacebookEnable && !facebookAppId.equals("")) {
				initFacebook(rootActivity);
			}

			isConfigLoad = true;
		}
		catch (JSONException e) {
			Log.v("Do config fail");
			return false;
		}
		return true;
	}


	/**
	 * Allows one request at a time: a call while one is running throws RuntimeException, and a
	 * call after the config has loaded invokes the callback at once on the caller's thread. The
	 * runnable is run directly, not posted.
	 */
	private static void fetchConfig(final Activity activity , final Callback callback) {
		if (isConfigFetching) {
			throw new RuntimeException("Fetching Config");
		}
		if (isConfigLoad) {
			callback.onFinished();
			return;
		}

		isConfigFetching = true;

		Runnable r = new Runnable() {
			// Shows a non-cancelable error dialog whose confirm button runs the whole request
			// again. Retries therefore wait on the user, with no delay growth and no limit, and
			// isConfigFetching stays true meanwhile.
			public void retry() {
				new AlertDialog.Builder(activity)
						.setMessage(Language.show(R.string.alert_message_connection_error))
						.setTitle(Language.show(R.string.alert_title_error))
						.setPositiveButton(Language.show(R.string.btn_confirm), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								run();
							}
						})
						.setCancelable(false)
						.show();
			}

			@Override
			public void run() {
				try {
					JSONObject json = new JSONObject();
					json.put("open_count", openCount);
					APICallback configCallback = new APICallback() {
						@Override
						public void onFinished(Object... object) {
							JSONObject json = (JSONObject) object[0];
							try {
								boolean result = json.getBoolean("result");
								String resultCode = json.getString("resultCode");
								JSONObject data = json.getJSONObject("data");


								if (result) {
									// A late response arriving after a config has loaded is
									// ignored, so doConfig and the callback run at most once.
									if (isConfigLoad == false) {
										if (doConfig(data.toString())) {
											// Cleared only on success; if doConfig fails, the flow
											// returns to the dialog with the flag still set.
											isConfigFetching = false;
											callback.onFinished();
										}
										else {
											retry();
										}
									}
								} else {
									retry();
								}
							} catch (JSONException e) {
								retry();
							}
						}
					};
					new API().request("config_get", json, configCallback);
				} catch (JSONException e) {
					retry();
				}
			}
		};
		r.run();
	}


	/**
	 * Holds offers that passed canShowInList when cached. cacheOfferList rebuilds it on success,
	 * and getOffers filters it again when read.
	 */
	public static ArrayList<Offer> offerList = new ArrayList<Offer>();

	/**
	 * Posts the pending runnable, creating one if none exists, after the current delay, then
	 * doubles the delay for next time. Starting from 1, six failures in a row schedule after 1, 2,
	 * 4, 8, 16 and 32 seconds, and every later one waits 60.
	 */
	private static void retryUserConfig() {
		Log.v("retryUserConfig");
		if (userConfigRunnable == null) {
			userConfigRunnable =  new Runnable() {
				@Override
				public void run() {
					fetchUserConfig();
					// Cleared after the fetch starts, so the next failure builds a fresh runnable;
					// fetchUserConfig has already removed any other posting of this one.
					userConfigRunnable = null;
				}
			};
		}

		handler.postDelayed(userConfigRunnable, fetchUserConfigRetryTime * 1000);
		fetchUserConfigRetryTime = Math.min(fetchUserConfigRetryTime * 2, 60);
	}



	/**
	 * Does nothing without a logged-in user. The uid captured here lets a response that arrives
	 * after logout or a user switch be dropped without retrying.
	 */
	private static void fetchUserConfig() {
		Log.v("fetchUserConfig");
		if (userConfigRunnable != null) {
			handler.removeCallbacks(userConfigRunnable);
		}

		if (currentUser != null) {
			final String uid = currentUser.getUid();

			JSONObject json = new JSONObject();
			APICallback userConfigCallback = new APICallback() {
				@Override
				public void onFinished(Object... object) {
					JSONObject json = (JSONObject) object[0];
					try {
						boolean result = json.getBoolean("result");
						String resultCode = json.getString("resultCode");
						JSONObject data = json.getJSONObject("data");

						if (result) {
							// Applies the count only if the same user is still logged in; a stale
							// success changes nothing and schedules no retry.
							if (currentUser != null && uid == currentUser.getUid()) {
								TouchSdk.userPurchaseCount = data.getInt("purchase_count");
								Log.v("User purchase count: " + userPurchaseCount);
								// Only a success for the current user resets the backoff to 1
								// second.
								fetchUserConfigRetryTime = 1;
								isUserConfigFetch = true;
							}
						} else {
							retryUserConfig();
						}
					} catch (JSONException e) {
						retryUserConfig();
					}
				}
			};

			new API().request("config_user_get", json, userConfigCallback);
		}
	}


	/**
	 * Posts a new runnable on each call after the current delay, then doubles the delay up to 60
	 * seconds, as in retryUserConfig.
	 */
	private static void retryCacheOfferList(final Activity activity) {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				cacheOfferList(activity);
			}
		}, cacheOfferListRetryTime * 1000);
		cacheOfferListRetryTime = Math.min(cacheOfferListRetryTime * 2, 60);
	}


	/**
	 * Runs only for a logged-in user with no list request in flight. The flag is cleared first in
	 * the callback, whatever the outcome, so the retry it may schedule is not blocked.
	 */
	static void cacheOfferList(final Activity activity) {
		if (isCachingOfferList == false && isLoggedIn) {
			Log.v("Cache List");
			isCachingOfferList = true;
			new API().request("offerwall_list", new JSONObject(), new APICallback() {
				@Override
				public void onFinished(Object... object) {
					isCachingOfferList = false;
					JSONObject json = (JSONObject) object[0];

					try {
						boolean result = json.getBoolean("result");
						String resultCode = json.getString("resultCode");
						JSONObject data = json.getJSONObject("data");

						if (result) {
							JSONArray wallList = data.getJSONArray("wall");

							// The old list is cleared only after a successful response; a failed
							// one leaves the previous offers in place.
							offerList.clear();

							for (int i=0; i<wallList.length(); i++) {
								JSONObject wall = wallList.getJSONObject(i);

								Offer offer = null;

								// Unknown types give a null offer and are skipped. A JSONException
								// from any entry stops the loop, leaving the entries added so far,
								// and schedules a full retry.
								if (wall.getString("type").compareTo("download") == 0) {
									offer = new DownloadOffer(wall);
								}
								else if (wall.getString("type").compareTo("rate") == 0) {
									offer = new RateOffer(wall);
								}
								else if (wall.getString("type").compareTo("code_redeem") == 0) {
									offer = new CodeRedeemOffer(wall);
								}
								else if (wall.getString("type").compareTo("facebook_invite_friend") == 0) {
									offer = new FacebookInviteFriendOffer(wall);
								}
								else if (wall.getString("type").compareTo("retention") == 0) {
									offer = new RetentionOffer(wall);
								}

								if (offer != null && offer.canShowInList(activity)) {
									Log.v("Cache list add offer");
									offerList.add(offer);
								}
							}
						} else {
							retryCacheOfferList(activity);
						}
					} catch (JSONException e) {
						retryCacheOfferList(activity);
					}

				}
			});
		}
	}


	/**
	 * Returns the English unit only when lang is "en"; any other value, including the default
	 * "zh", gives the Chinese unit.
	 */
	protected static String getUnit() {
		return (lang.equals("en")) ? unitEn : unitZh;
	}



	/**
	 * When the SDK is not ready or sharing has not started, the callback is called at once with
	 * false and nothing is shared.
	 */
	public static void shareMessage(final Activity activity, String subject, String message, String link, String imageUrl, final ShareCallback callback) {
		if (isAvailable() && isShareInit && isConfigLoad) {
			ShareController.shareMessage(activity, subject, message, link, imageUrl, callback);
		} else {
			callback.onFinished(false);
		}
	}



	/**
	 * Needs a logged-in user and the offer wall enabled in config. If any condition fails, the
	 * same connection-error dialog is shown whatever the cause, and false is returned.
	 */
	public static boolean showOfferWall(Activity activity) {
		if (isAvailable() && isLoggedIn && isConfigLoad && isOfferWallEnable) {
			Intent intent = new Intent(activity, OfferWallActivity.class);
			activity.startActivity(intent);

			return true;
		}
		else{
			new AlertDialog.Builder(activity)
					.setMessage(Language.show(R.string.alert_message_connection_error))
					.setTitle(Language.show(R.string.alert_title_error))
					.setPositiveButton(Language.show(R.string.btn_confirm), null)
					.setCancelable(false)
					.show();
		}
		return false;
	}


	/**
	 * Uses the same conditions and fallback dialog as showOfferWall but opens the contribution
	 * screen; the contribution alert callback calls it.
	 */
	public static boolean showContribtuion(Activity activity) {
		if (isAvailable() && isLoggedIn && isConfigLoad && isOfferWallEnable) {
			Intent intent = new Intent(activity, OfferWallContributionActivity.class);
			activity.startActivity(intent);
			return true;
		} else {
			new AlertDialog.Builder(activity)
					.setMessage(Language.show(R.string.alert_message_connection_error))
					.setTitle(Language.show(R.string.alert_title_error))
					.setPositiveButton(Language.show(R.string.btn_confirm), null)
					.setCancelable(false)
					.show();
		}
		return false;
	}




    /**
     * Builds a payload from device details, the SDK's own log and captured logcat text, and sends
     * it to exception_log, ignoring the response. The logcat buffer is cleared right after the
     * request is created, because the text is already in the payload. It reads rootActivity, so it
     * relies on init having run.
     */
    public static void reportCrash(String name, String message, String tag) {
        try {
            JSONObject json = new JSONObject();
            json.put("name", name);
            json.put("message", message);
            json.put("tag", tag);
            json.put("device_descr", Util.getDeviceModel(rootActivity) + " (" + Util.getDeviceProductName(rootActivity) + ")");
            json.put("os_ver", Util.getAPILevel(rootActivity));
            json.put("custom_log", Log.getAllLog());
            json.put("log", LogcatController.getLogCatDetails());
            new API().request("exception_log", json, new APICallback() {
                @Override
                public void onFinished(Object ...obj) {
                }
            });
            LogcatController.clearLog();

        } catch (JSONException e) {
        }
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static void contactCs(Activity activity, Map<String, String> additionalInfo) {
		if (isInit) {
            String additionalInfoString = "";
            if (additionalInfo != null) {
                for (Map.Entry<String, String> entry : additionalInfo.entrySet()) {
                    // Each map entry becomes one line in the map's iteration order; for example
                    // {"level": "3"} adds "level: 3\n". A null map gives an empty section.
                    additionalInfoString += entry.getKey() + ": " + entry.getValue() + "\n";
                }
            }

			String emailAddress = "cs@support.example";
			Date date = new Date();
			SimpleDateFormat ft =
					new SimpleDateFormat ("yyyy-MM-dd HH:mm");
			// Uses the default locale's time zone, so for example 3:07 pm local time formats as
			// "15:07" after the date.
			String dateString = ft.format(date);

			String subject = Language.show(R.string.email_cs_title, new String[]{
					Util.getApplicationName(activity),
					dateString
			});

			String attachment = Language.show(R.string.email_cs_attachment, new String[]{
					activity.getPackageName(),
					String.valueOf(Util.getVersionCode(activity)),
					Util.getVersionName(activity),
					getDeviceId(activity),
					Util.getAPILevel(activity) + " (" + Util.getAndroidVersion(activity) + ")",
					Util.getDeviceModel(rootActivity) + " (" + Util.getDeviceProductName(rootActivity) + ")",
					currentUser == null ? "" : currentUser.getUid(),
                    additionalInfoString
			});

			String body = Language.show(R.string.email_cs_body);

			// ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email
			// addresses.
			Intent i = new Intent(Intent.ACTION_SENDTO);
			i.setData(Uri.parse("mailto:" + emailAddress));
			i.putExtra(Intent.EXTRA_SUBJECT, subject);
			// The device details are put before the localized body text, so support sees them
			// first.
			body = attachment + body;
			i.putExtra(Intent.EXTRA_TEXT   , body);
			try {
				activity.startActivityForResult(Intent.createChooser(i, "Send mail..."), 1988);
			} catch (ActivityNotFoundException ex) {
				new AlertDialog.Builder(activity)
						.setMessage(Language.show(R.string.alert_message_no_mail_clients_found, new String[]{emailAddress} ))
						.setTitle(Language.show(R.string.alert_title_error))
						.setPositiveButton(Language.show(R.string.btn_ok), null)
						.setCancelable(false)
						.show();
			}
		}
	}



	/**
	 * When billing cannot be used, the callback receives false with null details at once, on the
	 * caller's thread.
	 */
	public static void purchaseWithGoogleBilling(Activity activity, String productId, String custom, final PurchaseCallback callback) {
		if (isAvailable() && isGoogleBillingInit) {
			Log.v("TouchSdk purchase");
			GoogleBillingController.purchase(activity, productId, custom, callback);
		}
		else{
			callback.onFinished(false, null, null);
		}
	}




	/**
	 * Same readiness rule as purchase; the failure callback passes false with three nulls.
	 */
	public static void subscribeWithGoogleBilling(Activity activity, String productId, String custom, final SubscribeCallback callback) {
		if (isAvailable() && isGoogleBillingInit) {
			Log.v("TouchSdk subscribe");
			GoogleBillingController.subscribe(activity, productId, custom, callback);
		}
		else{
			callback.onFinished(false, null, null, null);
		}
	}




	/**
	 * When billing is not ready, the callback receives a null list rather than an empty one.
	 */
	public static void getSubscriptionItemsStatusWithGoogleBilling(Activity activity, ArrayList<String> items, final GetSubscriptionItemsStatusCallback callback) {
		if (isAvailable() && isGoogleBillingInit) {
			Log.v("TouchSdk getSubscriptionItemsStatus");
			GoogleBillingController.getSubscriptionItemsStatus(activity, items, callback);
		}
		else{
			callback.onFinished((ArrayList) null);
		}
	}




	public static void getItemsDetailWithGoogleBilling(Activity activity, ArrayList<String> items, final GetItemsDetailCallback callback) {
		if (isAvailable() && isGoogleBillingInit) {
			Log.v("TouchSdk getItemsDetailWithGoogleBilling");
			GoogleBillingController.getItemsDetail(activity, items, callback);
		}
		else{
			callback.onFinished((ArrayList<GoogleBillingItem>) null);
		}
	}




	/**
	 * Returns silently when Facebook was not started, for example when the config disabled it.
	 */
	public static void logoutFacebook(Activity activity) {
		if (isAvailable() && isFacebookInit) {
			Log.v("TouchSdk logoutFacebook");
			FacebookController.logout(activity);
		}
	}


	/**
	 * If Facebook is not ready, the callback receives a null user at once.
	 */
	public static void loginFacebook(Activity activity, final FacebookLoginCallback callback) {
		if (isAvailable() && isFacebookInit) {
			Log.v("TouchSdk loginFacebook");
			FacebookController.loginWithReadPermissions(activity, callback);
		}
		else {
			callback.onFinished((FacebookUser) null);
		}
	}



	/**
	 * If the SDK or Google Game is not ready, the callback gets a null user; the other Google Game
	 * methods below just return.
	 */
	public static void loginGoogleGame(Activity activity, final GoogleGameLoginCallback callback) {
		if (isAvailable() && isGoogleGameInit) {
			Log.v("TouchSdk loginGoogleGame");
			GoogleGameController.login(activity, callback);
		}
		else{
			callback.onFinished((GoogleGameUser) null);
		}
	}


	public static void logoutGoogleGame(Activity activity) {
		if (isAvailable() && isGoogleGameInit) {
			Log.v("TouchSdk logoutGoogleGame");
			GoogleGameController.logout(activity);
		}
	}


	public static void unlockGoogleGameAchievement(Activity activity, String achievementID) {
		if (isAvailable() && isGoogleGameInit) {
			Log.v("TouchSdk unlockGoogleGameAchievement");
			GoogleGameController.unlockAchievements(activity, achievementID);
		}
	}


	public static void submitScoreToGoogleGame(Activity activity, String leaderboardID, double score) {
		if (isAvailable() && isGoogleGameInit) {
			Log.v("TouchSdk submitScoreToGoogleGame");
			GoogleGameController.submitScore(activity, leaderboardID, score);
		}
	}



	public static void showGoogleGameLeaderboard(Activity activity) {
		if (isAvailable() && isGoogleGameInit) {
			Log.v("TouchSdk showGoogleGameLeaderboard");
			GoogleGameController.showLeaderboard(activity);
		}
	}



	public static void showGoogleGameAchievement(Activity activity) {
		if (isAvailable() && isGoogleGameInit) {
			Log.v("TouchSdk showGoogleGameAchievement");
			GoogleGameController.showAchievement(activity);
		}
	}


	/**
	 * Same answer as isGoogleGameSignedIn, including false before the SDK is available.
	 */
	public static boolean isGoogleGameConnected(Activity activity) {
		return isGoogleGameSignedIn(activity);
	}


	public static boolean isGoogleGameSignedIn(Activity activity) {
		if (isAvailable() && isGoogleGameInit) {
			Log.v("TouchSdk isGoogleGameSignedIn");
			return GoogleGameController.isSignedIn(activity);
		}
		return false;
	}


    /**
     * When the SDK or Google Game is not ready, the callback receives a null list.
     */
    public static void getGoogleGameFriendList(Activity activity, final GetFriendListCallback callback) {
        if (isAvailable() && isGoogleGameInit) {
            Log.v("TouchSdk getFriendList");
            GoogleGameController.getFriendList(activity, callback);
        }
        else{
			callback.onFinished((ArrayList) null);
        }
    }




	/**
	 * Null while no user is logged in.
	 */
	public static TouchUser getCurrentUser() {
		return currentUser;
	}




	/**
	 * Throws unless the SDK is available, login has started and a user is logged in. It clears
	 * only the local session, the analytics uid and the purchase count, and makes no
	 * LoginController call.
	 */
	public static void logout(Activity activity) {
		if (!isAvailable() || !isLoginInit) {
			throw new RuntimeException("Not yet init");
		}
		if (!isLoggedIn) {
			throw new RuntimeException("Not loggedIn");
		}

		isUserConfigFetch = false;
		isLoggedIn = false;
		currentUser = null;
		GoogleAnalyticsController.setUid("");
		TouchSdk.userPurchaseCount = 0;
	}



	/**
	 * Delegates to setUserAndLogout with a null user, so it has the same preconditions and
	 * exceptions.
	 */
	public static void logout(Activity activity, TouchUser user) {
		setUserAndLogout(activity, null);
	}


	/**
	 * Clears the local session through logout first, then hands the given user to LoginController;
	 * both steps need a logged-in user.
	 */
	public static void setUserAndLogout(Activity activity, TouchUser user) {
		if (!isAvailable() || !isLoginInit) {
			throw new RuntimeException("Not yet init");
		}
		if (!isLoggedIn) {
			throw new RuntimeException("Not loggedIn");
		}
		Log.v("setUserAndLogout");
		logout(activity);
		LoginController.setUser(activity, user);
	}

	/**
	 * Needs the SDK ready but not a logged-in user.
	 */
	public static void fetchUserByNetworkUser(Activity activity, NetworkUser user, FetchUserByGoogleGameUserCallback callback) {
		if (!isAvailable() || !isLoginInit) {
			throw new RuntimeException("Not yet init");
		}
		LoginController.fetchUserByNetworkUser(activity, user, callback);
	}


	/**
	 * Throws unless a user is logged in; the result arrives through LoginController's callback.
	 */
	public static void unbindNetworkUser(Activity activity, String network, UnbindNetworkUserCallback callback) {
		if (!isAvailable() || !isLoginInit) {
			throw new RuntimeException("Not yet init");
		}
		if (!isLoggedIn) {
			throw new RuntimeException("Not loggedIn");
		}

		LoginController.unbind(activity, network, callback);
	}


	public static void bindNetworkUser(Activity activity, NetworkUser user, BindNetworkUserCallback callback) {
		if (!isAvailable() || !isLoginInit) {
			throw new RuntimeException("Not yet init");
		}
		if (!isLoggedIn) {
			throw new RuntimeException("Not loggedIn");
		}

		LoginController.bind(activity, user, callback);
	}




	/**
	 * Throws if the SDK is not available or a user is already logged in. State changes only when
	 * LoginController calls back, so a login that never completes leaves the session untouched.
	 */
	public static void login(final Activity activity, final LoginCallback callback) {
		if (!isAvailable() || !isLoginInit) {
			Log.v("TouchSdk.isAvailable()" + (isAvailable() ? "true" : "false"));
			Log.v("TouchSdk.isLoginInit" + (isLoginInit ? "true" : "false"));
			throw new RuntimeException("Not yet init but login");
		}
		if (isLoggedIn) {
			throw new RuntimeException("Already loggedIn");
		}

		LoginController.login(activity, new Callback() {
			@Override
			public void onFinished(Object... obj) {
				Log.v("Logined");

				// The first callback argument must be the TouchUser; it becomes the session user
				// before the dependent fetches start.
				TouchUser user = (TouchUser) obj[0];
				isLoggedIn = true;
				currentUser = user;
				isUserConfigFetch = false;
				TouchSdk.userPurchaseCount = 0;

                GoogleAnalyticsController.setUid(currentUser.getUid());
				// Offer caching and user config both start right after login and run
				// independently; the caller's callback does not wait for either.
				cacheOfferList(activity);
				fetchUserConfig();

				callback.onFinished(user);
			}
		});
	}




	/**
	 * Silently skipped until the SDK and notifications are ready; the two extra text fields are
	 * empty and the flag is false.
	 */
	public static void addNotificationTask(Activity activity, String id, String icon, String title, String message, int delay, int repeatInterval) {
		if (isAvailable() && isNotificationInit) {
			Log.v("TouchSdk addNotificationTask");
			NotificationController.addNotificationTask(id, icon, title, message, "" , "", false, delay, repeatInterval);
		}
	}



	public static void removeNotificationTask(Activity activity, String id) {
		if (isAvailable() && isNotificationInit) {
			Log.v("TouchSdk removeNotificationTask");
			NotificationController.removeNotificationTask(id);
		}
	}



	/**
	 * Returns 0 until the config loads, even if the receiver has already recorded a level.
	 */
	public static int getBatteryLevel(Activity activity) {
		if (!isAvailable()) {
			return 0;
		}
		return batteryLevel;
	}


	/**
	 * Returns the last recorded signal, which is UNKNOWN at level 0 until a matching callback has
	 * run.
	 */
	public static NetworkSignal getNetworkSignal(Activity activity) {
		if (!isAvailable()) {
			return networkSignal;
		}
		return networkSignal;
	}


	/**
	 * Returns true only on the call that starts Facebook; disabled config, an empty app id or an
	 * earlier start give false.
	 */
	private static boolean initFacebook(Activity activity) {
		if (isFacebookInit || !isFacebookEnable || facebookAppId.compareTo("") == 0) {
			return false;
		}
		else{
			FacebookController.init(activity, facebookAppId);
			isFacebookInit = true;
		}
		return true;
	}

	/**
	 * An empty tracking id or an earlier start returns false without touching the controller.
	 */
	private static boolean initGoogleAnalytics(Activity activity, String trackingId) {
		if (isGoogleAnalyticsInit || trackingId.compareTo("") == 0) {
			return false;
		}
		else{
			GoogleAnalyticsController.init(activity, trackingId);
			isGoogleAnalyticsInit = true;
		}
		return true;
	}



	/**
	 * Like the other init helpers, it sets the flag only after the controller's init returns, so
	 * an exception leaves the flag false.
	 */
	private static boolean initGoogleGame(Activity activity) {
		if (isGoogleGameInit) {
			return false;
		}
		else{
			GoogleGameController.init(activity);
			isGoogleGameInit = true;
		}
		return true;
	}



	private static boolean initGoogleBilling(Activity activity) {
		if (isGoogleBillingInit) {
			return false;
		}
		else{
			GoogleBillingController.init(activity);
			isGoogleBillingInit = true;
		}
		return true;
	}



	/**
	 * Passes the application context rather than the activity, so the controller does not hold the
	 * init activity.
	 */
	private static boolean initNotification(Activity activity) {
		if (isNotificationInit) {
			return false;
		}
		else{
			NotificationController.init(applicationContext);
			isNotificationInit = true;
		}
		return true;
	}



	private static boolean initShare(Activity activity) {
		if (isShareInit) {
			return false;
		}
		else{
			ShareController.init();
			isShareInit = true;
		}
		return true;
	}



	private static boolean initLogcat(Activity activity) {
		if (isLogcatInit) {
			return false;
		}
		else{
			LogcatController.init();
			isLogcatInit = true;
		}
		return true;
	}


	private static boolean initHeartBeat(Activity activity) {
		if (isHeartBeatInit) {
			return false;
		}
		else{
			HeartBeatController.init();
			isHeartBeatInit = true;
		}
		return true;
	}


	private static boolean initLogin(Activity activity) {
		if (isLoginInit) {
			return false;
		}
		else{
			LoginController.init(activity);
			isLoginInit = true;
		}
		return true;
	}


	private static boolean initFirebase(Activity activity) {
		if (isFirebaseInit) {
			return false;
		}
		else{
			FirebaseController.init(activity);
			isFirebaseInit = true;
		}
		return true;
	}


	private static boolean initEvent(Activity activity) {
		if (isEventInit) {
			return false;
		}
		else{
			EventController.init(activity);
			isEventInit = true;
		}
		return true;
	}






	public static void openAppStore(Activity activity, String packageName) {
		Util.openAppStore(activity, packageName);
	}



	/**
	 * Also switched on by doConfig when the config enables remote logging.
	 */
	public static void setDebugMode(boolean bool) {
		Log.setDebugMode(bool);
	}


	public static void addLog(String tag, String log) {
		Log.v(tag, log);
	}


	public static void startRemoteLogging(Activity activity) {
		LogcatController.startCapture();
	}


	public static void stopRemoteLogging(Activity activity) {
		LogcatController.stopCapture();
	}


	/**
	 * Cancelling the previous toast makes the new message replace it at once; applicationContext
	 * is set by init, so this needs init first.
	 */
	public static void showToast(Activity activity, String message) {
		if (toast != null) {
			toast.cancel();
		}
		toast = Toast.makeText(applicationContext, message, Toast.LENGTH_LONG);
		toast.show();
	}



	/**
	 * Builds a new list on each call by re-checking canShowInList, so callers may change the
	 * result without touching the cache.
	 */
	public static ArrayList<Offer> getOffers(Activity activity) {
		ArrayList<Offer> tmpOfferList = new ArrayList<Offer>();
		for (int i=0; i<offerList.size(); i++) {
			Offer o = offerList.get(i);
			if (o.canShowInList(activity)) {
				tmpOfferList.add(o);
			}
		}
		return tmpOfferList;
	}




	public static int getOfferCount(Activity activity) {
		return getOffers(activity).size();
	}




    /**
     * Treats the player as having played and limits the choice to the newApp and contribution
     * prompts.
     */
    public static AlertMessage getInGameAlertMessage(Activity activity) {
		return getAlertMessage(activity, true, true);
	}


	/**
	 * Also allows the purchase discount and rate prompts; most prompts still need hasPlayed.
	 */
	public static AlertMessage getLobbyAlertMessage(Activity activity, boolean hasPlayed) {
		return getAlertMessage(activity, hasPlayed, false);
	}


	/**
	 * Tries purchaseDiscount, rate, newApp and contribution in that order and returns the first
	 * that qualifies, saving its time so it is throttled later. It returns null before init or
	 * when none applies. Times are seconds from Util.getCurrentTimeStamp.
	 */
	private static AlertMessage getAlertMessage(final Activity activity, boolean hasPlayed, final boolean offerOnly) {
		Log.v("IN getAlertMessage, " + hasPlayed);

		boolean hasMessage = false;
		if (isInit) {
			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(applicationContext);

            if (offerOnly == false && hasMessage == false && hasPlayed) {
                int purchaseDiscountAlertTime = settings.getInt("purchaseDiscountAlertTime", 0);
                // Once a day: if it was last shown at 1000, it qualifies again at 87400 or later;
                // a stored 0 means it has never been shown, so it qualifies at once.
                if (Util.getCurrentTimeStamp() >= purchaseDiscountAlertTime + 86400) {
                    settings.edit()
                            .putInt("purchaseDiscountAlertTime", Util.getCurrentTimeStamp())
                            .commit();
                    Log.v("return purchaseDiscount");
                    return new AlertMessage("purchaseDiscount",
                            "%%PURCHASE_MESSAGE%%",
                            Language.show(R.string.btn_buy),
                            Language.show(R.string.btn_cancel),
                            null, new AlertMessageCallback() {
                        @Override
                        public void onFinished(Object... obj) {
                        }
                    });
                }
		    }


			if (offerOnly == false && hasMessage == false) {
				int rateAlertTime = settings.getInt("rateAlertTime", 0);
				// Shown at most once: 0 means never asked, and once a time is saved this branch
				// never qualifies again.
				if (hasPlayed && rateAlertTime == 0) {
					settings.edit()
							.putInt("rateAlertTime", Util.getCurrentTimeStamp())
							.commit();
					Log.v("return rate");

					return new AlertMessage("rate",
							Language.show(R.string.alert_message_ask_rate),
							Language.show(R.string.btn_like),
							Language.show(R.string.btn_dislike),
							null, new AlertMessageCallback() {
						@Override
						public void onFinished(Object... obj) {
							String toastText = Language
									.show(R.string.toast_rate_instruction);
							Toast toast = Toast.makeText(
									applicationContext, toastText,
									Toast.LENGTH_LONG);
							// getView can return null for text toasts on newer platforms, in which
							// case the text is left uncentered.
							TextView v = toast.getView() == null ? null : (TextView) toast.getView()
									.findViewById(android.R.id.message);
							if (v != null)
								v.setGravity(Gravity.CENTER);
							toast.show();

							Util.openAppStore(activity, packageName);
						}
					});
				}
			}



			// Needs 10 minutes since any newApp prompt and a day since this offer was asked about.
			// It picks the first recommended, not installed DownloadOffer in cached list order and
			// saves both times.
			int newAppAlertTime = settings.getInt("newAppAlertTime", 0);
			if (hasMessage == false
					&& hasPlayed
					&& isLoggedIn
					&& isConfigLoad
					&& isOfferWallEnable
					&& Util.getCurrentTimeStamp() >= newAppAlertTime + 600) // 10 min
			{
				for (int i=0; i<offerList.size(); i++) {
					Offer o = offerList.get(i);
					if (o instanceof DownloadOffer) {
						final DownloadOffer offer = (DownloadOffer)o;

						int nextAskDownloadOffer = settings.getInt("askDownloadOffer_" + offer.getId(), 0);


						// The per-offer check is strict (>), while the global gaps above and below
						// use >=.
						if (Util.isAppInstalled(applicationContext, offer.getPackageName()) == false &&
								Util.getCurrentTimeStamp() > nextAskDownloadOffer + 86400 && offer.isRecommend()) {
							settings.edit()
									.putInt("newAppAlertTime",
											Util.getCurrentTimeStamp()).commit();
							settings.edit()
									.putInt("askDownloadOffer_" + offer.getId(),
											Util.getCurrentTimeStamp()).commit();
							Log.v("return newApp");






							return new AlertMessage(
									"newApp",
									Language.show(R.string.alert_message_ask_get_free_bonus,
											new String[] { getUnit() }),
									Language.show(R.string.btn_alert_message_collect),
									Language.show(R.string.btn_alert_message_give_up),
									null,
									new AlertMessageCallback() {
										@Override
										public void onFinished(Object... obj) {
											Intent intent = new Intent(activity,
													OfferWallDownloadOfferActivity.class);
											intent.putExtra("wall_id", offer.getId());
											activity.startActivity(intent);
										}
									});
						}
					}
				}
			}



			// nextSignAvailableTime is read here but written elsewhere; with a stored 0, only the
			// 10-minute contribution gap and the session conditions apply.
			int contributionAlertTime = settings.getInt("contributionAlertTime", 0);
			int nextSignAvailableTime = settings.getInt("nextSignAvailableTime", 0);

			if (hasMessage == false
					&& Util.getCurrentTimeStamp() >= nextSignAvailableTime
					&& Util.getCurrentTimeStamp() >= contributionAlertTime + 600
					&& hasPlayed && isLoggedIn
					&& isConfigLoad && isOfferWallEnable) {
				settings.edit()
						.putInt("contributionAlertTime",
								Util.getCurrentTimeStamp()).commit();
				Log.v("return contribution");
				return new AlertMessage(
						"contribution",
						Language.show(R.string.alert_message_ask_get_free_bonus,
								new String[] { getUnit() }),
						Language.show(R.string.btn_alert_message_collect),
						Language.show(R.string.btn_alert_message_give_up),
						null,
						new AlertMessageCallback() {
							@Override
							public void onFinished(Object... obj) {
								showContribtuion(activity);
							}
						});
			}


		}
		return null;
	}






	/**
	 * Sends a stored referrer once and clears it right after the request is created, whatever the
	 * server answers; an empty value means there is nothing to send.
	 */
	static void logReferrer() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(applicationContext);
		String referrer = settings.getString("referrer", "");
		if (referrer.equals("") == false) {
			try {
				Log.v("Report referrer: " + referrer);
				JSONObject json = new JSONObject();
				json.put("referrer", referrer);

				new API().request("referrer_log", json, new APICallback() {
					@Override
					public void onFinished(Object ...obj) {
					}
				});

				SharedPreferences.Editor editor = settings.edit();
				editor.putString("referrer", "");
				editor.commit();

			} catch (JSONException e) {
			}
		}
	}





	/**
	 * After init it returns a copy of oldConfig with its locale set to the SDK language and
	 * re-applies that language; before init it returns oldConfig unchanged.
	 */
	public static Configuration getNewConfiguration(Activity activity, Configuration oldConfig) {
		if (isInit) {
			Configuration overrideConfiguration = new Configuration(oldConfig);
			Locale targetLocale = new Locale(lang);
			overrideConfiguration.locale = targetLocale;
			Language.setSystemLanguage(lang);
			return overrideConfiguration;
		}
		return oldConfig;
	}



	/**
	 * Forwards to analytics only if the config supplied a tracking id and analytics was started.
	 */
	public static void onActivityStart(Activity activity) {
		if (isInit) {
			if (isGoogleAnalyticsInit) {
				GoogleAnalyticsController.onStart(activity);
			}
		}
	}

	public static void onActivityStop(Activity activity) {
		if (isInit) {
			if (isGoogleAnalyticsInit) {
				GoogleAnalyticsController.onStop(activity);
			}
		}
	}


	/**
	 * isRunning is updated even before init; the heartbeat is paused only once started.
	 */
	public static void onActivityPause(Activity activity) {
		isRunning = false;

		if (isInit) {
			if (isHeartBeatInit) {
				HeartBeatController.onPause(activity);
			}
		}
	}

	/**
	 * Re-applies the SDK language on each resume, so a system locale change made while the app was
	 * in the background is overridden.
	 */
	public static void onActivityResume(Activity activity) {
		isRunning = true;

		if (isInit) {
			Language.setSystemLanguage(lang);

			if (isHeartBeatInit) {
				HeartBeatController.onResume(activity);
			}
		}
	}


	/**
	 * Only destroying the init activity unregisters the monitors. Since isInit stays true, init
	 * cannot register them again in this process, and battery and signal values then stop
	 * changing.
	 */
	public static void onActivityDestroy(Activity activity) {
		if (isInit) {
			// The receivers and the phone state listener were registered on the init activity.
			if (activity == rootActivity) {
				activity.unregisterReceiver(batteryReceiver);
				activity.unregisterReceiver(wifiReceiver);
				((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
			}
		}
	}


	/**
	 * Only Facebook receives activity results here, and only after it has been started.
	 */
	public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		if (isInit) {
			if (isFacebookInit) {
				FacebookController.onActivityResult(requestCode, resultCode, data);
			}
		}
	}



	/**
	 * Looks up the id in the background only when Play Services reports SUCCESS, and returns it
	 * only if ad tracking is not limited. Every exception gives null. onPostExecute runs on the UI
	 * thread, keeps any earlier id when the result is null, and always invokes the callback.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private static void fetchAdvertisingId(final Activity activity, final Callback callback) {
		AsyncTask<Void, Void, String> adTask = new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) ==
						ConnectionResult.SUCCESS) {
					final AdvertisingIdClient.Info adInfo;
					try {
						adInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity);
						if (!adInfo.isLimitAdTrackingEnabled()) {
							return adInfo.getId();
						}
					} catch (IllegalStateException ignored) {

					} catch (GooglePlayServicesRepairableException ignored) {

					} catch (IOException ignored) {

					} catch (GooglePlayServicesNotAvailableException ignored) {

					} catch (Exception ignored) {

					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(String advertisingID) {
				if (advertisingID != null) {
					advertisingId = advertisingID;
				}
				if (callback != null) {
					callback.onFinished();
				}

			}
		};
		// From HONEYCOMB on, execute() uses a serial executor, so the thread pool lets this lookup
		// run without waiting behind other AsyncTasks.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			adTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			adTask.execute();
		}
	}

}
