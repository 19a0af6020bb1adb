/*
 * Sets alpha, slide and scale for each page from its position, where 0 is centred and -1 and 1 are
 * one page off to either side.
 */
package com.velrotor.reader.view.animation;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Pages leaving to the left slide away; pages coming from the right fade in and grow from
 * behind.
 */
public class DepthPageTransformer implements ViewPager.PageTransformer {
    private static final float MIN_SCALE = 0.75f;

    @Override
    public void transformPage(View page, float position) {
        // Only alpha is set for pages off screen. The other branches set the remaining properties
        // when the page comes back.
        if (position <= -1 || position >= 1) {
            page.setAlpha(0f);
        } else if (position <= 0) {
            page.setAlpha(1f);
            page.setTranslationX(0f);
            page.setScaleX(1f);
            page.setScaleY(1f);
        } else {
            page.setAlpha(1f - position);
            // Counteract the default slide so the page stays under the one in front
            page.setTranslationX(page.getWidth() * -position);
            // Example: at position 0.5 the page shows at half alpha and 0.875 scale.
            float scale = MIN_SCALE + (1 - MIN_SCALE) * (1 - position);
            page.setScaleX(scale);
            page.setScaleY(scale);
        }
    }
}
