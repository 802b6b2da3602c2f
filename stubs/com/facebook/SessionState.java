// Stand-in for the Facebook 3.x SDK's SessionState (sign-in service, not served here).
package com.facebook;

public enum SessionState {
    OPENED, CLOSED
}
