package com.velrotor.reader.utilities;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.model.FileType;

/**
 * Class to do all the calculations regarding screen size/no size
 */
public final class Screen {
    private final static String TAG = Screen.class.getSimpleName();

    private Screen() {
        
    }

    /**
     * @return Returns true if the device is, true large screen
     */
    public static boolean isBigScreen() {
        return Application.getVR().getBoolean(R.bool.is_tablet);
    }

    /**
     * Check if screen is high DPI
     * @return
     */
    public static boolean isScreenHighDpi() {
        return Application.getVR().getBoolean(R.bool.has_high_dpi);
    }

    /**
     * Utility method to function regardless of Android API version
     * @param res resources the enclosing {@link Activity} uses
     * @return true of activity is large device
     */
    public static boolean isLargeContentScreen(Resources res) {
        Configuration config = res.getConfiguration();
        // Masking keeps only the size bits of screenLayout, dropping the long/notch and direction
        // flags.
        final int layout = config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return layout == Configuration.SCREENLAYOUT_SIZE_LARGE
                || layout == Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Returns thumbnail type based on screen
     * @return
     */
    public static FileType getThumbnailIdForScreen() {
        return Screen.isBigScreen() ? FileType.LARGE_THUMBNAIL_PAGE : FileType.THUMBNAIL_PAGE;
    }

    /**
     * Works out the size of the screen
     * @param metrics The metrics used to calculate
     * @return - The size in inch
     */
    public static double getScreenSizeInInches(DisplayMetrics metrics) {
        double screenSizeInInches;
        // Test if landscape mode
        if (isInLandscape()) {
            // Diagonal by Pythagoras: e.g. 1080/400 and 1920/400 inches give about 5.5 inches. The
            // portrait branch pairs height with xdpi, so the axes line up the same way in both
            // orientations.
            screenSizeInInches = Math.sqrt(Math.pow((double) metrics.widthPixels / metrics.xdpi, 2) + Math.pow((double) metrics.heightPixels / metrics.ydpi, 2));
        } else {
            screenSizeInInches = Math.sqrt(Math.pow((double) metrics.heightPixels / metrics.xdpi, 2) + Math.pow((double) metrics.widthPixels / metrics.ydpi, 2));
        }
        return screenSizeInInches;
    }

    /**
     * Gets the screen size as one of the ScreenTypes options
     * @return The size of the screen
     */
    public static ScreenTypes getScreenSize() {
        return isBigScreen() ? ScreenTypes.LARGE_SCREEN : ScreenTypes.SMALL_SCREEN;
    }

    /**
     * Gets the screen device as one of the DeviceTypes options
     * @return The type of device; phone or tablet
     */
    public static DeviceTypes getScreenDeviceType() {
        return isBigScreen() ? DeviceTypes.TABLET : DeviceTypes.PHONE;
    }

    /**
     * Print found screen size on logcat. Information not available elsewhere
     * @param resources
     */
    public static void printScreenSize(Resources resources) {
        int screenSize = (resources.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
        switch (screenSize) {
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                L.d(TAG, "Screen size is: Large");
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                L.d(TAG, "Screen size is: Normal");
                break;
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                L.d(TAG, "Screen size is: Small");
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                L.d(TAG, "Screen size is: Extra-Large");
                break;
            default:
                L.d(TAG, "Screen size is: Undefined");
                break;
        }
    }

    /**
     * Check the current orientation
     * @return True is in landscape mode
     */
    public static boolean isInLandscape() {
        final DisplayMetrics metrics = Application.getVR().getDisplayMetrics();
        // A square screen counts as portrait.
        return metrics.widthPixels > metrics.heightPixels;
    }

    /**
     * Check if two panes are used
     * @return
     */
    public static boolean hasTwoPanels() {
        return Application.getVR().getBoolean(R.bool.has_two_panes);
    }

    public enum ScreenTypes {
        /**
         * The numeric values are fixed per constant, so changing them changes any stored or sent
         * value.
         */
        LARGE_SCREEN(1, "high"),
        MEDIUM_SCREEN(2, "medium"),
        SMALL_SCREEN(3, "small");

        private final int type;
        private final String name;

        ScreenTypes(int type, String name) {
            this.type = type;
            this.name = name;
        }

        public int getValue() {
            return type;
        }

        public String getName() {
            return name;
        }
    }

    public enum DeviceTypes {
        PHONE(1, "phone"),
        TABLET(2, "tablet");

        private final int type;
        private final String name;

        DeviceTypes(int type, String name) {
            this.type = type;
            this.name = name;
        }

        public int getValue() {
            return type;
        }

        public String getName() {
            return name;
        }
    }

    public static int calculateDensitySize(Context context, int size) {
        DisplayMetrics metrics = Application.getVR().getDisplayMetrics();
        int dpi = metrics.densityDpi;
        // The scale is computed in floating point, so 240 dpi over 160 gives 1.5; 480
        // dpi with size 10 gives 30.
        return Math.round((float) dpi / DisplayMetrics.DENSITY_DEFAULT * size);
    }

    /**
     * Check whether WebP support is enabled
     */
    public static boolean useWebP() {
        boolean useWebP = DebugPrefsUtil.isWebpSupportEnabled();
        return useWebP;
    }

    public static boolean useLargeWebP() { return false;}

}
