// Stand-in for the Facebook 3.x SDK's FacebookOperationCanceledException (not served here).
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {
    public FacebookOperationCanceledException(String message) {
        super(message);
    }
}
