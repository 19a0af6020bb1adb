/*
 * Gives AsyncTask subclasses a shared pool to pass to executeOnExecutor. The pool has one thread
 * per processor counted when the class loads, so tile work can run in parallel.
 */
package com.velrotor.reader.utilities.android;

import android.os.AsyncTask;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * An AsyncTask with an executor that runs one task per processor core, for spread tiles.
 */
public abstract class SpreadAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    public static final Executor CORES_THREAD_EXECUTOR =
            Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
}
