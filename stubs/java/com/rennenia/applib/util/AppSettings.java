package com.rennenia.applib.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.rennenia.applib.activity.BaseActivity;

/**
 * Stand-in for the settings of the maker's app library (see README): the app's shared
 * preferences, the premium flag and the analytics switch.
 */
public class AppSettings {

    private static final String PREMIUM = "PREMIUM";
    private static final String ANALYTICS = "ANALYTICS_ENABLED";

    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean isPremium(Context context) {
        return getPreferences(context).getBoolean(PREMIUM, false);
    }

    public static void setPremium(Context context, boolean premium) {
        getPreferences(context).edit().putBoolean(PREMIUM, premium).apply();
    }

    /**
     * Tells every open screen that premium is now active.
     */
    public static void onPremiumActivated(Context context) {
        BaseActivity.notifyPremiumUnlocked();
    }

    public static boolean isAnalyticsEnabled(Context context, boolean defaultValue) {
        return getPreferences(context).getBoolean(ANALYTICS, defaultValue);
    }

    public static void setAnalyticsEnabled(Context context, boolean enabled) {
        getPreferences(context).edit().putBoolean(ANALYTICS, enabled).apply();
    }
}
