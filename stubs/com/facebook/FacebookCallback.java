// Stand-in for the Facebook SDK's FacebookCallback: the listener of a login, share or invite result.
package com.facebook;

/**
 * Told how a login, share or invite ended, once CallbackManager gets its activity result.
 */
public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
