/*
 * Fills a teaser card with a teaser's headline, page label, optional image and HTML blurb, and
 * makes a tap on the card open the article. setupArticleCardView must run first: it takes the card
 * from the container's first child, looks up its child views into fields, fills them, then
 * attaches the click listener. On a tap, a background task loads the teaser's catalog from the
 * database and checks that its pages exist. If they do, it copies authentication from the
 * provisional and starts a dynamic-article screen; otherwise the activity opens the provisional at
 * the teaser's reference.
 */
package com.velrotor.reader.ui;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.velrotor.reader.Application;
import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.DynamicArticleActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.Teaser;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.view.AspectImageView;
import com.velrotor.reader.view.TopCropImageView;

public class ArticleTeaserCardHelper {

    public static final String TAG = ArticleTeaserCardHelper.class.getSimpleName();

    private final BaseActivity mActivity;
    private final Provisional mProvisional;

    private CardView mCardView;

    private ImageView mArticleImage;
    private TextView mArticleHeadline;
    private TextView mArticleSubTitle;
    private TextView mArticleContent;
    private TextView mArticlePageNumber;

    LinearLayout mArticleTextLayout;

    /**
     * Pixel height given to the text column whenever its layout params are rebuilt; it is fixed at
     * construction.
     */
    private final int mTeaserCardTextLayoutHeight;

    public ArticleTeaserCardHelper(BaseActivity baseActivity, Provisional provisional) {
        mActivity = baseActivity;
        mProvisional = provisional;
        int teaserCardTextLayoutHeight = Application.getVR().getDimensionPixelSize(R.dimen.teaser_card_text_layout_height);
        // A dimension of zero or less means no fixed height, so the text column fills its parent
        // instead.
        mTeaserCardTextLayoutHeight = teaserCardTextLayoutHeight > 0 ? teaserCardTextLayoutHeight : ViewGroup.LayoutParams.MATCH_PARENT;

    }

    /**
     * The container's first child must be the CardView. init() has to run before the content step,
     * because that step reads the view fields init() assigns.
     */
    public void setupArticleCardView(final Teaser teaser, ViewGroup v) {
        mCardView = (CardView) v.getChildAt(0);
        init();
        createContentForTextView(teaser);
        setupOnClickListener(teaser);
    }

    /**
     * Each call replaces the card's listener, so a reused card opens only the last teaser bound to
     * it.
     */
    private void setupOnClickListener(@NonNull final Teaser teaser) {
        mCardView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if (teaser != null) {
                    mActivity.setSpinnerState(true);
                    AsyncTask<Void, Void, Catalog> loadCatalogTask = new AsyncTask<Void, Void, Catalog>() {
                        // Written on the background thread and read in onPostExecute, which
                        // AsyncTask runs on the main thread after doInBackground has finished.
                        public boolean mPagesExists;

                        @Override
                        protected Catalog doInBackground(Void... unused) {
                            Context context = Application.getAppContext();
                            DatabaseHelper databaseHelper = DatabaseHelper.getDatabaseHelper(context);
                            Catalog catalog = databaseHelper.getCatalog(teaser.getCustomer(), teaser.getCatalog());
                            // A missing catalog counts as having no pages, so the fallback path
                            // below is taken.
                            mPagesExists = catalog != null && catalog.checkPagesExists();
                            if (catalog != null && mPagesExists) {
                                catalog.copyAuthenticateParser(mProvisional);
                            }
                            return catalog;
                        }

                        @Override
                        protected void onPostExecute(Catalog catalog) {
                            // The returned catalog is not used here; the choice rests only on the
                            // pages flag. The spinner is turned off only on this branch.
                            if (mPagesExists) {
                                // Opens the article by customer, catalog id and reference, flagged
                                // as coming from a teaser or the library.
                                Intent intent = getDynamicArticleIntent(teaser.getCustomer(), teaser.getCatalog(), teaser.getRefID());
                                mActivity.startActivity(intent);
                                mActivity.setSpinnerState(false);
                            } else {
                                mActivity.open(mProvisional, teaser.getRefID(), 0);
                            }

                        }
                    };
                    // execute() queues the task on AsyncTask's default serial executor, so taps
                    // are handled one after another.
                    loadCatalogTask.execute();
                }
            }
        });
    }

    /**
     * findViewById returns null for views the card layout lacks. The content step null-checks the
     * image, text layout, subtitle and content views, but not the headline or page number.
     */
    private void init() {
        mArticleImage = (ImageView) mCardView.findViewById(R.id.article_image);
        mArticleTextLayout = (LinearLayout) mCardView.findViewById(R.id.article_card_text_layout);
        mArticleHeadline = (TextView) mCardView.findViewById(R.id.article_headline);
        mArticleSubTitle = (TextView) mCardView.findViewById(R.id.article_subtitle_text);
        mArticleContent = (TextView) mCardView.findViewById(R.id.article_content_text);
        mArticlePageNumber = (TextView) mCardView.findViewById(R.id.article_page_number);
        View articleCategory = mCardView.findViewById(R.id.article_category);

        if (articleCategory != null) {
            articleCategory.setVisibility(View.VISIBLE);
        }

    }

    private void createContentForTextView(final Teaser teaser) {

        if (teaser != null) {
            mArticleHeadline.setText(teaser.getTitle());
            mArticlePageNumber.setText(Application.getVR().getString(R.string.page, teaser.getPage()));

            // Debug builds replace the page label with extra counters: a 240-character blurb with
            // an image and priority 3 gives the page text followed by ",b240,i1,p3".
            if (Application.isDebug()) {
                boolean isImage = teaser.getImageURL() != null && teaser.getImageURL().length() > 0;
                mArticlePageNumber.setText(
                        Application.getVR().getString(R.string.page, teaser.getPage())
                                + ",b" + teaser.getBlurb().length()
                                + ",i" + (isImage ? 1 : 0)
                                + ",p" + teaser.getPriority()
                );
            }

            if (mArticleImage != null) {
                // With an image the text column gets weight 6, and without one weight 10. Width 0
                // lets the weight alone decide its share of the row.
                if (teaser.getImageURL() != null && teaser.getImageURL().length() > 0) {
                    mArticleImage.setVisibility(View.VISIBLE);
                    if (mArticleTextLayout != null) {
                        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, mTeaserCardTextLayoutHeight, 6.0f);
                        mArticleTextLayout.setLayoutParams(param);
                    }
                    // Square images are fitted whole. Otherwise a top-crop view is switched to
                    // matrix scaling, and any other image view keeps its scale type.
                    if (teaser.getSquareImages() != null) {
                        mArticleImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    } else if (mArticleImage instanceof TopCropImageView) {
                        mArticleImage.setScaleType(ImageView.ScaleType.MATRIX);
                    }
                    // Lets the view size itself from the teaser's own image dimensions before the
                    // image arrives.
                    if (mArticleImage instanceof AspectImageView) {
                        ((AspectImageView) mArticleImage).setAspectRatio(teaser.getImageWidth(), teaser.getImageHeight());
                    }
                    fetchImageToImageView(teaser.getImageURL(), mArticleImage);
                } else {
                    mArticleImage.setVisibility(View.GONE);
                    if (mArticleTextLayout != null) {
                        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, mTeaserCardTextLayoutHeight, 10.0f);
                        mArticleTextLayout.setLayoutParams(param);
                    }
                }
            }

            // Teaser cards never show a subtitle.
            if (mArticleSubTitle != null) {
                mArticleSubTitle.setVisibility(View.GONE);
            }

            if (mArticleContent != null) {
                String contentText = teaser.getBlurb();
                // A blurb that is the literal text "null" is treated like an empty one.
                if (contentText != null && contentText.length() > 0 && !contentText.equals("null")) {
                    mArticleContent.setVisibility(View.VISIBLE);
                    convertAndSetText(mArticleContent, contentText);
                } else {
                    mArticleContent.setVisibility(View.GONE);
                }
            }

        }
    }

    /**
     * Parses the HTML on the thread pool, so several cards can parse at once, then applies the
     * result on the main thread.
     */
    private void convertAndSetText(@NonNull final TextView textView, final String htmlContent) {

        AsyncTask<Void, Void, Spanned> loadText = new AsyncTask<Void, Void, Spanned>() {
            @Override
            protected Spanned doInBackground(Void... params) {
                return Html.fromHtml(htmlContent);
            }

            @Override
            protected void onPostExecute(Spanned spannedContent) {
                // Texts longer than 1200 characters are cut to 1199: a 1500-character blurb shows
                // 1199, while one of exactly 1200 stays whole.
                int maxTextSize = 1200;
                if (spannedContent.length() > maxTextSize) {
                    spannedContent = (Spanned) spannedContent.subSequence(0, maxTextSize - 1);
                }
                // HTML that parses to nothing, such as bare tags, hides the view.
                if (spannedContent.length() > 0) {
                    textView.setVisibility(View.VISIBLE);
                    textView.setText(spannedContent);
                } else {
                    textView.setVisibility(View.GONE);
                }
            }
        };
        loadText.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Nothing is loaded for a null or empty URL. Glide is given the application context, so the
     * request is not bound to the activity's lifecycle.
     */
    private void fetchImageToImageView(String imageUrl, ImageView imageView) {
        if (imageView != null && imageUrl != null && imageUrl.length() > 0) {
            Glide
                    .with(Application.getAppContext())
                    .load(imageUrl)
                    .into(imageView);
        }
    }

    /**
     * Extra keys and the fixed type value 1 form the contract read by DynamicArticleActivity.
     */
    @NonNull
    private Intent getDynamicArticleIntent(String customer, int catalogId, String articleRef) {
        Intent intent = new Intent(mActivity, DynamicArticleActivity.class);
        intent.putExtra("extra_customer", customer);
        intent.putExtra("extra_catalog_id", catalogId);
        intent.putExtra("extra_type", 1);
        intent.putExtra("extra_article_ref", articleRef);
        intent.putExtra("extra_from_teaser_or_library", true);
        return intent;
    }
}
