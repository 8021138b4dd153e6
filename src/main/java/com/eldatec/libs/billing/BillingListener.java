package com.eldatec.libs.billing;

/**
 * Receives the outcome of every BillingManager operation.
 */
public interface BillingListener {

    enum PurchaseResult {
        SUCCESS,
        /** The user left the purchase screen without buying. */
        CANCELLED,
        /** The purchase data did not verify against the Google public key. */
        VERIFICATION_FAILED,
        /** Anything else went wrong. */
        ERROR
    }

    void onBillingStarted(boolean success);

    void onProductsUpdateFinished(boolean success);

    void onPurchasesUpdateFinished(boolean success);

    /**
     * The purchase info always holds at least the sku.
     */
    void onPurchaseFinished(PurchaseInfo purchaseInfo, PurchaseResult result);

    void onConsumeFinished(String productId, boolean success);

    void onCancelProduct(String sku);

    void onRefundProduct(String sku);

    void onSubscriptionExpirationUpdated(PurchaseInfo purchaseInfo);

    void onException(Exception e);
}
