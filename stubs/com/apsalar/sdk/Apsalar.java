// Stand-in for the Apsalar analytics SDK (not served by any registry here): a small
// replacement that records the session and each event to the log.
package com.apsalar.sdk;

import android.content.Context;
import android.util.Log;

public final class Apsalar {
    private static final String TAG = "Apsalar";
    private static String sessionKey;

    private Apsalar() {
    }

    public static void startSession(Context context, String apiKey, String secret) {
        sessionKey = apiKey;
        Log.i(TAG, "session start " + apiKey);
    }

    public static void event(String eventName) {
        Log.i(TAG, "event " + eventName + (sessionKey == null ? " (no session)" : ""));
    }

    public static void endSession() {
        Log.i(TAG, "session end " + sessionKey);
        sessionKey = null;
    }
}
