/*
 * Turns the raw String response into the result of API.apiPostProcess before forwarding it to the
 * wrapped callback.
 */
package com.valviren.sdk;

public class RequestCallback implements Callback {
    Callback callback;

    public RequestCallback(Callback callback) {
        this.callback = callback;
    }

    public void onFinished(Object... object) {
        String response = (String) object[0];
        callback.onFinished(API.apiPostProcess(response));
    }
}
