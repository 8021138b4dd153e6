/*
 * Bridges static calls from Unity script to a single BillingManager and sends its results back to
 * Unity as string messages. Init must run first, because every other method dereferences the
 * static instance and the handler that Init creates. Purchase, consume and list-update requests
 * are posted to the main thread and return at once, while the product, purchase and flag queries
 * run synchronously on the caller's thread. Outcomes come back through UnityBillingListener, which
 * sends semicolon-joined fields to the Unity object named by TARGET_CLASS.
 */
package com.eldatec.libs.billing.unity;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.eldatec.libs.analytics.unity.AnalyticsWrapper;
import com.eldatec.libs.billing.BillingListener;
import com.eldatec.libs.billing.BillingManager;
import com.eldatec.libs.billing.CustomPlayerIdProvider;
import com.eldatec.libs.billing.PayloadBuilder;
import com.eldatec.libs.billing.ProductInfo;
import com.eldatec.libs.billing.PurchaseInfo;
import com.eldatec.libs.core.Logger;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.Map;

public class BillingWrapper
{
	//================================================================================
	// Properties
	//================================================================================

	private static boolean debug;
	/**
	 * Null until Init builds it; BillingActivity checks this same field before forwarding activity
	 * results, so results arriving earlier are dropped there.
	 */
	public static BillingManager instance;
	/**
	 * Bound to the main looper in Init, so each posted request runs on the UI thread whatever
	 * thread Unity called from.
	 */
	private static Handler handler;
	/**
	 * Null until SetCustomPayload is called; the payload builder reads it on each request rather
	 * than copying it at Init.
	 */
	private static Map<String, String> customPayload;

	//================================================================================
	// UnityScript Interface
	//================================================================================

	public static void Init(Activity activity, String googleKey, String[] products, String[] validatorWhitelist, boolean debug) {
		//Already initialized?
		if (instance != null) {
			// A repeated Init changes nothing, so a different key, product list or debug flag
			// passed later has no effect.
			Logger.warn(BillingWrapper.class, "Already initialized");
		}
		//Initialize
		else {
			BillingWrapper.debug = debug;
			handler = new Handler(Looper.getMainLooper());

			if (debug) {
				// Logging is only switched on here, never off, so a later non-debug state cannot
				// disable it.
				Logger.setEnabled(true);
			}

			//Setup billing
			instance = BillingManager.init(activity)
				.withGoogle(googleKey, Arrays.asList(validatorWhitelist))
				.withProducts(Arrays.asList(products))
				.withAnalytics(AnalyticsWrapper.instance)
				.withListener(new UnityBillingListener())
				.withPayloadBuilder(new PayloadBuilder() {
					@Override
					public Map<String, String> onPayloadRequested() {
						// Returns whatever map is current when the manager asks, so
						// SetCustomPayload after Init still affects later purchases.
						return customPayload;
					}
				})
				.withDebug(debug)
				.build();
		}
	}

	/**
	 * Runs on the caller's thread and throws NullPointerException if Init has not run yet.
	 */
	public static boolean IsAvailable() {
		return instance.checkIfBillingIsAvailable();
	}

	public static boolean IsPayingUser() {
		return instance.isPayingUser();
	}

	/**
	 * Stores the map reference itself, so changes the caller makes to that map later are also seen
	 * by the payload builder.
	 */
	public static void SetCustomPayload(Map<String, String> customPayload) {
		BillingWrapper.customPayload = customPayload;
	}

	public static void SetCustomPlayerId(final String customPlayerId) {
		// Replaces any earlier provider; the captured string is returned unchanged on every
		// request.
		instance.setCustomPlayerIdProvider(new CustomPlayerIdProvider() {
			@Override
			public String onCustomPlayerIdRequested() {
				return customPlayerId;
			}
		});
	}


	public static void MarkPayingUser() {
		instance.setPayingUser(true);
	}

	public static void BuyProduct(final Activity activity,
		final String productId,
		final String gameLocation,
		final Map<String, String> customTrackingParams)
	{
		// Returns before the purchase starts; the outcome reaches Unity through
		// onPurchaseFinished.
		handler.post(new Runnable() {
			@Override
			public void run() {
				instance.requestPurchase(productId, activity, gameLocation, customTrackingParams);
			}
		});
	}

	public static void BuySubscription(final Activity activity,
		final String productId,
		final String gameLocation,
		final Map<String, String> customTrackingParams)
	{
		handler.post(new Runnable() {
			@Override
			public void run() {
				instance.requestSubscription(productId, activity, gameLocation, customTrackingParams);
			}
		});
	}

	public static void Consume(final String productId) {
		// The result reaches Unity through onConsumeFinished with the product id and a success
		// flag.
		handler.post(new Runnable() {
			@Override
			public void run() {
				instance.consumeProduct(productId);
			}
		});
	}

	public static String GetProduct(String productId) {
		ProductInfo product = instance.getProduct(productId);
		// Joins name, sku and price with ';', for example "Gold;gold_100;$0.99"; an unknown id
		// gives null.
		return product == null ? null : product.getName() + ";" + product.getSku() + ";" + product.getPrice();
	}

	public static String GetPurchase(String productId) {
		PurchaseInfo purchase = instance.getPurchase(productId);
		// Same layout as GetProduct but with sku, order id and token.
		return purchase == null ? null : purchase.getSku() + ";" + purchase.getOrderId() + ";" + purchase.getToken();
	}

	public static void UpdateProducts() {
		// Completion is reported through onProductsUpdateFinished rather than by a return value.
		handler.post(new Runnable() {
			@Override
			public void run() {
				instance.updateProductsList();
			}
		});
	}

	public static void UpdatePurchases() {
		// Completion is reported through onPurchasesUpdateFinished.
		handler.post(new Runnable() {
			@Override
			public void run() {
				instance.updatePurchasesList();
			}
		});
	}

	//================================================================================
	// UnityBillingListener Class
	//================================================================================

	private static class UnityBillingListener implements BillingListener
	{
		//================================================================================
		// Constants
		//================================================================================

		public static final String TARGET_CLASS = "TFGBillingManagerBinding";

		//================================================================================
		// BillingListener Methods
		//================================================================================

		public void onBillingStarted(boolean success) {
			//-->Log
			Logger.log(this, "onBillingStarted; success=%b", success);
			//<--

			UnityPlayer.UnitySendMessage(TARGET_CLASS, "onBillingStarted", Boolean.toString(success));
		}

		/**
		 * Each callback sends success as "true" or "false", the text produced by Boolean.toString.
		 */
		public void onProductsUpdateFinished(boolean success) {
			//-->Log
			Logger.log(this, "onProductsUpdateFinished; success=%b", success);
			//<--

			UnityPlayer.UnitySendMessage(TARGET_CLASS, "onProductsUpdateFinished", Boolean.toString(success));
		}

		public void onPurchasesUpdateFinished(boolean success) {
			//-->Log
			Logger.log(this, "onPurchasesUpdateFinished; success=%b", success);
			//<--

			UnityPlayer.UnitySendMessage(TARGET_CLASS, "onPurchasesUpdateFinished", Boolean.toString(success));
		}

		/**
		 * Unity receives six fields in this order: sku, order id, token, subscription flag, expiry
		 * time and the result enum name, for example "gold_100;GPA.1;tok;false;0;SUCCESS".
		 */
		public void onPurchaseFinished(PurchaseInfo purchaseInfo, PurchaseResult result) {
			//-->Log
			Logger.log(this, "onPurchaseFinished; purchaseInfo=%s, result=%s", purchaseInfo, result);
			//<--

			UnityPlayer.UnitySendMessage(TARGET_CLASS, "onPurchaseFinished", purchaseInfo.getSku() + ";" + purchaseInfo.getOrderId() + ";"
				+ purchaseInfo.getToken() + ";" + purchaseInfo.isSubscription() + ";" + purchaseInfo.getSubscriptionExpireTime() + ";" + result.name());
		}

		/**
		 * Sent as "productId;success", so Unity splits on the last ';' to read the flag.
		 */
		public void onConsumeFinished(String productId, boolean success) {
			//-->Log
			Logger.log(this, "onConsumeFinished; productId=%s, success=%b", productId, success);
			//<--

			UnityPlayer.UnitySendMessage(TARGET_CLASS, "onConsumeFinished", productId + ";" + success);
		}

		/**
		 * Only the sku is sent, with no order or token data.
		 */
		public void onCancelProduct(String sku) {
			//-->Log
			Logger.log(this, "onCancelProduct; productId=%s", sku);
			//<--

			UnityPlayer.UnitySendMessage(TARGET_CLASS, "onCancelProduct", sku);
		}


		public void onRefundProduct(String sku) {
			//-->Log
			Logger.log(this, "onRefundProduct; productId=%s", sku);
			//<--

			UnityPlayer.UnitySendMessage(TARGET_CLASS, "onRefundProduct", sku);
		}

		/**
		 * Sends sku, order id, token and expiry, which is the purchase layout without the
		 * subscription flag and result.
		 */
		@Override
		public void onSubscriptionExpirationUpdated(PurchaseInfo purchaseInfo)
		{
			//-->Log
			Logger.log(this, "onSubscriptionExpirationUpdated", purchaseInfo.getSku(), purchaseInfo.getSubscriptionExpireTime());
			//<--

			UnityPlayer.UnitySendMessage(TARGET_CLASS, "onSubscriptionExpirationUpdated", purchaseInfo.getSku() + ";" + purchaseInfo.getOrderId() + ";" + purchaseInfo.getToken() + ";" + purchaseInfo.getSubscriptionExpireTime());
		}

		/**
		 * Exceptions are only logged; Unity gets no message for them.
		 */
		@Override
		public void onException(Exception e) {
			//-->Log
			Logger.warn(this, "onException", e);
			//<--
		}
	}
}
