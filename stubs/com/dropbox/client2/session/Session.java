// Stand-in for the Dropbox client2 SDK's Session (not served by any registry here).
package com.dropbox.client2.session;

public interface Session {
    enum AccessType {
        DROPBOX, APP_FOLDER
    }

    boolean isLinked();

    void unlink();
}
