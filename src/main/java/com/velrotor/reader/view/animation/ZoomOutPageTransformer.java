/*
 * Scales each visible page down from full size as it moves off centre and lowers its alpha along
 * with the scale. Pages more than one width away are hidden.
 */
package com.velrotor.reader.view.animation;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Pages shrink and fade while they are swiped between.
 */
public class ZoomOutPageTransformer implements ViewPager.PageTransformer {
    private static final float MIN_SCALE = 0.85f;
    private static final float MIN_ALPHA = 0.5f;

    @Override
    public void transformPage(View page, float position) {
        if (position < -1 || position > 1) {
            page.setAlpha(0f);
        } else {
            // Example: at position 0.1 the scale is 0.9. From 0.15 on it stays at 0.85.
            float scale = Math.max(MIN_SCALE, 1 - Math.abs(position));
            float margin = (1 - scale) / 2;
            // Keep the shrunk pages next to each other
            if (position < 0) {
                page.setTranslationX(page.getWidth() * margin - page.getHeight() * margin / 2);
            } else {
                page.setTranslationX(-page.getWidth() * margin + page.getHeight() * margin / 2);
            }
            page.setScaleX(scale);
            page.setScaleY(scale);
            // Maps the scale range 0.85 to 1 onto alpha 0.5 to 1, so a scale of 0.9 gives about
            // 0.67.
            page.setAlpha(MIN_ALPHA + (scale - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA));
        }
    }
}
