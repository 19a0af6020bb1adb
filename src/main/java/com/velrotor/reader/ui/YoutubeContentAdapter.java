/*
 * Binds a list of video items into a RecyclerView, where position 0 uses a larger header layout
 * with a description and every other position uses a compact card. Each bind loads the thumbnail
 * with Glide and sets a click listener that opens YoutubeDialogActivity with the video ID, using a
 * shared-element transition from the card on API 21 and up. The header description is fitted only
 * after layout, by posting to the view, because the number of lines it may show depends on the
 * view's measured height.
 */
package com.velrotor.reader.ui;

import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Build;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.velrotor.reader.Application;
import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;

import java.util.ArrayList;

/**
 * The item list is the caller's own list object, not a copy, so the caller's changes take effect
 * after a notify call.
 */
public class YoutubeContentAdapter extends RecyclerView.Adapter<YoutubeContentAdapter.YoutubeViewHolder> {

    private ArrayList<YoutubeContentItem> mListYoutubeContentItems;
    private BaseActivity mActivity;
    /**
     * These are view-type codes; getItemViewType returns TOP_VIDEO_TYPE only for position 0, so
     * the first item always uses the header layout.
     */
    public static final int TOP_VIDEO_TYPE = 0;
    public static final int NORMAL_VIDEO_TYPE = 1;

    public YoutubeContentAdapter(BaseActivity activity, ArrayList<YoutubeContentItem> listOfYoutubeItems) {
        mListYoutubeContentItems = new ArrayList<>();
        mListYoutubeContentItems = listOfYoutubeItems;
        mActivity = activity;
    }

    @Override
    public YoutubeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == TOP_VIDEO_TYPE) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.youtube_content_header_placeholder, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.youtube_content_placeholder, parent, false);
        }
        return new YoutubeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(YoutubeViewHolder holder, int position) {
        final YoutubeContentItem youtubeContentItem = mListYoutubeContentItems.get(position);
        int viewType = getItemViewType(position);
        if (viewType == TOP_VIDEO_TYPE) {
            setupCardView(youtubeContentItem, holder, false);
            // Nine newlines are set first so the description view is not empty while it is laid
            // out, and because they differ from the description, the check in convertAndSetText
            // lets the real text through.
            holder.descriptionTextView.setText("\n\n\n\n\n\n\n\n\n");
            convertAndSetText(holder.descriptionTextView, youtubeContentItem.getDescription());
        } else {
            setupCardView(youtubeContentItem, holder, true);
        }
    }

    private void setupCardView(final YoutubeContentItem youtubeContentItem, final YoutubeViewHolder holder, boolean centerCrop) {
        holder.titleView.setText(youtubeContentItem.getTitle());
        // Grid cards are center-cropped into the ImageView; the header thumbnail goes through a
        // SimpleTarget that sets the drawable itself and redraws the view.
        if (centerCrop) {
            Glide.with(mActivity).load(youtubeContentItem.getVideoImageThumb()).centerCrop().into(holder.imageView);
        } else {
            Glide.with(mActivity).load(youtubeContentItem.getVideoImageThumb()).into(new SimpleTarget<GlideDrawable>() {
                @Override
                public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                    holder.imageView.setImageDrawable(resource);
                    holder.imageView.invalidate();
                }
            });
        }
        // A fresh listener is set on every bind, so a recycled holder opens the video of the item
        // now bound, not the one it showed before.
        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(mActivity, YoutubeDialogActivity.class);
                // The dialog activity has to read the video ID under this same key.
                intent.putExtra("YOUTUBE_VIDEO_ID_DIALOG", youtubeContentItem.getVideoId());
                ActivityOptions options;
                //Only show animation on API 21 or higher.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // The transition name is assigned just before launch so the card can act as
                    // the shared element of the scene transition.
                    holder.cardView.setTransitionName(Application.getVR().getString(R.string.youtube_transition_name));
                    options = ActivityOptions.makeSceneTransitionAnimation(mActivity, holder.cardView, holder.cardView.getTransitionName());
                    mActivity.startActivity(intent, options.toBundle());
                } else {
                    mActivity.startActivity(intent);
                }
            }
        });
    }

    /**
     * Runs after layout by posting to the view, so getHeight is the measured height. The text is
     * cut to 1199 characters; for example, a 1500-character description keeps characters 0 to
     * 1198. The line limit is the height divided by the line height using integer division, so 300
     * px / 40 px gives 7 lines. The view is hidden when not even one line fits or when it already
     * shows that exact string.
     */
    private void convertAndSetText(final TextView textView, String text) {
        textView.post(new Runnable() {
            @Override
            public void run() {
                String stringToEdit = text;
                int maxTextSize = 1200;
                if (stringToEdit.length() > maxTextSize) {
                    stringToEdit = stringToEdit.substring(0, maxTextSize - 1);
                }
                int maxNumberOfLines = textView.getHeight() / textView.getLineHeight();
                // Only show text if we will need to add text inside.
                if ((maxNumberOfLines > 0) && !(textView.getText().equals(stringToEdit))) {
                    textView.setVisibility(View.VISIBLE);
                    textView.setMaxLines(maxNumberOfLines);
                    textView.setText(stringToEdit);
                } else {
                    textView.setVisibility(View.GONE);
                }
            }

        });
    }

    @Override
    public int getItemViewType(int position) {
        return (position == 0) ? TOP_VIDEO_TYPE : NORMAL_VIDEO_TYPE;
    }

    @Override
    public int getItemCount() {
        return mListYoutubeContentItems.size();
    }

    public class YoutubeViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private TextView descriptionTextView;
        private ImageView imageView;
        private CardView cardView;

        public YoutubeViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.youtube_content_title);
            descriptionTextView = (TextView) itemView.findViewById(R.id.youtube_content_description);
            imageView = (ImageView) itemView.findViewById(R.id.youtube_content_thumbnail);
            cardView = (CardView) itemView.findViewById(R.id.youtube_content_cardview);
        }
    }

}
