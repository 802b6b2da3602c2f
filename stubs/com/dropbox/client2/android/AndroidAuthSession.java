// Stand-in for the Dropbox client2 SDK's AndroidAuthSession (sign-in, not served here): a plain
// sign-in stand-in. After startAuthentication, authenticationSuccessful is true until
// finishAuthentication links the session; unlink signs out.
package com.dropbox.client2.android;

import android.content.Context;

import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

public class AndroidAuthSession implements Session {
    private final AppKeyPair appKeyPair;
    private boolean authenticating;
    private AppKeyPair accessTokenPair;

    public AndroidAuthSession(AppKeyPair appKeyPair, AccessType accessType) {
        this.appKeyPair = appKeyPair;
    }

    public void startAuthentication(Context context) {
        authenticating = true;
    }

    public boolean authenticationSuccessful() {
        return authenticating;
    }

    public void finishAuthentication() {
        if (!authenticating) {
            throw new IllegalStateException("authentication not started");
        }
        authenticating = false;
        accessTokenPair = new AppKeyPair("token-" + appKeyPair.key, "token-secret");
    }

    public AppKeyPair getAccessTokenPair() {
        return accessTokenPair;
    }

    @Override
    public boolean isLinked() {
        return accessTokenPair != null;
    }

    @Override
    public void unlink() {
        authenticating = false;
        accessTokenPair = null;
    }
}
