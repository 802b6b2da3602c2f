// Stand-in for the Adfonic ad SDK's listener interface (not served by any registry here).
package com.adfonic.android;

public interface AdfonicAdListener {
    void AdfonicAdFailed();

    void AdfonicAdReturned();
}
