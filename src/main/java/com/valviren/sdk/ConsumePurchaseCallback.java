package com.valviren.sdk;

/**
 * values[0] must be a Boolean, whether the purchase was consumed.
 */
public abstract class ConsumePurchaseCallback implements Callback {
    @Override
    public void onFinished(Object... values) {
        Boolean success = (Boolean) values[0];
        onConsumePurchase(success);
    }

    public abstract void onConsumePurchase(Boolean success);
}
