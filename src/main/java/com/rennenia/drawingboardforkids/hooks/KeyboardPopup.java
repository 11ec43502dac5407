/*
 * Puts an invisible, zero-width, full-height popup over the activity's content view so that its
 * visible window frame shrinks when the soft keyboard opens. On every global layout pass the popup
 * measures the gap between the display height and the bottom of that frame and passes it to the
 * registered listener. show must be called once the content view is attached to a window. hide
 * clears the listener before dismissing, so later layout passes report nothing.
 */
package com.rennenia.drawingboardforkids.hooks;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.rennenia.drawingboardforkids.R;

public class KeyboardPopup extends PopupWindow {

    private int portraitKeyboardHeight;
    private int landscapeKeyboardHeight;
    private View popupView;
    private View anchorView;
    private Activity activity;
    private KeyboardListener listener;

    public KeyboardPopup(Activity activity) {

        super(activity);

        this.activity = activity;
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated with no parent because the popup window itself becomes its
        // container.
        popupView = inflater.inflate(R.layout.popupwindow, null, false);
        setContentView(popupView);
        // Resize mode makes the popup's window shrink above the keyboard, which is what lets the
        // visible frame reveal the keyboard height.
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        anchorView = activity.findViewById(android.R.id.content);
        // With zero width the popup covers none of the content, while the full height lets its
        // frame span the screen vertically.
        setWidth(0);
        setHeight(WindowManager.LayoutParams.MATCH_PARENT);

        popupView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        if (popupView != null) {
                            updateKeyboardHeight();
                        }
                    }
                });

    }

    private void notifyKeyboardHeight(int keyboardHeight, int orientation) {
        if (listener != null) {
            listener.onKeyboardHeightChanged(keyboardHeight, orientation);
        }
    }

    private int getOrientation() {
        return activity.getResources().getConfiguration().orientation;
    }

    private void updateKeyboardHeight() {

        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

        Rect rect = new Rect();
        popupView.getWindowVisibleDisplayFrame(rect);
        int orientation = getOrientation();
        // The height is the display height minus the bottom of the visible frame; for example,
        // 1920 - 1200 gives a keyboard height of 720.
        int keyboardHeight = dm.heightPixels - rect.bottom;

        // A zero gap is reported as 0 without overwriting either stored height.
        if (keyboardHeight == 0) {
            notifyKeyboardHeight(0, orientation);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            notifyKeyboardHeight(portraitKeyboardHeight = keyboardHeight, orientation);
        } else {
            notifyKeyboardHeight(landscapeKeyboardHeight = keyboardHeight, orientation);
        }

    }

    public void hide() {
        listener = null;
        dismiss();
    }

    public void setListener(KeyboardListener listener) {
        this.listener = listener;
    }

    public void show() {
        // showAtLocation needs the anchor's window token, so nothing is shown before the content
        // view is attached or while the popup is already open.
        if (!isShowing() && anchorView.getWindowToken() != null) {
            // A fully transparent background keeps the popup invisible.
            setBackgroundDrawable(new ColorDrawable(0));
            showAtLocation(anchorView, Gravity.NO_GRAVITY, 0, 0);
        }
    }

}
