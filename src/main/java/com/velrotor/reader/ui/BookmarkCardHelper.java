/*
 * Binds a bookmarked article to a bookmarks list row: headline, catalog title, optional subtitle,
 * a locally stored image, and HTML content limited to the lines that fit. setupCardView stores the
 * row's holder in a field that every private helper reads, so an instance serves one row at a time
 * and must be set up before its helpers run. Click handling comes from the caller's listeners.
 * Content is parsed on AsyncTask's serial executor, so rows parse in the order they were queued.
 */
package com.velrotor.reader.ui;

import android.os.AsyncTask;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.ViewTarget;
import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Image;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.utilities.storage.Storage;

import java.io.File;

public class BookmarkCardHelper {

    public static final String TAG = BookmarkCardHelper.class.getSimpleName();

    /**
     * Replaced on every setupCardView call; the image and text callbacks capture views, not this
     * field.
     */
    private BookmarksContentAdapter.ViewHolder mHolder;

    public void setupCardView(Article article, BookmarksContentAdapter.ViewHolder holder,
                               View.OnClickListener bookmarkClickListener, View.OnClickListener deleteBookmarkClickListener) {
        mHolder = holder;
        createContentForTextView(article);
        setupOnClickListener(bookmarkClickListener, deleteBookmarkClickListener);
    }

    private void setupOnClickListener(View.OnClickListener bookmarkClickListener, View.OnClickListener deleteBookmarkClickListener) {
        mHolder.mCardView.setOnClickListener(bookmarkClickListener);
        mHolder.mImageButton.setOnClickListener(deleteBookmarkClickListener);
    }

    /**
     * A null article leaves the row's previous texts and image in place; only the listeners are
     * updated.
     */
    private void createContentForTextView(Article article) {

        if (article != null) {
            mHolder.mHeadlineTextView.setText(article.getTitle());
            mHolder.mCatalogTitleTextView.setText(article.getCatalog().getFormattedTitle());

            if (mHolder.mImageView != null) {
                // The image view is shown as soon as the article has any image, before the load
                // finishes.
                if (article.getImages().size() > 0) {
                    fetchImageToImageView(article, mHolder.mImageView);
                    mHolder.mImageView.setVisibility(View.VISIBLE);
                } else {
                    mHolder.mImageView.setVisibility(View.GONE);
                }
            }

            if (mHolder.mSubTitleTextView != null) {
                String subTitle = article.getSubtitle();
                if (subTitle != null && subTitle.length() > 0) {
                    mHolder.mSubTitleTextView.setText(article.getSubtitle());
                    mHolder.mSubTitleTextView.setVisibility(View.VISIBLE);
                } else {
                    // The subtitle view is hidden here and shown again when a reused holder gets
                    // an article with a subtitle.
                    mHolder.mSubTitleTextView.setVisibility(View.GONE);
                }
            }

            // Content is always sent for conversion; the callback decides whether the view is
            // shown or hidden.
            if (mHolder.mContentTextView != null) {
                convertAndSetText(mHolder.mContentTextView, article.getRawContent());
            }
        }
    }

    private void convertAndSetText(final TextView textView, final String htmlContent) {
        AsyncTask<Void, Void, Spanned> loadText = new AsyncTask<Void, Void, Spanned>() {
            @Override
            protected Spanned doInBackground(Void... params) {
                return Html.fromHtml(htmlContent);
            }

            @Override
            protected void onPostExecute(Spanned spannedContent) {
                int maxTextSize = 1200;
                if (spannedContent.length() > maxTextSize) {
                    // Same limit as teaser cards: over 1200 characters is cut to 1199.
                    spannedContent = (Spanned) spannedContent.subSequence(0, maxTextSize - 1);
                }
                // A view not laid out yet, or gone, has no height: its layout's fixed height counts
                int textViewHeight = Math.max(textView.getHeight(), textView.getLayoutParams().height);
                int textViewLineHeight = textView.getLineHeight();
                // How many whole lines fit; with none the view is hidden instead.
                int textViewNrOfLines = textViewHeight / textViewLineHeight;
                // Example: a 300 px view with 48 px lines gets at most 6 lines, and a 40 px view
                // gets 0 and is hidden.
                if (textViewNrOfLines > 0) {
                    // The view is updated only when the text differs by equals from what it
                    // already shows.
                    if (!textView.getText().equals(spannedContent)) {
                        textView.setVisibility(View.VISIBLE);
                        textView.setMaxLines(textViewNrOfLines);
                        textView.setText(spannedContent);
                    }
                } else {
                    textView.setVisibility(View.GONE);
                }
            }
        };
        // The serial executor keeps results arriving in the order the rows were bound.
        loadText.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Picks the first landscape image, else the first square one, else the first portrait one. It
     * then loads that image from local storage, using the URL chosen for the current screen size
     * to locate the file.
     */
    private void fetchImageToImageView(Article article, final ImageView imageView) {
        if (imageView != null && article.getImages().size() > 0 && article.getImages().get(0) != null) {

            Image image = null;
            if (article.getLandscapeImages() != null && article.getLandscapeImages().size() > 0) {
                image = article.getLandscapeImages().get(0);
            }

            if (image == null) {
                if (article.getSquareImages() != null && article.getSquareImages().size() > 0) {
                    image = article.getSquareImages().get(0);
                }
            }

            if (image == null) {
                if (article.getPortraitImages() != null && article.getPortraitImages().size() > 0) {
                    image = article.getPortraitImages().get(0);
                }
            }

            String url = image.getImageURL(Screen.isBigScreen());

            String location = image.getImageLocation(url);
            File file = Storage.getInstance().getFile(location);
            // The file path is wrapped in a string resource format before Glide loads it.
            final String imageLocalPath = Application.getVR().getString(R.string.file_absolute_path, file.getAbsolutePath());

            if (imageLocalPath != null) {
                // Posting to the view runs the load on the main thread once the view's queued work
                // is done.
                imageView.post(new Runnable() {

                    @Override
                    public void run() {
                        Glide
                            .with(Application.getAppContext())
                            .load(imageLocalPath)
                            .into(new ViewTarget<ImageView, GlideDrawable>(imageView) {
                                @Override
                                public void onResourceReady(GlideDrawable drawable, GlideAnimation<? super GlideDrawable> anim) {
                                    imageView.setImageDrawable(drawable);
                                    imageView.invalidate();
                                }
                            });
                    }
                });
            }

        }
    }
}
