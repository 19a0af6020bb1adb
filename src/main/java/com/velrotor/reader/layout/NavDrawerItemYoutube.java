/*
 * A navigation drawer entry that reads a YouTube playlist id from its XML attributes when
 * inflated, and on startActivity opens YoutubeOverviewActivity with that id as an intent extra.
 */
package com.velrotor.reader.layout;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.velrotor.reader.R;
import com.velrotor.reader.ui.YoutubeOverviewActivity;

public class NavDrawerItemYoutube extends NavDrawerItemLayout {

    private final String mYoutubePlaylistId;

    public NavDrawerItemYoutube(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.NavDrawerArguments, 0, 0);
        // getString returns null when the layout does not set this attribute, so the activity is
        // then started with a null playlist extra.
        mYoutubePlaylistId = typedArray.getString(R.styleable.NavDrawerArguments_nav_drawer_item_youtube_playlist_id);
        // The id is read before recycling because the TypedArray must not be used after recycle.
        typedArray.recycle();
    }

    @Override
    public void startActivity() {
        final Intent intent = new Intent(getContext(), YoutubeOverviewActivity.class);
        intent.putExtra("com.velrotor.areader.youtube.playlist.id", mYoutubePlaylistId);
        getContext().startActivity(intent);
    }
}
