// Stand-in for the Facebook 3.x SDK's Session (sign-in service, not served here): a plain
// sign-in stand-in. openActiveSession opens the active session at once and calls back with
// OPENED; closeAndClearTokenInformation closes it.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

public class Session {
    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private static Session activeSession;
    private SessionState state = SessionState.OPENED;

    /**
     * Always opens; the SDK, with allowLoginUI false and no cached token, does not.
     */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        activeSession = new Session();
        callback.call(activeSession, activeSession.state, null);
        return activeSession;
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public boolean isOpened() {
        return state == SessionState.OPENED;
    }

    public void closeAndClearTokenInformation() {
        state = SessionState.CLOSED;
    }

    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }
}
