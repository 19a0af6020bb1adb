/*
 * Binds the demo issue card shown in the kiosk grid and handles its buttons. setupDemoCard stores
 * the provisional and callback, finds the views and wires the hide and open buttons;
 * setupImageView then fills the text, colours and cover and sets the card's own click action.
 * Opening marks the demo as downloaded, opens it and removes the card through RemoveDemoCallback
 * one second later, while hiding removes it at once. With a null provisional only the two buttons
 * are wired.
 */
package com.velrotor.reader.ui.kioskcontent;

import android.content.res.Resources;
import android.os.Handler;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.velrotor.reader.Application;
import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.utilities.UIHelper;
import com.velrotor.reader.utilities.android.ResourcesUtilities;
import com.velrotor.reader.view.AspectImageView;

public class DemoCardHelper {

    private static final String TAG = DemoCardHelper.class.getSimpleName();
    private RemoveDemoCallback mCallBack;
    private Button mOpenButton;
    private Button mHideButton;
    private AspectImageView mImageView;
    private TextView mTextView;
    private ImageView mFreeDownloadImageView;
    private TextView mFreeDownloadTextView;
    private Provisional mDemoProvisional;
    private BaseActivity mActivity;
    /**
     * Created in setupDemoCard and used to post the delayed removal after the card is opened.
     */
    private Handler mHandler;

    /**
     * Implemented by the adapter that owns the card, so the demo slot can be dropped from the
     * grid.
     */
    public interface RemoveDemoCallback {
        void removeDemoFromAdapter ();
    }

    public DemoCardHelper(BaseActivity activity) {
        mActivity = activity;
    }

    /**
     * callback must be non-null for the hide button, which calls it without a check;
     * demoProvisional may be null.
     */
    public void setupDemoCard(final CardView cardView, RemoveDemoCallback callback, Provisional demoProvisional) {

        mDemoProvisional = demoProvisional;
        // new Handler() takes the calling thread's Looper, so this must run on a thread that has
        // one, and the delayed removal runs on that thread.
        mHandler = new Handler();
        mCallBack = callback;
        mImageView = (AspectImageView) cardView.findViewById(R.id.demo_issue_image_view);
        if (demoProvisional != null) {
            mImageView.setAspectRatio(mDemoProvisional.getWidth(), mDemoProvisional.getHeight());
        }
        mTextView = (TextView) cardView.findViewById(R.id.demo_card_text);
        mFreeDownloadImageView = (ImageView) cardView.findViewById(R.id.demo_card_free_download_imageview);
        mFreeDownloadTextView = (TextView) cardView.findViewById(R.id.demo_card_free_download_text);
        mHideButton = (Button) cardView.findViewById(R.id.demo_card_close_button);
        mHideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallBack.removeDemoFromAdapter();
            }
        });

        mOpenButton = (Button) cardView.findViewById(R.id.demo_card_open_button);
        mOpenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forwards to the card's own click listener; with a null provisional none is set
                // and callOnClick does nothing.
                cardView.callOnClick();
            }
        });

        // Runs last because setupTextColorsAndColorFilter colours mOpenButton and mHideButton,
        // which must already be found.
        setupImageView(cardView);

    }

    private void setupImageView(CardView cardView) {
        if (mDemoProvisional != null) {
            String nameOfLibrary = ResourcesUtilities.getStringWithDefaultPublicationsTerm(R.string.navdrawer_item_my_publications);
            // The edition fills the first slot of demo_card_text and the library name, from the
            // publications-term resource helper, fills the second.
            mTextView.setText(Application.getVR().getString(R.string.demo_card_text, mDemoProvisional.getEdition(), nameOfLibrary));

            setupTextColorsAndColorFilter();
            mImageView.setAspectRatio(mDemoProvisional.getWidth(), mDemoProvisional.getHeight());
            // A SimpleTarget receives the image, so the drawable is put on the view by hand in
            // onResourceReady, and invalidate forces a redraw.
            Glide.with(mActivity).load(mDemoProvisional.getOnlineFrontPage())
                    .error(R.drawable.card_cover_placeholder).into(new SimpleTarget<GlideDrawable>() {

                        @Override
                        public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                            mImageView.setImageDrawable(resource);
                            mImageView.invalidate();
                        }
                    });
            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The preference is written before the issue opens; removeDemoFromAdapter
                    // writes the same value again when the card goes.
                    ReaderPreferenceUtilities.applyPreferenceValue("has_demo_catalog_been_downloaded", true);
                    mActivity.setSpinnerState(true);
                    mActivity.open(mDemoProvisional, null, 1);
                    // The card is removed 1000 ms after the open call, and only if a callback is
                    // still set by then.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mCallBack != null) {
                                mCallBack.removeDemoFromAdapter();
                            }
                        }
                    }, 1000);
                }
            });

        }
    }

    /**
     * Uses two separate darkness checks: the text and buttons follow theme_accent_1 itself, while
     * the download icon and label follow the scrim colour derived from it, whose darkness can
     * differ. Dark gives white and light gives black in both cases.
     */
    private void setupTextColorsAndColorFilter() {
        Resources vr = Application.getVR();
        int white = vr.getColor(R.color.White);
        int black = vr.getColor(R.color.Black);
        boolean isDarkTopBG = UIHelper.isColorDark(vr.getColor(R.color.theme_accent_1));
        if (isDarkTopBG) {
            mTextView.setTextColor(white);
            mOpenButton.setTextColor(white);
            mHideButton.setTextColor(white);

        } else {
            mTextView.setTextColor(black);
            mOpenButton.setTextColor(black);
            mHideButton.setTextColor(black);
        }

        int scrimColor = UIHelper.scaleTopPhotoColorToDefaultBG(vr.getColor(R.color.theme_accent_1));
        // The cover gets a colour filter built from the scrim colour and the fixed factors 0.25
        // and 0.2.
        mImageView.setColorFilter(UIHelper.makeSessionImageScrimColorFilter(scrimColor, 0.25f, 0.200f));
        if (UIHelper.isColorDark(scrimColor)) {
            mFreeDownloadImageView.setImageDrawable(vr.getDrawable(R.drawable.ic_get_demo_issue_white));
            mFreeDownloadTextView.setTextColor(white);
        } else {
            mFreeDownloadImageView.setImageDrawable(vr.getDrawable(R.drawable.ic_get_demo_issue_black));
            mFreeDownloadTextView.setTextColor(black);
        }
    }
}
