// Stand-in for Google Play services' Status: the code and message of a finished sign-in.
package com.google.android.gms.common.api;

/**
 * The outcome of a call: a status code (0 is success) and an optional message.
 */
public class Status {

    private final int statusCode;
    private final String statusMessage;

    public Status(int statusCode, String statusMessage) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }
}
