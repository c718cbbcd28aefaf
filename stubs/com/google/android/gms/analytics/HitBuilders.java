// Stand-in for Google Analytics' HitBuilders: builds the parameter maps of transaction and item hits.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Builders of hits in Measurement Protocol parameters, for Tracker.send.
 */
public class HitBuilders {

    /**
     * An e-commerce transaction hit.
     */
    public static class TransactionBuilder {

        private final HashMap<String, String> params = new HashMap<>();

        public TransactionBuilder() {
            params.put("&t", "transaction");
        }

        public TransactionBuilder setTransactionId(String transactionId) {
            params.put("&ti", transactionId);
            return this;
        }

        public TransactionBuilder setAffiliation(String affiliation) {
            params.put("&ta", affiliation);
            return this;
        }

        public TransactionBuilder setRevenue(double revenue) {
            params.put("&tr", Double.toString(revenue));
            return this;
        }

        public TransactionBuilder setTax(double tax) {
            params.put("&tt", Double.toString(tax));
            return this;
        }

        public TransactionBuilder setShipping(double shipping) {
            params.put("&ts", Double.toString(shipping));
            return this;
        }

        public TransactionBuilder setCurrencyCode(String currencyCode) {
            params.put("&cu", currencyCode);
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(params);
        }
    }

    /**
     * An e-commerce item hit, tied to its transaction by the transaction id.
     */
    public static class ItemBuilder {

        private final HashMap<String, String> params = new HashMap<>();

        public ItemBuilder() {
            params.put("&t", "item");
        }

        public ItemBuilder setTransactionId(String transactionId) {
            params.put("&ti", transactionId);
            return this;
        }

        public ItemBuilder setName(String name) {
            params.put("&in", name);
            return this;
        }

        public ItemBuilder setSku(String sku) {
            params.put("&ic", sku);
            return this;
        }

        public ItemBuilder setPrice(double price) {
            params.put("&ip", Double.toString(price));
            return this;
        }

        public ItemBuilder setQuantity(long quantity) {
            params.put("&iq", Long.toString(quantity));
            return this;
        }

        public ItemBuilder setCurrencyCode(String currencyCode) {
            params.put("&cu", currencyCode);
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(params);
        }
    }
}
