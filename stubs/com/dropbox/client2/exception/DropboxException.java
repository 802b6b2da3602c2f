// Stand-in for the Dropbox client2 SDK's DropboxException (not served by any registry here).
package com.dropbox.client2.exception;

public class DropboxException extends Exception {
    public DropboxException(String message) {
        super(message);
    }
}
