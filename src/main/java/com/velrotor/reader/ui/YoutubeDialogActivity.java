package com.velrotor.reader.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.utilities.AbstractTracker;
import com.velrotor.reader.utilities.ApplicationTrackerHelper;
import com.velrotor.reader.utilities.android.VolatileResources;

/* This class plays one selected video in fullscreen when youtube_dialog.xml is inflated*/
public class YoutubeDialogActivity extends YouTubeBaseActivity
      implements YouTubePlayer.OnInitializedListener,
                YouTubePlayer.OnFullscreenListener {

   private final static int YOUTUBE_RECOVERY_RESULT = 1;// Request code for the recovery error dialog

   public static final String YOUTUBE_VIDEO_ID_DIALOG="YOUTUBE_VIDEO_ID_DIALOG";
   public static  final String YOUTUBE_TIMESTAMP_DIALOG="YOUTUBE_TIMESTAMP_DIALOG";
   public static  final String YOUTUBE_VIDEO_PLAYING_STATE="YOUTUBE_VIDEO_PLAYING_STATE";

   private String mYouTubeVideoId;
   private int mTimeStamp;
   private Resources mResources;
   private YouTubePlayer mYouTubePlayer;


   /* When the back-button is pressed, we quit the activity.
    * The exit is done by finishWithRespons(), which returns the state of the video.
    */
   @Override
   public void onBackPressed() {
      finishWithRespons();
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      setContentView(R.layout.youtube_dialog);

      // Suppresses the enter animation so the player appears in place over the calling screen.
      overridePendingTransition(0,0);// We never want shift-in and shift-out animations for this Activity.
      Bundle extras = getIntent().getExtras();

      //We first fetch info we have now: VideoId, TimeStamp and ApiKey
      mYouTubeVideoId = extras.getString(YOUTUBE_VIDEO_ID_DIALOG);
      mTimeStamp = extras.getInt(YOUTUBE_TIMESTAMP_DIALOG);
      // mResources is already set here because setContentView() above goes through getResources(),
      // which fills it.
      String googleApiKey = mResources.getString(R.string.google_developer_api_key);
      YouTubePlayerView mYoutubePlayerView = (YouTubePlayerView) findViewById(R.id.youtube_player_view);
      //The player is initialized with the Google developer API key
      mYoutubePlayerView.initialize(googleApiKey, this);
   }

   @Override
   protected void onResume() {
      super.onResume();
      ApplicationTrackerHelper.getInstance().applicationStarted(AbstractTracker.StartingMethods.Background);
   }

   @Override
   protected void onPause() {
      super.onPause();
      ApplicationTrackerHelper.getInstance().applicationStopped();
   }



   /*
    * This method is called after the player is initialized.
    */

   @Override
   public void onInitializationSuccess(
         YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean wasRestored) {
      // Kept so finishWithRespons() can read the position and playing state; it stays null if
      // initialization fails.
      mYouTubePlayer=youTubePlayer;//Keep the player accessible for the rest of the activity

      mYouTubePlayer.setFullscreen(true);//We like YouTube player show in Fullscreen
      mYouTubePlayer.setOnFullscreenListener(this);//When onFullscreen(boolean isFullscreen) changes the dominant Eventhandler is this
      // Zero flags clear the player's default fullscreen handling, so leaving fullscreen is
      // reported to onFullscreen() rather than handled by the player.
      mYouTubePlayer.setFullscreenControlFlags(0);//Just trying to be sure the the fullscreen isn't released by default behavior of the YouTube player.
      // mTimeStamp is the start position passed to loadVideo(); a missing extra gives 0, the start
      // of the video.
      if (!TextUtils.isEmpty(mYouTubeVideoId)) {
         // loadVideo() will auto play video
         // Use cueVideo() method, if you don't want to play it automatically
         mYouTubePlayer.loadVideo(mYouTubeVideoId,mTimeStamp);
      }
   }

   /*
  * This method is one of the eventhandlers that we have created upon the OnInitializedListener
  * It indicates a YouTube init error
  *
  */

   @Override
   public void onInitializationFailure(YouTubePlayer.Provider provider,
                                       YouTubeInitializationResult errorReason) {
      // The recovery dialog is opened with request code YOUTUBE_RECOVERY_RESULT; this activity
      // does not handle that result itself.
      if (errorReason.isUserRecoverableError()) {

         //If error can be fixed for example by installation of the newest YouTube player, it will install.
         errorReason.getErrorDialog(this, YOUTUBE_RECOVERY_RESULT).show();
      } else {

         //Error message on screen for example for "SERVICE_DISABLED"
         int resId=R.string.session_livestream_error_init;
         // The error name is formatted into the string resource; the activity stays open with no
         // player.
         String message = mResources.getString(resId, errorReason.toString());
         Toast.makeText(this, message, Toast.LENGTH_LONG).show();

      }
   }

   /*
   * This method is one of the eventhandlers that we have created upon the OnFullscreenListener
   * onFullscreen("Boolean isFullscreen") summarize the fullscreen actions into only two:
   * -State goes to Fullscreen, or state goes from Fullscreen
   * When it goes anything but not Fullscreen, we take it as information the player
   * has been Exited (by user or by video as played to the end)
   */


   @Override
   public void onFullscreen(boolean isFullscreen)
   {
      //If it isn't Fullscreen we finish
      if (!isFullscreen)
      {
         //We have left fullscreen and the player will not more be possible to restore in their current state.
         finishWithRespons();
      }

   }

   /*
    *finishWithRespons() returns the current position and the playing state of the video
    *to the calling activity with resultCode RESULT_OK, releases the player and finishes.
    *The player is released before finish() is called.
    *
    */
   private void finishWithRespons() {
      Intent IntentReturn=new Intent();
      // If the player never initialized, the result still carries RESULT_OK but without timestamp
      // or playing-state extras, so the caller must supply defaults.
      if (mYouTubePlayer != null) {
         IntentReturn.putExtra(YOUTUBE_TIMESTAMP_DIALOG,
               mYouTubePlayer.getCurrentTimeMillis());
         IntentReturn.putExtra(YOUTUBE_VIDEO_PLAYING_STATE,
               mYouTubePlayer.isPlaying());
         // State is read before release(), since the released player can no longer be queried.
         mYouTubePlayer.release();
      }
      setResult(Activity.RESULT_OK, IntentReturn);
      finish();
   }

   @Override
   public Resources getResources() {
      // Created lazily once so the locale from the languages resource is applied and all later
      // lookups share the same wrapper.
      if (null == mResources) {
         Resources res = super.getResources();
         Application.setLocaleFromLanguagesResource(res);
         mResources = new VolatileResources(this, res);
      }
      return mResources;
   }


   @Override
   public void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
      // The cached wrapper is not rebuilt on configuration change, so it is updated in place with
      // the new configuration.
      getResources().updateConfiguration(newConfig, super.getResources().getDisplayMetrics());
      Application.setLocaleFromLanguagesResource(getResources());
   }

}
