/*
 * Parses one product's details JSON once, in the package-private constructor, into fixed name,
 * sku, price and subscription period values that the getters return.
 */
package com.eldatec.libs.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product as the billing service details it.
 */
public class ProductInfo {
    private final String name;
    private final String sku;
    private final String price;
    private final String subscriptionPeriod;

    /**
     * Throws JSONException when the text is not a JSON object or when title, productId or price is
     * absent.
     */
    ProductInfo(String detailsJson) throws JSONException {
        JSONObject details = new JSONObject(detailsJson);
        name = details.getString("title");
        sku = details.getString("productId");
        price = details.getString("price");
        // With a null fallback, the period stays null when the key is missing. That null is what
        // marks an in-app product.
        subscriptionPeriod = details.optString("subscriptionPeriod", null);
    }

    public String getName() {
        return name;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    /**
     * ISO 8601 period of a subscription, e.g. "P1M"; null for an in-app product.
     */
    String getSubscriptionPeriod() {
        return subscriptionPeriod;
    }

    @Override
    public String toString() {
        // The subscription period is left out.
        return "ProductInfo[name='" + name + "', sku='" + sku + "', price='" + price + "']";
    }
}
