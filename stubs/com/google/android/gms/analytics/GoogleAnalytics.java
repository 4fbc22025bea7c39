package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for Google Analytics: the service is not rebuilt; its trackers log their hits.
 */
public class GoogleAnalytics {
    private static final GoogleAnalytics INSTANCE = new GoogleAnalytics();

    public static GoogleAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
