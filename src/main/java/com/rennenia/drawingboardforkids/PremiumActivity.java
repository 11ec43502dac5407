/*
 * Premium screen with a scrollable description, up and down arrow buttons, and a button that turns
 * premium on at no charge. The buy button stores the premium flag, notifies AppSettings and
 * finishes, and the calling screen rereads the flag when it resumes. onScrollChanged hides the up
 * arrow at the top and the down arrow at the bottom. A one-time layout listener also hides the
 * down arrow when the content fits without scrolling. Background music is paused and resumed with
 * the same suppress-flag pattern as the main menu.
 */
package com.rennenia.drawingboardforkids;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rennenia.applib.util.AppSettings;

import com.rennenia.applib.activity.BaseActivity;
import com.rennenia.drawingboardforkids.views.ScrollViewExt;

public class PremiumActivity extends BaseActivity implements View.OnClickListener, ScrollViewListener {
    private ProgressBar progressBar;
    private SharedPreferences prefs;
    private MusicPlayer musicPlayer;
    private ScrollViewExt scrollView;
    private Button arrowUpButton, arrowDownButton;
    private boolean suppressMusicPause;
    private Button buyButton;

    private void initViews() {
        TextView tv = findViewById(R.id.shop_upgrade_to_premium_tv);
        String s1 = getString(R.string.upgrade_to_premium_version_1);
        String s2 = getString(R.string.upgrade_to_premium_version_2);
        // The two strings are joined with a space, and only the second part, from s1.length() to
        // the end, is made bold and coloured.
        SpannableStringBuilder style = new SpannableStringBuilder(s1 + " " + s2);
        style.setSpan(new StyleSpan(Typeface.BOLD), s1.length(), (s1 + " " + s2).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        style.setSpan(new ForegroundColorSpan(0xffe2001a), s1.length(), (s1 + " " + s2).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.setText(style);
        buyButton = findViewById(R.id.shop_product_price_btn);
        buyButton.setOnClickListener(this);
        // Removing the transformation method shows the button text as written instead of in the
        // theme's all caps.
        buyButton.setTransformationMethod(null);
        progressBar = findViewById(R.id.shop_progress_bar);
        scrollView = findViewById(R.id.shop_scroll_view);
        scrollView.setScrollViewListener(this);
        arrowUpButton = findViewById(R.id.shop_arrow_up_btn);
        arrowDownButton = findViewById(R.id.shop_arrow_down_btn);
        arrowUpButton.setOnClickListener(this);
        arrowDownButton.setOnClickListener(this);
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // Removed first so the check runs once, after the first layout pass, when heights
                // are known.
                removeLayoutListener(scrollView, this);
                int h = findViewById(R.id.shop_scroll_content).getHeight();
                // Content fits if the view is at least as tall as the content plus its padding;
                // for example content 500, padding 20 and 20 and view 600 gives 600 >= 540, so the
                // down arrow is hidden.
                if (scrollView.getHeight() >= h + scrollView.getPaddingTop() + scrollView.getPaddingBottom()) {
                    arrowDownButton.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    private void scrollDown() {
        // Scrolls by half the visible height, for example 400 pixels for an 800 pixel tall view;
        // scrollUp mirrors this with a negative offset.
        int y = scrollView.getHeight() / 2;
        scrollView.smoothScrollBy(0, y);
    }

    private void scrollUp() {
        int y = scrollView.getHeight() / 2;
        scrollView.smoothScrollBy(0, -y);
    }

    private void applyKeepScreenOn() {
        // Off unless the stored KeepScreenOn setting is true; otherwise the flag is cleared, so an
        // earlier state does not linger.
        boolean keepScreenOn = AppSettings.getPreferences(this).getBoolean("KeepScreenOn", false);

        if (keepScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void removeLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener) {
        final int version = Build.VERSION.SDK_INT;
        final ViewTreeObserver observer = view.getViewTreeObserver();
        // removeOnGlobalLayoutListener only exists from Jelly Bean on, so older versions use the
        // deprecated name.
        if (version < Build.VERSION_CODES.JELLY_BEAN) {
            observer.removeGlobalOnLayoutListener(listener);
        } else {
            observer.removeOnGlobalLayoutListener(listener);
        }
    }

    @Override
    protected void closeAfterPurchase() {
        super.closeAfterPurchase();
        finish();
    }

    @Override
    public void onScrollChanged(ScrollViewExt scrollView, int x, int y, int oldx, int oldy) {
        int lastChild = scrollView.getChildCount() - 1;
        // Distance between the bottom of the last child and the bottom of the visible area; for
        // example child bottom 1500, view height 600 and scroll 900 gives 0, so the down arrow is
        // hidden.
        int remaining = scrollView.getChildAt(lastChild).getBottom() - (scrollView.getHeight() + scrollView.getScrollY());
        if (y <= 0) {
            arrowUpButton.setVisibility(View.INVISIBLE);
        } else {
            arrowUpButton.setVisibility(View.VISIBLE);
        }
        if (remaining <= 0) {
            arrowDownButton.setVisibility(View.INVISIBLE);
        } else {
            arrowDownButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.shop_product_price_btn:
            // The flag is stored before finishing, so the screen returned to sees premium in its
            // onResume.
            AppSettings.setPremium(this, true);
            AppSettings.onPremiumActivated(this);
            finish();
            break;
        case R.id.shop_arrow_up_btn:
            scrollUp();
            break;
        case R.id.shop_arrow_down_btn:
            scrollDown();
            break;
        default:
            break;
        }
    }

    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, 884);
        setContentView(R.layout.activity_premium);
        musicPlayer = MusicPlayer.getInstance(this);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        initViews();
        // Runs after initViews has assigned buyButton; the progress bar is hidden and the button
        // shown at once.
        buyButton.setText(getString(R.string.activate_premium_for_free));
        findViewById(R.id.shop_bottom_desc_tv).setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        buyButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // When music is on, the pause is skipped once if suppressMusicPause is set, as on the main
        // menu.
        if (prefs.getBoolean("music", true)) {
            if(suppressMusicPause) {
                suppressMusicPause = false;
            } else {
                musicPlayer.pause();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        applyKeepScreenOn();
        // Reset on every resume so a stale flag cannot skip a later pause.
        suppressMusicPause = false;
        if (prefs.getBoolean("music", true)) {
            if (!musicPlayer.isPlaying()) {
                musicPlayer.resume();
            }
        }
    }

}
