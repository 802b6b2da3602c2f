// Stand-in for the Chartboost SDK's delegate (ad service, not served here), with the
// interstitial callbacks that NLK_ChartBoost overrides and the stand-in reports.
package com.chartboost.sdk;

public abstract class ChartboostDelegate {
    public boolean shouldRequestInterstitial(String location) {
        return true;
    }

    public boolean shouldDisplayInterstitial(String location) {
        return true;
    }

    public void didCacheInterstitial(String location) {
    }

    public void didShowInterstitial(String location) {
    }

    public void didDismissInterstitial(String location) {
    }

    public void didCloseInterstitial(String location) {
    }

    public void didClickInterstitial(String location) {
    }
}
