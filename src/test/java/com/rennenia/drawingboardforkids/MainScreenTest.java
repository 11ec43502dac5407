/*
 * Drives the main screen through Robolectric: its buttons, the side menu built as a dialog, the
 * settings, about and rate dialogs, and the handoff to the drawing and premium screens. Each test
 * calls start() once, after any preference it needs is written, so the launch reads it. Menu items
 * are found by fixed numeric view ids, and a newly opened screen is checked through the intent the
 * activity most recently started. Results are read back from shared preferences, dialog shadows,
 * toasts, the log under the analytics tag and the window flags.
 */
package com.rennenia.drawingboardforkids;

import static com.rennenia.drawingboardforkids.Screens.idle;
import static com.rennenia.drawingboardforkids.Screens.menuIds;
import static com.rennenia.drawingboardforkids.Screens.openMenu;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Build;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.rennenia.applib.util.AnalyticsTracker;
import com.rennenia.applib.util.AppSettings;
import com.rennenia.drawingboardforkids.history.DrawingItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * Jobs 1-9: the main screen, its side menu and its dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Set by start(); null until then, so every test calls start() before touching the screen.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    private void start() {
        controller = Screens.startMain();
        main = controller.get();
    }

    private SharedPreferences prefs() {
        return AppSettings.getPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Opens the menu anew on each call, taps the item, then runs the main looper so the dialog it
     * opens is already shown when the latest dialog is read.
     */
    private Dialog tapMenuItem(int id) {
        openMenu(main).findViewById(id).performClick();
        idle(0);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * getNextStartedActivity takes the intent off Robolectric's queue, so each call reads the next
     * screen that has not yet been checked.
     */
    private String nextScreen(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private static boolean keepsScreenOn(Activity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    /**
     * Stores the first-open time the given number of hours before now; 21 and 19 are used to land
     * on either side of twenty hours.
     */
    private void firstOpened(long hoursAgo) {
        prefs().edit().putLong("APP_FIRST_ENTER_TIME", System.currentTimeMillis() - TimeUnit.HOURS.toMillis(hoursAgo)).apply();
    }

    @Test
    public void startShowsTheMenuButtons() {
        start();
        for (int id : new int[]{R.id.draw_btn, R.id.table_button, R.id.music_btn, R.id.menu_btn, R.id.premium_button}) {
            assertTrue(main.findViewById(id).isShown());
        }
    }

    @Test
    public void musicButtonTurnsTheMusicOffAndOnAndItPlaysIntoTheDrawingScreen() {
        start();
        MusicPlayer music = MusicPlayer.getInstance(main);
        Button button = main.findViewById(R.id.music_btn);
        assertTrue(music.isPlaying());
        button.performClick();
        assertFalse(prefs().getBoolean("music", true));
        assertFalse(music.isPlaying());
        // The button's background is checked through the drawable resource it was created from,
        // since the drawable itself cannot be compared.
        assertEquals(R.drawable.music_off, shadowOf(button.getBackground()).getCreatedFromResId());
        button.performClick();
        assertTrue(prefs().getBoolean("music", false));
        assertTrue(music.isPlaying());
        assertEquals(R.drawable.music_on, shadowOf(button.getBackground()).getCreatedFromResId());

        // Main is paused only after the drawing screen's intent exists, which mirrors the order of
        // a real switch; the music must survive that handoff and stop when the drawing screen
        // pauses.
        main.findViewById(R.id.draw_btn).performClick();
        controller.pause();
        ActivityController<DrawingActivity> drawing =
                Robolectric.buildActivity(DrawingActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        assertTrue(music.isPlaying());
        drawing.pause();
        assertFalse(music.isPlaying());
    }

    @Test
    public void drawAndTableButtonsOpenTheDrawingScreenWithAnEmptyHistory() {
        start();
        for (int id : new int[]{R.id.draw_btn, R.id.table_button}) {
            // The static history is seeded with one item and index 1 before each click, so an
            // empty list and index 0 afterwards prove that the click reset them.
            DrawingActivity.history.add(new DrawingItem("old", new Paint(), 1, 1));
            DrawingActivity.historyIndex = 1;
            main.findViewById(id).performClick();
            assertEquals(DrawingActivity.class.getName(), nextScreen(main));
            assertTrue(DrawingActivity.history.isEmpty());
            assertEquals(0, DrawingActivity.historyIndex);
        }
    }

    @Test
    public void premiumButtonOpensThePremiumScreenAndRecordsTheEvent() {
        start();
        View premium = main.findViewById(R.id.premium_button);
        // The premium button must already be animating when the screen starts.
        assertTrue(premium.getAnimation() != null);
        premium.performClick();
        assertEquals(PremiumActivity.class.getName(), nextScreen(main));
        // The event must be the first entry logged under the analytics tag.
        assertEquals("Premium/MAIN/OPEN/1", ShadowLog.getLogsForTag(AnalyticsTracker.TAG).get(0).msg);
    }

    @Test
    public void sideMenuShowsTheColouredHeaderAndItsItemsAndATapReachesTheApp() {
        start();
        Dialog menu = openMenu(main);
        // From item 1000 up to the items' container and then to its parent; that parent's first
        // child is the header, and the header's second child is the title.
        TextView title = (TextView) ((ViewGroup) ((ViewGroup) menu.findViewById(1000).getParent().getParent()).getChildAt(0)).getChildAt(1);
        assertEquals(main.getString(R.string.app_name), title.getText().toString());
        // Only the span over the first letter is checked.
        ForegroundColorSpan[] first = ((Spanned) title.getText()).getSpans(0, 1, ForegroundColorSpan.class);
        assertEquals(-11221556, first[0].getForegroundColor());
        assertEquals(Arrays.asList(995, 1000, 1200, 1300, 1400), menuIds(menu));

        // Tapping a menu item closes the menu and opens the settings dialog that holds the
        // analytics checkbox.
        menu.findViewById(1000).performClick();
        assertFalse(menu.isShowing());
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.analitics_checkbox) != null);
    }

    @Test
    public void settingsStoreAndApplyAtOnceAndOnEveryScreen() {
        start();
        Dialog settings = tapMenuItem(1000);
        CheckBox analytics = settings.findViewById(R.id.analitics_checkbox);
        // Analytics starts checked, so one click turns it off.
        assertTrue(analytics.isChecked());
        analytics.performClick();
        assertFalse(AppSettings.isAnalyticsEnabled(main, true));

        CheckBox keepScreenOn = settings.findViewById(R.id.settings_keep_screen_on_checkbox);
        assertFalse(keepScreenOn.isChecked());
        keepScreenOn.performClick();
        assertTrue(keepsScreenOn(main));
        // Screens built after the change must pick up the keep-screen-on flag as well as the
        // screen already open.
        assertTrue(keepsScreenOn(Robolectric.buildActivity(DrawingActivity.class).setup().get()));
        assertTrue(keepsScreenOn(Robolectric.buildActivity(PremiumActivity.class).setup().get()));
        // The second click must clear the flag on the open screen again.
        keepScreenOn.performClick();
        assertFalse(keepsScreenOn(main));
    }

    @Test
    public void aboutShowsTheVersionAndMailsUs() {
        start();
        Dialog about = tapMenuItem(1400);
        assertEquals("Version 1.0.1", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
        about.findViewById(R.id.about_email_exa).performClick();
        // The mail intent is wrapped in a chooser, so the recipients and body are read from its
        // EXTRA_INTENT.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{main.getString(R.string.mail_addr)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.contains("App: " + main.getString(R.string.app_name) + " v.1.0"));
        assertTrue(text.contains("Version: " + Build.VERSION.RELEASE) && text.contains("Model: " + Build.MODEL));
        about.findViewById(R.id.about_us_close).performClick();
        assertFalse(about.isShowing());
    }

    @Test
    public void ratePromptOpensOnceAfterTwentyHoursAndARatingRestoresThePlainAboutItem() {
        // More than twenty hours since the first open, so the rate prompt must appear during
        // start.
        firstOpened(21);
        start();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertTrue(prefs().getBoolean("RATE_US_SHOWN", false));
        Dialog menu = openMenu(main);
        // While rating is pending, the menu gains item 1500 and item 1400 is shown in bold.
        assertEquals(Arrays.asList(995, 1000, 1200, 1300, 1400, 1500), menuIds(menu));
        assertTrue(((TextView) menu.findViewById(1400)).getTypeface().isBold());

        // Runs the looper after the positive tap so the preference writes and the menu rebuild are
        // finished before the asserts.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertFalse(prefs().getBoolean("RATE_US_CANCELED", true));
        assertEquals(Arrays.asList(995, 1000, 1200, 1300, 1400), menuIds(menu));
        // The typeface may be null when plain, so null counts as not bold.
        assertFalse(((TextView) menu.findViewById(1400)).getTypeface() != null
                && ((TextView) menu.findViewById(1400)).getTypeface().isBold());
        assertEquals(main.getString(R.string.applib_app_market_uri), shadowOf(main).getNextStartedActivity().getDataString());
        int dialogs = ShadowDialog.getShownDialogs().size();
        int toasts = ShadowToast.shownToastCount();
        // A pause and resume after rating must bring up no new dialog and no new toast.
        controller.pause().resume();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void aCancelledRatePromptRemindsAndTheRateItemOpensItAgain() {
        firstOpened(21);
        start();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        int toasts = ShadowToast.shownToastCount();
        // The neutral button cancels: it shows exactly one reminder toast and records the cancel.
        prompt.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle(0);
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(main.getString(R.string.applib_rate_us_reminder), ShadowToast.getTextOfLatestToast());
        assertTrue(prefs().getBoolean("RATE_US_CANCELED", true));
        Dialog again = tapMenuItem(1500);
        // Item 1500 must show a new AlertDialog, not reopen the one already dismissed.
        assertTrue(again != prompt && again instanceof AlertDialog && again.isShowing());
    }

    @Test
    public void noRatePromptWithinTwentyHoursOfTheFirstOpen() {
        firstOpened(19);
        start();
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(prefs().getBoolean("RATE_US_SHOWN", false));
        // The first start counts one open even when no prompt is due.
        assertEquals(1, prefs().getInt("APP_OPEN_TIME", 0));
    }

    @Test
    public void premiumFromTheSideMenuRecordsTheEventOnlyWhileAnalyticsIsOn() {
        // Analytics is off before the activity starts, so no event may be logged from the first
        // tap.
        AppSettings.setAnalyticsEnabled(RuntimeEnvironment.getApplication(), false);
        start();
        tapMenuItem(995);
        assertEquals(PremiumActivity.class.getName(), nextScreen(main));
        assertTrue(ShadowLog.getLogsForTag(AnalyticsTracker.TAG).isEmpty());
        AppSettings.setAnalyticsEnabled(main, true);
        tapMenuItem(995);
        assertEquals(PremiumActivity.class.getName(), nextScreen(main));
        // Since the first tap logged nothing, the event from the second tap is the first entry
        // under the tag.
        assertEquals("Premium/MENU/OPEN/1", ShadowLog.getLogsForTag(AnalyticsTracker.TAG).get(0).msg);
    }
}
