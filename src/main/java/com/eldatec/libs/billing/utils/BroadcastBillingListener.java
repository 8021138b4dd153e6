/*
 * Wraps another BillingListener and forwards every callback to it. Before forwarding, purchase
 * callbacks mark the user as paying on the BillingManager. A successful purchase also sends a
 * local broadcast carrying the product SKU, so other components in the same process learn of it.
 * setBillingManager must be called before onPurchasesUpdateFinished or onPurchaseFinished arrive,
 * because both use the manager directly.
 */
package com.eldatec.libs.billing.utils;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;

import com.eldatec.libs.billing.BillingListener;
import com.eldatec.libs.billing.BillingManager;
import com.eldatec.libs.billing.PurchaseInfo;

/**
 * Notifies a local broadcast when a purchase happens.
 * 
 * This is useful to notify that a purchase happened on a background service.
 */
public class BroadcastBillingListener implements BillingListener {

    /**
     * Receivers must register for exactly this action string; the purchased SKU travels in the
     * "productId" extra.
     */
    private static final String PURCHASED_ACTION = "com.eldatec.libs.billing.ACTION_PURCHASED";
    
    private LocalBroadcastManager broadcastManager;
    private BillingListener wrappedListener;
    /**
     * Null until setBillingManager is called, since the constructor does not take it.
     */
    private BillingManager billingManager;

    /**
     * @param context is required to send the broadcasts
     * @param listener of which methods wil be called
     */
    public BroadcastBillingListener(@NonNull Context context, @NonNull BillingListener listener) {
        broadcastManager = LocalBroadcastManager.getInstance(context);
        wrappedListener = listener;
    }
    
    public void setBillingManager(BillingManager billingManager) {
        this.billingManager = billingManager;
    }
    
    @Override
    public void onProductsUpdateFinished(boolean successful) {
        wrappedListener.onProductsUpdateFinished(successful);
    }

    @Override
    public void onPurchasesUpdateFinished(boolean successful) {
        // Only a successful refresh that returned at least one purchase sets the flag. A failed or
        // empty refresh leaves the current paying state untouched instead of clearing it.
        if (successful && !billingManager.getPurchases().isEmpty()) {
            billingManager.setPayingUser(true);
        }
        
        wrappedListener.onPurchasesUpdateFinished(successful);
    }

    @Override
    public void onBillingStarted(boolean successful) {
        wrappedListener.onBillingStarted(successful);
    }

    @Override
    public void onPurchaseFinished(PurchaseInfo purchaseInfo, PurchaseResult result) {
        // Any other result skips the flag and the broadcast, but is still forwarded below.
        if (result == PurchaseResult.SUCCESS) {
            billingManager.setPayingUser(true);

            Intent intent = new Intent(PURCHASED_ACTION);
            intent.putExtra("productId", purchaseInfo.getSku());
            // LocalBroadcastManager delivers only to receivers registered with it inside this
            // app's process.
            broadcastManager.sendBroadcast(intent);  
        }

        // Forwarding comes last, so the wrapped listener already sees setPayingUser applied and
        // the broadcast sent.
        wrappedListener.onPurchaseFinished(purchaseInfo, result);
    }

    @Override
    public void onConsumeFinished(String sku, boolean status) {
        wrappedListener.onConsumeFinished(sku, status);
    }

    @Override
    public void onCancelProduct(String sku) {
        wrappedListener.onCancelProduct(sku);
    }

    @Override
    public void onRefundProduct(String sku) {
        wrappedListener.onRefundProduct(sku);
    }

    @Override
    public void onException(Exception e) {
        wrappedListener.onException(e);
    }

    @Override
    public void onSubscriptionExpirationUpdated(PurchaseInfo purchaseInfo) {
        wrappedListener.onSubscriptionExpirationUpdated(purchaseInfo);
    }
}
