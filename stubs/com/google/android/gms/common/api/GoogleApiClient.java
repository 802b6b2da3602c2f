// Stand-in for Google Play services' GoogleApiClient (sign-in service, not served here): it
// only knows whether the GameHelper stand-in has signed it in.
package com.google.android.gms.common.api;

public class GoogleApiClient {
    public boolean connected;
}
