/*
 * Fills a card layout with one YouTube item's title, optional description and thumbnail, and makes
 * a tap on the card open YoutubeDialogActivity with the video id. On Lollipop and newer, the card
 * is the shared element of a scene transition into that activity. animateBackgroundColor fades a
 * thumbnail's background from white to a given color.
 */
package com.velrotor.reader.ui.kioskcontent;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.ActivityOptions;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.velrotor.reader.Application;
import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.ui.YoutubeContentItem;
import com.velrotor.reader.ui.YoutubeDialogActivity;
import com.velrotor.reader.view.AspectImageView;

public class YouTubeCardHelper {
    private static final String TAG = YouTubeCardHelper.class.getSimpleName();
    private BaseActivity mActivity;
    private CardView mYoutubeCardViewPlaceHolder;

    public YouTubeCardHelper(BaseActivity activity) {
        mActivity = activity;
    }

    public void setupYoutubeCard(final YoutubeContentItem youtubeContentItem, final ViewGroup holderView) {

        // The first child of holderView must be the CardView that receives the click and takes
        // part in the transition.
        mYoutubeCardViewPlaceHolder = (CardView) holderView.getChildAt(0);

        ImageView mYouTubeThumbnailView = (ImageView) holderView.findViewById(R.id.youtube_content_thumbnail);

        TextView titleView = (TextView) holderView.findViewById(R.id.youtube_content_title);

        titleView.setText(youtubeContentItem.getTitle());

        TextView descriptionView=(TextView) holderView.findViewById(R.id.video_description_text);

        // Layouts without a description view are allowed. A null or empty description hides the
        // view so it takes no space.
        if(descriptionView!=null){

            String youtubeDescription=youtubeContentItem.getDescription(); // can be null

            if(youtubeDescription!=null && youtubeDescription.length()>0){
                descriptionView.setText(youtubeDescription);

                descriptionView.setVisibility(View.VISIBLE);

            }else{
                descriptionView.setVisibility(View.GONE);
            }

        }

        // Only an AspectImageView gets the 16:9 ratio. A plain ImageView keeps its own sizing.
        if (mYouTubeThumbnailView instanceof AspectImageView) {
            ((AspectImageView) mYouTubeThumbnailView).setAspectRatio(16, 9);
        }

        // Glide loads the thumbnail in the background and sets it on the view when it arrives.
        Glide.with(Application.getAppContext()).load(youtubeContentItem.getVideoImageThumb()).into(mYouTubeThumbnailView);

        mYoutubeCardViewPlaceHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(mActivity, YoutubeDialogActivity.class);
                // The dialog activity receives only the video id, under this extra key.
                intent.putExtra("YOUTUBE_VIDEO_ID_DIALOG",youtubeContentItem.getVideoId());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // The transition name comes from a resource, so the card and the opened
                    // activity can use the same shared-element name.
                    mYoutubeCardViewPlaceHolder.setTransitionName(Application.getVR().getString(R.string.youtube_transition_name));
                    ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(mActivity, mYoutubeCardViewPlaceHolder, mYoutubeCardViewPlaceHolder.getTransitionName());
                    mActivity.startActivity(intent, options.toBundle());
                } else {
                    mActivity.startActivity(intent);
                }
            }
        });
    }

    protected void animateBackgroundColor(int color, final ImageView mYouTubeThumbnailView) {
        // ArgbEvaluator interpolates each color channel separately. This gives a smooth fade from
        // white instead of the jumps a plain integer interpolation between packed colors would
        // produce.
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), Color.WHITE, color);
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mYouTubeThumbnailView.setBackgroundColor((Integer) animation.getAnimatedValue());
            }
        });
        colorAnimation.start();
    }
}
