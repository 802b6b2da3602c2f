// Stand-in for the Google Play games sample's GameHelper (sign-in service, not served here):
// a plain sign-in stand-in. beginUserInitiatedSignIn signs in at once and tells the listener;
// signOut signs out.
package com.basegameutils;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

public class GameHelper {
    public interface GameHelperListener {
        void onSignInFailed();

        void onSignInSucceeded();
    }

    private final GoogleApiClient apiClient = new GoogleApiClient();
    private GameHelperListener listener;
    private boolean debugLog;

    public GameHelper(Activity activity, int clientsToUse) {
    }

    public void enableDebugLog(boolean enabled) {
        debugLog = enabled;
    }

    public void setup(GameHelperListener gameHelperListener) {
        listener = gameHelperListener;
    }

    public void beginUserInitiatedSignIn() {
        apiClient.connected = true;
        if (debugLog) {
            Log.d("GameHelper", "signed in");
        }
        listener.onSignInSucceeded();
    }

    public void signOut() {
        apiClient.connected = false;
    }

    public boolean isSignedIn() {
        return apiClient.connected;
    }

    public GoogleApiClient getApiClient() {
        return apiClient;
    }

    /**
     * Does nothing in this stub; the real helper connects the API client here.
     */
    public void onStart(Activity activity) {
    }

    public void onStop() {
    }

    public void onActivityResult(int requestCode, int responseCode, Intent data) {
    }
}
