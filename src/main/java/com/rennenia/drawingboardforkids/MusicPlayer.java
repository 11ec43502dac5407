/*
 * Single shared holder for one looping background track, used by both activities so the music
 * carries on between screens. start builds a new MediaPlayer for the track and plays it. resume
 * plays the existing player, or builds one first if there is none. pause and stop act on the
 * current player. Each of these methods catches and prints exceptions, so a call before any player
 * exists only logs.
 */
package com.rennenia.drawingboardforkids;

import android.content.Context;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * Helper to play background music
 *
 */
public class MusicPlayer {
    private static MusicPlayer instance = null;
    private MediaPlayer player;
    private Context context;
    private boolean skipPause;

    private MusicPlayer(Context context) {
        this.context = context;
    }

    /**
     * Only the application context of the first Context passed is kept, so no screen is held.
     * Later calls return the same instance and ignore their argument.
     */
    public static MusicPlayer getInstance(Context ctx) {
        if (instance == null) {
            instance = new MusicPlayer(ctx.getApplicationContext());
        }
        return instance;
    }

    public boolean isPlaying() {
        // False when no player has been created yet.
        return player != null && player.isPlaying();
    }

    public void pause() {
        try {
            // skipPause lets one pause call be ignored, and is cleared as it is used.
            if(skipPause) {
                skipPause = false;
            } else {
                player.pause();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void start() {
        try {
            // Each call creates a new player, and only the latest one is kept.
            player = MediaPlayer.create(context, R.raw.music_bg);
            player.setLooping(true);
            try {
                player.prepare();
            } catch (IllegalStateException  e1) {
                e1.printStackTrace();
            } catch (IOException  e1) {
                e1.printStackTrace();
            }

            player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void resume() {
        // Builds the player on first use, for instance when music is enabled but start never ran
        // in this process.
        if (player == null) {
            start();
        }
        try {
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stop() {
        try {
            player.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
