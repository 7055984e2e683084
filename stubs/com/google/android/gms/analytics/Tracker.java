// Stand-in for Google Analytics (needs Google Play services, which can't be had here): nothing is
// sent anywhere.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    public void setScreenName(String screenName) {
    }

    public void send(Map<String, String> hit) {
    }
}
