package com.google.android.gms.tagmanager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Tag Manager's DataLayer (not served here): each push is merged into the
 * model that get(key) reads, and kept in order for getPushes().
 */
public class DataLayer {
    public static final String EVENT_KEY = "event";

    private final Map<String, Object> mModel = new HashMap<String, Object>();
    private final List<Map<String, Object>> mPushes = new ArrayList<Map<String, Object>>();

    /**
     * Returns a new mutable map of the given key and value pairs.
     */
    public static Map<String, Object> mapOf(Object... keysAndValues) {
        if (keysAndValues.length % 2 != 0) {
            throw new IllegalArgumentException("odd number of arguments");
        }
        Map<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    public synchronized void push(Map<String, Object> update) {
        mPushes.add(new HashMap<String, Object>(update));
        // putAll replaces a nested map whole, where the real DataLayer merges maps recursively.
        mModel.putAll(update);
    }

    public void push(Object key, Object value) {
        push(mapOf(key, value));
    }

    public void pushEvent(String eventName, Map<String, Object> update) {
        Map<String, Object> map = new HashMap<String, Object>(update);
        map.put(EVENT_KEY, eventName);
        push(map);
    }

    public synchronized Object get(String key) {
        // A dotted key is read literally; the real get follows "a.b" into nested maps.
        return mModel.get(key);
    }

    /**
     * Every push so far, oldest first (stand-in only: for tests).
     */
    public synchronized List<Map<String, Object>> getPushes() {
        return new ArrayList<Map<String, Object>>(mPushes);
    }
}
