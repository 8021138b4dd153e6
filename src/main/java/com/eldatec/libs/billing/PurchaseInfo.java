/*
 * Holds one purchase, built in one of two ways. fromPurchaseData parses the service's purchase
 * JSON. The two-argument constructor alone gives a bare record with only sku and the subscription
 * flag. The expiry time is never parsed: it starts at 0 and changes only through the
 * package-private setSubscriptionExpireTime.
 */
package com.eldatec.libs.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase, from the billing service's purchase data. A purchase that did not go through only
 * holds its sku.
 */
public class PurchaseInfo {
    /**
     * These are compared against getPurchaseState. A missing purchaseState reads as 0 through
     * optInt, which matches neither.
     */
    static final int STATE_CANCELLED = 1;
    static final int STATE_REFUNDED = 2;

    private final String sku;
    private final boolean subscription;
    /**
     * For a purchase built with the constructor alone, these keep their Java defaults: null, 0 and
     * false.
     */
    private String orderId;
    private String token;
    private long purchaseTime;
    private int purchaseState;
    private boolean autoRenewing;
    private long subscriptionExpireTime;

    PurchaseInfo(String sku, boolean subscription) {
        this.sku = sku;
        this.subscription = subscription;
    }

    /**
     * The subscription flag comes from the caller, not from the JSON.
     */
    static PurchaseInfo fromPurchaseData(String purchaseData, boolean subscription) throws JSONException {
        JSONObject data = new JSONObject(purchaseData);
        PurchaseInfo purchase = new PurchaseInfo(data.getString("productId"), subscription);
        // productId, purchaseToken and purchaseTime go through the throwing getters, so
        // JSONException is raised if any is absent. orderId, purchaseState and autoRenewing fall
        // back to "", 0 and false.
        purchase.orderId = data.optString("orderId");
        purchase.token = data.getString("purchaseToken");
        purchase.purchaseTime = data.getLong("purchaseTime");
        purchase.purchaseState = data.optInt("purchaseState");
        purchase.autoRenewing = data.optBoolean("autoRenewing");
        return purchase;
    }

    public String getSku() {
        return sku;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getToken() {
        return token;
    }

    public boolean isSubscription() {
        return subscription;
    }

    /**
     * Milliseconds since the epoch; 0 for an in-app product.
     */
    public long getSubscriptionExpireTime() {
        return subscriptionExpireTime;
    }

    void setSubscriptionExpireTime(long subscriptionExpireTime) {
        this.subscriptionExpireTime = subscriptionExpireTime;
    }

    long getPurchaseTime() {
        return purchaseTime;
    }

    int getPurchaseState() {
        return purchaseState;
    }

    boolean isAutoRenewing() {
        return autoRenewing;
    }

    @Override
    public String toString() {
        return "PurchaseInfo[sku='" + sku + "', orderId='" + orderId + "', token='" + token +
                "', subscription=" + subscription + ", subscriptionExpireTime=" + subscriptionExpireTime + ']';
    }
}
