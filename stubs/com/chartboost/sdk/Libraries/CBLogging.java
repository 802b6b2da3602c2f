// Stand-in for the Chartboost SDK's logging levels (ad service, not served here).
package com.chartboost.sdk.Libraries;

public class CBLogging {
    public enum Level {
        NONE, ALL
    }
}
