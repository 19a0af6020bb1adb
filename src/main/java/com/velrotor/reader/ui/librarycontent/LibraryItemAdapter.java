/*
 * Feeds a RecyclerView with library catalogs, binding each one's cover, title or edition and date,
 * reading progress, download progress and auto-delete lock into a card whose layout depends on
 * whether the catalog has an edition. Blocking work runs in AsyncTasks: finding the cover path,
 * counting undownloaded pages, pausing or starting a download and saving the lock flag. Results
 * that touch a card first compare the holder's stored catalog number, so a recycled card does not
 * get another item's data. Marks for deletion are kept as adapter positions, alongside a library
 * state held by the LibraryActivity that decides whether a tap opens a cover or toggles its mark.
 * The callback listener must be set before any click, delete or mode toggle, because those paths
 * call it without a null check.
 */
package com.velrotor.reader.ui.librarycontent;

import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.parsers.AuthenticateResponse;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.Authenticate;
import com.velrotor.reader.model.network.DownloadInfo;
import com.velrotor.reader.model.network.DownloadManager;
import com.velrotor.reader.ui.LibraryActivity;
import com.velrotor.reader.utilities.DateHelper;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.utilities.UIHelper;
import com.velrotor.reader.utilities.android.ResourcesUtilities;
import com.velrotor.reader.utilities.storage.Storage;
import com.velrotor.reader.view.AspectImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LibraryItemAdapter extends RecyclerView.Adapter<LibraryItemAdapter.LibraryItemViewHolder> {

    private static final String TAG = LibraryItemAdapter.class.getSimpleName();
    /**
     * Receives open, delete and mode-toggle events; stays null until setCallbackListener is
     * called.
     */
    private LibraryCallBackInterface mCallBack;
    /**
     * The adapter's own list; indexes into it are the adapter positions used by the delete marks
     * and by every bind.
     */
    private ArrayList<Catalog> mListOfCatalogs = new ArrayList<>();
    private LibraryActivity mActivity;
    private Storage mStorage;

    /**
     * Positions, not catalogs, marked for deletion. onBindViewHolder reads it to draw the grey
     * overlay and check mark, so changes to it need a matching notify call to show on screen.
     */
    private ArrayList<Integer> mListOfIndexForItemsToDelete = new ArrayList<>();
    /**
     * View type numbers returned by getItemViewType and switched on in onCreateViewHolder.
     */
    private static final int SINGLE_TITLE_TYPE = 1;
    private static final int DOUBLE_TITLE_TYPE = 2;

    public LibraryItemAdapter(List<Catalog> listOfCatalogs, LibraryActivity activity) {
        // Copies the elements, so later adds or removes on the caller's list do not reach the
        // adapter.
        mListOfCatalogs.addAll(listOfCatalogs);
        mActivity = activity;
        mStorage = Storage.getInstance();
    }

    /**
     * Every component interested in receiving callback events need to register in this
     * method.
     *
     * @param callBackListener Activity
     */
    public void setCallbackListener(LibraryCallBackInterface callBackListener) {
        try {
            mCallBack = callBackListener;
        } catch (ClassCastException e) {
            throw new ClassCastException(callBackListener.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public LibraryItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = null;
        // Only the two types produced by getItemViewType arrive here; any other value would leave
        // v null.
        switch (viewType) {
            case SINGLE_TITLE_TYPE:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.library_content_cardview_single_element_title, parent, false);
                break;
            case DOUBLE_TITLE_TYPE:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.library_content_cardview_double_element_title, parent, false);
                break;
        }

        return new LibraryItemViewHolder(v);
    }

    /**
     * For example, a catalog with a non-empty edition gets the two-line card with title and date,
     * while a null or empty edition gets the single-title card.
     */
    @Override
    public int getItemViewType(int position) {
        //Library item at current position
        //if Edition contains a string, the item gets the double title type, else the single title type.
        return mListOfCatalogs.get(position).getEdition() != null
                && mListOfCatalogs.get(position).getEdition().length() > 0 ? DOUBLE_TITLE_TYPE : SINGLE_TITLE_TYPE;
    }

    @Override
    public void onBindViewHolder(final LibraryItemViewHolder holder, final int position) {

        final Catalog catalog = mListOfCatalogs.get(position);

        // Kept on the holder so asynchronous results can check that the holder still shows this
        // catalog before touching its views.
        holder.mCustomer = catalog.getCustomer();
        holder.mCatalog = catalog.getCatalog();

        loadFrontPageImage(holder, catalog);

        // Hides the download bar first; setupDownloadButtons shows it again only for unfinished
        // downloads, so a recycled card never keeps the previous item's bar.
        setupDownloadVisibile(holder, false);

        //We can't start downloading here because of you have to authenticate first,
        //but we can check for download status and display download progress if download is already started.
        setupDownloadButtons(holder, catalog);

        // Read again on every bind, so a changed auto-delete setting shows on cards as they are
        // rebound.
        String days = ReaderPreferenceUtilities.getPreferencesString("auto_delete", Application.getVR().getString(R.string.auto_delete_default_value));

        if (!"0".equals(days)) { // If days = 0 then we never delete anything.
            holder.mAutoDeletePrevention.setVisibility(View.VISIBLE); // We only want the lock if auto deletion is active
            setPreventAutoDeleteIcon(holder, catalog);
        } else {
            holder.mAutoDeletePrevention.setVisibility(View.GONE); // If the auto deletion is not active we don't want to show the lock.

        }

        if (holder.mReadProgressBar != null) {
            // The maximum is the page count, so progress is counted in pages; for example,
            // bookmark page 12 of 48 pages fills a quarter of the bar.
            holder.mReadProgressBar.setMax(catalog.getPages());
            // The bookmark page is set only when positive. Otherwise the read progress is reset to
            // 0 so a recycled holder does not keep the previous item's progress.
            int bookMarkPage = catalog.getBookmark(Catalog.Bookmark.Page);
            if (bookMarkPage > 0) {
                holder.mReadProgressBar.setProgress(bookMarkPage);
            } else {
                holder.mReadProgressBar.setProgress(0);
            }
        }

        // SINGLE TITLE = No Edition
        if (getItemViewType(position) == SINGLE_TITLE_TYPE) {
            holder.mTitle.setText(catalog.getTitle());
        } else {

            // Double-title cards show the edition as the title and the published date, converted
            // from its YYYYMMDD form with the localized format and locale strings.
            holder.mTitle.setText(catalog.getEdition());
            holder.mDate.setText(DateHelper.convertYYYYMMDD2Format(
                    catalog.getPublished(),
                    Application.getVR().getString(R.string.library_date),
                    Application.getVR().getString(R.string.custom_locale)));

        }

        // A new listener is set on every bind and captures this catalog, so a recycled holder
        // always acts on the item it currently shows.
        holder.mFrontPageFeedbackOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In either deleting state, DELETING or LOCKED_DELETING, a tap toggles the mark
                // instead of opening the catalog.
                if (mActivity.getStateOfLibrary() == LibraryActivity.StateOfLibrary.NORMAL) {
                    mCallBack.openSpreadWithTransition(catalog, holder.mFronterPageImageView);
                } else {
                    markSelectedItemForDeleting(holder);
                }
            }
        });

        setupOnLongClickListener(holder);

        preventAutoDeleteOnClick(holder, catalog);

        //We need to mark the drawable in ImageButtons.
        UIHelper.paintDrawableWithAccentColor(holder.mAutoDeletePrevention.getDrawable());
        UIHelper.paintDrawableWithAccentColor(holder.mToggleDownloadButton.getDrawable());


        //If this position is marked as selected, that is already checked for delete.
        if (mListOfIndexForItemsToDelete.contains(position)) {
            // Same look that markSelectedItemForDeleting applies; it has to be redone here because
            // a recycled view may still carry another position's overlay.
            holder.mOverlayForDeleting.setForeground(new ColorDrawable(Application.getVR().getColor(R.color.light_grey_transparent)));
            holder.mCheckMarkImageView.setVisibility(View.VISIBLE);
            holder.mOverlayForDeleting.bringToFront();
            holder.mCheckMarkImageView.bringToFront();
        } else {
            holder.mOverlayForDeleting.setForeground(null);
            holder.mCheckMarkImageView.setVisibility(View.GONE);
        }
    }

    /*
    * Checks the download status and shows the download progress. Without download info the undownloaded
    * pages of the catalog are counted in an AsyncTask.
    */
    public void setupDownloadButtons(final LibraryItemViewHolder holder, final Catalog catalog) {
        // A known download takes the first branch. Without one, the page count decides, and a
        // finished download leaves the bar hidden as set in onBindViewHolder.
        DownloadManager dlManager = new DownloadManager();
        DownloadInfo downloadInfo = dlManager.getDownloadInfo(catalog);

        if (downloadInfo != null) {
            // Only STATUS_RUNNING counts as downloading. Any other unfinished status shows the
            // play icon, so a tap resumes the download.
            holder.mIsDownloading = downloadInfo.mStatus == DownloadInfo.STATUS_RUNNING;
            if (downloadInfo.mStatus != DownloadInfo.STATUS_SUCCESS) {
                // Byte counts are cast to int for the ProgressBar, which takes int maximum and
                // progress values.
                setupDownloadProgress(holder, (int) downloadInfo.mCurrentBytes, (int) downloadInfo.mTotalBytes);
                setupDownloadVisibile(holder, true);
                setupDownloadButton(holder);
            }
        } else {
            // Counting undownloaded pages may block, so it runs off the main thread and only
            // touches the views in onPostExecute.
            AsyncTask<Void, Void, Integer> loadDownloadStatusTask = new AsyncTask<Void, Void, Integer>() {

                @Override
                protected Integer doInBackground(Void... params) {
                    List<Integer> undownloadedPages = catalog.getUndownloadedPages();
                    return undownloadedPages.size();
                }

                @Override
                protected void onPostExecute(Integer undownloadedPages) {
                    if (!isCancelled()) {
                        // Skips the result when the holder was rebound to another catalog in the
                        // meantime, or when every page is present. For example, 40 pages with 10
                        // undownloaded give progress 30 of 40.
                        if (holder.mCatalog == catalog.getCatalog() && undownloadedPages > 0) {
                            int downloadedPages = catalog.getPages() - undownloadedPages;
                            setupDownloadProgress(holder, downloadedPages, catalog.getPages());
                            setupDownloadVisibile(holder, true);
                            setupDownloadButton(holder);
                        }
                    }
                }

            };

            // SERIAL_EXECUTOR runs these page counts one after another instead of in parallel.
            loadDownloadStatusTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }

        // Set even when nothing is shown, so the listener on a recycled button always refers to
        // this catalog.
        setPauseResumeDownloadOnClick(holder, catalog);
    }

    /**
     * Pause icon while downloading, play icon otherwise; the new drawable is then tinted with the
     * accent colour like the other buttons.
     */
    public void setupDownloadButton(LibraryItemViewHolder viewHolder) {
        if (viewHolder.mIsDownloading) {
            viewHolder.mToggleDownloadButton.setImageDrawable(Application.getVR().getDrawable(R.drawable.ic_pause_white));
        } else {
            viewHolder.mToggleDownloadButton.setImageDrawable(Application.getVR().getDrawable(R.drawable.ic_play_arrow_white));
        }
        UIHelper.paintDrawableWithAccentColor(viewHolder.mToggleDownloadButton.getDrawable());
    }

    /**
     * Works for both callers: bytes from DownloadInfo, or pages when counted from the catalog.
     */
    private void setupDownloadProgress(LibraryItemViewHolder holder, int currentBytes, int totalBytes) {
        holder.mDownloadProgressBar.setMax(totalBytes);
        holder.mDownloadProgressBar.setProgress(currentBytes);
    }

    public void setupDownloadVisibile(LibraryItemViewHolder holder, boolean visible) {
        holder.mProgressBarContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void loadFrontPageImage(final LibraryItemViewHolder holder, final Catalog catalog) {

        // Set the aspect ratio on the front page image view
        holder.mFronterPageImageView.setAspectRatio(catalog.getWidth(), catalog.getHeight());

        //Setting image of front page. This may be blocking and we start an AsyncTask.
        AsyncTask<Void, Void, String> loadImageTask = new AsyncTask<Void, Void, String>() {
            // Runs on a pool thread; turns the catalog's thumbnail location for this screen, page
            // 1, into the string Glide loads from.
            @Override
            protected String doInBackground(Void... params) {
                //Getting String of image location. This call may be blocking.
                String fileLocation = catalog.getLocalFileLocation(
                        Screen.getThumbnailIdForScreen(), 1);

                //Returns absolutePath/fileLocation. This is the location for picking up image to glide.
                return Application.getVR().getString(R.string.file_absolute_path, mStorage.getFile(fileLocation).getAbsolutePath());
            }

            @Override
            protected void onPostExecute(final String pathToImage) {
                //Post to image imageview to load image into non-blocking call. when done, we load image into imageview with custom Runnable.
                holder.mFronterPageImageView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Drops the image if the holder now shows another catalog. On API 17 and
                        // later it also skips a destroyed activity, because Glide.with rejects
                        // one; older versions lack isDestroyed.
                        if (holder.mCatalog == catalog.getCatalog()
                                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !mActivity.isDestroyed())) {
                            Glide.with(mActivity).load(pathToImage).override(catalog.getWidth(), catalog.getHeight()).placeholder(R.drawable.card_cover_placeholder).into(holder.mFronterPageImageView);
                        }
                    }
                });
            }
        };

        // THREAD_POOL_EXECUTOR lets several covers resolve in parallel, unlike the serial page
        // counts.
        loadImageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void setupOnLongClickListener(final LibraryItemViewHolder holder) {
        holder.mFrontPageFeedbackOverlay.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press starts selection only from NORMAL; in a deleting state it is
                // consumed and does nothing.
                if (mActivity.getStateOfLibrary() == LibraryActivity.StateOfLibrary.NORMAL) {
                    // false gives the DELETING state, which ends by itself once the last mark is
                    // removed.
                    toggleDeletingModeActive(false);
                    markSelectedItemForDeleting(holder);
                }
                // Returning true consumes the long press, so the click listener does not also fire
                // and undo the mark.
                return true;
            }
        });
    }

    /**
     * This marks that library is in deleting mode.
     * Also it toggle the deleting mode active on top of screen.
     *
     * @param pIsLocked, true if user input requested this deleting mode. False if mode is started from onLongClick.
     */
    public void toggleDeletingModeActive(boolean pIsLocked) {
        // LOCKED_DELETING stays active even when nothing is marked; DELETING is left automatically
        // in markSelectedItemForDeleting.
        mActivity.setStateOfLibrary(pIsLocked ? LibraryActivity.StateOfLibrary.LOCKED_DELETING : LibraryActivity.StateOfLibrary.DELETING);
        // The callback is told the mode is on whichever state was chosen.
        mCallBack.toggleDeletingMode(true);
    }


    /**
     * Collects the marked catalogs by position while the list is still unchanged, then removes
     * them by object, hands them to the callback and returns the library to NORMAL with a full
     * redraw.
     */
    public void deleteSelectedCatalogs(){
        ArrayList<Catalog> listOfCatalogsToDelete= new ArrayList<>();
        Iterator<Integer> iterator=mListOfIndexForItemsToDelete.iterator();
        while(iterator.hasNext()){
            int positionToDelete=iterator.next();
            // Still valid because nothing is removed from mListOfCatalogs until the next loop.
            Catalog catalog=mListOfCatalogs.get(positionToDelete);
            listOfCatalogsToDelete.add(catalog);
            iterator.remove();
            // Each marked position is cleared from the mark list as it is reported removed.
            notifyItemRemoved(positionToDelete);
        }
        Iterator<Catalog> catalogIterator=listOfCatalogsToDelete.iterator();
        while(catalogIterator.hasNext()){
            Catalog catalog=catalogIterator.next();
            // Removing by object after collecting keeps the index lookups above correct;
            // List.remove(Object) drops the first element that equals it.
            mListOfCatalogs.remove(catalog);
        }

        // Receives only the catalogs taken out of this adapter; any other handling of them is up
        // to the callback.
        mCallBack.deleteListOfSelectedCatalogs(listOfCatalogsToDelete);
        mListOfIndexForItemsToDelete = new ArrayList<>();
        mActivity.setStateOfLibrary(LibraryActivity.StateOfLibrary.NORMAL); //We now need to set state to normal
        mCallBack.toggleDeletingMode(false);
        // The redraw rebinds every card against the shortened list and the empty mark list.
        notifyDataSetChanged();
    }

    public void selectAllItems() {
        for (int i = 0; i < mListOfCatalogs.size(); i++) {
            // Skips positions already marked and catalogs with auto-delete prevention, so
            // protected catalogs are not selected here. The library state is left unchanged.
            if(!mListOfIndexForItemsToDelete.contains(i) && !mListOfCatalogs.get(i).getAutoDeletePrevention())
                mListOfIndexForItemsToDelete.add(i);
        }

        notifyDataSetChanged();
    }

    public void resetAllViewItemsToNormalState() {
        // Swaps in an empty list before notifying, so each rebind sees no marks and clears the
        // overlay.
        ArrayList<Integer> listOfPositions = mListOfIndexForItemsToDelete;
        mListOfIndexForItemsToDelete = new ArrayList<>();
        // Sets the state only; the callback's toggleDeletingMode is not called here.
        mActivity.setStateOfLibrary(LibraryActivity.StateOfLibrary.NORMAL); //We now need to set state to normal

        for (Integer position : listOfPositions) {
            // Only positions that were marked are rebound, rather than the whole list.
            notifyItemChanged(position);
        }
    }

    private void markSelectedItemForDeleting(LibraryItemViewHolder holder) {
        // Decides by the holder's current adapter position, so a second tap on the same card
        // removes its mark.
        boolean markedForDeleting = mListOfIndexForItemsToDelete.contains(holder.getAdapterPosition());
        if (!markedForDeleting) {
            //Mark cover foreground grey, check-mark on and add position to the list for later deleting.
            holder.mOverlayForDeleting.setForeground(new ColorDrawable(Application.getVR().getColor(R.color.light_grey_transparent)));
            holder.mCheckMarkImageView.setVisibility(View.VISIBLE);
            //These need to be brought to front in order to be always visible after fading out.
            holder.mOverlayForDeleting.bringToFront();
            holder.mCheckMarkImageView.bringToFront();
            mListOfIndexForItemsToDelete.add(holder.getAdapterPosition());

        } else {
            //Unmark: Remove overlay, check-mark off and remove position in the list for deleting.
            holder.mOverlayForDeleting.setForeground(null);
            holder.mCheckMarkImageView.setVisibility(View.GONE);
            // Integer.valueOf makes this remove(Object), removing the position value rather than
            // the element at that index.
            mListOfIndexForItemsToDelete.remove(Integer.valueOf(holder.getAdapterPosition()));

        }

        if (mListOfIndexForItemsToDelete.size() == 0) {
            // Only the DELETING state ends itself when the last mark goes; LOCKED_DELETING stays
            // active until ended elsewhere.
            if (mActivity.getStateOfLibrary() == LibraryActivity.StateOfLibrary.DELETING) {
                //If list is 0 in size we can exit delete mode.
                mActivity.toggleDeletingMode(false);
                //And reset all items that has been marked for delete.
                resetAllViewItemsToNormalState();
            }
        }
    }

    public ArrayList<Integer> getListOfPositionsToRestoreDeletingState() {
        // Returns the adapter's own list, not a copy, so the caller sees and can change the live
        // marks.
        return mListOfIndexForItemsToDelete;
    }

    public void restoreDeleteStatePositions(ArrayList<Integer> listOfPositions, LibraryActivity.StateOfLibrary stateOfLibrary) {
        // Stores the given list itself and does not notify, so restored marks show only when cards
        // are next bound.
        mListOfIndexForItemsToDelete = listOfPositions;
        mActivity.setStateOfLibrary(stateOfLibrary);
    }

    /**
     * The click reads holder.mIsDownloading at that moment to choose between pausing and starting
     * or resuming.
     */
    private void setPauseResumeDownloadOnClick(final LibraryItemViewHolder holder, final Catalog catalog) {
        holder.mToggleDownloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AsyncTask<Void, Void, Boolean> downloadingTask = new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... params) {
                        //Return true if we succeed to pause download or start/resume.
                        Boolean result;
                        // Pausing is treated as always succeeding; only resumeOrStartDownload can
                        // report failure.
                        if (holder.mIsDownloading) {
                            DownloadManager dlManager = new DownloadManager();
                            dlManager.pauseDownload(catalog);
                            result = true;
                        } else {
                            result = resumeOrStartDownload(catalog);
                        }
                        return result;
                    }

                    @Override
                    protected void onPostExecute(Boolean success) {
                        if (success) {
                            // Flips the flag only after success, then updates the icon to match.
                            holder.mIsDownloading = !holder.mIsDownloading ? true : false;
                            setupDownloadButton(holder);
                        } else {
                            // On failure the flag and icon stay as they were, and a short toast
                            // tells the user.
                            String errorDownloading = ResourcesUtilities.getStringWithDefaultPublicationTerm(R.string.error_downloading);
                            Toast.makeText(holder.mToggleDownloadButton.getContext(), errorDownloading, Toast.LENGTH_SHORT).show();
                        }
                    }
                };
                downloadingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
    }

    @NonNull
    private Boolean resumeOrStartDownload(Catalog catalog) {
        Boolean resumeOrStart;
        DownloadManager dlManager = new DownloadManager();
        DownloadInfo downloadInfo = dlManager.getDownloadInfo(catalog);

        // No download record or a finished one needs fresh authentication and a new download; an
        // error in the response or a null response gives false.
        if (downloadInfo == null || downloadInfo.mStatus == DownloadInfo.STATUS_SUCCESS) {
            try {
                AuthenticateResponse authResponse = Authenticate.authenticate(catalog);
                if (authResponse == null || authResponse.getError() != null) {
                    resumeOrStart = false;
                } else {
                    resumeOrStart = dlManager.startDownload(catalog, authResponse);
                }
            } catch (IOException e) {
                // An IOException from authentication is logged and reported as false instead of
                // being thrown out of the task.
                L.e(TAG, e.getMessage(), e);
                resumeOrStart = false;
            }
        } else {
            // An unfinished download record is resumed without authenticating again.
            resumeOrStart = dlManager.resumeDownload(catalog);
        }

        return resumeOrStart;
    }

    private void preventAutoDeleteOnClick(final LibraryItemViewHolder holder, final Catalog catalog) {
        holder.mAutoDeletePrevention.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Flips the model flag before saving, so the saved row holds the new value. If the
                // save fails the icon stays as it was, but the model flag remains flipped.
                catalog.setAutoDeletePrevention(!catalog.getAutoDeletePrevention());
                AsyncTask<Void, Void, Boolean> asyncTask = new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... params) {

                        return DatabaseHelper.getDatabaseHelper().updateCatalogPreventAutoDeleteState(catalog);
                    }

                    @Override
                    protected void onPostExecute(Boolean didDatabaseUpdate) {
                        super.onPostExecute(didDatabaseUpdate);
                        if (didDatabaseUpdate) {
                            setPreventAutoDeleteIcon(holder, catalog);
                            // The toast appears only when the catalog has just become protected,
                            // not when protection is removed.
                            if (catalog.getAutoDeletePrevention()) { //If catalog is now a protected one
                                Toast.makeText(v.getContext(), R.string.autoDeletePrevented, Toast.LENGTH_SHORT).show();

                            }
                        }
                    }
                };

                asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

        });

    }


    /**
     * Closed lock when the catalog is protected from auto-delete, open lock otherwise, tinted with
     * the accent colour.
     */
    private void setPreventAutoDeleteIcon(LibraryItemViewHolder holder, Catalog catalog) {
        holder.mAutoDeletePrevention.setImageDrawable(
                catalog.getAutoDeletePrevention() ? Application.getVR().getDrawable(R.drawable.ic_lock_white)
                        : Application.getVR().getDrawable(R.drawable.ic_lock_open_white));
        UIHelper.paintDrawableWithAccentColor(holder.mAutoDeletePrevention.getDrawable());
    }

    @Override
    public int getItemCount() {
        return mListOfCatalogs.size();
    }

    /**
     * Caches one card's views once per inflated layout, plus the identity and download state of
     * the catalog bound to it.
     */
    public static class LibraryItemViewHolder extends RecyclerView.ViewHolder {

        private AspectImageView mFronterPageImageView;
        private ProgressBar mReadProgressBar;
        private ImageView mCheckMarkImageView;
        private ImageButton mToggleDownloadButton;
        private ImageButton mAutoDeletePrevention;
        private TextView mTitle;
        private TextView mDate;
        private ProgressBar mDownloadProgressBar;
        private FrameLayout mFrontPageFeedbackOverlay;
        private FrameLayout mOverlayForDeleting;
        private LinearLayout mImageButtonContainer;
        private RelativeLayout mProgressBarContainer;

        /**
         * Customer and catalog number of the bound item; mCatalog is what the asynchronous results
         * compare against.
         */
        private String mCustomer;
        private int mCatalog;
        /**
         * Drives the pause or play icon and the pause-or-resume choice; it is updated when
         * downloads are set up and after a successful toggle.
         */
        private boolean mIsDownloading = false;

        /**
         * Both layouts are looked up with the same ids, so every field is filled by findViewById
         * from whichever layout was inflated.
         */
        public LibraryItemViewHolder(View itemView) {
            super(itemView);

            mFronterPageImageView = (AspectImageView) itemView.findViewById(R.id.library_item_frontpage);
            mReadProgressBar = (ProgressBar) itemView.findViewById(R.id.library_read_progress_bar);
            mCheckMarkImageView = (ImageView) itemView.findViewById(R.id.library_selected_drawable_for_delete);
            mToggleDownloadButton = (ImageButton) itemView.findViewById(R.id.library_toggle_download_status);
            mAutoDeletePrevention = (ImageButton) itemView.findViewById(R.id.library_auto_delete_prevention);
            mTitle = (TextView) itemView.findViewById(R.id.library_item_title);
            mDate = (TextView) itemView.findViewById(R.id.library_item_date);
            mDownloadProgressBar = (ProgressBar) itemView.findViewById(R.id.library_download_progress_bar);
            mFrontPageFeedbackOverlay = (FrameLayout) itemView.findViewById(R.id.library_item_frontpage_feedback_overlay);
            mOverlayForDeleting = (FrameLayout) itemView.findViewById(R.id.overlay_for_displaying_selected_to_delete);
            mImageButtonContainer = (LinearLayout) itemView.findViewById(R.id.library_image_button_container);
            mProgressBarContainer = (RelativeLayout) itemView.findViewById(R.id.library_download_progress_container);
        }

        public String getCustomer() {
            return mCustomer;
        }

        public int getCatalog() {
            return mCatalog;
        }

        public ProgressBar getDownloadProgressBar() {
            return mDownloadProgressBar;
        }

        public LinearLayout getImageButtonContainer() {
            return mImageButtonContainer;
        }

        public RelativeLayout getProgressBarContainer() {
            return mProgressBarContainer;
        }

        /**
         * Lets other code set the download state that setupDownloadButton reads to pick its icon.
         */
        public void setIsDownloading(boolean pIsDownloading) {
            mIsDownloading = pIsDownloading;
        }
    }

    /**
     * Events the adapter hands to its owner: opening a catalog with a shared cover view, deleting
     * the removed catalogs, and switching deleting mode on or off.
     */
    public interface LibraryCallBackInterface {
        void openSpreadWithTransition(Catalog catalog, ImageView sharedImageView);

        void deleteListOfSelectedCatalogs(ArrayList<Catalog> listOfCatalogsToDelete);

        void toggleDeletingMode(boolean isActive);
    }
}
