package com.google.android.youtube.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for the YouTube Android Player API's YouTubePlayerView (not served here): it
 * initializes at once with a player that plays no video; the player keeps the start position
 * it was given and reports it back.
 */
public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {

    public YouTubePlayerView(Context context) {
        super(context);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        // Calls onInitializationSuccess at once, on the caller's thread, and ignores developerKey;
        // the real view first connects to the YouTube service and answers later.
        listener.onInitializationSuccess(this, new YouTubePlayer() {
            private int mTimeMillis;

            @Override
            public void setFullscreen(boolean fullscreen) {
            }

            @Override
            public void setOnFullscreenListener(OnFullscreenListener listener) {
            }

            @Override
            public void setFullscreenControlFlags(int flags) {
            }

            @Override
            public void loadVideo(String videoId, int timeMillis) {
                mTimeMillis = timeMillis;
            }

            @Override
            public int getCurrentTimeMillis() {
                return mTimeMillis;
            }

            @Override
            public boolean isPlaying() {
                return false;
            }

            @Override
            public void release() {
            }
        }, false);
    }
}
