/*
 * Drives the Unity-facing BillingWrapper against an in-process PlayStore bound through
 * Robolectric, and checks the messages it sends to Unity and the analytics events it logs. setUp
 * resets the wrapper singleton, the recorded Unity messages and the analytics recorder before each
 * test. init starts billing and loads the products, and buy replays a purchase screen round trip
 * through the activity. Work posted to the main looper only runs on idle(), so each step that
 * posts is followed by it. The last test builds a BillingManager directly with a broadcasting
 * listener.
 */
package com.eldatec.libs.billing.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.android.vending.billing.PlayStore;
import com.eldatec.libs.analytics.AnalyticsManager;
import com.eldatec.libs.analytics.unity.AnalyticsWrapper;
import com.eldatec.libs.billing.BillingListener;
import com.eldatec.libs.billing.BillingManager;
import com.eldatec.libs.billing.utils.BroadcastBillingListener;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class BillingWrapperTest {
    /**
     * Prefix that the asserted Unity messages start with; the callback name and its arguments
     * follow it.
     */
    private static final String B = "TFGBillingManagerBinding.";

    private BillingActivity activity;
    private PlayStore store;
    /**
     * Analytics events as "name {params}", with the params sorted by key through TreeMap so the
     * strings compare exactly.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Static state survives between tests in one JVM, so the wrapper singleton and the Unity
        // message log are cleared first.
        BillingWrapper.instance = null;
        UnityPlayer.messages.clear();
        AnalyticsWrapper.instance = new AnalyticsManager() {
            @Override
            public void sendEvent(String name) {
                events.add(name);
            }

            @Override
            public void sendEvent(String name, Map<String, String> params) {
                events.add(name + " " + new TreeMap<>(params));
            }
        };
        activity = Robolectric.buildActivity(BillingActivity.class).setup().get();
        // gems is a one-time product and vip a subscription with a one-month period (P1M), which
        // the expiry test uses to derive the expiry.
        store = new PlayStore(activity).addProduct("gems", "inapp", "Gems", "€1", null)
                .addProduct("vip", "subs", "VIP", "€5", "P1M");
        // Makes binding the Play billing intent land on this PlayStore as its service.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), store);
    }

    private void init(String googleKey) {
        // Requests both products, UpdateProducts loads their details, and idle runs the posted
        // callbacks so the Unity messages exist before the asserts.
        BillingWrapper.Init(activity, googleKey, new String[] {"gems", "vip"}, new String[] {"*"}, false);
        BillingWrapper.UpdateProducts();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Buys through Unity's call and answers the purchase screen as the store does. */
    private Intent buy(String productId, boolean subscription, boolean paid) throws Exception {
        // Without payNextPurchase the store answers the purchase screen as cancelled, which the
        // CANCELLED test relies on.
        if (paid) {
            store.payNextPurchase();
        }
        if (subscription) {
            BillingWrapper.BuySubscription(activity, productId, "shop", Collections.singletonMap("slot", "2"));
        } else {
            BillingWrapper.BuyProduct(activity, productId, "shop", Collections.singletonMap("slot", "2"));
        }
        idle();
        // 5621 is the request code the wrapper launches the purchase screen with, and the result
        // must come back with the same code.
        assertEquals(5621, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        Instrumentation.ActivityResult answer = store.answerPurchaseScreen();
        // Feeding the store's answer to the activity plays the part of Android returning from the
        // purchase screen.
        activity.onActivityResult(5621, answer.getResultCode(), answer.getResultData());
        return answer.getResultData();
    }

    private static String last() {
        return UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
    }

    @Test
    public void initStartsBillingAndReadsTheProducts() {
        init(store.getPublicKey());
        // Exactly these two messages, in this order: billing start, then product update.
        assertEquals(Arrays.asList(B + "onBillingStarted(true)", B + "onProductsUpdateFinished(true)"), UnityPlayer.messages);
        assertTrue(BillingWrapper.IsAvailable());
        // GetProduct gives title;id;price, or null for an unknown id.
        assertEquals("Gems;gems;€1", BillingWrapper.GetProduct("gems"));
        assertEquals("VIP;vip;€5", BillingWrapper.GetProduct("vip"));
        assertNull(BillingWrapper.GetProduct("unknown"));
    }

    @Test
    public void withoutTheBillingServiceNothingStarts() {
        // With the bind refused, both billing start and product update report false, and billing
        // is unavailable.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        init(store.getPublicKey());
        assertEquals(Arrays.asList(B + "onBillingStarted(false)", B + "onProductsUpdateFinished(false)"), UnityPlayer.messages);
        assertFalse(BillingWrapper.IsAvailable());
    }

    @Test
    public void anUnpaidPurchaseIsCancelledAndTracked() throws Exception {
        init(store.getPublicKey());
        buy("gems", false, false);
        // The fields are product;order id;token;subscription flag;expiry ms;result, so a cancelled
        // buy has no order, no token and no expiry.
        assertEquals(B + "onPurchaseFinished(gems;null;null;false;0;CANCELLED)", last());
        // The purchase event merges the caller's slot parameter with GameLocation, ProductId and
        // Result.
        assertEquals("IAP_PurchaseFinished {GameLocation=shop, ProductId=gems, Result=CANCELLED, slot=2}", events.get(0));
        assertNull(BillingWrapper.GetPurchase("gems"));
    }

    @Test
    public void aPaidPurchaseCarriesThePayloadIsKeptAndConsumedOnce() throws Exception {
        init(store.getPublicKey());
        // The payload and player id set before buying end up in the purchase's developerPayload
        // JSON, as the asserts below check.
        BillingWrapper.SetCustomPayload(Collections.singletonMap("campaign", "winter"));
        BillingWrapper.SetCustomPlayerId("p1");
        JSONObject data = new JSONObject(buy("gems", false, true).getStringExtra("INAPP_PURCHASE_DATA"));

        JSONObject payload = new JSONObject(data.getString("developerPayload"));
        assertEquals("winter", payload.getJSONObject("customPayload").getString("campaign"));
        assertEquals("p1", payload.getString("customPlayerId"));
        // The wrapper's purchase string is product;orderId;purchaseToken, taken from the store's
        // purchase data.
        String purchase = "gems;" + data.getString("orderId") + ";" + data.getString("purchaseToken");
        assertEquals(B + "onPurchaseFinished(" + purchase + ";false;0;SUCCESS)", last());
        BillingWrapper.UpdatePurchases();
        idle();
        // After UpdatePurchases the owned purchase can be read until it is consumed.
        assertEquals(purchase, BillingWrapper.GetPurchase("gems"));

        BillingWrapper.Consume("gems");
        idle();
        assertEquals(B + "onConsumeFinished(gems;true)", last());
        assertNull(BillingWrapper.GetPurchase("gems"));
        // Consuming again finds nothing owned, so the second result is false.
        BillingWrapper.Consume("gems");
        idle();
        assertEquals(B + "onConsumeFinished(gems;false)", last());
    }

    @Test
    public void aPurchaseThatDoesNotVerifyIsNotKept() throws Exception {
        // A key from a different PlayStore instance cannot verify this store's signature, so the
        // purchase fails verification.
        init(new PlayStore(activity).getPublicKey());
        buy("gems", false, true);
        assertEquals(B + "onPurchaseFinished(gems;null;null;false;0;VERIFICATION_FAILED)", last());
        BillingWrapper.UpdatePurchases();
        idle();
        assertNull(BillingWrapper.GetPurchase("gems"));
    }

    @Test
    public void aSubscriptionExpiresAfterItsPeriodAndIsToldOnce() throws Exception {
        init(store.getPublicKey());
        JSONObject data = new JSONObject(buy("vip", true, true).getStringExtra("INAPP_PURCHASE_DATA"));
        // The expected expiry is purchaseTime plus one calendar month from P1M, so the gap depends
        // on the month; for example, 31 days is 2678400000 ms.
        Calendar expiry = Calendar.getInstance();
        expiry.setTimeInMillis(data.getLong("purchaseTime"));
        expiry.add(Calendar.MONTH, 1);

        String purchase = "vip;" + data.getString("orderId") + ";" + data.getString("purchaseToken");
        assertEquals(B + "onPurchaseFinished(" + purchase + ";true;" + expiry.getTimeInMillis() + ";SUCCESS)", last());
        BillingWrapper.UpdatePurchases();
        idle();
        // The expiry message must appear exactly once across all messages, so refreshing an
        // unchanged subscription does not repeat it.
        assertEquals(1, Collections.frequency(UnityPlayer.messages,
                B + "onSubscriptionExpirationUpdated(" + purchase + ";" + expiry.getTimeInMillis() + ")"));
    }

    @Test
    public void cancelledAndRefundedPurchasesAreToldAndDropped() throws Exception {
        init(store.getPublicKey());
        buy("gems", false, true);
        buy("vip", true, true);
        // Play purchase state 1 is cancelled and 2 is refunded; the refresh must report each one
        // and drop it.
        store.setPurchaseState("gems", 1);
        store.setPurchaseState("vip", 2);
        BillingWrapper.UpdatePurchases();
        idle();
        assertTrue(UnityPlayer.messages.containsAll(Arrays.asList(B + "onCancelProduct(gems)", B + "onRefundProduct(vip)")));
        assertNull(BillingWrapper.GetPurchase("gems"));
        assertNull(BillingWrapper.GetPurchase("vip"));
    }

    @Test
    public void thePayingUserFlagOutlivesARestart() {
        init(store.getPublicKey());
        assertFalse(BillingWrapper.IsPayingUser());
        // Clearing the instance acts as a restart, so the flag must come back from stored state on
        // the next init.
        BillingWrapper.MarkPayingUser();
        BillingWrapper.instance = null;
        init(store.getPublicKey());
        assertTrue(BillingWrapper.IsPayingUser());
    }

    @Test
    public void resultsBeforeInitAreCountedUpTo51Times() {
        // The counter starts at 50. Request 1234 leaves it alone, the first 5621 raises it to 51
        // and logs one event, and the second raises it to 52 with no event.
        activity.getSharedPreferences("_tmp_counter", Context.MODE_PRIVATE).edit().putInt("nullCheckCounter", 50).apply();
        activity.onActivityResult(1234, Activity.RESULT_OK, null);
        activity.onActivityResult(5621, Activity.RESULT_OK, null);
        activity.onActivityResult(5621, Activity.RESULT_OK, null);
        // resultCode -1 is Activity.RESULT_OK.
        assertEquals(Collections.singletonList("IAP_00_TMP_NullCheckHit {resultCode=-1}"), events);
        assertEquals(52, activity.getSharedPreferences("_tmp_counter", Context.MODE_PRIVATE).getInt("nullCheckCounter", 0));
    }

    @Test
    public void theBroadcastListenerMarksPayersAndAnnouncesPurchases() throws Exception {
        final List<String> calls = new ArrayList<>();
        // A dynamic proxy records the name of each BillingListener call that the broadcast
        // listener forwards.
        BillingListener recorder = (BillingListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {BillingListener.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    return null;
                });
        BroadcastBillingListener listener = new BroadcastBillingListener(activity, recorder);
        BillingManager manager = BillingManager.init(activity).withGoogle(store.getPublicKey(), Collections.<String>emptyList())
                .withProducts(Arrays.asList("gems", "vip")).withListener(listener).build();
        // The listener gets the manager after build, because the manager is built with the
        // listener.
        listener.setBillingManager(manager);
        final List<String> announced = new ArrayList<>();
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                announced.add(intent.getStringExtra("productId"));
            }
        }, new IntentFilter("com.eldatec.libs.billing.ACTION_PURCHASED"));
        idle();

        // The first pass is an unpaid, cancelled buy that leaves the user non-paying; the second
        // is a paid buy that marks them paying.
        for (boolean paid : new boolean[] {false, true}) {
            if (paid) {
                store.payNextPurchase();
            }
            manager.requestPurchase("gems", activity, "shop", null);
            Instrumentation.ActivityResult answer = store.answerPurchaseScreen();
            // Here the results go straight to the manager rather than through the activity, still
            // with request code 5621.
            manager.handleActivityResult(5621, answer.getResultCode(), answer.getResultData());
            idle();
            assertEquals(paid, manager.isPayingUser());
        }
        // Only the paid purchase was broadcast as ACTION_PURCHASED.
        assertEquals(Collections.singletonList("gems"), announced);

        manager.setPayingUser(false);
        manager.updatePurchasesList();
        // Refreshing the purchases finds the owned gems and sets the paying flag again.
        assertTrue(manager.isPayingUser());
        assertEquals(Arrays.asList("onBillingStarted", "onPurchaseFinished", "onPurchaseFinished", "onPurchasesUpdateFinished"), calls);
    }
}
