/*
 * An immutable value object that holds one product's store details as strings, exactly as passed
 * to the constructor. Callers must parse any number they need from these strings.
 */
package com.valviren.sdk;

/**
 * The store's details of one in-app product.
 */
public class GoogleBillingItem {
    private String productId;
    private String type;
    private String price;
    /**
     * A micros amount is in millionths of the currency unit, so 1990000 stands for 1.99 in
     * priceCurrencyCode.
     */
    private String priceAmountMicros;
    private String priceCurrencyCode;
    private String title;
    private String description;

    public GoogleBillingItem(String productId, String type, String price, String priceAmountMicros, String priceCurrencyCode, String title, String description) {
        this.productId = productId;
        this.type = type;
        this.price = price;
        this.priceAmountMicros = priceAmountMicros;
        this.priceCurrencyCode = priceCurrencyCode;
        this.title = title;
        this.description = description;
    }

    public String getProductId() {
        return productId;
    }

    public String getType() {
        return type;
    }

    public String getPrice() {
        return price;
    }

    public String getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
