// Stand-in for the Dropbox client2 SDK's AndroidAuthSession (sign-in, not served here): a plain
// sign-in stand-in. After startAuthentication, authenticationSuccessful is true and
// finishAuthentication links the session; unlink signs out.
package com.dropbox.client2.android;

import android.content.Context;

import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

public class AndroidAuthSession implements Session {
    private final AppKeyPair appKeyPair;
    private boolean authenticated;
    private AppKeyPair accessTokenPair;

    public AndroidAuthSession(AppKeyPair appKeyPair, AccessType accessType) {
        this.appKeyPair = appKeyPair;
    }

    public void startAuthentication(Context context) {
        authenticated = true;
    }

    public boolean authenticationSuccessful() {
        return authenticated;
    }

    public void finishAuthentication() {
        if (!authenticated) {
            throw new IllegalStateException("authentication not finished");
        }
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
        authenticated = false;
        accessTokenPair = null;
    }
}
