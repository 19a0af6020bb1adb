/*
 * Builds one shared OkHttpClient the first time it is needed. Responses are cached in a 10 MiB
 * "http" folder inside the app cache directory, with 15 s connect and 30 s read timeouts.
 */
package com.velrotor.reader.utilities.network;

import com.velrotor.reader.Application;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

/**
 * The one OkHttpClient of the app, with a disk cache so that cache controls work.
 */
public final class OkHttpClientFactory {

    private static final long CACHE_SIZE = 10 * 1024 * 1024;
    private static OkHttpClient sInstance;

    private OkHttpClientFactory() {
    }

    /**
     * Synchronized so that concurrent first calls still build only one client. The application
     * context must already be available.
     */
    public static synchronized OkHttpClient getInstance() {
        if (sInstance == null) {
            sInstance = new OkHttpClient.Builder()
                    .cache(new Cache(new File(Application.getAppContext().getCacheDir(), "http"), CACHE_SIZE))
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();
        }
        return sInstance;
    }
}
