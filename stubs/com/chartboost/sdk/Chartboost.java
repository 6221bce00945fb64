// Stand-in for the Chartboost ad SDK: reaches no network, only keeps whether an interstitial is on
// screen. Only the members that AdvertiseManager calls.
package com.chartboost.sdk;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class Chartboost {
	private static boolean interstitialShown = false;

	public static void startWithAppId(Context context, String appId, String signature) {
		Log.d("chartboost", "started with app id " + appId);
	}

	public static void onCreate(Activity activity) {}
	public static void onStart(Activity activity) {}
	public static void onResume(Activity activity) {}
	public static void onPause(Activity activity) {}
	public static void onStop(Activity activity) {}
	public static void onDestroy(Activity activity) {}

	public static void showInterstitial(String location) {
		// Shown at once here; the SDK shows one only after loading it.
		interstitialShown = true;
		Log.d("chartboost", "interstitial shown at " + location);
	}

	/** Closes a shown interstitial and answers true; false when none is shown. */
	public static boolean onBackPressed() {
		boolean wasShown = interstitialShown;
		interstitialShown = false;
		return wasShown;
	}
}
