/*
 * Adapts the generic varargs Callback into a typed onSubscribe call by casting four positional
 * arguments: success flag, seconds to expiration, order id and product id.
 */
package com.valviren.sdk;

public abstract class SubscribeCallback implements Callback {

    @Override
    public void onFinished(Object... object) {
        Boolean isSuccess = (Boolean) object[0];
        Integer secondsToExpiration = (Integer) object[1];
        String orderId = (String) object[2];
        String productId = (String) object[3];
        onSubscribe(isSuccess, secondsToExpiration, orderId, productId);
    }

    public abstract void onSubscribe(Boolean isSuccess, Integer secondsToExpiration, String orderId, String productId);

}
