/*
 * Reports app start and stop to the tracker from one shared instance. At start it compares the
 * stored last tracked version code with the running one. It saves the running one for next time,
 * then passes the tracker two flags: first start ever, and first start of this version.
 */
package com.velrotor.reader.utilities;

import com.velrotor.reader.Application;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.activityhelper.ReaderPreferences;

/**
 * Tells the trackers when the app session starts and stops, with the first-start flags.
 */
public final class ApplicationTrackerHelper {
    private static final ApplicationTrackerHelper INSTANCE = new ApplicationTrackerHelper();

    public static ApplicationTrackerHelper getInstance() {
        return INSTANCE;
    }

    /**
     * The first start ever and the first start of this version come from the last tracked
     * version code, which is then updated.
     */
    public void applicationStarted(AbstractTracker.StartingMethods startingMethod) {
        int versionCode = Application.getVersionCode();
        // -1 marks that no version has ever been tracked, so it alone means the first start ever.
        int lastTracked = ReaderPreferenceUtilities.getPreferencesInt(ReaderPreferences.LATEST_TRACKED_VERSION_CODE, -1);
        // Saved before the tracker is called, so the next start compares against this run.
        // Example: stored 41 and running 42 give first-ever false and new-version true; the next
        // start then sees 42 and reports both false.
        ReaderPreferenceUtilities.setPreferenceValue(ReaderPreferences.LATEST_TRACKED_VERSION_CODE, versionCode);
        TrackingUtilities.getTracker().applicationStarted(lastTracked == -1, startingMethod, lastTracked != versionCode);
    }

    public void applicationStopped() {
        TrackingUtilities.getTracker().applicationStopped();
    }
}
