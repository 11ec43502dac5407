/*
 * Main screen on top of the shared side-menu activity. It counts resumes and the first-launch time
 * in preferences to decide when to open the rate-us prompt. It builds a colored side-menu header
 * and item set, and handles item clicks for settings, about, rate-us and premium. State is shared
 * through the preference keys APP_OPEN_TIME, APP_FIRST_ENTER_TIME, RATE_US_SHOWN, RATE_US_CANCELED
 * and KeepScreenOn; RateUsReceiver writes RATE_US_CANCELED, which recordAppOpen and
 * createSideMenuItems read. onCreate registers the receiver, onDestroy unregisters it, and each
 * onResume recounts the open and reapplies the keep-screen-on flag.
 */
package com.rennenia.drawingboardforkids;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.SparseArray;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import java.util.concurrent.TimeUnit;

import appkit.shared.core.menu.SideMenuHeader;
import appkit.shared.core.menu.SideMenuItem;
import com.rennenia.applib.util.AnalyticsTracker;
import com.rennenia.applib.util.AppSettings;
import com.rennenia.applib.activity.SideMenuActivity;
import com.rennenia.drawingboardforkids.rateus.RateUsReceiver;

public class BaseMainActivity extends SideMenuActivity {

    /**
     * Created and registered in onCreate; the reference is kept so onDestroy unregisters that same
     * instance.
     */
    private RateUsReceiver rateUsReceiver;

    /**
     * Palette used by position in the header text and for side-menu icon tints; it needs at least
     * five entries because the header loop indexes it with i % 5, which reaches 4.
     */
    private int[] spanColors = new int[]{-11221556, -7551425, -283837, -13151837, -1165266};

    /**
     * Runs on every onResume, so APP_OPEN_TIME counts resumes rather than cold starts.
     * APP_FIRST_ENTER_TIME is written only while it still reads 0, so it keeps the first resume's
     * time.
     */
    private void recordAppOpen() {
        AppSettings.getPreferences(this).edit().putInt("APP_OPEN_TIME",
                AppSettings.getPreferences(this).getInt("APP_OPEN_TIME", 0) + 1).apply();
        if (AppSettings.getPreferences(this).getLong("APP_FIRST_ENTER_TIME", 0) == 0) {
            AppSettings.getPreferences(this).edit().putLong("APP_FIRST_ENTER_TIME", System.currentTimeMillis()).apply();
        }

        checkRateUsPrompt();

        // RATE_US_CANCELED reads as true while unset, so once the prompt has been shown the
        // reminder appears on each resume until RateUsReceiver stores false.
        if(AppSettings.getPreferences(this).getBoolean("RATE_US_SHOWN", false) && AppSettings.getPreferences(this).getBoolean("RATE_US_CANCELED", true)) {
            showRateUsDialog();
        }
    }

    /**
     * Opens the prompt only when all of these hold: a first-enter time is stored, more than 20
     * hours have passed since it, at least one open is counted, the inherited canShowRateUs allows
     * it, and RATE_US_SHOWN is false. For example, a first resume at time T followed by a resume
     * at T+19h does nothing, while a resume at T+21h opens it.
     */
    private void checkRateUsPrompt() {
        if (AppSettings.getPreferences(this).getLong("APP_FIRST_ENTER_TIME", 0) != 0 &&
                System.currentTimeMillis() - AppSettings.getPreferences(this).getLong("APP_FIRST_ENTER_TIME", 0) >
                        TimeUnit.HOURS.toMillis(20) &&
                AppSettings.getPreferences(this).getInt("APP_OPEN_TIME", 0) > 0 &&
                canShowRateUs() &&
                !AppSettings.getPreferences(this).getBoolean("RATE_US_SHOWN", false)) {
            openRateUs();
            // Setting the flag right after opening keeps this method from opening the prompt again
            // while the flag stays true.
            AppSettings.getPreferences(this).edit().putBoolean("RATE_US_SHOWN", true).apply();
        }
    }

    /**
     * Each checkbox change is saved and takes effect immediately; the Close button only dismisses
     * the dialog and saves nothing itself.
     */
    private void showSettingsDialog() {
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert);
        View view = getLayoutInflater().inflate(R.layout.dialog_settings, null, false);
        mBuilder.setView(view);
        mBuilder.setPositiveButton(getString(R.string.dialog_settings_close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        CheckBox mAnalyticsCheckBox = view.findViewById(R.id.analitics_checkbox);
        mAnalyticsCheckBox.setChecked(AppSettings.isAnalyticsEnabled(this, true));
        mAnalyticsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppSettings.setAnalyticsEnabled(BaseMainActivity.this, isChecked);
            }
        });
        CheckBox mKeepScreenOnCheckBox = view.findViewById(R.id.settings_keep_screen_on_checkbox);
        mKeepScreenOnCheckBox.setChecked(AppSettings.getPreferences(this).getBoolean("KeepScreenOn", false));
        mKeepScreenOnCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Saved first so that applyKeepScreenOnFlag, which rereads the preference, updates
                // the window flag at once.
                AppSettings.getPreferences(BaseMainActivity.this).edit().putBoolean("KeepScreenOn", isChecked).commit();
                applyKeepScreenOnFlag();
            }
        });

        mBuilder.create().show();
    }

    /**
     * KeepScreenOn defaults to false, so the flag is cleared until the user enables it. This runs
     * from onResume and from the settings checkbox.
     */
    private void applyKeepScreenOnFlag() {
        if (AppSettings.getPreferences(this).getBoolean("KeepScreenOn", false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    protected String getMarketUri() {
        return getString(R.string.applib_app_market_uri);
    }

    @Override
    protected boolean isSideMenuEnabled() {
        return true;
    }

    /**
     * The app name must be at least 6 characters long, or the fixed spans up to index 6 throw.
     * Indices 0 to 5 get palette colors 0, 1, 2, 1, 3, 3.
     */
    @Override
    protected SideMenuHeader createSideMenuHeader() {
        // Each letter group of the app name gets its own color
        SpannableString headline = new SpannableString(getString(R.string.app_name));
        headline.setSpan(new ForegroundColorSpan(spanColors[0]), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        headline.setSpan(new ForegroundColorSpan(spanColors[1]), 1, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        headline.setSpan(new ForegroundColorSpan(spanColors[2]), 2, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        headline.setSpan(new ForegroundColorSpan(spanColors[1]), 3, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        headline.setSpan(new ForegroundColorSpan(spanColors[3]), 4, 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // With exactly 10 characters this is skipped, so indices 6 to 9 stay uncolored.
        if (headline.length() > 10) {
            headline.setSpan(new ForegroundColorSpan(spanColors[4]), 6, 10, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // Index 10 never gets a span. From 11 on, the color cycles by index: 11 gets color 1, 12
        // gets 2, 15 gets 0.
        for (int i = 11; i < headline.length(); i += 1) {
            int colorIdx = i % 5;
            headline.setSpan(new ForegroundColorSpan(spanColors[colorIdx]), i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        SideMenuHeader.Builder builder =
                new SideMenuHeader.Builder(ContextCompat.getDrawable(this, R.drawable.menu_logo), headline);
        builder.setBackgroundColor(0xFFF6EEDC);
        builder.setTextColor(Color.BLACK);
        return builder.build();
    }

    /**
     * Starts from the base class items. It tints the icons for 1000, 1200 and 1300, so the base
     * must supply those keys or get() returns null. It drops 1100 and adds a highlighted premium
     * entry under 995 for non-premium users.
     */
    @Override
    protected SparseArray<SideMenuItem> createSideMenuItems() {
        SparseArray<SideMenuItem> sparseArray = super.createSideMenuItems();
        sparseArray.get(1000).getIcon().setColorFilter(spanColors[2], PorterDuff.Mode.SRC_IN);
        if (sparseArray.indexOfKey(1100) >= 0) {
            sparseArray.remove(1100);
        }
        sparseArray.get(1200).getIcon().setColorFilter(spanColors[1], PorterDuff.Mode.SRC_IN);
        sparseArray.get(1300).getIcon().setColorFilter(spanColors[3], PorterDuff.Mode.SRC_IN);

        if (!AppSettings.isPremium(this)) {
            SideMenuItem.Builder premiumBuilder = new SideMenuItem.Builder(this, R.drawable.ic_full_version, R.string.premium);
            premiumBuilder.setHighlighted(true);
            sparseArray.put(995, premiumBuilder.build());
        }
        // Same condition as the reminder in recordAppOpen. In that state 1400 is rebuilt with true
        // as its third argument and a rate-us item is added under 1500; enableAboutUsItem later
        // reverses both.
        if(AppSettings.getPreferences(this).getBoolean("RATE_US_SHOWN", false) &&
                AppSettings.getPreferences(this).getBoolean("RATE_US_CANCELED", true)) {

            removeSideMenuItem(1400);
            sparseArray.put(1400, onCreateSideMenuItem(R.drawable.applib_ic_about_us, R.string.applib_sidemenu_about_us_button, true));

            SideMenuItem.Builder rateBuilder = SideMenuItem.Builder.rateUs(this);
            rateBuilder.setHighlighted(false);
            sparseArray.put(1500, rateBuilder.build());
        }

        return sparseArray;
    }

    /**
     * The base class handles the click first. Only the four IDs below get extra handling here; any
     * other ID ends after the super call.
     */
    @Override
    protected void onSideMenuItemClicked(int itemId) {
        super.onSideMenuItemClicked(itemId);

        switch (itemId) {
            case 1000: { // settings
                showSettingsDialog();
                break;
            }
            case 1400: { // about us
                showAboutDialog();
                break;
            }
            case 1500: { // rate us
                openRateUs();
                break;
            }
            case 995: { // premium
                // The premium-open event is sent only when analytics is enabled, the same setting
                // the settings checkbox writes.
                if (AppSettings.isAnalyticsEnabled(this, true)) {
                    AnalyticsTracker.getInstance(this).trackEvent("Premium", "MENU", "OPEN", 1L);
                }
                openPremiumActivity();
                break;
            }
        }
    }

    @Override
    protected void onPremiumUnlocked() {
        super.onPremiumUnlocked();
        // runOnUiThread runs the removal at once if already on the UI thread, and otherwise posts
        // it there, so the menu is changed only from the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                removeSideMenuItem(995);
            }
        });
    }

    @Override
    protected boolean isFullScreen() {
        return true;
    }


    /**
     * Public so RateUsReceiver can call it; it just delegates to the inherited reminder.
     */
    public void showRateUsDialog() {
        showRateUsReminder();
    }

    /**
     * super.onCreate is not called directly; setup goes through the base class's initialize, hence
     * the lint suppression.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.initialize(savedInstanceState, 1908, 0, 0);
        setContentView(R.layout.activity_main);
        findViewById(R.id.menu_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSideMenu();
            }
        });

        // The receiver listens only for these three rate-us actions and stays registered from
        // onCreate until onDestroy.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("broadcast_rate_us_rated_clicked");
        intentFilter.addAction("broadcast_rate_us_cancel_clicked");
        intentFilter.addAction("broadcast_rate_us_low_rate_clicked");
        rateUsReceiver = new RateUsReceiver(this);
        registerReceiver(rateUsReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(rateUsReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The counter update comes before the flag is reapplied; both run on every return to the
        // foreground.
        recordAppOpen();
        applyKeepScreenOnFlag();
    }

    /**
     * Called by RateUsReceiver after the user rates. It removes the rate-us item and rebuilds 1400
     * with false, undoing the reminder branch of createSideMenuItems.
     */
    public void enableAboutUsItem() {
        removeSideMenuItem(1400);
        removeSideMenuItem(1500);
        addSideMenuItem(1400, onCreateSideMenuItem(R.drawable.applib_ic_about_us, R.string.applib_sidemenu_about_us_button, false));
    }

    protected void showAboutDialog() {
        final Dialog dialog = new Dialog(this, R.style.Theme_Translucent_NoTitleBar_FullScreen);
        dialog.setContentView(R.layout.dialog_about_us);

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // The label, versionName and a resource integer are joined with a space and a dot:
            // versionName "2.1" and integer 7 give "<label> 2.1.7".
            String version = getString(R.string.applib_version_nr) + " " +
                    pInfo.versionName + "." +
                    getResources().getInteger(R.integer.applib_version);
            ((TextView) dialog.findViewById(R.id.about_version)).setText(version);

        } catch (PackageManager.NameNotFoundException e) {
            // If the lookup fails, the version text keeps its layout default and the dialog still
            // opens.
            e.printStackTrace();
        }

        dialog.findViewById(R.id.about_us_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.findViewById(R.id.about_email_exa).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The email body ends with a divider and lines for the app name, Android release
                // and device model. If the package lookup fails, only the " v." suffix is left
                // out.
                String appName = "App: " + getString(R.string.app_name);
                String buildVersion = "Version: " + Build.VERSION.RELEASE;
                String model = "Model: " + Build.MODEL;
                try {
                    PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    appName += (" v." + packageInfo.versionName);

                } catch (Exception e) {
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/html");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{getResources()
                        .getString(R.string.mail_addr)});
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                intent.putExtra(Intent.EXTRA_TEXT, "\n\n--------------------------------------------------\n"
                        + appName + "\n" + buildVersion + "\n" + model
                );
                // Lets the user pick the sending app from a chooser with an empty title.
                startActivity(Intent.createChooser(intent, ""));
            }
        });
        dialog.show();
    }

    protected void openPremiumActivity() {
        startActivity(new Intent(this, PremiumActivity.class));
    }
}
