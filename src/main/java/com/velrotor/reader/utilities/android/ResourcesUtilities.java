/*
 * Wraps lookups in the app's Resources, obtained through Application.getVR(): typed-array entries,
 * float-valued resources, format strings filled with the publication term, asset files and config
 * lines. It also reads device metrics such as icon size and the status bar and action bar heights.
 * Typed arrays obtained here are recycled after reading, and most failed lookups return 0, null,
 * an empty list or false instead of throwing. The two bar heights are cached in static fields
 * after the first non-zero result. A few helpers convert between drawables, bitmaps and URLs.
 */
package com.velrotor.reader.utilities.android;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.image.Utils;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public final class ResourcesUtilities {

    /**
     * Status bar height in pixels; 0 means not yet found, so the lookup repeats until a non-zero
     * value is read.
     */
    private static int mStatusBarHeight = 0;

    /**
     * Action bar height in pixels with the same 0-means-unknown rule; once set it is never
     * refreshed, so a later theme or configuration change is not reflected.
     */
    private static int mActionbarHeight = 0;

    private ResourcesUtilities() {
    }

    private static final String TAG = ResourcesUtilities.class.getSimpleName();

    /**
     * Gets a string from TypedArray
     * 
     * @param array
     *            TypedArray you want to get a string from
     * @param index
     *            Position of the string you want
     * 
     * @return String or null if not found
     */
    public static String getString(final TypedArray array, final int index) {
        // Returns null when index is past the end; the caller keeps the array and must recycle it.
        return (array.length() > index) ? array.getString(index) : null;
    }

    /**
     * Gets a resource from an array. Could be a image, color, or anything else.
     * Do NOT USE FOR STRINGS
     * 
     * @param arrayResourceId Id of the array being picked from
     * @param index Position of resource you want
     * 
     * @return Id of the resource
     */
    public static int getArrayResourceId(final int arrayResourceId, final int index) {
        int resourceId = 0;
        // Get TypedArray out of callback array
        final TypedArray array = Application.getVR().obtainTypedArray(arrayResourceId);

        if (array != null) {
            // If statement: Checks for out of valid range/returns 0 if error
            resourceId = (index < array.length()) ? (array.getResourceId(index, 0)) : 0;
            array.recycle();
        }
        return resourceId;
    }

    /**
     * Gets a color from a color array.
     * 
     * @param arrayResourceId Id of the array being picked from
     * @param index Position of resource you want
     * 
     * @return Id of the resource
     */
    public static int getArrayColorResourceId(final int arrayResourceId, final int index) {
        int resourceId = 0;

        // get TypedArray out of callback array
        final TypedArray array = Application.getVR().obtainTypedArray(arrayResourceId);

        if (array != null) {
            // if statement checks for out of valid range (if index is out of range of array
            // length)
            // return 0
            resourceId = (index < array.length()) ? array.getColor(index, 0) : 0;
            array.recycle();
        }
        return resourceId;
    }

    /**
     * Obtains a copy of the res id's from a typed array
     * 
     * @param context A context for app retrieval of resources
     * @param arrayResourceId The id of the typed array in the resources.xml file
     * @return A copy of the arrays content as an ArrayList
     */
    public static List<Integer> getArrayResourceIDs(final Context context, final int arrayResourceId) {
        final List<Integer> array = new ArrayList<Integer>();
        final TypedArray resourceIDs = Application.getVR().obtainTypedArray(arrayResourceId);
        if (resourceIDs != null) {
            for (int i = 0; i < resourceIDs.length(); i++) {
                // Entries that are not resource references are added as 0, so the list always has
                // one element per array entry.
                array.add(resourceIDs.getResourceId(i, 0));
            }
            resourceIDs.recycle();
        }
        return array;
    }

    /**
     * Converts a color to a HTML color in String format
     * 
     * @param color Color to convert
     * 
     * @return HTML color in string format to be used in ex. HTML
     */
    public static String convertColor2Html(final int color) {

        // convert(cast) the color to hex string
        final String htmlColor = String.format("%08x", color);

        // if statement checks alpha
        return (htmlColor.length() == 6) ? ("#" + htmlColor) : ("#" + htmlColor.substring(2));
    }

    /**
     * When config in resources is not available, key-value is read from config in assets/
     * 
     * @param context A context for app retrieval of resources
     * @param pathToAsset Path to config in assets/
     * @param key Key of the value that is needed
     * 
     * @return The value of key from that config file
     */
    public static String getConfigFromAsset(final Context context, final String pathToAsset, final String key) {
        InputStream inputStream = null;
        BufferedReader in = null;
        String result = null;
        try {
            inputStream = context.getAssets().open(pathToAsset);
            in = new BufferedReader(new InputStreamReader(inputStream));
            // Reads line by line and stops at the first line whose text before '=' equals key;
            // lines without '=' are skipped.
            for (String str = ""; (str = in.readLine()) != null;) {
                final String[] keyValues = str.split("=");
                if (keyValues.length > 1) {
                    if (key.equals(keyValues[0])) {
                        // No trimming is done, so spaces around '=' become part of the key and the
                        // value, and a value that contains '=' keeps only its part before that
                        // sign.
                        result = keyValues[1];
                        break;
                    }
                }
            }
        } catch (final IOException e) {
        } finally {
            // The stream and the reader are both closed, and errors while closing are ignored.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }

                if (in != null) {
                    in.close();
                }
            } catch (final IOException e) {
            }
        }

        // Null when the key is absent or when opening or reading the asset threw an IOException.
        return result;
    }

    /**
     * Combines a string resource with a string resource from a vr.getString(R.string.defaultPublicationTerm)
     * 
     * @param aString The string resource
     * 
     * @return String with a message plus the string value from vr.getString(R.string.defaultPublicationTerm)
     */
    public static String getStringWithDefaultPublicationTerm(final int aString) {
        final Resources vr = Application.getVR();
        // The publication term is passed as the first format argument, so the string resource
        // needs a format placeholder to show it.
        return vr.getString(aString, vr.getString(R.string.defaultPublicationTerm));
    }

    /**
     * Combines a string resource with a string resource from a vr.getString(R.string.defaultPublicationsTerm)
     * 
     * @param aString The string resource
     * 
     * @return String with a message plus the string value from vr.getString(R.string.defaultPublicationsTerm)
     */
    public static String getStringWithDefaultPublicationsTerm(final int aString) {
        final Resources vr = Application.getVR();
        return vr.getString(aString, vr.getString(R.string.defaultPublicationsTerm));
    }

    /**
     * Get the string with the first letter upper case
     * 
     * @param string String
     * @return String with same characters but the first letter is upper cased
     */
    public static String getFirstLetterUpperCase(final String string) {
        // Null or empty input returns an empty string; only the first character changes, so "book"
        // becomes "Book".
        return ((string != null) && (string.length() > 0)) ?
                (Character.toUpperCase(string.charAt(0)) + string.substring(1)) : "";
    }

    public static Bitmap drawableToBitmap(final Drawable drawable) {
        Bitmap bitmap;

        if (drawable instanceof BitmapDrawable) {
            final BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            bitmap = bitmapDrawable.getBitmap();
        } else {
            // Other drawables are drawn into a new ARGB_8888 bitmap at their intrinsic size, which
            // must be positive; a drawable reporting -1 makes createBitmap throw. setBounds also
            // changes the drawable's own bounds.
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }
        return bitmap;
    }

    public static Drawable drawableFromUrl(final String url) throws IOException {
        // Opens a blocking HTTP connection, so this must run off the main thread; network failures
        // surface as IOException.
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.connect();

        final InputStream input = connection.getInputStream();

        // decodeStream returns null for data it cannot decode, and that null is wrapped in the
        // BitmapDrawable as is.
        final Bitmap bitmap = BitmapFactory.decodeStream(input);

        return new BitmapDrawable(Application.getVR(), bitmap);
    }

    /**
     * Return a square number that represents a logical size for an icon on this device
     * @return Size in pixels
     */
    public static int getIconSize() {
        DisplayMetrics metrics = Application.getVR().getDisplayMetrics();
        int value;
        // Maps the density bucket to a square icon size: high density gives 48 px, xxhigh gives 96
        // px, and medium or any other bucket, xhigh included, gives 64 px.
        switch (metrics.densityDpi) {
            case DisplayMetrics.DENSITY_HIGH: value = 48;
                break;
            case DisplayMetrics.DENSITY_XXHIGH: value = 96;
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
            default: value = 64;
                break;
        }
        return value;
    }

    public static int getStatusBarHeight() {
        if (mStatusBarHeight == 0) {
            // Looks up the platform's status_bar_height dimen by name; an id of 0 means it does
            // not exist, and the cache stays 0.
            int resourceId = Application.getVR().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                mStatusBarHeight = Application.getVR().getDimensionPixelSize(resourceId);
            }
        }
        return mStatusBarHeight;
    }


    public static int getActionBarHeight() {

        if (mActionbarHeight == 0) {
            int[] attr = new int[] {android.R.attr.actionBarSize};
            // Reads the framework actionBarSize attribute from the application context's theme
            // rather than an activity theme.
            TypedArray values = Application.getAppContext().getTheme().obtainStyledAttributes(attr);
            mActionbarHeight = (int) values.getDimension(0, 0);
            values.recycle();
        }
        return mActionbarHeight;
    }

    public static float getFloatValue(final int resourceId) {
        final TypedValue typedValue = new TypedValue();
        // Resolves references and reads the value as a float, so the resource must be declared
        // with a float format; other types return their raw data bits read as a float.
        Application.getVR().getValue(resourceId, typedValue, true);
        float floatValue = typedValue.getFloat();
        return floatValue;
    }

    /**
     * Does given path exists in assets folder?
     *
     * @param path Path starting with the android assets prefix, optionally followed by parameters
     * @return TRUE if exists, FALSE if not
     */
    public static boolean existsAssetFile(final String path) {
        boolean existsAssetFile = false;
        InputStream in = null;
        try {
            final String android_assets = Application.getVR().getString(R.string.android_assets);
            // Null paths and paths that don't start with the android_assets string return false
            // without touching the assets.
            if (path != null && path.startsWith(android_assets)) {
                final int x = path.indexOf("?");
                // Strips the prefix and any query after '?': with prefix P, "Pdir/page.html?x=1"
                // becomes "dir/page.html".
                final String filePath = path.substring(android_assets.length(), x > 0 ? x : path.length());

                // Test for a real path in the assets folder.
                in = Application.getVR().getAssets().open(filePath);

                // Determine if everything looks ok
                existsAssetFile = true;
            }
        } catch (final FileNotFoundException fileNotFoundException) {
            // That's okay.
        } catch (final IOException e) {
            // A missing file is the expected false case and is not logged; other I/O errors are
            // logged and also give false.
            L.d(TAG, e.getMessage(), e);
        } finally {
            Utils.closeQuietly(in);
        }
        return existsAssetFile;
    }

}
