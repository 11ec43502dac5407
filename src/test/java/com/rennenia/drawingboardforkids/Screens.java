package com.rennenia.drawingboardforkids;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the screens the way a user reaches them, and touches and reads the drawing board.
 */
final class Screens {

    static ActivityController<MainActivity> startMain() {
        // The phone's media player: every source plays for a minute.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Opens the drawing screen with the main screen's draw button. */
    static ActivityController<DrawingActivity> openDrawing() {
        MainActivity main = startMain().get();
        main.findViewById(R.id.draw_btn).performClick();
        ActivityController<DrawingActivity> drawing =
                Robolectric.buildActivity(DrawingActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        idle(0);
        return drawing;
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A finger put down at the first point, moved through the others and lifted at the last. */
    static void stroke(View view, float... xy) {
        long t = SystemClock.uptimeMillis();
        int last = xy.length - 2;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
        for (int i = 2; i <= last; i += 2) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * xy.length, MotionEvent.ACTION_UP, xy[last], xy[last + 1], 0));
    }

    /**
     * A finger draws from (40, 150) to (100, 150), a second finger joins at (220, 250), the two
     * spread apart around (160, 200) and both lift: a pinch that zooms in.
     */
    static void pinch(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, 150, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 70, 150, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, 150, 0));
        view.dispatchTouchEvent(twoFingers(t, 30, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0));
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(twoFingers(t, 30 + 10 * i, MotionEvent.ACTION_MOVE, 12 * i));
        }
        view.dispatchTouchEvent(twoFingers(t, 100, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 60));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 40, 90, 0));
    }

    /** The two fingers of a pinch, each moved away from the other by spread on both axes. */
    private static MotionEvent twoFingers(long t, long after, int action, float spread) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        coords[0].x = 100 - spread;
        coords[0].y = 150 - spread;
        coords[1].x = 220 + spread;
        coords[1].y = 250 + spread;
        return MotionEvent.obtain(t, t + after, action, 2, properties, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    static void tap(View view, float x, float y) {
        stroke(view, x, y);
    }

    /** True when the two colours differ by at most 12 in each channel (the board is RGB_565). */
    static boolean near(int a, int b) {
        return Math.abs(Color.red(a) - Color.red(b)) <= 12 && Math.abs(Color.green(a) - Color.green(b)) <= 12
                && Math.abs(Color.blue(a) - Color.blue(b)) <= 12;
    }

    /** How many pixels of the column x, from y0 to y1, are not white. */
    static int inked(Bitmap bitmap, int x, int y0, int y1) {
        int n = 0;
        for (int y = y0; y < y1; y++) {
            if (!near(bitmap.getPixel(x, y), Color.WHITE)) {
                n++;
            }
        }
        return n;
    }

    /** Opens the side menu with the screen's menu button. */
    static Dialog openMenu(Activity activity) {
        activity.findViewById(R.id.menu_btn).performClick();
        idle(0);
        return ShadowDialog.getLatestDialog();
    }

    /** The ids of the side menu's items, from top to bottom. */
    static List<Integer> menuIds(Dialog menu) {
        ViewGroup items = (ViewGroup) menu.findViewById(1000).getParent();
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < items.getChildCount(); i++) {
            ids.add(items.getChildAt(i).getId());
        }
        return ids;
    }
}
