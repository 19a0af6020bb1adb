/*
 * Feeds a list of RSS items into a RecyclerView as cards. getItemViewType picks one of three
 * layouts from each item's image and image size, and onCreateViewHolder inflates that layout.
 * onBindViewHolder then hands the card to one shared RssCardHelper, which looks up the card's
 * inner views and fills them on every bind. Cards at positions past the highest one animated so
 * far slide in when bound.
 */
package com.velrotor.reader.ui;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.velrotor.reader.Application;
import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.FullRSS;

import java.util.List;

public class RssContentAdapter extends RecyclerView.Adapter<RssContentAdapter.ViewHolder> {

    private static final String TAG = RssContentAdapter.class.getSimpleName();

    /**
     * The inflated root of every card layout is cast to CardView, so each of the three layouts
     * must have a CardView as its root.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public CardView mCardView;
        public ViewHolder(View view) {
            super(view);
            mCardView = (CardView) view;
        }
    }

    /**
     * View type codes returned by getItemViewType and matched in onCreateViewHolder; any code not
     * matched there falls back to the normal layout.
     */
    private static final int RSS_CARD_NORMAL_TYPE = 0;
    private static final int RSS_CARD_TEXT_ONLY_TYPE = 1;
    private static final int RSS_CARD_LEFT_IMAGE_TYPE = 2;

    private LayoutInflater mInflater;
    private final List<FullRSS> mRssItems;
    private final RssCardHelper mCardHelper;
    /**
     * Starting at 1 means positions 0 and 1 never animate, so the first cards shown do not slide
     * in.
     */
    private int lastPosition = 1;

    public RssContentAdapter(BaseActivity activity, List<FullRSS>rssItems) {
        mInflater = activity.getLayoutInflater();
        mCardHelper = new RssCardHelper(activity);
        mRssItems = rssItems;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rssLayout;
        ViewHolder holder;
        if (viewType == RSS_CARD_LEFT_IMAGE_TYPE) {
            rssLayout = mInflater.inflate(R.layout.rss_card_normal_left_image, parent, false);
            holder = new ViewHolder(rssLayout);
        } else if (viewType == RSS_CARD_TEXT_ONLY_TYPE) {
            rssLayout = mInflater.inflate(R.layout.rss_card_text_only, parent, false);
            holder = new ViewHolder(rssLayout);
        } else {
            rssLayout = mInflater.inflate(R.layout.rss_card_normal, parent, false);
            holder = new ViewHolder(rssLayout);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (holder.mCardView != null) {
            // A position past the end of the list yields null, which makes the helper hide the
            // card.
            FullRSS rss = (position < mRssItems.size()) ? mRssItems.get(position) : null;
            // No headline is passed and isIntro is false, so the card shows the full date and time
            // unless the item is from today.
            mCardHelper.setupCardView(rss, mRssItems, null, holder.mCardView, false);
        }

        // lastPosition only grows, so scrolling back up to cards already seen does not animate
        // them again.
        if (position > lastPosition) {
            // Animate card when it enters screen
            // Only run through this code when the card is in fact new!
            Animation animation = AnimationUtils
                    .loadAnimation(Application.getAppContext(), R.anim.up_from_bottom);
            holder.mCardView.startAnimation(animation);
            lastPosition = position;
        }
    }

    @Override
    public int getItemCount() {
        return mRssItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        final FullRSS fullRSS = mRssItems.get(position);
        final FullRSS.ImageSize imageSize = fullRSS.getImageSize();
        // An item uses the left-image layout only when both sides are known and width is below 1.1
        // times height. For example, 100x200 gives 100 < 220, so left image; 300x200 gives 300 >=
        // 220, so the normal layout, or text only if the image is empty.
        if (imageSize.width <= 0
                || imageSize.height <= 0
                || imageSize.width >= imageSize.height * 1.1f) {
            // Not a narrow image. Return the default image.
            return (fullRSS.getImage() == null || fullRSS.getImage().length() <= 0)
                ? RSS_CARD_TEXT_ONLY_TYPE           // No image
                : RSS_CARD_NORMAL_TYPE              // Image that is not narrow (or size undefined)
            ;
        } else {
            // This is an image that is narrow relative to its height
            return RSS_CARD_LEFT_IMAGE_TYPE;
        }
    }

}
