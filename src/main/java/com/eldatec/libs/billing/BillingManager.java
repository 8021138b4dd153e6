/*
 * Handles in-app billing through Google Play's billing service binder, version 3 of its API.
 * build() starts the bind, and onServiceConnected stores the binder and reports availability to
 * the listener. The update, purchase and consume calls all go through that service field; while it
 * is null, their calls land in their catch blocks and reach the listener as exceptions. Product
 * details and purchases are cached in insertion-ordered maps keyed by sku, and a purchase enters
 * the cache only after its SHA1withRSA signature verifies. A started purchase keeps its details in
 * the pending fields until handleActivityResult or an error path calls finishPurchase, which sends
 * one analytics event and then tells the listener.
 */
package com.eldatec.libs.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.eldatec.libs.analytics.AnalyticsManager;
import com.eldatec.libs.core.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * In-app billing through Google Play's billing service. Every outcome reaches the listener;
 * purchases are kept only when their signature verifies against the Google public key.
 */
public class BillingManager {
    /**
     * Request code of the purchase screen. Its result must be handed to
     * {@link #handleActivityResult(int, int, Intent)}.
     */
    public static final int REQUEST_CODE = 5621;

    /**
     * Passed with every service call.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String ITEM_TYPE_SUBS = "subs";
    /**
     * Key of the response code in every Bundle the service returns; 0 and 1 are the ok and
     * user-cancelled codes compared against it.
     */
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;

    private static final String PREFS_NAME = "BillingManager";
    private static final String PAYING_USER = "payingUser";
    private static final String EXPIRE_TIME_PREFIX = "subscriptionExpireTime.";
    /**
     * Matches one amount-and-unit pair of an ISO 8601 period; repeated find() calls walk each
     * pair, so P1Y6M gives 1 Y, then 6 M.
     */
    private static final Pattern PERIOD_PART = Pattern.compile("(\\d+)([YMWD])");

    private final Context context;
    private final String googlePublicKey;
    private final List<String> validatorWhitelist;
    private final List<String> productIds;
    private final AnalyticsManager analyticsManager;
    private final BillingListener listener;
    private final PayloadBuilder payloadBuilder;
    private final boolean debug;
    private final SharedPreferences prefs;
    private CustomPlayerIdProvider customPlayerIdProvider;

    /**
     * Set and cleared by the connection callbacks; it is null before the bind completes and after
     * a disconnect.
     */
    private IInAppBillingService service;
    /**
     * updateProductsList adds and overwrites entries here but never removes any.
     */
    private final Map<String, ProductInfo> products = new LinkedHashMap<>();
    /**
     * Replaced whole on a fully successful purchases update; a successful purchase adds to it and
     * a successful consume removes from it.
     */
    private final Map<String, PurchaseInfo> purchases = new LinkedHashMap<>();

    // The purchase waiting for the purchase screen's answer
    private String pendingProductId;
    /**
     * Overwritten by every purchase call and read by handleActivityResult, so only one purchase
     * can be waiting for its answer at a time.
     */
    private boolean pendingIsSubscription;
    private String pendingGameLocation;
    private Map<String, String> pendingTrackingParams;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Availability is checked at once, so onBillingStarted carries whether in-app billing
            // is supported, not just whether the bind worked.
            service = IInAppBillingService.Stub.asInterface(binder);
            listener.onBillingStarted(checkIfBillingIsAvailable());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    private BillingManager(Builder builder) {
        // The application context is kept rather than the activity, so the manager doesn't hold on
        // to the activity that built it.
        context = builder.activity.getApplicationContext();
        googlePublicKey = builder.googlePublicKey;
        validatorWhitelist = builder.validatorWhitelist;
        productIds = builder.productIds;
        analyticsManager = builder.analyticsManager;
        listener = builder.listener;
        payloadBuilder = builder.payloadBuilder;
        debug = builder.debug;
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Binds Google Play's billing service; the listener learns the outcome in onBillingStarted.
     */
    private void connect() {
        Logger.log(this, "Connecting to billing; products=%s, validatorWhitelist=%s, debug=%b",
                productIds, validatorWhitelist, debug);
        // The package is set explicitly because Android binds services only through explicit
        // intents.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        // When bindService returns false, no connection callback will come, so the failure is
        // reported here; on true, the outcome arrives later in onServiceConnected.
        if (!context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            Logger.warn(this, "Couldn't bind the billing service");
            listener.onBillingStarted(false);
        }
    }

    public boolean checkIfBillingIsAvailable() {
        try {
            // Only in-app support is checked. A null service gives false without a call.
            return service != null && service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP) == RESULT_OK;
        } catch (Exception e) {
            listener.onException(e);
            return false;
        }
    }

    public boolean isPayingUser() {
        // Stored in SharedPreferences, so the flag survives restarts; it is false until
        // setPayingUser(true).
        return prefs.getBoolean(PAYING_USER, false);
    }

    public void setPayingUser(boolean payingUser) {
        // apply() writes to disk in the background, but the in-memory preferences change at once,
        // so isPayingUser sees the new value right away.
        prefs.edit().putBoolean(PAYING_USER, payingUser).apply();
    }

    public void setCustomPlayerIdProvider(CustomPlayerIdProvider customPlayerIdProvider) {
        this.customPlayerIdProvider = customPlayerIdProvider;
    }

    public ProductInfo getProduct(String productId) {
        return products.get(productId);
    }

    public PurchaseInfo getPurchase(String productId) {
        return purchases.get(productId);
    }

    public List<PurchaseInfo> getPurchases() {
        // A new list on each call; the PurchaseInfo objects in it are the same ones the cache
        // holds.
        return new ArrayList<>(purchases.values());
    }

    /**
     * Fetches the details of the configured products, in-app and subscriptions.
     */
    public void updateProductsList() {
        // If one type fails, the whole update reports failure, though the other type's details are
        // still added. An exception stops the loop and also reports failure.
        boolean success = true;
        try {
            for (String type : new String[] {ITEM_TYPE_INAPP, ITEM_TYPE_SUBS}) {
                Bundle query = new Bundle();
                // The full configured id list goes into each query, once per type.
                query.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(productIds));
                Bundle details = service.getSkuDetails(API_VERSION, context.getPackageName(), type, query);
                if (details.getInt(RESPONSE_CODE) != RESULT_OK) {
                    Logger.warn(this, "Couldn't get %s product details (response=%d)", type, details.getInt(RESPONSE_CODE));
                    success = false;
                    continue;
                }
                for (String detailsJson : details.getStringArrayList("DETAILS_LIST")) {
                    ProductInfo product = new ProductInfo(detailsJson);
                    products.put(product.getSku(), product);
                }
            }
        } catch (Exception e) {
            listener.onException(e);
            success = false;
        }
        listener.onProductsUpdateFinished(success);
    }

    /**
     * Fetches the owned purchases of both types and keeps the verified ones. Cancelled and
     * refunded purchases are told to the listener and not kept.
     */
    public void updatePurchasesList() {
        boolean success = true;
        try {
            // Collected apart from the cache, so a failed update leaves the cached purchases as
            // they were.
            Map<String, PurchaseInfo> owned = new LinkedHashMap<>();
            for (String type : new String[] {ITEM_TYPE_INAPP, ITEM_TYPE_SUBS}) {
                Bundle result = service.getPurchases(API_VERSION, context.getPackageName(), type, null);
                if (result.getInt(RESPONSE_CODE) != RESULT_OK) {
                    Logger.warn(this, "Couldn't get %s purchases (response=%d)", type, result.getInt(RESPONSE_CODE));
                    success = false;
                    continue;
                }
                List<String> dataList = result.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                List<String> signatureList = result.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                // The data and signature lists are paired by index.
                for (int i = 0; i < dataList.size(); i++) {
                    // An unverified entry is dropped with only a log line; it neither fails the
                    // update nor reaches the listener.
                    if (!verifyPurchase(dataList.get(i), signatureList.get(i))) {
                        Logger.warn(this, "Ignoring purchase with an invalid signature: %s", dataList.get(i));
                        continue;
                    }
                    PurchaseInfo purchase = PurchaseInfo.fromPurchaseData(dataList.get(i), ITEM_TYPE_SUBS.equals(type));
                    // Cancelled and refunded purchases are reported on every update that returns
                    // them, not just once.
                    if (purchase.getPurchaseState() == PurchaseInfo.STATE_CANCELLED) {
                        listener.onCancelProduct(purchase.getSku());
                    } else if (purchase.getPurchaseState() == PurchaseInfo.STATE_REFUNDED) {
                        listener.onRefundProduct(purchase.getSku());
                    } else {
                        if (purchase.isSubscription()) {
                            // This needs the product's subscription period, so products must be
                            // updated before purchases for expire times to be set.
                            updateSubscriptionExpireTime(purchase);
                        }
                        owned.put(purchase.getSku(), purchase);
                    }
                }
            }
            // Only a fully successful pass replaces the cache. If one type failed, the other
            // type's verified results are dropped too, though cancel and refund callbacks may
            // already have fired.
            if (success) {
                purchases.clear();
                purchases.putAll(owned);
            }
        } catch (Exception e) {
            listener.onException(e);
            success = false;
        }
        listener.onPurchasesUpdateFinished(success);
    }

    public void requestPurchase(String productId, Activity activity, String gameLocation, Map<String, String> customTrackingParams) {
        purchase(productId, ITEM_TYPE_INAPP, activity, gameLocation, customTrackingParams);
    }

    public void requestSubscription(String productId, Activity activity, String gameLocation, Map<String, String> customTrackingParams) {
        purchase(productId, ITEM_TYPE_SUBS, activity, gameLocation, customTrackingParams);
    }

    /**
     * Opens the purchase screen, whose answer comes back through handleActivityResult.
     */
    private void purchase(String productId, String type, Activity activity, String gameLocation, Map<String, String> customTrackingParams) {
        Logger.log(this, "Requesting purchase; productId=%s, type=%s", productId, type);
        pendingProductId = productId;
        pendingIsSubscription = ITEM_TYPE_SUBS.equals(type);
        pendingGameLocation = gameLocation;
        // Stored before the service call, so the error paths and handleActivityResult can report
        // the right product, location and tracking params.
        pendingTrackingParams = customTrackingParams;

        try {
            // The payload is built now, so a payload or player id set after this call doesn't
            // affect this purchase.
            Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), productId, type, buildDeveloperPayload());
            if (buyIntentBundle.getInt(RESPONSE_CODE) != RESULT_OK) {
                Logger.warn(this, "Couldn't get a buy intent (response=%d)", buyIntentBundle.getInt(RESPONSE_CODE));
                finishPurchase(new PurchaseInfo(productId, pendingIsSubscription), BillingListener.PurchaseResult.ERROR);
                return;
            }
            PendingIntent buyIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // The screen's answer arrives in the activity's onActivityResult with REQUEST_CODE and
            // has to be passed on to handleActivityResult; the zeros set no intent flags.
            activity.startIntentSenderForResult(buyIntent.getIntentSender(), REQUEST_CODE, new Intent(), 0, 0, 0);
        } catch (Exception e) {
            listener.onException(e);
            finishPurchase(new PurchaseInfo(productId, pendingIsSubscription), BillingListener.PurchaseResult.ERROR);
        }
    }

    /**
     * The developer payload: the custom payload map and the custom player id, as JSON.
     */
    private String buildDeveloperPayload() throws JSONException {
        JSONObject payload = new JSONObject();
        // Both parts are optional, and with neither the payload is {}. With payload {campaign:
        // winter} and player player-1, it holds customPayload {"campaign":"winter"} and
        // customPlayerId "player-1".
        Map<String, String> customPayload = payloadBuilder == null ? null : payloadBuilder.onPayloadRequested();
        if (customPayload != null) {
            payload.put("customPayload", new JSONObject(customPayload));
        }
        if (customPlayerIdProvider != null) {
            payload.put("customPlayerId", customPlayerIdProvider.onCustomPlayerIdRequested());
        }
        return payload.toString();
    }

    /**
     * Takes the purchase screen's answer. Results for other request codes are ignored.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE) {
            return;
        }

        // Null data gives -1, which matches neither known code; data without a response code
        // counts as 0, ok.
        int responseCode = data == null ? -1 : data.getIntExtra(RESPONSE_CODE, RESULT_OK);
        BillingListener.PurchaseResult result;
        // Both the activity result and the service's response code must be ok before the purchase
        // data is read.
        if (resultCode == Activity.RESULT_OK && responseCode == RESULT_OK) {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            if (!verifyPurchase(purchaseData, data.getStringExtra("INAPP_DATA_SIGNATURE"))) {
                result = BillingListener.PurchaseResult.VERIFICATION_FAILED;
            } else {
                try {
                    // The type comes from the purchase that was started, since the returned data
                    // is parsed with pendingIsSubscription.
                    PurchaseInfo purchase = PurchaseInfo.fromPurchaseData(purchaseData, pendingIsSubscription);
                    if (purchase.isSubscription()) {
                        updateSubscriptionExpireTime(purchase);
                    }
                    purchases.put(purchase.getSku(), purchase);
                    finishPurchase(purchase, BillingListener.PurchaseResult.SUCCESS);
                    return;
                } catch (JSONException e) {
                    listener.onException(e);
                    result = BillingListener.PurchaseResult.ERROR;
                }
            }
        } else if (resultCode == Activity.RESULT_CANCELED || responseCode == RESULT_USER_CANCELED) {
            // Either signal counts as a cancel: RESULT_CANCELED from the activity or response code
            // 1 from the service. For example, RESULT_CANCELED with null data gives responseCode
            // -1 and still ends as CANCELLED.
            result = BillingListener.PurchaseResult.CANCELLED;
        } else {
            result = BillingListener.PurchaseResult.ERROR;
        }
        // Outcomes other than success are built from the pending product id, which is null when no
        // purchase was started on this instance.
        finishPurchase(new PurchaseInfo(pendingProductId, pendingIsSubscription), result);
    }

    private void finishPurchase(PurchaseInfo purchase, BillingListener.PurchaseResult result) {
        Logger.log(this, "Purchase finished; purchase=%s, result=%s", purchase, result);
        // The caller's tracking params go in first, then ProductId, Result and GameLocation, which
        // overwrite params of the same names. For example, {screen: offers} with a successful
        // gems_100 bought from shop gives {screen: offers, ProductId: gems_100, Result: SUCCESS,
        // GameLocation: shop}.
        if (analyticsManager != null) {
            Map<String, String> params = new HashMap<>();
            if (pendingTrackingParams != null) {
                params.putAll(pendingTrackingParams);
            }
            params.put("ProductId", purchase.getSku());
            params.put("Result", result.name());
            params.put("GameLocation", pendingGameLocation);
            analyticsManager.sendEvent("IAP_PurchaseFinished", params);
        }
        // The listener is told after the analytics event has been sent.
        listener.onPurchaseFinished(purchase, result);
    }

    public void consumeProduct(String productId) {
        // Only cached purchases can be consumed; an unknown id is reported as a failure without
        // calling the service.
        PurchaseInfo purchase = purchases.get(productId);
        boolean consumed = false;
        if (purchase != null) {
            try {
                consumed = service.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken()) == RESULT_OK;
            } catch (Exception e) {
                listener.onException(e);
            }
            if (consumed) {
                // Removed only when the service answers ok, so after a failed consume the purchase
                // is still cached and can be consumed again.
                purchases.remove(productId);
            }
        }
        listener.onConsumeFinished(productId, consumed);
    }

    /**
     * The expire time is the purchase time plus the product's period, carried forward while the
     * subscription renews. The listener is told whenever it differs from the one told last.
     */
    private void updateSubscriptionExpireTime(PurchaseInfo purchase) {
        // The period comes from the cached product details, so products must have been updated
        // first.
        ProductInfo product = products.get(purchase.getSku());
        if (product == null || product.getSubscriptionPeriod() == null) {
            Logger.warn(this, "Unknown subscription period for %s; update the products first", purchase.getSku());
            return;
        }
        long expireTime = addPeriod(purchase.getPurchaseTime(), product.getSubscriptionPeriod());
        // For an auto-renewing subscription, periods are added until the expire time is in the
        // future. With P1M checked 70 days after purchase, it goes to about 30, then 60, then 90
        // days and stops. A non-renewing subscription keeps its first expire time even when that
        // is past.
        while (purchase.isAutoRenewing() && expireTime < System.currentTimeMillis()) {
            long renewedTime = addPeriod(expireTime, product.getSubscriptionPeriod());
            // Stops when a period adds nothing, such as one with no recognised part, since the
            // loop would otherwise never end.
            if (renewedTime <= expireTime) {
                break;
            }
            expireTime = renewedTime;
        }
        purchase.setSubscriptionExpireTime(expireTime);

        String key = EXPIRE_TIME_PREFIX + purchase.getSku();
        // Compared with the stored value, so the listener hears once per change, across runs too;
        // 0 is the default when nothing was stored.
        if (prefs.getLong(key, 0) != expireTime) {
            prefs.edit().putLong(key, expireTime).apply();
            listener.onSubscriptionExpirationUpdated(purchase);
        }
    }

    /**
     * Adds an ISO 8601 period such as "P1M" or "P1Y6M" to a time in milliseconds.
     */
    private static long addPeriod(long time, String period) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        // A period with no matching part leaves the time unchanged.
        Matcher part = PERIOD_PART.matcher(period);
        while (part.find()) {
            int amount = Integer.parseInt(part.group(1));
            // Calendar arithmetic uses the default time zone and clamps the day, so adding P1M on
            // the 31st lands on the next month's last day.
            switch (part.group(2)) {
                case "Y": calendar.add(Calendar.YEAR, amount); break;
                case "M": calendar.add(Calendar.MONTH, amount); break;
                case "W": calendar.add(Calendar.WEEK_OF_YEAR, amount); break;
                // Only D reaches the default, since the pattern allows just four unit letters.
                default: calendar.add(Calendar.DAY_OF_MONTH, amount); break;
            }
        }
        return calendar.getTimeInMillis();
    }

    /**
     * SHA1withRSA over the purchase data, with the Google public key (base64 X.509).
     */
    private boolean verifyPurchase(String purchaseData, String signature) {
        try {
            // The key is decoded and parsed on every call. Any failure, including a null or
            // malformed key or signature, returns false after a warning rather than throwing.
            byte[] keyBytes = Base64.decode(googlePublicKey, Base64.DEFAULT);
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(publicKey);
            verifier.update(purchaseData.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Logger.warn(this, "Couldn't verify the purchase signature", e);
            return false;
        }
    }

    public static Builder init(Activity activity) {
        return new Builder(activity);
    }

    public static class Builder {
        private final Activity activity;
        private String googlePublicKey;
        private List<String> validatorWhitelist;
        private List<String> productIds;
        private AnalyticsManager analyticsManager;
        private BillingListener listener;
        private PayloadBuilder payloadBuilder;
        private boolean debug;

        /**
         * Package-private, so callers start from BillingManager.init.
         */
        Builder(Activity activity) {
            this.activity = activity;
        }

        /**
         * @param publicKey the app's Google Play public key (base64), which purchases are verified with
         */
        public Builder withGoogle(String publicKey, List<String> validatorWhitelist) {
            this.googlePublicKey = publicKey;
            this.validatorWhitelist = validatorWhitelist;
            return this;
        }

        public Builder withProducts(List<String> productIds) {
            this.productIds = productIds;
            return this;
        }

        /**
         * Optional: one event is sent per purchase outcome.
         */
        public Builder withAnalytics(AnalyticsManager analyticsManager) {
            this.analyticsManager = analyticsManager;
            return this;
        }

        public Builder withListener(BillingListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withPayloadBuilder(PayloadBuilder payloadBuilder) {
            this.payloadBuilder = payloadBuilder;
            return this;
        }

        public Builder withDebug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public BillingManager build() {
            BillingManager billingManager = new BillingManager(this);
            // Binding starts inside build, so the listener has to be set before build; the outcome
            // arrives later through onBillingStarted.
            billingManager.connect();
            return billingManager;
        }
    }
}
