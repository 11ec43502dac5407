/*
 * Main menu screen that plays or stops looping background music from a saved "music" preference,
 * opens the drawing screen from either of two buttons, and shows an animated premium button to
 * non-premium users. The shared MusicPlayer keeps playing when the drawing screen opens, because
 * suppressMusicPause is set just before startActivity. The onPause that follows consumes that flag
 * instead of pausing. onResume restores the music button and playback, then calls
 * updatePremiumButton so the button disappears once premium has been activated on another screen.
 */
package com.rennenia.drawingboardforkids;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import com.rennenia.applib.util.AnalyticsTracker;
import com.rennenia.applib.util.AppSettings;

public class MainActivity extends BaseMainActivity implements View.OnClickListener {
    private Button musicButton;
    private SharedPreferences prefs;
    private MusicPlayer musicPlayer;
    private boolean premiumAnimStarted;
    private Animation premiumAnim;
    private Animation rotateAnim;
    private View premiumButton;
    private boolean suppressMusicPause;

    /**
     * Wires up the menu. premiumButton and both animations must be assigned before
     * updatePremiumButton and startPremiumAnimation run, since both read them.
     */
    private void initViews() {
        musicPlayer = MusicPlayer.getInstance(this);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // ~ bind listeners
        findViewById(R.id.draw_btn).setOnClickListener(this);
        findViewById(R.id.table_button).setOnClickListener(this);
        musicButton = findViewById(R.id.music_btn);
        // The preference defaults to true, so music plays on first launch until the user switches
        // it off.
        if (prefs.getBoolean("music", true)) {
            musicButton.setBackgroundResource(R.drawable.music_on);
            musicPlayer.start();
        } else {
            musicButton.setBackgroundResource(R.drawable.music_off);
        }
        musicButton.setOnClickListener(this);
        // ~ Premium animation
        premiumAnim = AnimationUtils.loadAnimation(this, R.anim.begin_premium_anim);
        premiumAnim.setAnimationListener(new Animation.AnimationListener() {
            
            @Override
            public void onAnimationStart(Animation animation) {
            }
            
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            
            @Override
            public void onAnimationEnd(Animation animation) {
                // Chains the two animations: when the entry animation ends, the button switches to
                // the rotating one; rotateAnim is assigned a few lines below, before the entry
                // animation can finish.
                premiumButton.startAnimation(rotateAnim);
            }
        });
        rotateAnim = AnimationUtils.loadAnimation(this, R.anim.premium_rotate);
        premiumButton = findViewById(R.id.premium_button);
        updatePremiumButton();
        startPremiumAnimation();
    }

    private void startPremiumAnimation() {
        // ~ start the premium button animation once for non-premium users
        if (premiumAnim != null && !premiumAnimStarted && !AppSettings.isPremium(this)) {
            if (premiumButton != null) {
                premiumAnimStarted = true;
                premiumButton.setVisibility(View.VISIBLE);
                premiumButton.startAnimation(premiumAnim);
                premiumButton.setOnClickListener(this);
            }
        }
    }

    private void updatePremiumButton() {
        // ~ hide the premium button for premium users, show it otherwise
        if (AppSettings.isPremium(this)) {
            if (premiumButton != null) {
                // Stops any running animation before the button is hidden.
                premiumAnim.cancel();
                premiumButton.clearAnimation();
                premiumButton.setVisibility(View.GONE);
            }
        } else {
            if (premiumButton != null) {
                premiumButton.setVisibility(View.VISIBLE);
                premiumButton.setOnClickListener(this);
            }
        }
    }

    /**
     * The premium flag is stored before updatePremiumButton so that the button hides now rather
     * than on the next resume.
     */
    @Override
    protected void onPremiumUnlocked() {
        super.onPremiumUnlocked();
        AppSettings.setPremium(this, true);
        updatePremiumButton();
        refreshPremiumState();
    }

    @SuppressLint("ApplySharedPref")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.music_btn:
            if (prefs.getBoolean("music", true)) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("music", false);
                // commit writes synchronously, so the new value is stored before onPause or
                // onResume read it again.
                editor.commit();
                musicButton.setBackgroundResource(R.drawable.music_off);
                musicPlayer.stop();
            } else {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("music", true);
                editor.commit();
                musicButton.setBackgroundResource(R.drawable.music_on);
                musicPlayer.start();
            }
            break;
        case R.id.draw_btn:
        case R.id.table_button: {
            // Tells the onPause that follows startActivity to leave the music playing.
            suppressMusicPause = true;
            // Clears the drawing screen's static history and saved image, so each visit from the
            // menu starts a fresh drawing at history index 0.
            DrawingActivity.history.clear();
            DrawingActivity.historyIndex = 0;
            DrawingActivity.savedBitmap = null;
            Intent intent = new Intent(this, DrawingActivity.class);
            startActivity(intent);
            break;
        }
        case R.id.premium_button: {
            openPremiumActivity();
            // Tracking happens only when AppSettings reports analytics as enabled.
            if (AppSettings.isAnalyticsEnabled(this, true)) {
                AnalyticsTracker.getInstance(this).trackEvent("Premium", "MAIN", "OPEN", 1L);
            }
            break;
        }
        default:
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Nothing is paused when music is off; otherwise the flag is consumed once, so only the
        // pause caused by opening the drawing screen is skipped.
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
        // Cleared here too, so a flag left set by a start that never led to a pause cannot skip a
        // later one.
        suppressMusicPause = false;
        if (prefs.getBoolean("music", true)) {
            musicButton.setBackgroundResource(R.drawable.music_on);
            // Resumes only when not already playing; resume also creates the player if none exists
            // yet.
            if (!musicPlayer.isPlaying()) {
                musicPlayer.resume();
            }
        } else {
            musicButton.setBackgroundResource(R.drawable.music_off);
        }
        closeAfterPurchase();
        // Rechecks the premium flag on every return, so activating premium on the premium screen
        // hides the button here.
        updatePremiumButton();
    }


}
