// Stand-in for Google Cloud Messaging's GCMRegistrar (push service, not served here): a plain
// push stand-in. register gives a registration id made from the sender id and keeps it, so
// getRegistrationId answers it from then on ("" before).
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;

public final class GCMRegistrar {
    private static final String PREFERENCES = "gcm";
    private static final String KEY_REGISTRATION_ID = "registration_id";

    private GCMRegistrar() {
    }

    public static void checkDevice(Context context) {
    }

    public static void checkManifest(Context context) {
    }

    public static String getRegistrationId(Context context) {
        return preferences(context).getString(KEY_REGISTRATION_ID, "");
    }

    /**
     * Stores the id at once; the library only delivers it later, through a broadcast.
     */
    public static void register(Context context, String... senderIds) {
        String id = "gcm-" + String.join("-", senderIds) + "-" + context.getPackageName();
        preferences(context).edit().putString(KEY_REGISTRATION_ID, id).commit();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
