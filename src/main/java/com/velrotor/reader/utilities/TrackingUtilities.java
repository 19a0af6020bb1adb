package com.velrotor.reader.utilities;

import android.os.AsyncTask;

import com.velrotor.reader.model.content.Ad;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Enrichment;
import com.velrotor.reader.model.content.FullRSS;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.Section;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/*
 * This is the interface between the different trackers and the app.
 * 
 * This is the place the app communicates with when an event is meant to be 
 * passed to the trackers.
 * You can setup multiple trackers, and this will pass the events to all of them.
 * To add a tracker call TrackingUtilities.getTracker().addTracker(<AbstractTrackerSubclass>)
 * To remove a tracker call TrackingUtilities.getTracker().removeTracker(<AbstractTrackerSubclass>)
 * 
 * For this TrackingUtilities class the implementation is saved to a separate thread using AsyncTasks.
 */
public class TrackingUtilities
{
	/**
	 * Screen names for trackScreenOpening. Trackers receive these exact strings, so changing a
	 * value changes what is reported.
	 */
	public static final String SCREEN_ARTICLE = "Article";
	public static final String SCREEN_ARTICLE_LIST = "ArticleList";
	public static final String SCREEN_AUTHENTIC = "Authentic";
	public static final String SCREEN_BOOKMARKED_ARTICLE = "BookmarkedArticle";
	public static final String SCREEN_BOOKMARK_LIST = "BookmarkList";
	public static final String SCREEN_COVERFLOW = "Coverflow";
	public static final String SCREEN_DYNAMIC = "Dynamic";
	public static final String SCREEN_HELP = "Help";
	public static final String SCREEN_IMAGE_GALLERY = "ImageGallery";
	public static final String SCREEN_INFO = "Info";
	public static final String SCREEN_LIBRARY = "Library";
	public static final String SCREEN_LOGIN = "Login";
	public static final String SCREEN_PURCHASE = "Purchase";
	public static final String SCREEN_RSS = "RSS";
	public static final String SCREEN_RSS_LIST = "RSSList";
	public static final String SCREEN_SECTIONS_OVERVIEW = "SectionsOverview";
	public static final String SCREEN_SECTION_OVERVIEW = "SectionOverview";
	public static final String SCREEN_SPLASH = "Splash";
	public static final String SCREEN_VIDEOS = "Videos";

	/**
	 * The tag is used by the debug log lines in the download events.
	 */
	private final String TAG = TrackingUtilities.class.getSimpleName();	
	
	private static TrackingUtilities tracker;
	private List<AbstractTracker> listOfTrackers = new ArrayList<AbstractTracker>();

	/** Time of when the current publication was opened. 0 if closed. 
	 * Used for calculating time spent on publication */
	private long mStartTimeOfPublicationSession = 0;
	/** Time of when the current article was opened. 0 if closed. 
	 * Used for calculating time spent on article */
	private long mStartTimeOfArticleSession = 0;
	/** Time of when the application was opened. 0 if closed. 
	 * Used for calculating time spent in the application */
	private long mStartTimeOfApplicationSession = 0;
	/** Time of when the current RSS item was opened. 0 if closed. 
	 * Used for calculating time spent on an RSS feed */
	private long mStartTimeOfRssSession = 0;
	
	private TrackingUtilities() { }

	/**
	 * A single instance is created lazily on first use and shared by every caller. All session
	 * start times live on this instance.
	 */
	public static TrackingUtilities getTracker()
	{
		if(tracker == null)
			tracker = new TrackingUtilities();
		return tracker;
	}
	
	/**
	 * Throws UnsupportedOperationException only when the list is null. The list is created with
	 * the instance, so a new instance returns an empty list, and events then reach no tracker.
	 */
	public List<AbstractTracker> getTrackers()
	{
		if(listOfTrackers == null)
			throw new UnsupportedOperationException("Trying to access an analytics tracker which hasn't been setup");
		return listOfTrackers;
	}
	
	public void addTracker(AbstractTracker tracker)
	{
		// Null is ignored. A tracker already in the list, compared with equals, is not added
		// again, so no tracker gets an event twice.
		if(tracker!= null && listOfTrackers.contains(tracker) == false)
			listOfTrackers.add(tracker);
	}
	
	public void removeTracker(AbstractTracker tracker)
	{
		// Null and trackers not in the list are ignored. Tasks already queued still iterate the
		// live list, so a removal can change which trackers a pending event reaches.
		if(tracker!=null && listOfTrackers.contains(tracker))
			listOfTrackers.remove(tracker);
	}
	
	/*
	 * The following lines handles the tracking. 
	 * For each line you have a public function, which is what the app is calling
	 * When called, we create an anonymous AsyncTask
	 * Inside the AsyncTask the overridden doinBackground() is calling the "real" 
	 * tracking code which is implemented in each of the trackers
	 */
	
	public void userLoginChanged()
	{
		// This runs right away on the caller's thread, not in an AsyncTask. Every tracker has been
		// told by the time this method returns.
		for(AbstractTracker tracker : getTrackers()) {
			tracker.userLoginChanged();
		}
	}
	
	public void trackArticleReadingStart(final Catalog catalog, final Article article) {
		
		// Execute the following code in a AsyncTask thread
		new AsyncTask<Void, Void, Void>()
		{			
			@Override
			protected Void doInBackground(Void... arg0)
			{			
				// An article session starts only when no article session is open (start time 0). A
				// second start before a stop is ignored and keeps the first start time, so the
				// reported duration runs from the earliest unmatched start.
				if(mStartTimeOfArticleSession==0) {
					
					// Save the current time, so we can track how many seconds the user spends reading the article
					mStartTimeOfArticleSession = Calendar.getInstance().getTime().getTime();
					
					for(AbstractTracker tracker : getTrackers()) {
						tracker.trackArticleReadingStart(catalog,article);
					}
				}
				return null;
			}			
		}.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
	}
	
	public void trackArticleReadingStop(final Catalog catalog, final Article article){
		
		// Execute the following code in a AsyncTask thread
		new AsyncTask<Void, Void, Void>()
		{			
			@Override
			protected Void doInBackground(Void... arg0)
			{
				// A stop with no open session is ignored, so trackers never get a stop without a
				// matching start. The start time is reset to 0 only after every tracker has been
				// told, which lets the next start open a new session.
				if(mStartTimeOfArticleSession>0) {
	
					for(AbstractTracker tracker : getTrackers()) {
						// The duration is whole seconds, truncated by the long division. For
						// example, 90 500 ms gives 90 and 999 ms gives 0. The clock is read again
						// for each tracker, so two trackers can get values that differ by a
						// second.
						tracker.trackArticleReadingStop(catalog,article, (Calendar.getInstance().getTime().getTime() - mStartTimeOfArticleSession)/1000 );
					}
					
					mStartTimeOfArticleSession = 0;
				
				}
				return null;
			}			
		}.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
	}

	public void trackSearch(final Catalog catalogData,
            final String query,
            final AbstractTracker.Action type,
            final int count) {
		
		// Execute the following code in a AsyncTask thread
		new AsyncTask<Void, Void, Void>()
		{			
			@Override
			protected Void doInBackground(Void... arg0)
			{
				for(AbstractTracker tracker : getTrackers()) {
					tracker.trackSearch(catalogData, query, type, count);
				}				
				return null;
			}			
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
	}
	
	public void trackLogin(final Provisional provisional, 
			final AbstractTracker.LoginMethod loginMethod, 
			final boolean loginWasSuccessful) {
		// Execute the following code in a AsyncTask thread
		new AsyncTask<Void, Void, Void>()
		{			
			@Override
			protected Void doInBackground(Void... arg0)
			{
				for(AbstractTracker tracker : getTrackers()) {
					tracker.trackLogin(provisional, loginMethod, loginWasSuccessful);
				}				
				return null;
			}			
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	public void trackLogout() {
		// Execute the following code in a AsyncTask thread
		new AsyncTask<Void, Void, Void>()
		{			
			@Override
			protected Void doInBackground(Void... arg0)
			{
				for(AbstractTracker tracker : getTrackers()) {
					tracker.trackLogout();
				}				
				return null;
			}			
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	public void applicationStarted(final boolean firstStartForApp, 
			final AbstractTracker.StartingMethods startingMethod, 
			final boolean firstStartForThisVersion) {
		
		// Execute the following code in a AsyncTask thread
		new AsyncTask<Void, Void, Void>()
		{			
			@Override
			protected Void doInBackground(Void... arg0) {	
				
				// The application session follows the same rule as the article session. Only the
				// first start after a stop records a time and notifies the trackers. Repeated
				// starts do not reset the clock.
				if(mStartTimeOfApplicationSession==0) {
					
					// Save the current time, so we can track how many seconds the user spends in the application
					mStartTimeOfApplicationSession = Calendar.getInstance().getTime().getTime();
				
					for(AbstractTracker tracker : getTrackers()) {
						tracker.applicationStarted(firstStartForApp, startingMethod, firstStartForThisVersion);
					}
					
				}
				return null;
			}			
		}.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
	}
	
	public void applicationStopped() {
		
		// Execute the following code in a AsyncTask thread
		new AsyncTask<Void, Void, Void>()
		{			
			@Override
			protected Void doInBackground(Void... arg0)
			{
				if(mStartTimeOfApplicationSession>0) {
	
					for(AbstractTracker tracker : getTrackers()) {
						// The time in the application is in whole seconds, truncated. The clock is
						// read again for each tracker.
						tracker.applicationStopped((Calendar.getInstance().getTime().getTime() - mStartTimeOfApplicationSession)/1000 );
					}
					
					mStartTimeOfApplicationSession = 0;
				
				}
				return null;
			}			
		}.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
	}

	public void trackDownload(final Catalog catalog,
			final String reason, 
			final boolean downloadWasTriggeredByAutomaticDownload) {
		new AsyncTask<Void, Void, Void>()
		{			
			@Override
			protected Void doInBackground(Void... arg0)
			{	
				// Logs only. The download event itself is forwarded to every tracker unchanged.
				L.d(TAG, "trackDownload");
				
				for(AbstractTracker tracker : getTrackers()) {
					tracker.trackDownload(catalog, reason, downloadWasTriggeredByAutomaticDownload);
				}				
				return null;
			}			
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void trackDownloadCompleted(final Catalog catalog, 
			final long durationOfTheDownload, 
			final boolean downloadFailedBeforeConclusion, 
			final long averageDownloadSpeed) {
		// Execute the following code in a AsyncTask thread
		new AsyncTask<Void, Void, Void>()
		{			
			@Override
			protected Void doInBackground(Void... arg0)
			{
				// The flag is logged as incomplete. It is true when the download failed before it
				// ended.
				L.d(TAG, "trackDownloadCompleted incomplete="+downloadFailedBeforeConclusion);
				for(AbstractTracker tracker : getTrackers()) {
					tracker.trackDownloadCompleted(catalog, durationOfTheDownload, downloadFailedBeforeConclusion, averageDownloadSpeed);
				}				
				return null;
			}			
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/*
	 * Optional values :
	 * TrackingUtilities.SCREEN_AUTHENTIC;
	 * TrackingUtilities.SCREEN_COVERFLOW;
	 * TrackingUtilities.SCREEN_LOGIN;
	 * TrackingUtilities.SCREEN_HELP;
	 * TrackingUtilities.SCREEN_BOOKMARK_LIST;
	 * TrackingUtilities.SCREEN_BOOKMARKED_ARTICLE;
	 * TrackingUtilities.SCREEN_LIBRARY;
	 * TrackingUtilities.SCREEN_INFO;
	 * TrackingUtilities.SCREEN_ARTICLE_LIST;
	 * TrackingUtilities.SCREEN_ARTICLE;
	 * TrackingUtilities.SCREEN_IMAGE_GALLERY;
	 * TrackingUtilities.SCREEN_SPLASH;
	 * TrackingUtilities.SCREEN_VIDEOS;
	 * TrackingUtilities.SCREEN_SECTION_OVERVIEW;
	 * TrackingUtilities.SCREEN_SECTIONS_OVERVIEW;
	 * TrackingUtilities.SCREEN_DYNAMIC;
	 * TrackingUtilities.SCREEN_RSS;
	 * TrackingUtilities.SCREEN_RSS_LIST;
	 * TrackingUtilities.SCREEN_PURCHASE;
	 */
	public void trackScreenOpening(final String screenName) {
		
		// Execute the following code in a AsyncTask thread
		new AsyncTask<Void, Void, Void>()
		{			
			@Override
			protected Void doInBackground(Void... arg0)
			{
				for(AbstractTracker tracker : getTrackers()) {
					tracker.trackScreenOpening(screenName);
				}				
				return null;
			}			
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	public void trackInternetConnection(final boolean internetConnectionIsAnable, 
			final boolean appIsRunningWifi) {
		// Execute the following code in a AsyncTask thread
		new AsyncTask<Void, Void, Void>()
		{			
			@Override
			protected Void doInBackground(Void... arg0)
			{
				for(AbstractTracker tracker : getTrackers()) {
					tracker.trackInternetConnection(internetConnectionIsAnable, appIsRunningWifi);
				}				
				return null;
			}			
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void trackBookmarkedArticle(final Catalog catalog,
			final Article article, 
			final AbstractTracker.Type type,
            final String medium) {
		
		new AsyncTask<Void, Void, Void>()
		{			
			@Override
			protected Void doInBackground(Void... arg0)
			{
				for(AbstractTracker tracker : getTrackers()) {
					tracker.trackBookmarkedArticle(catalog, article, type, medium);
				}				
				return null;
			}			
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void trackBookmarkedArticleOpened(final Catalog catalog,
            final Article article,
            final AbstractTracker.Type type,
            final String medium) {
		
		// Execute the following code in a AsyncTask thread
		new AsyncTask<Void, Void, Void>()
		{			
			@Override
			protected Void doInBackground(Void... arg0)
			{
				for(AbstractTracker tracker : getTrackers()) {
					tracker.trackBookmarkedArticleOpened(catalog, article, type, medium);
				}				
				return null;
			}			
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}


	public void trackPurchase(final Provisional provisional, 
			final String productIdentifier, 
			final boolean purchaseWasSuccessful) {
		// Execute the following code in a AsyncTask thread
		new AsyncTask<Void, Void, Void>()
		{			
			@Override
			protected Void doInBackground(Void... arg0)
			{
				for(AbstractTracker tracker : getTrackers()) {
					tracker.trackPurchase(provisional, productIdentifier, purchaseWasSuccessful);
				}				
				return null;
			}			
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	public void trackDeletePublication(final Catalog catalog, 
			final boolean deletionWasTriggeredByAutomaticDeletion){
		
		new AsyncTask<Void, Void, Void>()
		{			
			@Override
			protected Void doInBackground(Void... arg0)
			{
				for(AbstractTracker tracker : getTrackers()) {
					tracker.trackDeletePublication(catalog, deletionWasTriggeredByAutomaticDeletion);
				}				
				return null;
			}			
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	public void trackRss(final FullRSS rssItem) {
		
		new AsyncTask<Void, Void, Void>()
		{			
			@Override
			protected Void doInBackground(Void... arg0)
			{
				for(AbstractTracker tracker : getTrackers()) {
					tracker.trackRss(rssItem);
				}				
				return null;
			}			
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void trackRssClicked(final FullRSS rssItem) {
		
		// Execute the following code in a AsyncTask thread
		new AsyncTask<Void, Void, Void>()
		{			
			@Override
			protected Void doInBackground(Void... arg0)
			{	
				
				// An RSS session is opened by the click and closed by trackRssClosed. The rssItem
				// given to the close is not compared with the one clicked. Only the single start
				// time links them.
				if(mStartTimeOfRssSession==0) {
					
					// Save the current time, so we can track how many seconds the user spends reading the rssItem 
					mStartTimeOfRssSession = Calendar.getInstance().getTime().getTime();
					
					for(AbstractTracker tracker : getTrackers()) {
						tracker.trackRssClicked(rssItem);
					}		
				}
				return null;
			}			
		}.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
	}
	
	public void trackRssClosed(final FullRSS rssItem) {
		
		new AsyncTask<Void, Void, Void>()
		{			
			@Override
			protected Void doInBackground(Void... arg0)
			{
				if(mStartTimeOfRssSession>0) {
	
					for(AbstractTracker tracker : getTrackers()) {
						tracker.trackRssClosed(
								rssItem, 
								( Calendar.getInstance().getTime().getTime() - mStartTimeOfRssSession )/1000 );
					}
					
					mStartTimeOfRssSession = 0;
				
				}
				return null;
			}			
		}.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
	}
	
	public void trackSharing(final Catalog catalog, 
			final Article article, 
			final FullRSS rssItem, 
			final AbstractTracker.Type type, 
			final AbstractTracker.SharingTarget target) {
		
		new AsyncTask<Void, Void, Void>()
		{			
			@Override
			protected Void doInBackground(Void... arg0)
			{
				for(AbstractTracker tracker : getTrackers()) {
					tracker.trackSharing(catalog, article, rssItem, type, target);
				}				
				return null;
			}			
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	public void trackPublicationOpening(final Catalog catalog) {
		
		// Execute the following code in a AsyncTask thread
		new AsyncTask<Void, Void, Void>()
		{			
			@Override
			protected Void doInBackground(Void... arg0)
			{
				if(mStartTimeOfPublicationSession==0) {
					
					// Save the current time, so we can track how many seconds the user spends reading the publication
					mStartTimeOfPublicationSession = Calendar.getInstance().getTime().getTime();
					
					for(AbstractTracker tracker : getTrackers()) {
						tracker.trackPublicationOpening(catalog);
					}		
				}
				return null;
			}			
		}.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
	}

	public void trackPublicationClosed(final Catalog catalog) {
		
		// Execute the following code in a AsyncTask thread
		new AsyncTask<Void, Void, Void>()
		{			
			@Override
			protected Void doInBackground(Void... arg0)
			{
				if(mStartTimeOfPublicationSession>0) {

					// The duration is computed once before the loop, so every tracker gets the
					// same value. For example, opening at 1 000 000 ms and closing at 1 125 400 ms
					// gives 125.
					long durationOfSessionSeconds = (Calendar.getInstance().getTime().getTime() - mStartTimeOfPublicationSession)/1000;
					
					for(AbstractTracker tracker : getTrackers()) {
						tracker.trackPublicationClosed(catalog, durationOfSessionSeconds);
					}
					
					// Resetting to 0 closes the session, so a later trackPublicationOpening starts
					// a new timing. Before the reset, extra opening calls are ignored.
					mStartTimeOfPublicationSession = 0;			
				}
				return null;
			}			
		}.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
	}

	public void trackGalleryInteraction(final Catalog catalog, 
			final Article article, 
			final long durationOfArticleSessionBeforeGalleryIsOpened) {
		// Execute the following code in a AsyncTask thread
		new AsyncTask<Void, Void, Void>()
		{			
			@Override
			protected Void doInBackground(Void... arg0)
			{
				for(AbstractTracker tracker : getTrackers()) {
					tracker.trackGalleryInteraction(catalog, article, durationOfArticleSessionBeforeGalleryIsOpened);
				}				
				return null;
			}			
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void trackOrientation(final boolean isLandscape) {
		// Execute the following code in a AsyncTask thread
		new AsyncTask<Void, Void, Void>()
		{			
			@Override
			protected Void doInBackground(Void... arg0)
			{
				for(AbstractTracker tracker : getTrackers()) {
					tracker.trackOrientation(isLandscape);
				}				
				return null;
			}			
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void trackAd(final Catalog catalog, 
			final Ad ad, 
			final Article article){
		
		// Execute the following code in a AsyncTask thread
		new AsyncTask<Void, Void, Void>()
		{			
			@Override
			protected Void doInBackground(Void... arg0)
			{
				for(AbstractTracker tracker : getTrackers()) {
					tracker.trackAd(catalog, ad, article);
				}				
				return null;
			}			
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void trackAdClicked(final Catalog catalog, 
			final Ad ad, 
			final Article article,
			final long durationFromShownUntilClick) {
		// Execute the following code in a AsyncTask thread
		new AsyncTask<Void, Void, Void>()
		{			
			@Override
			protected Void doInBackground(Void... arg0)
			{
				for(AbstractTracker tracker : getTrackers()) {
					tracker.trackAdClicked(catalog, ad, article, durationFromShownUntilClick);
				}				
				return null;
			}			
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void trackAdClosed(final Catalog catalog, 
			final Ad ad, 
			final Article article,
			final long durationFromShownUntilSwipeAway) {
		// Execute the following code in a AsyncTask thread
		new AsyncTask<Void, Void, Void>()
		{			
			@Override
			protected Void doInBackground(Void... arg0)
			{
				for(AbstractTracker tracker : getTrackers()) {
					tracker.trackAdClosed(catalog, ad, article, durationFromShownUntilSwipeAway);
				}				
				return null;
			}			
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	public void trackHotspot(final Catalog catalog, 
			final Enrichment enrichment) {
		
		new AsyncTask<Void, Void, Void>()
		{			
			@Override
			protected Void doInBackground(Void... arg0)
			{
				for(AbstractTracker tracker : getTrackers()) {
					tracker.trackHotspot(catalog, enrichment);
				}				
				return null;
			}			
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void trackHotspotClicked(final Catalog catalog, 
			final Enrichment enrichment) {
		// Execute the following code in a AsyncTask thread
		new AsyncTask<Void, Void, Void>()
		{			
			@Override
			protected Void doInBackground(Void... arg0)
			{
				for(AbstractTracker tracker : getTrackers()) {
					tracker.trackHotspotClicked(catalog, enrichment);
				}				
				return null;
			}			
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void trackPage(final Catalog catalog, 
			final Section section, 
			final int pageIndex){
		
		// Execute the following code in a AsyncTask thread
		new AsyncTask<Void, Void, Void>()
		{			
			@Override
			protected Void doInBackground(Void... arg0)
			{
				for(AbstractTracker tracker : getTrackers()) {
					tracker.trackPage(catalog, section, pageIndex);
				}				
				return null;
			}			
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void trackPageClosed(final Catalog catalog, 
			final Section section, 
			final int pageIndex, 
			final long duration){
		
		// Execute the following code in a AsyncTask thread
		new AsyncTask<Void, Void, Void>()
		{			
			@Override
			protected Void doInBackground(Void... arg0)
			{
				for(AbstractTracker tracker : getTrackers()) {
					tracker.trackPageClosed(catalog, section, pageIndex, duration);
				}				
				return null;
			}			
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void trackSection(final Catalog catalog, 
			final Section section){
		
		// Execute the following code in a AsyncTask thread
		new AsyncTask<Void, Void, Void>()
		{			
			@Override
			protected Void doInBackground(Void... arg0)
			{
				for(AbstractTracker tracker : getTrackers()) {
					tracker.trackSection(catalog, section);
				}				
				return null;
			}			
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void trackSectionClosed(final Catalog catalog, 
			final Section section, 
			final long duration) {
		// Execute the following code in a AsyncTask thread
		new AsyncTask<Void, Void, Void>()
		{			
			@Override
			protected Void doInBackground(Void... arg0)
			{
				for(AbstractTracker tracker : getTrackers()) {
					tracker.trackSectionClosed(catalog, section, duration);
				}				
				return null;
			}			
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Coordinates, zoom factor and method are forwarded unchanged. This class checks no range or
	 * order between them.
	 */
	public void trackZoom(final Catalog catalog, 
			final boolean isSpread, 
			final int pageIndex, 
			final int leftX, 
			final int topY, 
			final int rightX, 
			final int bottomY, 
			final int centerX, 
			final int centerY, 
			final int zoomFactor,
			final AbstractTracker.ZoomMethod zoomMethod) {
		// Execute the following code in a AsyncTask thread
		new AsyncTask<Void, Void, Void>()
		{			
			@Override
			protected Void doInBackground(Void... arg0)
			{
				for(AbstractTracker tracker : getTrackers()) {
					tracker.trackZoom(catalog, isSpread, pageIndex, leftX, topY, rightX, bottomY, centerX, centerY, zoomFactor, zoomMethod);
				}				
				return null;
			}			
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

}
