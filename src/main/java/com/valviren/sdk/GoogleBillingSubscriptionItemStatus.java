/*
 * A mutable status record for one product. productId is fixed at construction, while active and
 * secondsToExpiration can be updated in place.
 */
package com.valviren.sdk;

/**
 * Whether a subscription product is active, and the seconds left until it expires.
 */
public class GoogleBillingSubscriptionItemStatus {
    private String productId;
    private boolean active;
    /**
     * The setters change active and this count independently, and nothing keeps the two
     * consistent.
     */
    private int secondsToExpiration;

    public GoogleBillingSubscriptionItemStatus(String productId, boolean active, int secondsToExpiration) {
        this.productId = productId;
        this.active = active;
        this.secondsToExpiration = secondsToExpiration;
    }

    public String getProductId() {
        return productId;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public int getSecondsToExpiration() {
        return secondsToExpiration;
    }

    public void setSecondsToExpiration(int secondsToExpiration) {
        this.secondsToExpiration = secondsToExpiration;
    }
}
