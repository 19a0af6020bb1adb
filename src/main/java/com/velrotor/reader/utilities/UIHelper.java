/*
 * Provides stateless helpers for view styling: color-matrix scrims that tint cover images toward a
 * session color, channel scaling and a luminance test for colors, and dp, density and action-bar
 * size conversions. Most helpers read resources and display metrics through Application.getVR(),
 * so that must be usable before any of them is called. setListViewHeightBasedOnChildren measures
 * every adapter row so that a ListView can show all its rows without scrolling.
 * animateStatusBarColor drives a window's status-bar color from a ValueAnimator. The only shared
 * state is the constant attribute array used to look up the theme's action bar size.
 */
package com.velrotor.reader.utilities;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.utilities.android.ResourcesUtilities;

public final class UIHelper {
    private static final String TAG = UIHelper.class.getSimpleName();

    // Get size from current theme
    private static final int[] RES_IDS_ACTION_BAR_SIZE = { R.attr.actionBarSize };

    private UIHelper() {
    }

    /**
     * Make a color filter/overlay based on the color of the edition's cover for
     * an image used in the headers/paged menu of Session, Sections and Edition
     * views.
     *
     * @param sessionColor
     *            Session color (the edition cover's average color)
     */
    public static ColorFilter makeTopPhotoScrimColorFilter(int sessionColor) {

        // Control factor for the transparency of overlay.
        float a = ResourcesUtilities.getFloatValue(R.dimen.top_photo_scrim_alpha);

        // Control factor for the saturation of the overlay.
        float sat = ResourcesUtilities.getFloatValue(R.dimen.top_photo_scrim_saturation);

        // Build a matrix that desaturates the image, scales it by the alpha factor
        // and adds the color overlay from sessionColor.
        return new ColorMatrixColorFilter(new float[] {
                (.213f + (.787f * sat)) * a, (.715f - (.715f * sat)) * a, (.072f - (.072f * sat)) * a, 0, Color.red(sessionColor) * (1 - a),
                (.213f - (.213f * sat)) * a, (.715f + (.28500003f * sat)) * a, (.072f - (.072f * sat)) * a, 0, Color.green(sessionColor) * (1 - a),
                (.213f - (.213f * sat)) * a, (.715f - (.715f * sat)) * a, (.072f + (.928f * sat)) * a, 0, Color.blue(sessionColor) * (1 - a),
                0, 0, 0, 0, 255 });
    }



    /**
     * Create a color filter suitable to be overlaid on a top session image.
     *
     * @param sessionColor Session color
     * @param alpha Alpha (opacity) of the overlay
     * @param saturation Saturation of the image facing the overlay
     *
     * @return Color filter for session image
     */
    public static ColorFilter makeSessionImageScrimColorFilter(final int sessionColor, final float alpha, final float saturation) {
        // Builds the same 4x5 matrix as makeTopPhotoScrimColorFilter, with alpha and saturation
        // passed in instead of read from resources. Each of the first three rows is a saturation
        // matrix built on the luminance weights .213, .715 and .072 and scaled by alpha, plus an
        // offset of the session channel times (1 - alpha). With saturation 1 a row reduces to the
        // identity, and with 0 every row gives the same gray. Alpha 1 leaves the image only
        // resaturated, alpha 0 yields a flat sessionColor, and 0.5 mixes them evenly. The last row
        // always outputs alpha 255.
        return new ColorMatrixColorFilter(new float[] {
                (.213f + (.787f * saturation)) * alpha, (.715f - (.715f * saturation)) * alpha, (.072f - (.072f * saturation)) * alpha, 0,
                Color.red(sessionColor) * (1 - alpha), (.213f - (.213f * saturation)) * alpha, (.715f + (.28500003f * saturation)) * alpha,
                (.072f - (.072f * saturation)) * alpha, 0, Color.green(sessionColor) * (1 - alpha), (.213f - (.213f * saturation)) * alpha,
                (.715f - (.715f * saturation)) * alpha, (.072f + (.928f * saturation)) * alpha, 0, Color.blue(sessionColor) * (1 - alpha), 0, 0,
                0, 0, 255 });
    }

    /**
     * Scale the best color from the cover to a color suitable as background for the
     * top photo.
     * <p>
     * This method uses the dimensional resource from R.dimen.top_photo_bg_color_scale_factor.
     *
     * @see #scaleColor(int, float, boolean)
     * @see ResourcesUtilities#getFloatValue(int)
     *
     * @param color Color to scale
     * @return Scaled color
     */
    public static int scaleTopPhotoColorToDefaultBG(final int color) {
        // The factor must be stored as a float resource; only RGB is scaled, so the cover color's
        // alpha passes through unchanged.
        final float sessionBgColorScaleFactor = ResourcesUtilities.getFloatValue(R.dimen.top_photo_bg_color_scale_factor);
        return scaleColor(color, sessionBgColorScaleFactor, false);
    }

    /**
     * Scale a color with a factor.
     *
     * @param color Color to scale
     * @param factor Factor to scale with
     * @param scaleAlpha Whether the alpha channel is scaled as well
     * @return Scaled color
     */
    public static int scaleColor(final int color, final float factor, final boolean scaleAlpha) {
        // Multiplies each channel by factor and rounds it. For example, 0xFF8040C0 with factor 0.5
        // and scaleAlpha false gives red 64, green 32 and blue 96, and keeps alpha 255. When
        // scaleAlpha is true, alpha is rounded the same way.
        return Color.argb(scaleAlpha ? Math.round(Color.alpha(color) * factor) : Color.alpha(color),
                Math.round(Color.red(color) * factor),
                Math.round(Color.green(color) * factor),
                Math.round(Color.blue(color) * factor));
    }


    /**
     * Calculate thumb height:width ratio from config.
     *
     * @param resources A {@link android.content.res.Resources} object for app retrieval of resources
     * @return The thumb height:width ratio
     */
    public static float calculateThumbHWRatio(final Resources resources) {
        // Casting the height to float before dividing keeps the fraction: height 4 and width 3
        // give 1.333 rather than the integer 1, and a width of 0 gives Infinity instead of
        // throwing.
        return (float) resources.getInteger(R.integer.default_catalog_thumb_height) / resources.getInteger(R.integer.default_catalog_thumb_width);
    }

    /**
     * Sets a ListView's height to match its contents to ensure that no scrolling is necessary.
     *
     * @param listView ListView to resize
     */
    public static void setListViewHeightBasedOnChildren(final ListView listView) {
        final ListAdapter listAdapter = listView.getAdapter();
        // A list without an adapter is left untouched.
        if (listAdapter != null) {
            int totalHeight = 0;
            // Rows are measured with UNSPECIFIED modes, so each reports the height it wants rather
            // than one limited by the list.
            final int desiredWidthSpecs = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
            View view = null;
            for (int i = 0; i < listAdapter.getCount(); i++) {
                // Passes the previous row back as convertView, so an adapter that recycles views
                // measures every row with a single instance.
                view = listAdapter.getView(i, view, listView);
                if (i == 0) {
                    // Only the first row gets wrap-content layout params here; when the adapter
                    // returns the same view again, later rows keep them.
                    view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidthSpecs, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                view.measure(desiredWidthSpecs, View.MeasureSpec.UNSPECIFIED);
                totalHeight += view.getMeasuredHeight();
            }
            final ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
            // Adds one divider between each pair of rows: three rows of 50 px with a 2 px divider
            // give 150 + 2 * 2 = 154 px. The list must already have layout params, because they
            // are changed in place.
            layoutParams.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
            listView.setLayoutParams(layoutParams);
            // Requests a new layout pass so the new height takes effect.
            listView.requestLayout();
        }
    }

    /**
     * Paints a {@link android.graphics.drawable.Drawable} with the accent color
     * of the current theme.
     *
     * @param drawableToPaint The Drawable to paint
     */
    public static void paintDrawableWithAccentColor(final Drawable drawableToPaint) {
        // MULTIPLY combines each pixel with the theme accent color, so white areas take the accent
        // color exactly and black areas stay black.
        drawableToPaint.setColorFilter(new PorterDuffColorFilter(Application.getVR().getColor(R.color.theme_accent_1), PorterDuff.Mode.MULTIPLY));
    }

    /** Returns true if the inverted luminance of the passed color is equal to
     * or above the threshold, and false otherwise.
     *
     * @param color A color
     * @return Whether the color is dark
     */
    public static boolean isColorDark(final int color) {
        // Darkness is one minus the weighted luminance (0.299 R + 0.587 G + 0.114 B) scaled to
        // 0..1. White gives 0 and black gives 1. Pure red gives 1 - 76.2/255 = 0.70, which is
        // dark. Gray 153 gives exactly 0.4, which counts as dark because the test is inclusive.
        // Alpha is ignored.
        double darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        if (darkness >= 0.4) {
            return true; // It's a dark color
        } else {
            return false; // It's a light color
        }
    }

    /**
     * Scale an input size by the display density relative to MDPI.
     *
     * @param context Context
     * @param size Size in MDPI units
     * @return Calculated input size
     */
    @Deprecated
    public static int calculateDensitySize(final Context context, final int size) {
        // Scales against the 160 dpi baseline using display metrics from Application.getVR(), not
        // from the passed context. At 480 dpi the scale is 3, so size 10 becomes 30; the cast
        // truncates, so size 1 at 240 dpi becomes 1.
        final float scale = Application.getVR().getDisplayMetrics().densityDpi / 160f;
        return (int) (size * (scale));
    }

    /**
     * Return the actual height of the action bar.
     *
     * @param context Context
     * @return Height of action bar or zero if anything goes wrong
     */
    public static int calculateActionBarSize(final Context context) {
        // Stays 0 when the context or theme is null or the attribute is missing, since
        // getDimension falls back to its 0 default.
        int actionBarHeight = 0;
        if (context != null) {
            final Resources.Theme curTheme = context.getTheme();
            if (curTheme != null) {
                // Resolves the app's actionBarSize attribute from the context's theme; the typed
                // array is recycled right after reading.
                final TypedArray att = curTheme.obtainStyledAttributes(RES_IDS_ACTION_BAR_SIZE);
                if (att != null) {
                    float size = att.getDimension(0, 0);
                    att.recycle();
                    // Fractional pixels are dropped by the cast.
                    actionBarHeight = (int) size;
                }
            }
        }
        return actionBarHeight;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void animateStatusBarColor(final Window window, int beginColorId, int endColorId){
        // Window.setStatusBarColor exists only from Lollipop on, so on older devices the call does
        // nothing.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Both arguments are color resource ids resolved through Application.getVR();
            // ArgbEvaluator interpolates each ARGB channel separately between the two colors.
            ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), Application.getVR().getColor(beginColorId), Application.getVR().getColor(endColorId));
            colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(final ValueAnimator animator) {
                    // Runs on every animation frame and applies the interpolated color to the
                    // window.
                    window.setStatusBarColor((Integer) animator.getAnimatedValue());
                }

            });
            // The fade lasts 400 ms and starts at once.
            colorAnimation.setDuration(400);
            colorAnimation.start();
        }
    }

    public static int getPixels(final float dpValue) {
        // Converts dp to px with the app's display metrics and truncates: 16 dp at density 2.0
        // gives 32, and 0.6 dp at density 1.0 gives 0.
        final int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, Application.getVR().getDisplayMetrics());
        return px;
    }
}
