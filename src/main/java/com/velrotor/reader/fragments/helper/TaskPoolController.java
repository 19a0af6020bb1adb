/*
 * Launches queued DownloadImageTasks one at a time on AsyncTask's shared thread-pool executor,
 * pausing delay_medium milliseconds between launches to stagger them. Tasks come from the execute
 * arguments and from addToPool. Notify.isDone fires once the queue is empty, which means every
 * task has been started, not that every task has finished.
 */
package com.velrotor.reader.fragments.helper;

import android.content.Context;
import android.os.AsyncTask;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.utilities.L;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TaskPoolController extends AsyncTask<DownloadImageTask, Void, Void> {
    private static final String TAG = TaskPoolController.class.getSimpleName();

    /**
     * CopyOnWriteArrayList lets addToPool append from another thread while the background loop
     * removes from the head.
     */
    private final List<DownloadImageTask> taskPool = new CopyOnWriteArrayList<>();

    public interface Notify {
        void isDone();
    }

    private final Context context;
    private final Notify notify;

    public TaskPoolController(Context context, Notify notify) {
        this.context = context;
        this.notify = notify;
    }

    @Override
    protected Void doInBackground(DownloadImageTask... params) {
        if (params != null && params.length > 0) {
            taskPool.addAll(Arrays.asList(params));
        }

        // The loop ends as soon as the queue is empty; a task added after that point is never
        // started.
        while (!taskPool.isEmpty()) {
            DownloadImageTask task = taskPool.remove(0);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            try {
                Thread.sleep(Application.getVR().getInteger(R.integer.delay_medium));
            } catch (InterruptedException e) {
                L.w(TAG, e.getMessage(), e);
                // An interrupt stops the loop, and any tasks still queued are left unstarted.
                break;
            }
        }

        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        if (notify != null) {
            // Called on the UI thread after the loop ends, whether it emptied the queue or broke
            // on interrupt.
            notify.isDone();
        }
    }

    public void addToPool(DownloadImageTask imageTask) {
        taskPool.add(imageTask);
    }
}
