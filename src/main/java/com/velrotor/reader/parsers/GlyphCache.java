package com.velrotor.reader.parsers;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v4.util.LruCache;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.storage.Storage;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps parsed glyph lists per page file in an LRU cache. The cache is held by a retained fragment
 * so it survives activity recreation.
 */
public class GlyphCache {

    /**
     * The cache is measured in lists, not bytes, so this means at most six pages are held.
     */
    private static final int DEFAULT_MEM_CACHE_SIZE = 6;
    private static final String TAG = "GlyphCache";
    private GlyphCacheParams mCacheParams;
    private LruCache<String, List<Glyph>> mMemoryCache;

    private GlyphCache(GlyphCacheParams cacheParams) {
        init(cacheParams);
    }

    /**
     * Returns the cache kept in a retained fragment, creating it if needed.
     *
     * @param fragmentManager FragmentManager holding the retained fragment
     * @param cacheParams     Parameters used when a new cache is created
     * @return GlyphCache
     */
    public static GlyphCache getInstance(FragmentManager fragmentManager, GlyphCacheParams cacheParams) {
        // cacheParams is used only when no cache exists yet. A later call with different params
        // gets the existing cache unchanged.
        final RetainFragment mRetainFragment = findOrCreateRetainFragment(fragmentManager);

        GlyphCache glyphCache = (GlyphCache) mRetainFragment.getObject();

        if (glyphCache == null) {
            glyphCache = new GlyphCache(cacheParams);
            mRetainFragment.setObject(glyphCache);
        }

        return glyphCache;
    }

    /**
     * Init cache
     * @param cacheParams
     */
    private void init(GlyphCacheParams cacheParams) {
        mCacheParams = cacheParams;

        // Because sizeOf counts 1 per list, maxSize is the number of pages cached.
        mMemoryCache = new LruCache<String, List<Glyph>>(mCacheParams.memCacheSize) {
            /**
             * Measure item size
             * @param key Unique identifier
             * @param value List<Glyph>
             * @return 1 for each cached list, so the cache size counts lists
             */
            @Override
            protected int sizeOf(String key, List<Glyph> value) {
                return value != null ? 1 : 0;
            }

            /**
             * Notify the removed entry that is no longer
             * being cached.
             * @param evicted true if the entry is being removed to make space, false
                     if the removal was caused by a {@link #put} or {@link #remove}.
             * @param key The key for the item being removed
             * @param oldValue Old list of glyphs
             * @param newValue New list of glyphs
             */
            @Override
            protected void entryRemoved(boolean evicted, String key, List<Glyph> oldValue, List<Glyph> newValue) {
                L.d(TAG, "Removed glyphs for " + key);
            }
        };

    }

    /**
     * Load a page to the cache, based on its filename
     * @param filename Page file name
     */
    public synchronized void loadGlyphsToCache(String filename) {
        List<Glyph> loadedGlyphs = getGlyphsFromMemCache(filename);
        if (loadedGlyphs == null) {
            Storage storage = Storage.getInstance();
            if (storage.doesFileExists(filename)) {
                // This reader wraps fis, and loadVectorData closes it. The finally block closes
                // fis again as a fallback.
                BufferedReader bufferedReader;
                FileInputStream fis = null;
                try {
                    fis = storage.loadFile(filename, false);
                    bufferedReader = new BufferedReader(new InputStreamReader(fis), Application.getVR().getInteger(R.integer.buffer_size_2k));

                    loadedGlyphs = loadVectorData(bufferedReader, 0);
                    addGlyphsToCache(filename, loadedGlyphs);
                } finally {
                    if (fis != null) {
                        try {
                            fis.close();
                        } catch (IOException e) {
                            // Ignore
                        }
                    }
                }
            }
        }
    }

    /**
     * Read page information into a list of Glyphs
     *
     * @param reader A buffered reader based on the content file name
     * @return List with glyphs
     */
    private List<Glyph> loadVectorData(Reader reader, int offset) {
        // Locks on Glyph.class, so every parse in the process is serialized, not just those of
        // this cache.
        synchronized (Glyph.class) {
            List<Glyph> results = new ArrayList<Glyph>();
            final int[] vectorSizes = new int[4];
            final int bufferSize = 30;
            final char[] offSetAndTotalSizeInformation = new char[bufferSize];

            try {
                String vectorSizesAsString = PageParser.readSizeInformation(reader, offSetAndTotalSizeInformation);

                try {
                    // If the header cannot be parsed, the sizes stay 0 and parsing continues with
                    // offset 0.
                    PageParser.parseOffSetAndSize(vectorSizes, vectorSizesAsString);
                } catch (NumberFormatException exception) {
                    L.e(TAG, exception.getMessage(), exception);
                }

                final long startTime = System.nanoTime();

                // Scales the page offset by the third size field. With offset 0, as in
                // loadGlyphsToCache, the result is always 0.
                offset *= vectorSizes[2];

                PageParser.parseContent(reader, results, vectorSizesAsString.length(), offset);

                int nanoSeconds = Application.getVR().getInteger(R.integer.nano_seconds_in_milliseconds);
                L.v(TAG, "time_parsing_vector_format " + ((System.nanoTime() - startTime) / nanoSeconds));
            } catch (IOException e) {
                L.e(TAG, "error_parsing_content " + e.getMessage(), e);
                // Returns null, not an empty list, so the caller's null check skips caching.
                return null;
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException exception) {
                        L.w(TAG, exception.getMessage(), exception);
                    }
                }
            }
            return results;
        }
    }

    /**
     * Add glyphs to the cache, replacing any entry with the same filename.
     *
     * @param filename Relevant filename
     * @param glyphs   List<Glyph>
     */
    public void addGlyphsToCache(String filename, List<Glyph> glyphs) {

        // Null keys and values are dropped because LruCache rejects them.
        if (filename != null && glyphs != null) {

            if (mMemoryCache != null) {
                mMemoryCache.put(filename, glyphs);
            }
        }
    }

    /**
     * Get glyphs from memory cache.
     *
     * @param key Unique identifier for which item to get
     * @return List<Glyph> if found in cache.
     */
    public List<Glyph> getGlyphsFromMemCache(String key) {
        List<Glyph> glyphs = null;

        if (mMemoryCache != null) {
            glyphs = mMemoryCache.get(key);
        }

        return glyphs;
    }

    /**
     * Clears the glyph memory cache.
     */
    public void clearCache() {
        if (mMemoryCache != null) {
            mMemoryCache.evictAll();
        }
    }

    /**
     * Locate an existing instance of this Fragment or if not found, create and
     * add it using FragmentManager
     *
     * @param fm FragmentManager
     * @return Existing or newly created fragment.
     */
    private static RetainFragment findOrCreateRetainFragment(FragmentManager fm) {
        RetainFragment mRetainFragment = (RetainFragment) fm.findFragmentByTag(TAG);
        if (mRetainFragment == null) {
            mRetainFragment = new RetainFragment();
            // commitAllowingStateLoss lets this run after state is saved. The fragment may then be
            // missing after a restore, and a new cache would be created.
            fm.beginTransaction().add(mRetainFragment, TAG).commitAllowingStateLoss();
        }
        return mRetainFragment;
    }

    /**
     * Used to store the cache
     * object for later, when activity is restarted.
     */
    public static class RetainFragment extends Fragment {
        private Object mObject;

        /**
         * Empty constructor as per the Fragment documentation
         */
        public RetainFragment() {
        }

        /**
         * Retain fragment across configuration changes.
         * @param savedInstanceState
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Make sure this Fragment is retained over a configuration change
            setRetainInstance(true);
        }

        /**
         * Store cache object
         * @param object Cache object
         */
        public void setObject(Object object) {
            mObject = object;
        }

        /**
         * Get store cache object
         * @return Object from cache
         */
        public Object getObject() {
            return mObject;
        }
    }

    /**
     * Memory cache cache parameters.
     */
    public static class GlyphCacheParams {

        /**
         * Memory cache size
         */
        public int memCacheSize = DEFAULT_MEM_CACHE_SIZE;
    }
}
