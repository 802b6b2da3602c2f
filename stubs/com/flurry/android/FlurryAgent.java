// Stand-in for the Flurry analytics SDK's FlurryAgent (not served by any registry here): a
// small replacement that records the session and each event to the log.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";
    private static String sessionKey;

    private FlurryAgent() {
    }

    public static void onStartSession(Context context, String apiKey) {
        sessionKey = apiKey;
        Log.i(TAG, "session start " + apiKey);
    }

    public static void onEndSession(Context context) {
        Log.i(TAG, "session end " + sessionKey);
        sessionKey = null;
    }

    public static void logEvent(String eventId) {
        Log.i(TAG, "event " + eventId + (sessionKey == null ? " (no session)" : ""));
    }
}
