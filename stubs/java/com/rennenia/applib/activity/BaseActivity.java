package com.rennenia.applib.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the base activity of the maker's app library (see README): it keeps the open
 * screens so that an activated premium reaches each of them, and hides the system bars or goes
 * full screen when a subclass asks for it.
 */
public abstract class BaseActivity extends Activity {

    private static final List<BaseActivity> openActivities = new ArrayList<>();

    /**
     * Calls onPremiumUnlocked() on every screen that is open.
     */
    public static void notifyPremiumUnlocked() {
        for (BaseActivity activity : new ArrayList<>(openActivities)) {
            activity.onPremiumUnlocked();
        }
    }

    /**
     * The flags are the library's own and are kept as the callers give them.
     */
    protected void onCreate(Bundle savedInstanceState, int flags) {
        super.onCreate(savedInstanceState);
        if (isFullScreen()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        openActivities.add(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        openActivities.remove(this);
    }

    protected boolean isFullScreen() {
        return false;
    }

    protected boolean shouldHideSystemBars() {
        return false;
    }

    protected void hideSystemBars() {
        if (shouldHideSystemBars()) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    /**
     * Hook for screens that close once premium is bought.
     */
    protected void closeAfterPurchase() {
    }

    /**
     * Hook called on every open screen when premium is activated.
     */
    protected void onPremiumUnlocked() {
    }
}
