package com.velrotor.reader.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ValidateUser;
import com.velrotor.reader.activityhelper.ValidationResponse;
import com.velrotor.reader.model.content.FullRSS;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.DateHelper;
import com.velrotor.reader.utilities.DebugPrefsUtil;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.User;
import com.velrotor.reader.utilities.storage.Storage;
import com.velrotor.reader.view.AspectImageView;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Helper class to fill out the RSS cards.
 */
public class RssCardHelper {

	public static final String TAG = RssCardHelper.class.getSimpleName();

	private final Activity mActivity;
	/**
	 * The card and its inner views are rebound on every setupCardView call, so one helper can
	 * serve many cards as long as each call finishes before the next.
	 */
	private CardView mCardView;
	
    private ImageView mRssImage;
    private TextView mRssCategory;
    private TextView mRssHeadline;
    private TextView mRssContent;
    private TextView mRssTime;

	/**
	 * Creates an RSS Card helper.
	 * 
	 * @param activity The activity that holds the card
	 */
	public RssCardHelper(Activity activity) {
		mActivity = activity;
	}
	
	/**
	 * Binds the given card view, fills it with the RSS data and sets up click handling.
	 *
	 * @param rssItem The RSS item to show in the card
	 * @param rssItems All RSS items, used when opening the detail view
	 * @param headlineRSS The cover headline, used to decide whether only the time is shown
	 * @param cardView The card view to fill
	 * @param isIntro True to show the category and to allow showing only the time
	 */
	public void setupCardView(
            FullRSS rssItem,
            List<FullRSS> rssItems,
            Provisional headlineRSS,
            CardView cardView,
            boolean isIntro) {
		
		// Must be set before init(), which looks up the inner views from this card.
		mCardView = cardView;
		
		// Look up the inner views of the card
		init();
		
		// Fill out the data fields of the view
		fillCard(rssItem, headlineRSS, isIntro);

		// Now we're ready to listen for clicks.
		mCardView.setOnClickListener(new RssClickListener(mActivity, rssItem, rssItems));
	}

	/**
	 * Initializes the inner view components.
	 */
	public void init() {
		// Any of these lookups can return null when a card layout lacks that view; the image view
		// is checked for null in fillCard, and a missing content view is tolerated only after the
		// image branch.
		mRssImage = (ImageView) mCardView.findViewById(R.id.rss_image);
	    mRssCategory = (TextView) mCardView.findViewById(R.id.rss_category);
	    mRssHeadline = (TextView) mCardView.findViewById(R.id.rss_headline);
	    mRssContent = (TextView) mCardView.findViewById(R.id.rss_content_text);
	    mRssTime = (TextView) mCardView.findViewById(R.id.rss_time);
	}
	
	/**
	 * Populates the RSS card with the correct data according to the setup.
	 *
	 * @param rssItem current RSS object which will fill up data in card
	 * @param headlineRSS RSS Headline - compared with rssItem to decide whether only the time is shown
	 * @param isIntro True to show the category and to allow showing only the time
	 */
    private void fillCard(FullRSS rssItem, Provisional headlineRSS, boolean isIntro) {
	    if (rssItem != null) {
	    	mCardView.setVisibility(View.VISIBLE);

		    // Title
	    	mRssHeadline.setText(rssItem.getTitle());
		    
		    // Parse the time to a date  + make it smaller
		    boolean isHeadline = isIntro;
		    // Only the time is shown when isIntro is true and either no headline was given or this
		    // item's published date equals the headline's published value.
		    if (isHeadline && headlineRSS != null) {
		    	isHeadline = rssItem.getPublishedDate().equals(headlineRSS.getPublished());
		    }
		    String stringTime = getParsedTime(rssItem, isHeadline);
		    mRssTime.setText(stringTime);
			if (isIntro) {
				mRssCategory.setVisibility(View.VISIBLE);
			}
		    
		    // The image view is null for card layouts without an image, such as the text-only
		    // card.
		    if (mRssImage != null) {
			    if (rssItem.getImage() != null && rssItem.getImage().length() > 0) {
				    if (mRssImage instanceof AspectImageView) {
				    	FullRSS.ImageSize imageSize = rssItem.getImageSize();
				    	// A zero or negative size is logged and skipped, so the view keeps
				    	// whatever aspect ratio it had before.
				    	if (imageSize.width <= 0 || imageSize.height <= 0) {
						    L.w(TAG, "Unknown RSS image size " + imageSize.width + "x" + imageSize.height + " on rss " + rssItem.getTitle());
				    	} else {
						    ((AspectImageView) mRssImage).setAspectRatio(imageSize.width, imageSize.height);
				    	}
				    }
				    
				    // Prefer the locally stored image if it exists
				    String localImageName = rssItem.getLocalImageName(rssItem.getImage());
				    if (Storage.getInstance().doesFileExists(localImageName)) {
				    	fetchImageToImageView("file://" + Storage.getInstance().getFile(localImageName).getAbsolutePath(), mRssImage);
				    } else {
				    	fetchImageToImageView(rssItem.getImage(), mRssImage);
				    }
				    mRssImage.setVisibility(View.VISIBLE);
				    // Image cards hide the description; the content block below then does nothing
				    // because the view is not visible.
				    mRssContent.setVisibility(View.GONE);			    
			    } else {
				    // Clears any image left from an earlier binding of this recycled card.
				    mRssImage.setImageDrawable(null);
				    mRssImage.setVisibility(View.GONE);
				    mRssContent.setVisibility(View.VISIBLE);
			    }
		    } else {
			    // No image possible for this card type
				mRssContent.setVisibility(View.VISIBLE);
		    }
		    
		    // Text is set only when the view is visible; an empty or null description hides the
		    // view instead of showing a blank area.
		    if (mRssContent != null && mRssContent.getVisibility() == View.VISIBLE) {
		        String content = rssItem.getDescription();
		        if (content != null && content.length() > 0) {
				    convertAndSetText(mRssContent, content);    	
		        } else {
				    mRssContent.setVisibility(View.GONE);
		        }
		    }
	    } else {
	    	// Hide the card
	    	mCardView.setVisibility(View.GONE);
	    }
    }
	
    /**
     * Format the RSS dates and times as demanded. <br>
     * <br>
     * If only the time is not requested and the item is not from today, show date and time
     * using the rssDateFormat resource.
     * 
     * Otherwise show only the time using the rssTimeFormat resource.
     * 
     * @param rssItem The RSS item whose publish time is formatted
     * @param isIntroView True to show only the time
     * @return The formatted time, or the item's published time if parsing fails
     */
    private String getParsedTime(FullRSS rssItem, boolean isIntroView) {
		// Fallback result if parsing fails, so the card always shows some time text.
		String stringTime = rssItem.getPublishedTime();
		// Expects a value such as "2020-03-05 14:30"; any other shape throws ParseException and
		// the raw time is returned.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	    Date parsedDate = null;
	    try {
	        parsedDate = sdf.parse(rssItem.getPublished());
			String today = DateHelper.getTodaysDate();
			String todayRSS = rssItem.getPublishedDate();
			// The date is included only when the time is not forced and the item's published date
			// differs from today's date as given by DateHelper.
			if (!isIntroView && !today.equals(todayRSS)) {
				// Show date and time
				DateFormat timeFormat = new SimpleDateFormat(Application.getVR().getString(R.string.rssDateFormat));
				stringTime = timeFormat.format(parsedDate);
			} else {
				// Show only time
				DateFormat timeFormat = new SimpleDateFormat(Application.getVR().getString(R.string.rssTimeFormat));
				stringTime = timeFormat.format(parsedDate);
			}
	    } catch (ParseException e) {
	    	L.e(TAG, "ParseException: " + e.getMessage(), e);
	    }	
	    
	    return stringTime;
    }
    
    /**
	 * Converts the HTML of an RSS to rich text.
	 *
	 * @param textView The view to show the text
	 * @param html The HTML content
    */
    private void convertAndSetText(TextView textView, String html) {
        Spanned spanned = Html.fromHtml(html);

        // Roughly caps the text length; after a cut the result is 1199 characters, since
        // subSequence ends before MAXLENGTH-1.
        int MAXLENGTH = 1200;
        if (spanned.length() > MAXLENGTH) {
        	// Truncate long content
        	spanned = (Spanned) spanned.subSequence(0, MAXLENGTH-1);
     }

		textView.setText(spanned);
    }

    /**
     * Use glide to fetch a picture to an ImageView (the glide way!)
     *
     * @param url The URL to the picture
     * @param imageView The view to show the picture
     */
    private void fetchImageToImageView(String url, ImageView imageView) {
        // Both null checks make this a no-op instead of passing a missing view or empty URL to
        // Glide.
        if (imageView == null) {
            return;
        }

        if (url == null || url.length() <= 0) {
            return;
        }

        // The application context ties the load to the app rather than this activity.
        Glide.with(Application.getAppContext())
                .load(url)
                .into(imageView);
    }
    
    private static class RssClickListener implements View.OnClickListener {

        private final Activity mActivity;
        private final FullRSS mRssItem;
        private final List<FullRSS> mRssItems;

        public RssClickListener(Activity activity, FullRSS rssItem, List<FullRSS> rssItems) {
            mActivity = activity;
            mRssItem = rssItem;
            mRssItems = rssItems;
        }

        @Override
        public void onClick(View v) {
            if (mRssItem == null) {
                return;
            }

            // Start the RSS detail view
            if (Application.getVR().getBoolean(R.bool.rss_should_validate)) {
                // Need to validate
                ValidateUser validateUserTask = new ValidateUser(
                    User.getUsername(),
                    User.getPassword(),
                    User.getSubscriptionNumber(),
                    User.getVoucher(),
                    new ValidateUser.ValidateUserResponse() {
                        @Override
                        public void onResponse(ValidationResponse validationResponse) {
                            handleValidateUserResponse(validationResponse);
                        }
                    }
                );
                // Validation runs on the shared thread pool so several clicks can validate at the
                // same time; the result comes back through the callback.
                validateUserTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                // No validation required, just allow the RSS item to be opened.
                openRssItem();
            }
        }

        /**
         * The request code must fit in 16 bits, so it has to stay below 65536.
         */
        private static final int LOGIN_RESULT_CODE = 9001;  // Android only allows 16 bit request codes

        private void handleValidateUserResponse(ValidationResponse validationResponse) {
            if (validationResponse.isValidationSucceeded()) {
                // User is OK!
                openRssItem();
            } else if (validationResponse.getStatus() == ValidationResponse.ValidationStatus.NONE) {
                // User has no access, indicate this
                handleValidationNoAccess();
            } else {
                // User failed for an unspecified reason
                Toast.makeText(mActivity, validationResponse.getMessage(), Toast.LENGTH_LONG).show();
            }
        }

        private void handleValidationNoAccess() {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder
                .setIcon(R.drawable.ic_error_24dp)
                .setTitle(R.string.login_message_title)
                .setMessage(R.string.you_are_not_logged_in)
                .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(mActivity, LoginBuyActivity.class);
                        // Login is started only from the dialog's button; the dialog cannot be
                        // cancelled, so the user must press it.
                        mActivity.startActivityForResult(intent, LOGIN_RESULT_CODE);
                    }
                })
                .setCancelable(false)
                .show()
            ;
        }

        protected void openRssItem() {
            // The item's link opens in a browser only when the debug setting is on and the URL is
            // valid; otherwise the detail view is opened.
            if (!DebugPrefsUtil.isRssCardsInKioskOpensLink() || !URLHelper.isValidUrl(mRssItem.getUrl())) {
                // Start the RSS detail view
                for (int i = 0; i < mRssItems.size(); i++) {
                    // The position is found with equals, so the first equal item wins; if none
                    // matches, nothing is opened.
                    if (mRssItems.get(i).equals(mRssItem)) {
                        // This is the right detail RSS item to open
                        Intent intent = new Intent(mActivity, RssDetailActivity.class);
                        intent.putExtra("extra_position", i);
                        // The cast assumes the list is Serializable, which holds for the ArrayList
                        // that RssContentFragment creates.
                        intent.putExtra("extra_rss_list", (Serializable) mRssItems);
                        mActivity.startActivity(intent);
                        return;
                    }
                }
                return;
            } else {
                // opening the url in an external browser if a valid one is found
                Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mRssItem.getUrl()));
                mActivity.startActivity(webIntent);
                return;
            }
        }
    }

}
