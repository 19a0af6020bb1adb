/*
 * Launch screen that works out how the app was started, runs the start-up work off the main thread
 * and then replaces itself with the main screen. The starting method is fixed on the main thread
 * before the task runs. The background step updates configuration, registers for cloud messaging,
 * auto-deletes when enabled and reports the start. onPostExecute then forwards the launch intent's
 * extras and, when present, its data.
 */
package com.velrotor.reader;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.velrotor.reader.activityhelper.AutoDelete;
import com.velrotor.reader.receivers.CloudMessagingUtilities;
import com.velrotor.reader.utilities.AbstractTracker;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.utilities.ApplicationTrackerHelper;
import com.velrotor.reader.utilities.TrackingUtilities;

/**
 * The launcher: runs the start-up work on a worker thread, then hands on to the main screen with
 * the incoming extras (a push message among them) and deep link.
 */
public class SplashScreenActivity extends AppCompatActivity {
    private static final String TAG = SplashScreenActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        final Intent intent = getIntent();
        final AbstractTracker.StartingMethods startingMethod;
        // The notification flag is checked first, so a push launch counts as Push even when it
        // arrives as a VIEW intent. A VIEW with data is a deep link; anything else is a user
        // start.
        if (intent.getBooleanExtra("com.velrotor.reader.is_started_from_notification", false)) {
            startingMethod = AbstractTracker.StartingMethods.Push;
        } else if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            startingMethod = AbstractTracker.StartingMethods.DeepLinking;
        } else {
            startingMethod = AbstractTracker.StartingMethods.User;
        }
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // These steps run in order on a pool thread; the main screen opens only after all
                // of them return.
                Application.getVR().updateConfiguration();
                CloudMessagingUtilities.register(SplashScreenActivity.this);
                if (Application.getVR().getBoolean(R.bool.auto_delete_enable)) {
                    new AutoDelete().run();
                }
                TrackingUtilities.getTracker().trackScreenOpening("Splash");
                ApplicationTrackerHelper.getInstance().applicationStarted(startingMethod);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                Intent main = ActivityUtility.getMainActivityIntent();
                if (intent.getExtras() != null) {
                    main.putExtras(intent.getExtras());
                }
                // A push tap is a VIEW intent without data: only a real link goes on as one.
                if (intent.getData() != null) {
                    main.setAction(intent.getAction()).setData(intent.getData());
                }
                startActivity(main);
                // Finishing takes the splash off the back stack, so back from the main screen does
                // not return here.
                finish();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
