/*
 * Builds the cards of a kiosk tab for one provisional. Each call creates a fresh helper, which
 * fills the placeholder view it is given: the cover helper for the front page card, and the teaser
 * helper for the teaser at a given index.
 */
package com.velrotor.reader.ui.kioskcontent;

import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.Teaser;
import com.velrotor.reader.ui.ArticleTeaserCardHelper;

import java.util.List;

/**
 * Fills a kiosk tab's cover card and teaser cards for one provisional.
 */
public class KioskContentFactory {

    private final BaseActivity mActivity;
    private final Provisional mProvisional;
    private final List<Teaser> mTeasers;

    /**
     * @param teasers the provisional's teasers, or null when it has none.
     */
    public KioskContentFactory(BaseActivity activity, Provisional provisional, List<Teaser> teasers) {
        mActivity = activity;
        mProvisional = provisional;
        mTeasers = teasers;
    }

    public void fillCoverView(LinearLayout frontPagePlaceholder) {
        // A new helper per call, so no card state is kept between calls.
        new CoverCardHelper(mActivity, mProvisional).setupCoverCardView(frontPagePlaceholder);
    }

    public void fillViewForPosition(int teaserIndex, FrameLayout placeholder) {
        // Needs a non-null teaser list and an index within it; with a null list or an index out of
        // range this throws.
        new ArticleTeaserCardHelper(mActivity, mProvisional).setupArticleCardView(mTeasers.get(teaserIndex), placeholder);
    }
}
