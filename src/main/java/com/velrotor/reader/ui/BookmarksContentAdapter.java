/*
 * Shows the user's bookmarked articles as cards in a RecyclerView, with card contents filled in by
 * BookmarkCardHelper, and lets the user delete, undo and open them. reloadData syncs bookmarks
 * first, then reads and sorts them off the UI thread before swapping them into
 * mBookmarkedArticles. Deletions only leave the visible list at first and are stacked in
 * mDeletedBookmarks, so undoDeletion can pop them back in reverse order. The stack is committed
 * through BookmarkUtility only when executeDeletion runs. The stack is locked by both the click
 * handler and the background commit.
 */
package com.velrotor.reader.ui;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrotor.reader.Application;
import com.velrotor.reader.DynamicArticleActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.fragments.content.DataSynced;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.utilities.AbstractTracker;
import com.velrotor.reader.utilities.BookmarkUtility;
import com.velrotor.reader.utilities.TrackingUtilities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BookmarksContentAdapter extends RecyclerView.Adapter<BookmarksContentAdapter.ViewHolder> {

    private final static String TAG = BookmarksContentAdapter.class.getSimpleName();

    private final BookmarksActivity mActivity;
    /**
     * Backing list for positions, item ids and counts; replaced in place, never reassigned, so
     * listeners and the open-article intent always read the current contents.
     */
    private final List<Article> mBookmarkedArticles = new ArrayList<Article>();
    private final BookmarkCardHelper mCardHelper;
    /**
     * Stack of (former position, article) pairs awaiting commit; the last entry is the most recent
     * deletion.
     */
    private final List<Pair<Integer, Article>> mDeletedBookmarks = new ArrayList<Pair<Integer, Article>>();
    private boolean mIsActivityStarting = false;

    public BookmarksContentAdapter(BookmarksActivity activity) {
        mActivity = activity;
        mCardHelper = new BookmarkCardHelper();
        // Stable ids come from getItemId, so article ids must be unique within the bookmark list.
        setHasStableIds(true);
    }

    /**
     * The listener captures the article rather than a position, so it finds the article's current
     * index at click time even after earlier removals or insertions have shifted positions.
     */
    protected View.OnClickListener getDeleteBookmarkOnClickListener(final Article article) {
        return new View.OnClickListener() {
            public void onClick(View v) {
                if (article != null) {
                    synchronized (mDeletedBookmarks) {
                        // get position of article that is to be deleted
                        int positionToDelete = mBookmarkedArticles.indexOf(article);

                        // indexOf relies on Article.equals; an article already removed, for
                        // example by a second tap, yields -1 and the click does nothing.
                        if (positionToDelete >= 0) {
                            // Remember the article that has been deleted so it can be undeleted
                            Article articleDeleted = mBookmarkedArticles.remove(positionToDelete);
                            // The position is stored as it was at removal time. Deleting C (index
                            // 2) then A (index 0) from [A,B,C] leaves [B] and the stack
                            // [(2,C),(0,A)].
                            mDeletedBookmarks.add(new Pair(positionToDelete, articleDeleted));

                            // We must notify the adapter that the dataset has changed
                            notifyItemRemoved(positionToDelete);

                            // Make the activity show the undoe-delete button
                            mActivity.bookmarksDeleted(mDeletedBookmarks.size());

                            // Make the empty state text view visible if no more bookmarks
                            if(mBookmarkedArticles.size() == 0){
                                // Fades the empty-state layout in from alpha 0 to 1 over 2000 ms
                                // instead of showing it at once.
                                mActivity.findViewById(R.id.bookmarks_empty_state_layout).setAlpha(0);
                                mActivity.findViewById(R.id.bookmarks_empty_state_layout).setVisibility(View.VISIBLE);
                                ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);
                                valueAnimator.setDuration(2000);
                                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                    @Override
                                    public void onAnimationUpdate(ValueAnimator animation) {
                                        mActivity.findViewById(R.id.bookmarks_empty_state_layout).setAlpha((Float)animation.getAnimatedValue());
                                    }
                                });
                                valueAnimator.start();
                            }
                        }
                    }
                }
            }
        };
    }

    /**
     * Pops the latest deletion and reinserts it, returning the index used, or -1 when nothing was
     * pending. With the stack [(2,C),(0,A)] and list [B], the first call inserts A at 0, giving
     * [A,B]. The second call inserts C at 2, giving [A,B,C].
     */
    public int undoDeletion() {
        // Make sure the empty state view is hidden, for obvious reasons
        mActivity.findViewById(R.id.bookmarks_empty_state_layout).setVisibility(View.GONE);

        // Read out the last item to be deleted from internal model
        int artIndex = -1, deletedBookmarksCount = mDeletedBookmarks.size();
        // With an empty stack the list is left unchanged and the activity is still told the count
        // (0).
        if(deletedBookmarksCount > 0) {
            Pair<Integer, Article> articleAndPosition = mDeletedBookmarks.remove(deletedBookmarksCount-1);

            // Reinsert article at correct position
            if(articleAndPosition.first <= mBookmarkedArticles.size()) {
                artIndex = articleAndPosition.first;
            } else {
                // This might happen if the position of the article to reinsert is higher than the size
                // of the list. For instance if we delete all articles in the list it will, even though
                // we reinsert starting with the last element, have an index of 0 in the last iteration
                artIndex = mBookmarkedArticles.size();
            }
            mBookmarkedArticles.add(artIndex, articleAndPosition.second);
            notifyItemInserted(artIndex);
            // Reports the remaining pending count so the activity can update its undo control.
            mActivity.bookmarksDeleted(mDeletedBookmarks.size());
        } else {
            // Make suer the activity hides the undo button by calling this, size is already 0
            mActivity.bookmarksDeleted(mDeletedBookmarks.size());
        }
        return artIndex;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the card itself.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.bookmarks_card_layout, parent, false);

        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Called only for positions below getItemCount, so the get is within range.
        final Article article = mBookmarkedArticles.get(position);

        // - replace the contents of the view with that element
        mCardHelper.setupCardView(article,
                holder,
                getBookmarkOnClickListener(article),
                getDeleteBookmarkOnClickListener(article)
        );
    }

    private View.OnClickListener getBookmarkOnClickListener(final Article article) {
        return new View.OnClickListener() {
            public void onClick(View v) {
                // The flag blocks a second launch only while this handler is running, because it
                // is cleared right after startActivity returns.
                if (article != null && mIsActivityStarting == false) {
                    mIsActivityStarting = true;

                    Intent intent = new Intent(v.getContext(), DynamicArticleActivity.class);
                    intent.putExtra("extra_customer", article.getCustomer());
                    intent.putExtra("extra_catalog_id", article.getCatalogNumber());
                    intent.putExtra("extra_type", 1);
                    intent.putExtra("extra_article_ref", article.getRefID());
                    // The whole current list is sent so the opened screen can page through the
                    // same bookmarks; the cast works because the backing list is an ArrayList.
                    intent.putExtra("extra_articles", (Serializable)mBookmarkedArticles);
                    intent.putExtra("extra_bookmark", true);

                    TrackingUtilities.getTracker().trackBookmarkedArticleOpened(article.getCatalog(), article, AbstractTracker.Type.Article, "cloud");
                    v.getContext().startActivity(intent);

                    mIsActivityStarting = false;
                }
            }
        };
    }

    /**
     * Returns the article id as the stable item id for a given position
     */
    @Override
    public long getItemId(int position) {
        // Must match the article at the same position in mBookmarkedArticles, or stable-id
        // animations will pair the wrong views.
        return mBookmarkedArticles.get(position).getArticleID();
    }

    @Override
    public int getItemCount() {
        return mBookmarkedArticles.size();
    }

    /**
     * Looks up each card's child views once per inflated layout so binding can reuse them.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public CardView mCardView;
        public ImageView mImageView;
        public TextView mHeadlineTextView;
        public TextView mSubTitleTextView;
        public TextView mContentTextView;
        public TextView mCatalogTitleTextView;
        public ImageButton mImageButton;

        public ViewHolder(View v) {
            super(v);
            mCardView = (CardView) v.findViewById(R.id.bookmark_card);
            mImageView = (ImageView) v.findViewById(R.id.bookmark_image);
            mHeadlineTextView = (TextView) v.findViewById(R.id.bookmark_headline);
            mSubTitleTextView = (TextView) v.findViewById(R.id.bookmark_subtitle_text);
            mContentTextView = (TextView) v.findViewById(R.id.bookmark_content_text);
            mCatalogTitleTextView = (TextView) v.findViewById(R.id.bookmark_catalog_title);
            mImageButton = (ImageButton) v.findViewById(R.id.bookmark_button);
        }
    }

    /**
     * Method to reload and sort data
     */
    public void reloadData() {
        // A new task is built on each call because an AsyncTask instance can only be executed
        // once.
        AsyncTask<Void, Void, List<Article>> getBookmarksTask =
                new AsyncTask<Void, Void, List<Article>>() {
                    @Override
                    protected List<Article> doInBackground(Void ... params) {
                        List<Article> articles = DatabaseHelper.getDatabaseHelper().getBookmarkedArticles();
                        // Sorts by catalog number descending, then page ascending. Articles at
                        // (5,p3), (7,p1) and (5,p1) end up ordered (7,p1), (5,p1), (5,p3). A null
                        // on either side compares as equal.
                        Collections.sort(articles, new Comparator<Article>() {
                            public int compare(Article article1, Article article2) {
                                if (article1 == null || article2 == null) {
                                    return 0;
                                }
                                // Check on catalog number first
                                if (article1.getCatalogNumber() != article2.getCatalogNumber()) {
                                    // Later published catalogs first
                                    return article2.getCatalogNumber() - article1.getCatalogNumber();
                                } else {
                                    // Within catalog, first pages first
                                    return article1.getPage() - article2.getPage();
                                }
                            }
                        });
                        return articles;
                    }

                    // Runs on the UI thread, so touching the adapter list and views here is
                    // allowed.
                    @Override
                    protected void onPostExecute(List<Article> articles) {
                        // Only update the dataset if it has actually changed
                        if (!mBookmarkedArticles.equals(articles)) {
                            mBookmarkedArticles.clear();
                            mBookmarkedArticles.addAll(articles);
                            notifyDataSetChanged();
                        }
                        // The empty state is set from the list size every time, even when the data
                        // did not change.
                        mActivity.findViewById(R.id.bookmarks_empty_state_layout).setVisibility(mBookmarkedArticles.size() == 0 ? View.VISIBLE : View.GONE);
                        // Ends the loading indicator the activity shows while the reload runs.
                        mActivity.setSpinnerState(false);
                    }
                };
        // The database is read only after the sync callback fires. The success flag is ignored, so
        // local data is shown even when the sync fails.
        BookmarkUtility.syncBookmarksAndArticleContent(new DataSynced() {
            @Override
            public void syncDone(boolean success) {
                getBookmarksTask.execute();
            }
        });
    }

    /**
     * Commits all pending deletions. After it runs, undoDeletion has nothing left to restore.
     */
    public void executeDeletion() {
        if(mDeletedBookmarks.size() > 0 ) {
            // Persist the deleted bookmarks asynchronously
            AsyncTask<Void, Void, Void> deleteBookmarksTask =
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            // Holding the lock for the whole loop makes delete clicks on the UI
                            // thread wait until the batch is committed and cleared.
                            synchronized (mDeletedBookmarks) {
                                for (int i = 0; i < mDeletedBookmarks.size(); i++) {
                                    Pair<Integer, Article> articlePair = mDeletedBookmarks.get(i);
                                    // Each pending article is passed to
                                    // BookmarkUtility.bookmarkArticle with the application
                                    // context, since this runs off the UI thread and outside the
                                    // activity.
                                    BookmarkUtility.bookmarkArticle(Application.getAppContext(), articlePair.second);
                                }
                                // Clearing inside the same lock means no pending entry can be
                                // added between the last commit and the clear.
                                mDeletedBookmarks.clear();
                            }
                            return null;
                        }
                    };

            deleteBookmarksTask.execute();
        }
    }
}
