/*
 * Drives the premium screen: the styled upgrade text, the up and down arrows that scroll its
 * content, and the activate button. The activation test first opens the main and drawing screens,
 * then checks that turning premium on changes each of them: the main screen's premium button and
 * menu item, the drawing screen's text brush, and its effect list. The main looper is advanced
 * between steps so that posted work and delayed updates have run before anything is read.
 */
package com.rennenia.drawingboardforkids;

import static com.rennenia.drawingboardforkids.Screens.idle;
import static com.rennenia.drawingboardforkids.Screens.menuIds;
import static com.rennenia.drawingboardforkids.Screens.openMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rennenia.applib.util.AppSettings;
import com.rennenia.drawingboardforkids.views.ScrollViewExt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Jobs 10 and 11: the premium screen.
 */
@RunWith(RobolectricTestRunner.class)
public class PremiumTest {

    /** A tap on an arrow, then the display's next frame: the scroll view moves while it draws. */
    private static void tap(PremiumActivity premium, View arrow) {
        // After the click the looper is advanced a full second, then the whole window is drawn
        // into a throwaway bitmap so the scroll step is applied.
        arrow.performClick();
        idle(1000);
        View window = premium.getWindow().getDecorView();
        window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void showsTheUpgradeTextAndTheArrowsScrollItByHalfItsHeight() {
        PremiumActivity premium = Robolectric.buildActivity(PremiumActivity.class).setup().get();
        idle(0);
        Spanned text = (Spanned) ((TextView) premium.findViewById(R.id.shop_upgrade_to_premium_tv)).getText();
        // The first part's length plus one: where the bold coloured second part is expected to
        // begin after a single joining character.
        int second = premium.getString(R.string.upgrade_to_premium_version_1).length() + 1;
        // The first part carries no style span at all.
        assertEquals(0, text.getSpans(0, 1, StyleSpan.class).length);
        assertEquals(Typeface.BOLD, text.getSpans(second, second + 1, StyleSpan.class)[0].getStyle());
        assertEquals(0xffe2001a, text.getSpans(second, second + 1, ForegroundColorSpan.class)[0].getForegroundColor());
        assertEquals(premium.getString(R.string.activate_premium_for_free),
                ((Button) premium.findViewById(R.id.shop_product_price_btn)).getText().toString());

        ScrollViewExt scroll = premium.findViewById(R.id.shop_scroll_view);
        View up = premium.findViewById(R.id.shop_arrow_up_btn);
        View down = premium.findViewById(R.id.shop_arrow_down_btn);
        // At the top only the down arrow shows.
        assertEquals(View.INVISIBLE, up.getVisibility());
        assertEquals(View.VISIBLE, down.getVisibility());
        tap(premium, down);
        // One tap moves the content down by half the scroll view's height.
        assertEquals(scroll.getHeight() / 2, scroll.getScrollY());
        assertEquals(View.VISIBLE, up.getVisibility());
        // At most 20 taps, so the test fails instead of looping forever if the arrow never hides.
        for (int i = 0; i < 20 && down.getVisibility() == View.VISIBLE; i++) {
            tap(premium, down);
        }
        assertEquals(View.INVISIBLE, down.getVisibility());
        for (int i = 0; i < 20 && up.getVisibility() == View.VISIBLE; i++) {
            tap(premium, up);
        }
        // Tapping up until its arrow hides must bring the content back to the very top and show
        // the down arrow again.
        assertEquals(0, scroll.getScrollY());
        assertEquals(View.VISIBLE, down.getVisibility());
    }

    @Test
    public void activatingPremiumReachesEveryOpenScreenAndCloses() {
        ActivityController<MainActivity> main = Screens.startMain();
        main.get().findViewById(R.id.draw_btn).performClick();
        ActivityController<DrawingActivity> drawing =
                Robolectric.buildActivity(DrawingActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup();
        assertFalse(AppSettings.isPremium(main.get()));
        // Without premium the text brush is hidden.
        assertEquals(View.GONE, drawing.get().findViewById(R.id.brush_text_btn).getVisibility());
        // The drawing screen is paused while premium is bought, so the change must reach it on
        // resume rather than while it is shown.
        drawing.pause();
        PremiumActivity premium = Robolectric.buildActivity(PremiumActivity.class).setup().get();

        premium.findViewById(R.id.shop_product_price_btn).performClick();
        idle(0);
        assertTrue(AppSettings.isPremium(premium));
        // Activating premium also finishes the premium screen.
        assertTrue(premium.isFinishing());
        assertEquals(View.GONE, main.get().findViewById(R.id.premium_button).getVisibility());
        // The side menu no longer lists item 995.
        assertFalse(menuIds(openMenu(main.get())).contains(995));

        drawing.resume();
        // The drawing screen's resume work runs on the looper, so time is advanced before the
        // brush is checked.
        idle(600);
        assertEquals(View.VISIBLE, drawing.get().findViewById(R.id.brush_text_btn).getVisibility());
        drawing.get().findViewById(R.id.effect_button).performClick();
        idle(600);
        RecyclerView list = drawing.get().findViewById(R.id.effect_list);
        // With premium, all 14 effects are listed and none of the laid-out rows shows its disabled
        // marker.
        assertEquals(14, list.getAdapter().getItemCount());
        for (int i = 0; i < list.getChildCount(); i++) {
            assertEquals(View.GONE, list.getChildAt(i).findViewById(R.id.effect_disabled).getVisibility());
        }
        // More than four rows must be laid out, so the loop above checked a real part of the list.
        assertTrue(list.getChildCount() > 4);
    }
}
