package com.velrotor.reader.ui.stickyheadersrecyclerview;

import android.support.v7.widget.RecyclerView;

/**
 * An adapter whose rows have sticky section headers: timehop's sticky-headers interface
 * (com.timehop.stickyheadersrecyclerview 0.4.3) under the app's name.
 */
public interface StickyRecyclerHeadersAdapter<VH extends RecyclerView.ViewHolder>
        extends com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter<VH> {
}
