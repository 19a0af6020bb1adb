/*
 * Loads one image for an ImageContainer and FileType on a background thread and hands back the
 * Bitmap. When the container has no local location, the image is fetched over HTTP from its online
 * location. Otherwise the stored file is loaded, after first being downloaded and written if it is
 * missing. The stream is decoded at full size or scaled, and the container and Bitmap pair is
 * published so onProgressUpdate can call Notify on the UI thread.
 */
package com.velrotor.reader.fragments.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Pair;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.model.FileType;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.image.Utils;
import com.velrotor.reader.utilities.storage.Storage;
import com.velrotor.reader.view.images.BitmapHelper;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.Response;

public class DownloadImageTask extends AsyncTask<Void, Pair<ImageContainer, Bitmap>, Void> {

    private static final String TAG = DownloadImageTask.class.getSimpleName();

    public interface Notify {
        void isDoneDownloadingImage(ImageContainer imageContainer, Bitmap bitmap);
    }

    private final Context context;
    private final Notify notify;
    private final ImageContainer imageContainer;
    private final int width;
    private final int sourceWidth;
    private final FileType file;

    public DownloadImageTask(Context context, Notify notify, ImageContainer imageContainer, int width, int sourceWidth, FileType file) {
        super();
        this.context = context;
        this.notify = notify;
        this.imageContainer = imageContainer;
        this.width = width;
        this.sourceWidth = sourceWidth;
        this.file = file;
    }

    @Override
    protected Void doInBackground(Void... params) {
        Storage storage = Storage.getInstance();
        InputStream in = null;
        Response response = null;

        String localLocation = imageContainer.getLocalLocation(this.file);
        boolean debug = Application.getVR().getBoolean(R.bool.debug);

        // A null local location means this image has no storage slot, so it is streamed straight
        // from the network.
        boolean aquireOnlineLocation = (localLocation == null);
        if (aquireOnlineLocation) {
            // Download page image
            try {
                String onlineLocation = getOnlineLocation();
                // A null or empty online location leaves the stream null, and the download is
                // skipped.
                if (onlineLocation != null && onlineLocation.length() > 0) {
                    response = URLHelper.getHttpResponse(onlineLocation);
                    in = response.body().byteStream();
                }
            } catch (IOException e) {
                L.w(TAG, e.getMessage(), e);
            }
        } else {
            // With a storage slot but no stored file yet, the image is downloaded into storage and
            // the stream is opened from that copy.
            if (!storage.doesFileExists(localLocation)) {
                in = storage.writeFileAndLoad(getOnlineLocation(), localLocation, debug);
            } else {
                if (storage.doesFileExists(localLocation)) {
                    in = storage.loadFile(localLocation, debug);
                }
            }
        }
        try {
            Bitmap bitmap;
            // A width of -1 means the image is decoded at full size; any other value scales it
            // using width and sourceWidth.
            if (width == -1) {
                bitmap = BitmapHelper.loadBitmap(in).get();
            } else {
                bitmap = BitmapHelper.loadScaledBitmap(in, this.context, width, sourceWidth).get();
            }
            // A failed decode deletes the stored copy, so a later run sees no file and downloads
            // it again.
            if (bitmap == null) {
                storage.deleteFile(imageContainer.getLocalLocation(this.file));
            }

            // Published even when bitmap is null, so Notify also hears about failed loads and
            // receives a null Bitmap.
            publishProgress(new Pair<>(imageContainer, bitmap));

        } finally {
            // Runs in finally, so the stream and the HTTP response are closed even if decoding
            // throws.
            Utils.closeQuietly(in);
            Utils.closeResponse(response);
        }
        return null;
    }

    private String getOnlineLocation() {
        return imageContainer.getOnlineLocation(this.file);
    }

    @Override
    public void onProgressUpdate(Pair<ImageContainer, Bitmap>... progress) {
        // Only the first published pair is delivered, and only when a listener was supplied.
        if (notify != null && progress != null && progress.length > 0) {
            notify.isDoneDownloadingImage(progress[0].first, progress[0].second);
        }
    }
}
