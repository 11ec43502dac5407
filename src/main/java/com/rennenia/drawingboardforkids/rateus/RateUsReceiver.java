/*
 * Turns the three rate-us broadcasts into actions on BaseMainActivity. A cancel shows the reminder
 * again, while a rating or a low rating stores RATE_US_CANCELED as false and swaps the rate-us
 * menu item for about-us.
 */
package com.rennenia.drawingboardforkids.rateus;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.rennenia.applib.util.AppSettings;

import com.rennenia.drawingboardforkids.BaseMainActivity;

/**
 * Handles rate-us broadcasts for BaseMainActivity, which registers and unregisters it.
 */
public class RateUsReceiver extends BroadcastReceiver {

    /**
     * Cast to BaseMainActivity in onReceive, so it must be that activity.
     */
    private final Activity activity;

    public RateUsReceiver(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent is ignored.
        if (intent != null) {
            switch (intent.getAction()) {
                case "broadcast_rate_us_cancel_clicked": {
                    ((BaseMainActivity) activity).showRateUsDialog();
                    break;
                }
                case "broadcast_rate_us_rated_clicked":
                case "broadcast_rate_us_low_rate_clicked": {
                    // Once false is stored, recordAppOpen stops showing the reminder and
                    // createSideMenuItems stops adding the rate-us item.
                    AppSettings.getPreferences(activity).edit().putBoolean("RATE_US_CANCELED", false).apply();
                    ((BaseMainActivity) activity).enableAboutUsItem();
                    break;
                }

            }
        }
    }
}
