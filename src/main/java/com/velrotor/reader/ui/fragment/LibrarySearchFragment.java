/*
 * Shows found articles as a vertical list with sticky headers, plus an overlay for empty results.
 * onCreate takes the article list from saved state first, then from the fragment arguments,
 * otherwise an empty list, and builds the layout manager and adapter there; onCreateView then
 * attaches both. updateSearchResults and removeSearchResultsFromView replace or clear the list,
 * both here and in the adapter, and onSaveInstanceState stores it for recreation. Any change in
 * scroll state asks the hosting LibraryActivity to clear focus from its search view.
 */
package com.velrotor.reader.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.ui.LibraryActivity;
import com.velrotor.reader.ui.LibraryCardSearchAdapter;
import com.velrotor.reader.ui.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import java.util.ArrayList;

public class LibrarySearchFragment extends Fragment {
    /**
     * One key serves both the arguments and the saved state, so onCreate reads either under the
     * same name.
     */
    private static String MAP_OF_FOUND_ARTICLES = "map_of_found_articles";
    public ArrayList<Article> mArticles = new ArrayList<>();
    private LinearLayoutManager mLayoutManager;
    private LibraryCardSearchAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private View mWaterMarkOverLay;

    public LibrarySearchFragment() {
    }

    public static LibrarySearchFragment newInstance(ArrayList<Article> mapOfArticlesFound) {
        LibrarySearchFragment librarySearchFragment = new LibrarySearchFragment();
        Bundle args = new Bundle();
        args.putSerializable(MAP_OF_FOUND_ARTICLES, mapOfArticlesFound);
        librarySearchFragment.setArguments(args);
        return librarySearchFragment;
    }

    /**
     * The no-results text is set after toggleWaterMarkOverlay because that call resets the text to
     * the empty-search watermark. Reversing the two would overwrite the message. An empty list
     * requires onCreateView to have run, since the overlay is then used directly.
     */
    public void updateSearchResults(ArrayList<Article> articles) {
        mArticles = articles;
        if (mAdapter != null) {
            mAdapter.updateSearchResults(articles);
        }

        if (articles.size() == 0) {
            toggleWaterMarkOverlay(true);
            ((TextView) mWaterMarkOverLay.findViewById(R.id.no_search_items_text)).setText(Application.getVR().getString(R.string.search_no_results));
        } else {
            toggleWaterMarkOverlay(false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(MAP_OF_FOUND_ARTICLES, mArticles);
    }

    /**
     * Empties the list in place and requires the adapter from onCreate; the overlay then shows the
     * empty-search watermark.
     */
    public void removeSearchResultsFromView() {
        mArticles.clear();
        mAdapter.removeSearchResultsFromView();
        toggleWaterMarkOverlay(true);
    }

    /**
     * Every call, whether showing or hiding, also resets the text to the empty-search watermark;
     * it does nothing before the view exists.
     */
    public void toggleWaterMarkOverlay(boolean visible) {
        if (mWaterMarkOverLay != null) {
            mWaterMarkOverLay.setVisibility(visible ? View.VISIBLE : View.GONE);
            ((TextView) mWaterMarkOverLay.findViewById(R.id.no_search_items_text)).setText(Application.getVR().getString(R.string.empty_search_watermark_text));
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes priority over the arguments, so results set by updateSearchResults
        // survive recreation instead of the initial ones.
        if (savedInstanceState != null && savedInstanceState.containsKey(MAP_OF_FOUND_ARTICLES)) {
            mArticles = (ArrayList<Article>) savedInstanceState.getSerializable(MAP_OF_FOUND_ARTICLES);
        } else {
            mArticles = getArguments() != null && getArguments().getSerializable(MAP_OF_FOUND_ARTICLES) != null ? (ArrayList<Article>) getArguments().getSerializable(MAP_OF_FOUND_ARTICLES) : new ArrayList<Article>();
        }
        // Built in onCreate, not in onCreateView, so updateSearchResults can reach the adapter
        // before the view exists.
        mLayoutManager = new LinearLayoutManager(getActivity());
        mAdapter = new LibraryCardSearchAdapter(mArticles, getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_library_search, container, false);
        mWaterMarkOverLay = view.findViewById(R.id.search_empty_state_layout);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.library_search_recycler_view);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                Activity activity = getActivity();
                if (activity != null && activity instanceof LibraryActivity) {
                    ((LibraryActivity) activity).clearSearchViewFocus();
                }
            }
        });
        // The sticky headers are drawn from the same adapter that supplies the rows.
        mRecyclerView.addItemDecoration(new StickyRecyclerHeadersDecoration(mAdapter));

        // Only an empty list shows the overlay here; otherwise it keeps the visibility set in the
        // layout.
        if (mArticles.size() == 0) {
            toggleWaterMarkOverlay(true);
        }
        return view;
    }


}
