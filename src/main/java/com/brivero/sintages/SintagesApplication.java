package com.brivero.sintages;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * The application object named in the manifest; it hands out one analytics tracker per name.
 */
public class SintagesApplication extends Application {

    public enum TrackerName {
        APP_TRACKER
    }

    private static SintagesApplication instance;
    private HashMap<TrackerName, Tracker> trackers = new HashMap<TrackerName, Tracker>();

    @Override
    public void onCreate() {
        super.onCreate();
        // instance stays null until Android calls onCreate, so getInstance returns null before
        // that.
        instance = this;
    }

    public static SintagesApplication getInstance() {
        return instance;
    }

    /**
     * Makes the tracker for trackerName on the first call and hands the same one back afterwards.
     */
    public synchronized Tracker getTracker(TrackerName trackerName) {
        // synchronized so callers on different threads get the same tracker. Every name gets a
        // tracker with the same property id.
        if (!trackers.containsKey(trackerName)) {
            trackers.put(trackerName, GoogleAnalytics.getInstance(this).newTracker("UA-00000000-0"));
        }
        return trackers.get(trackerName);
    }
}
