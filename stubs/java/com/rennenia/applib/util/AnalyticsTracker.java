package com.rennenia.applib.util;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics service of the maker's app library (see README): it writes each
 * event to the log and sends nothing anywhere.
 */
public class AnalyticsTracker {

    public static final String TAG = "AnalyticsTracker";
    private static AnalyticsTracker instance;

    public static AnalyticsTracker getInstance(Context context) {
        if (instance == null) {
            instance = new AnalyticsTracker();
        }
        return instance;
    }

    public void trackEvent(String category, String action, String label, long value) {
        Log.i(TAG, category + "/" + action + "/" + label + "/" + value);
    }
}
