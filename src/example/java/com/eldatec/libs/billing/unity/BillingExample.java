/*
 * Drives billing the way a game's scripts would, in one Robolectric test. It builds a
 * BillingActivity, points the analytics bridge at a console printer, and registers a PlayStore
 * object as the binder returned for the billing bind intent. It then calls BillingWrapper's static
 * methods in order, from Init through MarkPayingUser. After each call that may post work to the
 * main thread, idle() runs the main looper so that work finishes before the next step prints
 * state. The purchase screen is answered by hand: the store's answer goes back into the activity
 * under the purchase request code.
 */
package com.eldatec.libs.billing.unity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.PlayStore;
import com.eldatec.libs.analytics.AnalyticsManager;
import com.eldatec.libs.analytics.unity.AnalyticsWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.Map;

/**
 * Billing example: Unity's part, calling BillingWrapper as the game's scripts do,
 * and the Play Store's part (the stand-in, which answers unpaid). Run:
 * mvn -q test -Dtest=BillingExample [-Dexample.product=...] [-Dexample.subscription=...] [-Dexample.player=...]
 */
@RunWith(RobolectricTestRunner.class)
public class BillingExample {
    /**
     * Each of these can be overridden with a -D system property; the default is used when the
     * property is absent.
     */
    private static final String PRODUCT = System.getProperty("example.product", "gems_100");
    private static final String SUBSCRIPTION = System.getProperty("example.subscription", "vip_monthly");
    private static final String PLAYER = System.getProperty("example.player", "player-1");

    @Test
    public void run() throws Exception {
        // setup() takes the activity through create, start and resume, so it is resumed before
        // Init receives it.
        BillingActivity activity = Robolectric.buildActivity(BillingActivity.class).setup().get();
        // Installed before any billing call so every analytics event from here on is printed; the
        // two overloads differ only in whether the parameter map is shown.
        AnalyticsWrapper.instance = new AnalyticsManager() {
            @Override
            public void sendEvent(String name) {
                System.out.println("analytics: " + name);
            }

            @Override
            public void sendEvent(String name, Map<String, String> params) {
                System.out.println("analytics: " + name + " " + params);
            }
        };

        System.out.println("== a purchase result before Init");
        // A result with the purchase request code 5621, the value of BillingManager.REQUEST_CODE,
        // and no data, handed over before Init has run.
        activity.onActivityResult(5621, Activity.RESULT_CANCELED, null);

        // The Play Store's part: its catalogue, and its billing service handed to the bind
        PlayStore store = new PlayStore(activity)
                .addProduct(PRODUCT, "inapp", "100 Gems", "€0.99", null)
                .addProduct(SUBSCRIPTION, "subs", "VIP", "€4.99", "P1M");
        // Robolectric returns store as the service binder for any bindService call whose intent
        // has this action and package, the same pair BillingManager.connect builds. Without it,
        // that bind has no service to connect to.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), store);

        System.out.println("== Init");
        // The public key is taken from the same store, so purchase data the store signs can be
        // checked against it.
        BillingWrapper.Init(activity, store.getPublicKey(), new String[] {PRODUCT, SUBSCRIPTION}, new String[0], true);
        // Robolectric delivers the service connection callback through the main looper, so it has
        // to be idled before IsAvailable can reflect the bind.
        idle();
        System.out.println("== IsAvailable: " + BillingWrapper.IsAvailable());

        System.out.println("== UpdateProducts");
        BillingWrapper.UpdateProducts();
        idle();
        System.out.println("GetProduct(" + PRODUCT + "): " + BillingWrapper.GetProduct(PRODUCT));
        System.out.println("GetProduct(" + SUBSCRIPTION + "): " + BillingWrapper.GetProduct(SUBSCRIPTION));
        // An id that was never configured, to show what GetProduct gives for an unknown product.
        System.out.println("GetProduct(unknown): " + BillingWrapper.GetProduct("unknown"));

        System.out.println("== SetCustomPayload, SetCustomPlayerId");
        // Both are set before BuyProduct, because BillingManager builds its developer payload when
        // the buy intent is requested.
        BillingWrapper.SetCustomPayload(Collections.singletonMap("campaign", "winter"));
        BillingWrapper.SetCustomPlayerId(PLAYER);

        System.out.println("== BuyProduct(" + PRODUCT + ")");
        BillingWrapper.BuyProduct(activity, PRODUCT, "shop", Collections.singletonMap("screen", "offers"));
        idle();
        // Robolectric records the intent sender started for result; its request code is the one
        // the answer below must carry.
        System.out.println("purchase screen opened with request code " + shadowOf(activity).getLastIntentSenderRequest().requestCode);
        // Nothing answers the purchase screen by itself here, so the store's answer is taken and
        // passed to onActivityResult with code 5621, as the platform would on return.
        Instrumentation.ActivityResult answer = store.answerPurchaseScreen();
        activity.onActivityResult(5621, answer.getResultCode(), answer.getResultData());

        System.out.println("== UpdatePurchases");
        // Fetched after the purchase, so GetPurchase shows whether the store now reports the
        // product as owned.
        BillingWrapper.UpdatePurchases();
        idle();
        System.out.println("GetPurchase(" + PRODUCT + "): " + BillingWrapper.GetPurchase(PRODUCT));

        System.out.println("== Consume(" + PRODUCT + ")");
        // The idle after Consume runs whatever it posted to the main looper before the paying-user
        // checks.
        BillingWrapper.Consume(PRODUCT);
        idle();

        System.out.println("== MarkPayingUser");
        System.out.println("IsPayingUser before: " + BillingWrapper.IsPayingUser());
        // IsPayingUser is read on both sides of MarkPayingUser to show the flag change.
        BillingWrapper.MarkPayingUser();
        System.out.println("IsPayingUser after: " + BillingWrapper.IsPayingUser());
    }

    private static void idle() {
        // Runs every task already due on the main looper, on this thread, and returns when none is
        // left.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
