/*
 * Shows article search results as clickable cards in a RecyclerView, grouped under sticky headers
 * keyed by catalog number. The result list is replaced wholesale by updateSearchResults or
 * removeSearchResultsFromView, and each replacement rebinds every row. onBindViewHolder fills a
 * card from one article: it loads the article's first landscape, square or portrait image from
 * local storage with Glide, and converts its HTML content to text on a serial AsyncTask. A tap on
 * a card starts DynamicArticleActivity with the whole current list and the tapped article's
 * reference.
 */
package com.velrotor.reader.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.ViewTarget;
import com.velrotor.reader.Application;
import com.velrotor.reader.DynamicArticleActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Image;
import com.velrotor.reader.ui.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.utilities.storage.Storage;

import java.io.File;
import java.util.ArrayList;

public class LibraryCardSearchAdapter extends RecyclerView.Adapter<LibraryCardSearchAdapter.LibrarySearchViewHolder> implements StickyRecyclerHeadersAdapter<LibraryCardSearchAdapter.LibrarySearchHeaderViewHolder> {

    /**
     * Holds the one title view of the header drawn above a group of articles that share a catalog
     * number.
     */
    public static class LibrarySearchHeaderViewHolder extends RecyclerView.ViewHolder{
        private TextView mCatalogTitleTextView;
        public LibrarySearchHeaderViewHolder(View itemView) {
            super(itemView);
            mCatalogTitleTextView = (TextView) itemView.findViewById(R.id.library_search_heder_text_view);
        }
    }

    /**
     * Caches a card's child views. Binding null-checks the image, subtitle and content views, so a
     * layout may leave those out; headline, catalog title and card view are used unchecked.
     */
    public static class LibrarySearchViewHolder extends RecyclerView.ViewHolder {
        private ImageView mImageView;
        private TextView mHeadlineTextView;
        private TextView mContentTextView;
        private TextView mSubTitleTextView;
        private TextView mCatalogTitleTextView;
        private CardView mCardView;

        public LibrarySearchViewHolder(View itemView) {
            super(itemView);
            mImageView = (ImageView) itemView.findViewById(R.id.library_search_image);
            mHeadlineTextView = (TextView) itemView.findViewById(R.id.library_search_headline);
            mContentTextView = (TextView) itemView.findViewById(R.id.library_content_text);
            mSubTitleTextView = (TextView) itemView.findViewById(R.id.library_subtitle_text);
            mCatalogTitleTextView = (TextView) itemView.findViewById(R.id.library_catalog_title);
            mCardView = (CardView) itemView.findViewById(R.id.library_search_card);
        }
    }

    /**
     * Set around the startActivity call in the card click listener; a click that finds it true
     * starts nothing.
     */
    private boolean mIsLaunchingActivity =  false;
    /**
     * The list on screen. It is replaced, never edited in place, and the click listener passes it
     * whole to the article screen.
     */
    public ArrayList<Article> mArticles = new ArrayList<>();
    public Activity mActivity;

    public LibraryCardSearchAdapter(ArrayList<Article> articles, Activity activity){
        super();
        mActivity = activity;
        mArticles = articles;
    }

    /**
     * Stores the caller's list reference without copying it, so later changes the caller makes to
     * that list show up here on the next rebind.
     */
    public void updateSearchResults(ArrayList<Article> mapOfArticlesFound) {
        mArticles = mapOfArticlesFound;
        notifyDataSetChanged();
    }

    /**
     * Assigns a new empty list instead of clearing the current one, so a list that came in through
     * updateSearchResults is left untouched for its owner.
     */
    public void removeSearchResultsFromView() {
         mArticles = new ArrayList<>();
         notifyDataSetChanged();
    }

    @Override
    public LibrarySearchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view to the parent itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.library_search_card_layout, parent, false);
        LibrarySearchViewHolder viewHolder = new LibrarySearchViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(LibrarySearchViewHolder holder, int position) {
        final Article article = this.mArticles.get(position);
        holder.mHeadlineTextView.setText(article.getTitle());
        holder.mCatalogTitleTextView.setText(article.getCatalog().getFormattedTitle());
        // The image view is hidden when the article has no images, so a recycled card does not
        // keep showing the previous article's picture.
        if (holder.mImageView != null) {
            if (article.getImages().size() > 0) {
                fetchImageToImageView(article, holder.mImageView);
                holder.mImageView.setVisibility(View.VISIBLE);
            } else {
                holder.mImageView.setVisibility(View.GONE);
            }
        }
        if (holder.mSubTitleTextView != null) {
            String subTitle = article.getSubtitle();
            // A null or empty subtitle hides the view instead of showing a blank line.
            if(subTitle != null && subTitle.length() > 0){
                holder.mSubTitleTextView.setText(article.getSubtitle());
                holder.mSubTitleTextView.setVisibility(View.VISIBLE);
            } else {
                holder.mSubTitleTextView.setVisibility(View.GONE);
            }
        }
        if (holder.mContentTextView != null) {
            // The text arrives later from a background task, so a recycled card can briefly show
            // the previous article's content.
            convertAndSetText(holder.mContentTextView,article.getRawContent());
        }

        // A new listener is set on every bind and captures this position's article, so a recycled
        // card opens the article it now shows.
        holder.mCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mIsLaunchingActivity) {
                    mIsLaunchingActivity = true;

                    Intent intent = new Intent(mActivity, DynamicArticleActivity.class);
                    intent.putExtra("extra_customer", article.getCustomer());
                    intent.putExtra("extra_catalog_id", article.getCatalogNumber());
                    intent.putExtra("extra_type", 1);
                    // ArrayList is Serializable, so the list travels as a Serializable extra, and
                    // every Article in it must serialize when the intent is sent.
                    intent.putExtra("extra_articles", mArticles);
                    intent.putExtra("extra_article_ref", article.getRefID());
                    intent.putExtra("extra_from_teaser_or_library", true);
                    mActivity.startActivity(intent);
                    mIsLaunchingActivity = false;
                }
            }
        });   
    }

    /**
     * Picks the first landscape image, then the first square one, then the first portrait one. The
     * chosen image's URL for this screen size is mapped to a storage location, resolved to a local
     * file and formatted into a path string for Glide.
     */
    private void fetchImageToImageView(final Article article, final ImageView imageView) {
        if (imageView != null && article.getImages().size() > 0 && article.getImages().get(0) != null) {
            Image img = null;
            if (article.getLandscapeImages() != null && article.getLandscapeImages().size() > 0) {
                img = article.getLandscapeImages().get(0);
            }
            if (img == null) {
                if (article.getSquareImages() != null && article.getSquareImages().size() > 0) {
                    img = article.getSquareImages().get(0);
                }
            }
            if (img == null) {
                if (article.getPortraitImages() != null && article.getPortraitImages().size() > 0) {
                    img = article.getPortraitImages().get(0);
                }
            }
            String filePath = img.getImageURL(Screen.isBigScreen());
            String FilepathWithoutName = img.getImageLocation(filePath);
            File file = Storage.getInstance().getFile(FilepathWithoutName);
            // The file's absolute path is inserted into a string resource format, and the
            // formatted result is what Glide loads.
            final String imageLocalPath = Application.getVR().getString(R.string.file_absolute_path, file.getAbsolutePath());

            if (imageLocalPath != null){
                // Posting runs the load on the main thread once the current bind has returned.
                imageView.post(new Runnable() {
                    @Override
                    public void run() {

                        // Uses the application context, so the load is not tied to this view's
                        // lifecycle; the view target cancels an earlier article's load into a
                        // recycled view.
                        Glide.with(Application.getAppContext())
                                .load(imageLocalPath)
                                .into(new ViewTarget<ImageView, GlideDrawable>(imageView) {
                                    @Override
                                    public void onResourceReady(GlideDrawable glideDrawable, GlideAnimation<? super GlideDrawable> glideAnimation) {
                                        // The drawable is set by hand and the view invalidated so
                                        // the image appears as soon as Glide delivers it.
                                        imageView.setImageDrawable(glideDrawable);
                                        imageView.invalidate();
                                    }
                                });
                    }
                });
            }
        }
    }
    private void convertAndSetText(final TextView textView, final String htmlContent) {
        // Converts the HTML off the main thread, then sets the result on the text view.
        new AsyncTask<Void, Void, Spanned>() {

            // Runs on a background thread, so parsing a large HTML body does not stall scrolling.
            protected Spanned doInBackground(Void... params) {
                return Html.fromHtml(htmlContent);
            }

            // Runs on the main thread, which makes it safe to touch the text view here.
            protected void onPostExecute(Spanned result) {
                int MAX_TEXT_LENGTH = 1200;
                if (result.length() > MAX_TEXT_LENGTH) {
                    // Text longer than the cap is cut to its first MAX_TEXT_LENGTH - 1 characters:
                    // a 1500-character result keeps characters 0 to 1198, which is 1199 in all.
                    result = (Spanned) result.subSequence(0, MAX_TEXT_LENGTH - 1);
                }

                // A view not laid out yet, or gone, has no height: its layout's fixed height counts
                int viewHeight = Math.max(textView.getHeight(), textView.getLayoutParams().height);
                int lineHeight = textView.getLineHeight();
                // Fits the text to the view's height: a 300 px view with 40 px lines gives 7 lines.
                int maxLines = viewHeight / lineHeight;
                // Hidden when no full line fits; a text equal to what is already shown is kept.
                if (maxLines > 0) {
                    textView.setVisibility(View.VISIBLE);
                    textView.setMaxLines(maxLines);
                    if (!textView.getText().equals(result)) {
                        textView.setText(result);
                    }
                } else {
                    textView.setVisibility(View.GONE);
                }
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    @Override
    public long getHeaderId(int i) {
        // Articles with the same catalog number get the same header id, which is how they are
        // grouped under one header.
        return this.mArticles.get(i).getCatalogNumber();
    }

    @Override
    public LibrarySearchHeaderViewHolder onCreateHeaderViewHolder(ViewGroup viewGroup) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.library_search_header_layout, viewGroup, false);
        return new LibrarySearchHeaderViewHolder(view);
    }

    @Override
    public void onBindHeaderViewHolder(LibrarySearchHeaderViewHolder viewHolder, int i) {
        Article article = this.mArticles.get(i);
        // The header shows the same formatted catalog title as the card line of the article at
        // that position.
        viewHolder.mCatalogTitleTextView.setText(article.getCatalog().getFormattedTitle());
    }

    @Override
    public int getItemCount() {
        // Returns zero after removeSearchResultsFromView, so the list and its headers disappear.
        return this.mArticles.size();
    }
}
