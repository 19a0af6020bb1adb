package com.velrotor.reader.view;

import android.os.AsyncTask;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.velrotor.reader.ArchiveSearchActivity;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.ui.KioskActivity;
import com.velrotor.reader.utilities.DebugPrefsUtil;
import com.velrotor.reader.utilities.Screen;

import java.util.ArrayList;

public abstract class EndlessScrollListenerWithMaxDate extends RecyclerView.OnScrollListener  {

    private final String TAG = EndlessScrollListenerWithMaxDate.class.getSimpleName();

    //mKioskActivity is the parent activity from the this custom The RecycleView
    private KioskActivity mKioskActivity;
    private boolean woringThreadRunning = false;
    int visibleThreshold = Screen.isBigScreen() ? 4 : 2;

    private LinearLayoutManager mLinearLayoutManager;

    //Variables only for the endless scroll
    int firstVisibleItem;
    int visibleItemCount;
    int itemCountInTheList;
    int mPreviousTotalAmountOfItems;

    private ArrayList<Provisional> mListOfProvisionals = new ArrayList<Provisional>();
    private String mMinDate = "1970-01-01";

    /**
     * The list must be non-empty: the first element's customer and folder select the oldest-date
     * lookup, so an empty list throws here.
     */
    public EndlessScrollListenerWithMaxDate(LinearLayoutManager linearLayoutManager, ArrayList<Provisional> arrayListMagazine) {
        this.mLinearLayoutManager = linearLayoutManager;
        this.mListOfProvisionals = arrayListMagazine;

        if (mListOfProvisionals.isEmpty()) {
            // Nothing is listed yet, so there is no customer to look the oldest date up for.
            return;
        }

        String folderId;

        if (DebugPrefsUtil.isArchiveShowsProvisionalsFromAllFoldersEnabled()){
            //Set the folderID to empty if you want publications from all folderID
            folderId = "";
        }else{
            folderId = mListOfProvisionals.get(0).getFolderId();
        }

        // Until the lookup finishes, mMinDate keeps its initial value, so an early scroll can
        // never match it and always asks for more.
        ArchiveSearchActivity.GetOldNewestDateFromCustomer getOldDate = new ArchiveSearchActivity.GetOldNewestDateFromCustomer(mListOfProvisionals.get(0).getCustomer(), folderId, ArchiveSearchActivity.GetOldNewestDateFromCustomer.DateFormatFromStructure.OLDEST_DATE){

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // Runs on the UI thread after the background lookup, the same thread that reads
                // mMinDate in onScrolled.
                mMinDate = result;
            }
        };

        // The thread pool executor lets this lookup run alongside other AsyncTasks instead of
        // waiting in the serial queue.
        getOldDate.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    /**
     * Replaces the list used to find the last item; a later load is judged on this list, not the
     * one from the constructor.
     */
    public void updateProvisionalLst(ArrayList<Provisional> magazineList){
        this.mListOfProvisionals = magazineList;
    }

    public void setKioskActivity(KioskActivity kioskActivity) {
        this.mKioskActivity = kioskActivity;
    }

    //This function will be called if the user scrolls to the buttom of the list
    public abstract void onLoadMore(String currentPublished);
    //This function will be called if all of the item is in the list
    public abstract void allItemIsInTheList();

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        //Pass the scroll offset on to the kiosk activity
        if (mKioskActivity != null) {
            // With no child yet there is nothing laid out, so the offset is not passed on.
            View c = recyclerView.getChildAt(0);

            if (c != null) {
                int scrollY = recyclerView.computeVerticalScrollOffset();
                mKioskActivity.scrollKioskContent(scrollY, dy);
            }
        }

        //If the scroll is to the bottom of the list and the ASyncTask isn't working
        visibleItemCount = recyclerView.getChildCount();
        itemCountInTheList = mLinearLayoutManager.getItemCount();
        firstVisibleItem = mLinearLayoutManager.findFirstVisibleItemPosition();
        // Triggers when no more than visibleThreshold items remain below the first visible one.
        // Example: 20 items, 6 visible, first visible 12, threshold 2: 20 - 6 = 14 <= 14, so it
        // loads.
        if (itemCountInTheList - visibleItemCount <= firstVisibleItem + visibleThreshold && !woringThreadRunning) {
            // A load fires only once per item count; until the adapter's count changes, further
            // scrolling near the end does nothing.
            if( mPreviousTotalAmountOfItems != itemCountInTheList && !mListOfProvisionals.isEmpty()){

                woringThreadRunning = true;
                mPreviousTotalAmountOfItems = itemCountInTheList;
                Provisional lastProvisionalInList = mListOfProvisionals.get(mListOfProvisionals.size()-1);

                // When the last item is already as old as the oldest known date, nothing older is
                // left to load.
                if (lastProvisionalInList.getPublished().equals(mMinDate)){

                    allItemIsInTheList();
                } else {
                    final String published = lastProvisionalInList.getPublished();

                    Handler handleStartThreadWithDelay = new Handler();
                    // Posting defers onLoadMore until after the current scroll callback returns,
                    // on the thread this listener runs on.
                    handleStartThreadWithDelay.post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    onLoadMore(published);
                                }
                            }
                    );
                }
                // Cleared right after posting, so this flag only guards the block above and not
                // the deferred onLoadMore.
                woringThreadRunning = false;
            }
        }
    }
}
