package com.velrotor.reader.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.utilities.TrackingUtilities;
import com.velrotor.reader.utilities.UIHelper;

import java.util.ArrayList;

public class YoutubeOverviewActivity extends BaseActivity {

   private ProgressBar mProgressbar;
   private RecyclerView mRecyclerView;
   private GridLayoutManager mLayoutManager;
   /**
    * Replaced wholesale when loading finishes; empty until then.
    */
   private ArrayList<YoutubeContentItem> mListOfYoutubeItems = new ArrayList<>();
   public static final String YOUTUBE_PLAYLIST_ID="com.velrotor.areader.youtube.playlist.id";
   private String mYoutubePlaylistId;
   private int mTopClearance;

   public static final String TOP_CLEARANCE = "top_clearance";

   /**
    * Sets up the view showing the YouTube items and starts loading them.
    *
    * @param savedInstanceState The state saved by onSaveInstanceState, or null.
    */
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // One column by default, two on big screens or in landscape, fixed for the life of this
      // activity instance.
      int amountOfGridSpans = 1;

      overridePendingTransition(0, 0);
      setContentView(R.layout.activity_youtubeplayer);
      mProgressbar = (ProgressBar) findViewById(R.id.youtube_player_progressbar);
      mRecyclerView = (RecyclerView) findViewById(R.id.youtube_player_recycler_view);
      if ((Screen.isBigScreen() || Screen.isInLandscape())) {
         amountOfGridSpans = 2;
      }
      mLayoutManager = new GridLayoutManager(getApplicationContext(), amountOfGridSpans);
      mRecyclerView.setLayoutManager(mLayoutManager);
      getActionBarToolbar();
      getSupportActionBar().setTitle(R.string.webtv_title);
      // Needs mRecyclerView to be set, so it must follow the findViewById calls.
      setContentTopClearance(savedInstanceState);
      mRecyclerView.setHasFixedSize(true);
      setSpinnerState(true);

      if (getIntent() != null) {
         Intent intent = getIntent();
         if (intent.getExtras() != null) {
            // Without extras mYoutubePlaylistId stays null, which the loader also treats as "use
            // the default playlist".
            mYoutubePlaylistId = intent.getExtras().getString(YOUTUBE_PLAYLIST_ID, "");
         }
      }

      // A final copy so the anonymous task can read the span count.
      final int amountOfGridSpans2 = amountOfGridSpans;
      // The network request runs off the main thread; the adapter and span sizes are set on the
      // main thread once the list arrives.
      AsyncTask<Void, Void, ArrayList<YoutubeContentItem>> loadData = new AsyncTask<Void, Void, ArrayList<YoutubeContentItem>>() {
         @Override
         protected ArrayList<YoutubeContentItem> doInBackground(Void... args) {
            YoutubeContentLoader result = new YoutubeContentLoader();
            return result.getYouTubeItems(mYoutubePlaylistId);
         }

         @Override
         protected void onPostExecute(ArrayList<YoutubeContentItem> youtubeContentItems) {
            mListOfYoutubeItems = youtubeContentItems;
            final YoutubeContentAdapter adapter = new YoutubeContentAdapter(YoutubeOverviewActivity.this, mListOfYoutubeItems);
            mRecyclerView.setAdapter(adapter);
            final int amountOfGridSpans = amountOfGridSpans2;
            // View type 0 takes the full row and type 1 one column; any other type returns -1,
            // which GridLayoutManager does not accept as a span size.
            mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
               @Override
               public int getSpanSize(int position) {
                  switch(adapter.getItemViewType(position)){
                     case 0:
                        // Spans the whole row
                        return amountOfGridSpans;
                     case 1:
                        return 1;
                  }
                  return -1;
               }
            });
            setSpinnerState(false);
         }
      };
      // The thread pool executor lets this load run alongside other AsyncTasks instead of waiting
      // on the serial executor.
      loadData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

   }

   @Override
   protected void onResume() {
      super.onResume();
      TrackingUtilities.getTracker().trackScreenOpening("Videos");
      if (getIntent() != null) {
         final Intent intent = getIntent();
         // Checked on every resume, so a VIEW intent is handled again each time the activity
         // returns to the foreground.
         if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            handleDeepLinking(intent);
         }
      }
   }

   /**
    * getSelfNavDrawerItem() is overridden from BaseActivity giving the
    * navigation drawer item of the YouTube tab shown in this activity.
    * @return SelfNavdrawerItem
    */
   @Override
   protected int getSelfNavDrawerItem() {
      return R.id.nav_drawer_item_youtube;
   }

   /**
    * Shows or hides the progress bar.
    * @param enable True to show the progress bar, false to hide it.
    */
   @Override
   public void setSpinnerState(boolean enable) {
      mProgressbar.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
   }

   /**
    * Sets the top padding of the list, taken from the saved state or else from the action bar size.
    * @param bundle The saved state, or null.
    */
   protected void setContentTopClearance(Bundle bundle) {
      // A restored state reuses the saved clearance, and 0 is used if the key is missing;
      // otherwise the action bar height is measured.
      if (bundle != null) {
         mTopClearance = bundle.getInt(TOP_CLEARANCE, 0);
      }  else {
         final int actionBarClearance = UIHelper.calculateActionBarSize(this);
         mTopClearance = actionBarClearance;
      }
      mRecyclerView.setPadding(mRecyclerView.getPaddingLeft(), mTopClearance, mRecyclerView.getPaddingRight(), mRecyclerView.getPaddingBottom());
   }

   /**
    * Saves mTopClearance.
    * @param savedInstanceState Used as container of the current state information.
    */
   @Override
   protected void onSaveInstanceState(Bundle savedInstanceState) {
      super.onSaveInstanceState(savedInstanceState);
      savedInstanceState.putInt(TOP_CLEARANCE, mTopClearance);

   }

   /**
    * Goes back without a transition animation.
    */
   @Override
   public void onBackPressed() {
      super.onBackPressed();
      // Called after super.onBackPressed() so the finishing transition is replaced with no
      // animation.
      overridePendingTransition(0, 0);
   }


}
