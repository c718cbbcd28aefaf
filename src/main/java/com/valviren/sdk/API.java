/*
 * Each request is built synchronously on the caller's thread, posted on AsyncTask's thread pool,
 * and its raw reply is handed to a RequestCallback on the main thread. The envelope carries the
 * app key, device id, the current user's uid and token, the language and the versions, all from
 * TouchSdk's static state. It also holds data as a string and an MD5 sign over action, app key,
 * device id, data and secret. post returns null on any transport failure or non-2xx status, and
 * apiPostProcess maps null or non-JSON text to the connection_error shape.
 */
package com.valviren.sdk;

import android.content.pm.PackageManager;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The backend client. A request posts the signed envelope as JSON to the API_URL meta-data of the
 * application plus the action, off the main thread; the reply, post-processed, reaches the
 * callback on the main thread.
 */
public class API {

    /**
     * The callback gets {"result", "resultCode", "data"}; a failed request gives a
     * "connection_error" result.
     */
    public void request(String action, JSONObject data, APICallback callback) {
        // url and body stay null if building fails; a null body makes the background step skip the
        // network entirely.
        String url = null;
        String body = null;
        try {
            url = TouchSdk.applicationContext.getPackageManager().getApplicationInfo(
                    TouchSdk.applicationContext.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.getString("com.valviren.sdk.API_URL") + action;

            // data is serialized once, so the signed string is exactly the one that is sent.
            String dataString = data.toString();
            JSONObject json = new JSONObject();
            json.put("app_key", TouchSdk.appKey);
            json.put("device_id", TouchSdk.deviceId);
            // Without a logged-in user, uid and token are sent as empty strings rather than left
            // out.
            json.put("uid", TouchSdk.currentUser == null ? "" : TouchSdk.currentUser.getUid());
            json.put("token", TouchSdk.currentUser == null ? "" : TouchSdk.currentUser.getToken());
            json.put("lang", TouchSdk.lang);
            json.put("sdk_version", TouchSdk.version);
            json.put("app_version", TouchSdk.appVersionCode);
            json.put("data", dataString);
            // The sign input is a plain concatenation with no separators. For example, action
            // user_login with app key k, device id d, data {} and secret s hashes the text
            // user_loginkd{}s.
            json.put("sign", md5(action + TouchSdk.appKey + TouchSdk.deviceId + dataString + TouchSdk.secret));
            body = json.toString();
        } catch (Exception e) {
            // Any failure here, including absent meta-data, is only logged. The task still runs
            // with a null body, and the callback receives null.
            Log.v("API " + action + " not sent: " + e);
        }

        final String requestUrl = url;
        final String requestBody = body;
        // The wrapper is created on the calling thread before the task starts.
        final RequestCallback requestCallback = new RequestCallback(callback);
        // THREAD_POOL_EXECUTOR lets several requests run in parallel instead of queuing on
        // AsyncTask's serial default executor.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                if (requestBody == null) {
                    return null;
                }
                return post(requestUrl, requestBody);
            }

            @Override
            protected void onPostExecute(String response) {
                requestCallback.onFinished(response);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The reply parsed; null, or anything that is not a JSON object, gives a "connection_error"
     * result.
     */
    public static JSONObject apiPostProcess(String response) {
        // A JSON array or plain text makes the JSONObject constructor throw, so it falls through
        // to the error object.
        if (response != null) {
            try {
                return new JSONObject(response);
            } catch (JSONException e) {
            }
        }
        JSONObject json = new JSONObject();
        try {
            json.put("result", false);
            json.put("resultCode", "connection_error");
            json.put("data", new JSONObject());
        } catch (JSONException e) {
        }
        return json;
    }

    /**
     * The reply body, or null when the request fails or the status is not 2xx.
     */
    private static String post(String url, String body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Connect and read each time out after 15 seconds, so an unreachable backend fails
            // within that time rather than hanging.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();

            // The status is checked before getInputStream, so 3xx, 4xx and 5xx replies all return
            // null, the same as a network failure.
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] buff = new byte[4096];
            int read;
            // The whole body is collected as bytes before decoding, so a multi-byte UTF-8
            // character split across two reads still decodes correctly.
            while ((read = in.read(buff)) > 0) {
                buffer.write(buff, 0, read);
            }
            in.close();
            return buffer.toString("UTF-8");
        } catch (Exception e) {
            return null;
        } finally {
            // Disconnecting in finally releases the connection on every path, including the early
            // null returns.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Returns lowercase hex with two digits per byte, so the 16 digest bytes give 32 characters.
     * The mask b & 0xff makes a byte of -1 print as ff instead of a sign-extended value.
     */
    private static String md5(String s) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
