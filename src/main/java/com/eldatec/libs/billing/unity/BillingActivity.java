package com.eldatec.libs.billing.unity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.eldatec.libs.analytics.unity.AnalyticsWrapper;
import com.eldatec.libs.billing.BillingManager;
import com.eldatec.libs.core.Logger;
import com.unity3d.player.UnityPlayerActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * Hosts the Unity player and routes activity results to billing. Results that arrive before
 * billing is set up are dropped.
 */
public class BillingActivity extends UnityPlayerActivity
{
	//===========================================================================
	// Parent Methods
	//===========================================================================

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The parent gets every result first, including results that billing later ignores.
		super.onActivityResult(requestCode, resultCode, data);
		//-->Log
		Logger.log(this, "onActivityResult; requestCode=%d, resultCode=%d, data=%s", requestCode, resultCode, data);
		//<--

		if (BillingWrapper.instance != null) {
			BillingWrapper.instance.handleActivityResult(requestCode, resultCode, data);
		}
		else {
			Logger.warn(this, "Billing not initialized yet - ignoring activity result!");

			// Only this request code is counted. Other results without billing are just logged.
			if (requestCode == BillingManager.REQUEST_CODE) {
				trackNullCheckHit(resultCode);
			}
		}
	}

	//===========================================================================
	// Temporary Solution
	//===========================================================================

	/**
	 * Called when an activity result arrives for the billing request code while the billing
	 * instance is still null. Tracks how often this happens.
	 * @param resultCode result code of the ignored activity result
	 */
	private void trackNullCheckHit(int resultCode) {
		// Without analytics nothing is sent and the counter does not advance.
		if (AnalyticsWrapper.instance != null) {
			try {
				//Skip if we have too many hits
				SharedPreferences prefs = getSharedPreferences("_tmp_counter", Context.MODE_PRIVATE);
				String COUNTER = "nullCheckCounter";
				int nullCheckCounter = prefs.getInt(COUNTER, 0);
				// Events are sent while the stored count is 0 to 50, so at most 51 are sent. The
				// count keeps rising after that.
				if (nullCheckCounter <= 50) {
					//-->Send analytics event
					Map<String, String> params = new HashMap<String, String>();
					params.put("resultCode", String.valueOf(resultCode));
					AnalyticsWrapper.instance.sendEvent("IAP_00_TMP_NullCheckHit", params);
					//<--
				}

				//Count hits
				prefs.edit().putInt(COUNTER, ++nullCheckCounter).apply();
			}
			catch (Exception e) {
				// Any failure in preferences or analytics is swallowed so the activity result path
				// keeps going.
				Logger.warn(this, "Couldn't track null check hit");
			}
		}
	}
}
