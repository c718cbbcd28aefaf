// Stand-in for the Facebook SDK's FacebookException: the error handed to FacebookCallback.onError.
package com.facebook;

/**
 * An error of a login, share or invite.
 */
public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
