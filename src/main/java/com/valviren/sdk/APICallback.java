package com.valviren.sdk;

/**
 * Receives the post-processed reply of an API request as values[0], a JSONObject.
 */
public interface APICallback extends Callback {
}
