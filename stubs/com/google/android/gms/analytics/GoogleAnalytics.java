// Stand-in for Google Analytics (needs Google Play services, which can't be had here): nothing is
// sent anywhere.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static final GoogleAnalytics instance = new GoogleAnalytics();

    public static GoogleAnalytics getInstance(Context context) {
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker();
    }
}
