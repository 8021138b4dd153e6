/*
 * Stand-in for Google Play's billing service and store (a billing service, not rebuilt here).
 * The host's part gives it a catalogue and hands it to the bind; it signs purchase data with a
 * key pair of its own, whose public key the host passes to BillingManager as the Google key.
 * It answers unpaid: the purchase screen's answer is a user cancel, unless a test's own call to
 * payNextPurchase makes the next purchase paid; only tests mark a purchase cancelled or refunded.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class PlayStore extends IInAppBillingService.Stub {
    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int ITEM_UNAVAILABLE = 4;
    private static final int DEVELOPER_ERROR = 5;
    private static final int ITEM_ALREADY_OWNED = 7;
    private static final int ITEM_NOT_OWNED = 8;

    private final Context context;
    private final KeyPair keyPair;
    private final Map<String, JSONObject> catalogue = new LinkedHashMap<>();
    private final Map<String, JSONObject> owned = new LinkedHashMap<>();
    private JSONObject pendingPurchase;
    private boolean nextPurchasePaid;
    private int orderCount;

    public PlayStore(Context context) throws GeneralSecurityException {
        this.context = context;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keyPair = generator.generateKeyPair();
    }

    /**
     * @param type "inapp" or "subs"
     * @param subscriptionPeriod ISO 8601 period of a subscription, e.g. "P1M"; null for in-app
     */
    public PlayStore addProduct(String productId, String type, String title, String price, String subscriptionPeriod) throws JSONException {
        catalogue.put(productId, new JSONObject().put("productId", productId).put("type", type)
                .put("title", title).put("price", price).putOpt("subscriptionPeriod", subscriptionPeriod));
        return this;
    }

    /**
     * The public key (base64 X.509) that purchase data is signed for.
     */
    public String getPublicKey() {
        return Base64.encodeToString(keyPair.getPublic().getEncoded(), Base64.NO_WRAP);
    }

    /**
     * For tests only: the next purchase screen is paid.
     */
    public void payNextPurchase() {
        nextPurchasePaid = true;
    }

    /**
     * For tests only: marks an owned purchase cancelled (1) or refunded (2).
     */
    public void setPurchaseState(String productId, int purchaseState) throws JSONException {
        owned.get(productId).put("purchaseState", purchaseState);
    }

    /**
     * The purchase screen's answer to the last buy intent, as the activity would get it.
     */
    public Instrumentation.ActivityResult answerPurchaseScreen() throws GeneralSecurityException, JSONException {
        Intent data = new Intent();
        JSONObject purchase = pendingPurchase;
        pendingPurchase = null;
        if (purchase == null || !nextPurchasePaid) {
            data.putExtra("RESPONSE_CODE", USER_CANCELED);
            return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, data);
        }
        nextPurchasePaid = false;
        owned.put(purchase.getString("productId"), purchase);
        data.putExtra("RESPONSE_CODE", OK);
        data.putExtra("INAPP_PURCHASE_DATA", purchase.toString());
        data.putExtra("INAPP_DATA_SIGNATURE", sign(purchase.toString()));
        return new Instrumentation.ActivityResult(Activity.RESULT_OK, data);
    }

    private String sign(String data) throws GeneralSecurityException {
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keyPair.getPrivate());
        signer.update(data.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type)) ? OK : DEVELOPER_ERROR;
    }

    /**
     * Each entry holds only productId, type, title, price and any subscriptionPeriod. Play's
     * details also carry a description, the price in micros and a currency code, which this stub
     * never sets.
     */
    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String productId : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            JSONObject product = catalogue.get(productId);
            if (product != null && type.equals(product.optString("type"))) {
                details.add(product.toString());
            }
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle result = new Bundle();
        JSONObject product = catalogue.get(sku);
        if (product == null || !type.equals(product.optString("type"))) {
            result.putInt("RESPONSE_CODE", ITEM_UNAVAILABLE);
        } else if (owned.containsKey(sku)) {
            result.putInt("RESPONSE_CODE", ITEM_ALREADY_OWNED);
        } else {
            try {
                pendingPurchase = new JSONObject().put("orderId", "GPA." + (++orderCount))
                        .put("packageName", packageName).put("productId", sku)
                        .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                        .put("developerPayload", developerPayload)
                        .put("purchaseToken", UUID.randomUUID().toString())
                        .put("autoRenewing", "subs".equals(type));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("productId", sku);
            result.putInt("RESPONSE_CODE", OK);
            result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, orderCount, screen, PendingIntent.FLAG_IMMUTABLE));
        }
        return result;
    }

    /**
     * The continuation token is ignored, and the whole owned list comes back in one Bundle with no
     * INAPP_CONTINUATION_TOKEN. Play instead pages a long purchase list and hands back a token for
     * the next page.
     */
    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> items = new ArrayList<>();
        ArrayList<String> dataList = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        try {
            for (JSONObject purchase : owned.values()) {
                String productId = purchase.getString("productId");
                if (type.equals(catalogue.get(productId).optString("type"))) {
                    items.add(productId);
                    dataList.add(purchase.toString());
                    signatures.add(sign(purchase.toString()));
                }
            }
        } catch (JSONException | GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", dataList);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Map.Entry<String, JSONObject> purchase : owned.entrySet()) {
            if (purchaseToken.equals(purchase.getValue().optString("purchaseToken"))
                    && "inapp".equals(catalogue.get(purchase.getKey()).optString("type"))) {
                owned.remove(purchase.getKey());
                return OK;
            }
        }
        return ITEM_NOT_OWNED;
    }
}
