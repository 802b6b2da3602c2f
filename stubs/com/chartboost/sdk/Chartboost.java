// Stand-in for the Chartboost SDK (ad service, not served here): a plain ad stand-in.
// showInterstitial asks the delegate and reports the interstitial shown; Back while one shows
// closes it; pause and resume are logged. It fetches and shows no ads.
package com.chartboost.sdk;

import android.app.Activity;
import android.util.Log;

import com.chartboost.sdk.Libraries.CBLogging;

public final class Chartboost {
    private static final String TAG = "Chartboost";
    private static ChartboostDelegate delegate;
    private static String shownLocation;

    private Chartboost() {
    }

    public static void startWithAppId(Activity activity, String appId, String appSignature) {
        Log.i(TAG, "start " + appId);
        shownLocation = null;
    }

    public static void setLoggingLevel(CBLogging.Level level) {
    }

    public static void setDelegate(ChartboostDelegate chartboostDelegate) {
        delegate = chartboostDelegate;
    }

    public static void onCreate(Activity activity) {
    }

    public static void onStart(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }

    public static void onPause(Activity activity) {
        Log.i(TAG, "pause");
    }

    public static void onResume(Activity activity) {
        Log.i(TAG, "resume");
    }

    public static void onDestroy(Activity activity) {
        shownLocation = null;
    }

    public static void cacheInterstitial(String location) {
    }

    public static void showMoreApps(String location) {
        Log.i(TAG, "more apps " + location);
    }

    public static void showInterstitial(String location) {
        // Only shouldDisplayInterstitial gates the show here; the real SDK needs a cached or
        // fetched ad first.
        if (delegate != null && delegate.shouldDisplayInterstitial(location)) {
            shownLocation = location;
            delegate.didShowInterstitial(location);
        }
    }

    public static boolean onBackPressed() {
        if (shownLocation == null) {
            return false;
        }
        String location = shownLocation;
        shownLocation = null;
        delegate.didDismissInterstitial(location);
        delegate.didCloseInterstitial(location);
        return true;
    }
}
