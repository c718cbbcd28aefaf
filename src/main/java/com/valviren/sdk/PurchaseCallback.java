/*
 * Adapts the generic Callback to onPurchase by casting its first three arguments, in order, to the
 * Boolean result, the order id and the product id.
 */
package com.valviren.sdk;

public abstract class PurchaseCallback implements Callback {
    public void onFinished(Object... object) {
        Boolean result = (Boolean) object[0];
        String orderId = (String) object[1];
        String productId = (String) object[2];
        onPurchase(result, orderId, productId);
    }

    public abstract void onPurchase(Boolean result, String orderId, String productId);
}
