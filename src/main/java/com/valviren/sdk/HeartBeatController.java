/*
 * Sends a "heartbeat_beat" request with the current session ID, then reposts itself on a Handler
 * so that the next beat follows after beatInterval. The isBeating flag gates both starting and
 * rescheduling, and stopping removes the pending post. A non-empty session_id in a successful
 * reply replaces the stored ID used on later beats. onResume and onPause start and stop beating
 * with the host activity.
 */
package com.valviren.sdk;

import android.app.Activity;
import android.os.Handler;

import org.json.JSONException;
import org.json.JSONObject;

public class HeartBeatController {

    private static boolean isInit = false;
    private static boolean isBeating = false;
    private static String sessionID = "";
    /**
     * 60 * 1000 ms is one minute between beats, counted from when a beat is sent, not from when
     * its reply arrives.
     */
    private static int beatInterval = 60 * 1000;

    private static Handler handler;
    private static Runnable heartBeatRunnable;

    public static void init() {
        if (!isInit) {
            isInit = true;
            // The Handler binds to the Looper of the thread calling init, so init must run on a
            // thread that has one.
            handler = new Handler();
            heartBeatRunnable = new Runnable() {
                @Override
                public void run() {
                    beat();
                }
            };
            // Beating starts at once: the first request is sent during init.
            startHeartBeat();
        }
    }

    public static void startHeartBeat() {
        // The isBeating guard keeps a second start from beginning a second self-reposting chain of
        // beats.
        if (isInit && !isBeating) {
            Log.v("Heartbeat start");
            isBeating = true;
            beat();
        }
    }

    public static void stopHeartBeat() {
        if (isInit) {
            Log.v("Heartbeat stop");
            isBeating = false;
            // Only the pending post is removed; a request already sent still delivers its reply
            // and may update sessionID.
            handler.removeCallbacks(heartBeatRunnable);
        }
    }

    public static void onResume(Activity activity) {
        if (isInit) {
            startHeartBeat();
        }
    }

    public static void onPause(Activity activity) {
        if (isInit) {
            stopHeartBeat();
        }
    }

    private static void beat() {
        if (isInit && isBeating) {
            Log.v("Heartbeat beat");
            try {
                API api = new API();
                // The first beat sends an empty session ID, since sessionID starts as "".
                api.request("heartbeat_beat", new JSONObject().put("session_id", sessionID), new APICallback() {
                    @Override
                    public void onFinished(Object... object) {
                        JSONObject json = (JSONObject) object[0];
                        try {
                            boolean result = json.getBoolean("result");
                            String resultCode = json.getString("resultCode");
                            JSONObject resultData = json.getJSONObject("data");
                            if (result) {
                                String newSessionID = resultData.getString("session_id");
                                // An empty session_id keeps the old ID; a missing key throws
                                // JSONException, which is caught and changes nothing.
                                if (newSessionID != null && !newSessionID.equals("")) {
                                    sessionID = newSessionID;
                                }
                            }
                        } catch (JSONException e) {
                        }
                    }
                });
            } catch (Exception e) {
            }
            // The next beat is scheduled even when sending this one threw, so a failed beat does
            // not end the chain.
            handler.postDelayed(heartBeatRunnable, beatInterval);
        }

    }

}
