/*
 * Downloads a template package zip for one customer and folder pair, unpacks it into that pair's
 * destination directory, records it in the database and announces the change. On the AsyncTask
 * background thread, updateTemplatePackage first compares the stored hash and checks for the
 * manifest file so it can skip work. Otherwise it downloads through URLHelper into Storage,
 * removes the old row and files, unzips and inserts the new row, clears two HTML disk caches,
 * reloads the TemplateManifest into ArticleDataHolder and sends a local broadcast. The static
 * getTemplatePackageInfo asks the provide endpoint for the zip_url and hash that a caller passes
 * to the constructor.
 */
package com.velrotor.reader.utilities.network;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ArticleDataHolder;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.templatepackage.TemplateManifest;
import com.velrotor.reader.model.content.templatepackage.TemplatePackage;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.DebugPrefsUtil;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.ZipUtils;
import com.velrotor.reader.utilities.image.Utils;
import com.velrotor.reader.utilities.storage.HtmlCache;
import com.velrotor.reader.utilities.storage.Storage;
import com.velrotor.reader.utilities.strings.Replace;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateTemplatePackageTask extends AsyncTask<Void, Void, Boolean> {

  private static final String TAG = UpdateTemplatePackageTask.class.getSimpleName();
  /**
   * Action of the local broadcast sent only after a successful update; it carries the extras
   * "customer" and "folderId".
   */
  public static final String TEMPLATE_PACKAGE_UPDATED = "com.velrotor.reader.TEMPLATE_PACKAGE_UPDATED";
  private final OnCompletionListener mCompletionListener;
  private final String mCustomer;
  private final String mFolderId;
  private final DatabaseHelper mDatabaseHelper;
  private final String mUrl;
  private final String mHash;
  private final Storage mStorage;
  /**
   * JSON keys of the provide response, read by extractSourceAndGeneration.
   */
  private static final String URL = "zip_url";
  private static final String HASH = "hash";

  /**
   * The url and hash are normally taken from a TemplatePackageInfo. The hash must be non-null,
   * because updateTemplatePackage calls equals on it before its try block.
   */
  public UpdateTemplatePackageTask(String customer, String folderId, String url, String hash, OnCompletionListener completionListener) {
    super();

    Context context = Application.getAppContext();

    mCustomer = customer;
    mFolderId = folderId;
    mHash = hash;

    mUrl = url;

    L.d(TAG, "Template package download url: " + url);

    mStorage = Storage.getInstance();
    mCompletionListener = completionListener;
    mDatabaseHelper = DatabaseHelper.getDatabaseHelper(context);
  }

  @Override
  protected Boolean doInBackground(Void... objects) {
    // Runs the whole synchronous update off the main thread; onPostExecute then delivers the
    // result on the main thread.
    return updateTemplatePackage();
  }

  @Override
  protected void onPostExecute(Boolean success) {
    super.onPostExecute(success);
    // The listener is optional, so a null listener just drops the result.
    if (mCompletionListener != null) {
      mCompletionListener.onCompletion(success);
    }
  }

  /**
   * The synchronized modifier locks only this task instance, so separate task instances are not
   * serialized by it. Returns false when the package is already current, when the download is
   * empty, or when an exception is caught. Returns true once the broadcast has been sent.
   */
  public synchronized boolean updateTemplatePackage() {
    boolean updated = false;

    TemplatePackage currentTemplatePackage = mDatabaseHelper.getTemplatePackage(mCustomer, mFolderId);

    // A matching hash is not enough to skip the update. If the manifest file is gone from disk,
    // the package is downloaded again even with the same hash.
    if (currentTemplatePackage != null && mHash.equals(currentTemplatePackage.getHash()) && hasTemplateManifest()) {
      // Already up to date, nothing was updated
      return updated;
    }

    if (currentTemplatePackage != null) {
      L.d(TAG, "Replacing current template package for " + mCustomer + File.separator + mFolderId + " hash " + currentTemplatePackage.getHash());
    } else {
      L.d(TAG, "Found new template package for " + mCustomer + File.separator + mFolderId);
    }

    // For customer "c1" and folder "f2" this yields "templates_c1_f2.zip" inside Storage.
    String filename = "templates_" + mCustomer + "_" + mFolderId + ".zip";

    L.d(TAG, "Starting download of: " + mUrl + " to " + filename);

    Response httpResponse = null;
    try {
      httpResponse = URLHelper.getHttpResponse(mUrl);

      InputStream is = httpResponse.body().byteStream();

      long fileSize = mStorage.writeFile(is, filename);
      L.d(TAG, "Downloaded template package of " + fileSize + " bytes");
      // This returns before anything is deleted, so a failed download leaves the existing package
      // and its row in place.
      if (fileSize <= 0) {
        L.e(TAG, "Download failed, bytes=0");
        return updated;
      }
      // The old row and files are removed only after the new zip is on disk, and before unzipping
      // into the same destination directory.
      if (currentTemplatePackage != null) {
        mDatabaseHelper.deleteTemplatePackage(currentTemplatePackage);
        wipeTemplatePackageDirectory(TemplatePackage.getDestinationDir(mCustomer, mFolderId));
      }
      handleDownloadedFile(filename);
      // Drops generated spread and article HTML that was built from the previous templates.
      clearCache();

      // Locking on the ArticleDataHolder class coordinates the manifest swap with any other code
      // that synchronizes on that class.
      synchronized (ArticleDataHolder.class) {
        TemplateManifest templateManifest = TemplateManifest.initTemplateManifest(mCustomer, mFolderId);
        ArticleDataHolder.getInstance().setTemplateManifest(templateManifest);
      }

      Intent templatePackageDownloaded = new Intent();
      templatePackageDownloaded.setAction(TEMPLATE_PACKAGE_UPDATED);
      templatePackageDownloaded.putExtra("customer", mCustomer);
      templatePackageDownloaded.putExtra("folderId", mFolderId);
      LocalBroadcastManager.getInstance(Application.getAppContext()).sendBroadcast(templatePackageDownloaded);

      updated = true;
    } catch (Exception e) {
      L.e(TAG, "Unable to download template package " + e.getMessage(), e);
    } finally {
      // Closes the response on every path, including the early return for an empty download.
      Utils.closeResponse(httpResponse);
    }

    return updated;
  }

  /**
   * Each cache is opened with initDiskCacheOnCreate set, so clearCache also reaches the disk
   * store, and is then closed. It is static, so other code can call it without a task.
   */
  public static void clearCache() {
    HtmlCache.HtmlCacheParams spreadCacheParams = new HtmlCache.HtmlCacheParams(Application.getAppContext(), "dynamic_spread_html");
    spreadCacheParams.initDiskCacheOnCreate = true;
    HtmlCache spreadCache = new HtmlCache(spreadCacheParams);
    spreadCache.clearCache();
    spreadCache.close();

    HtmlCache.HtmlCacheParams articlesCacheParams = new HtmlCache.HtmlCacheParams(Application.getAppContext(), "dynamic_article_html");
    articlesCacheParams.initDiskCacheOnCreate = true;
    HtmlCache articleCache = new HtmlCache(articlesCacheParams);
    articleCache.clearCache();
    articleCache.close();
  }

  private boolean hasTemplateManifest() {
    File file = TemplatePackage.getTemplateManifest(mCustomer, mFolderId);
    return file.exists();
  }

  /**
   * Deletes files recursively but keeps every directory, including the nested ones, so the folder
   * tree remains while its files are removed.
   */
  private void wipeTemplatePackageDirectory(File directory) {
    if (directory != null && directory.isDirectory()) {
      File[] files = directory.listFiles();
      for (File fileOrFolder : files) {
        if (fileOrFolder.isDirectory()) {
          wipeTemplatePackageDirectory(fileOrFolder);
        } else {
          fileOrFolder.delete();
        }
      }
    }
  }

  /**
   * Unzips, deletes the zip, then inserts the new row. A missing zip is only logged here, so the
   * caller carries on to clear caches and broadcast.
   */
  private void handleDownloadedFile(String file) {
    try {
      File zipFile = mStorage.getFile(file);

      if (!zipFile.exists()) {
        throw new FileNotFoundException("Missing downloaded file " + file);
      }

      FileInputStream zipFileInputStream = new FileInputStream(zipFile);

      File destinationDir = TemplatePackage.getDestinationDir(mCustomer, mFolderId);

      ZipUtils.unzip(zipFileInputStream, destinationDir);

      zipFile.delete();

      TemplatePackage templatePackage = new TemplatePackage(mCustomer, mFolderId, mHash, mUrl);
      if (mDatabaseHelper.insertContainer(templatePackage) < 0) {
        L.e(TAG, "Error inserting template package for " + templatePackage.getCustomer() + File.separator + templatePackage.getFolderID());
      } else {
        L.d(TAG, "Done with template package for " + mCustomer + File.separator + mFolderId);
      }

    } catch (FileNotFoundException e) {
      L.e(TAG, "FileNotFoundException: " + e.getMessage(), e);
    }
  }

  /**
   * Network failures and non-success HTTP codes are rethrown as IOException. A malformed JSON body
   * does not throw and yields an info with empty url and hash instead.
   */
  public static TemplatePackageInfo getTemplatePackageInfo(Catalog catalog) throws IOException {
    Resources vr = Application.getVR();
    String url = vr.getString(R.string.url_template_package_provide);
    boolean useStageServer = DebugPrefsUtil.isDynamicStageEnabled();
    // The debug stage setting redirects the request by swapping the production host for the stage
    // host in the configured URL.
    if (useStageServer) {
      url = url.replaceAll("device.newsreader.example", "device-stage.newsreader.example");
    }

    DisplayMetrics metrics = new DisplayMetrics();
    Point screenSize = new Point();
    WindowManager wm = (WindowManager) Application.getAppContext().getSystemService(Application.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    // On API 17 and later getRealSize reports the full display including system decorations; older
    // versions fall back to getSize.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      display.getRealSize(screenSize);
    } else {
      display.getSize(screenSize);
    }
    display.getMetrics(metrics);

    // Each named placeholder in the configured URL gets the engine version, platform, app package,
    // catalog customer and folder, app version, screen pixels and density.
    String enrichedUrl = Replace.in(url)
        .replaceOptional("ENGINE_VERSION", vr.getInteger(R.integer.dynamic_engine_version))
        .replaceOptional("PLATFORM", "android")
        .replaceOptional("APP_ID", Application.getAppContext().getPackageName())
        .replaceOptional("CUSTOMER", catalog.getCustomer())
        .replaceOptional("FOLDER", catalog.getFolderId())
        .replaceOptional("VERSION", Application.getVersionName())
        .replaceOptional("WIDTH_PX", screenSize.x)
        .replaceOptional("HEIGHT_PX", screenSize.y)
        .replaceOptional("DENSITY_DPI", metrics.densityDpi).format().toString();

    L.d(TAG, "Template package provide url: " + enrichedUrl);

    // noCache makes the HTTP cache revalidate with the server, so a stored provide response is not
    // reused.
    Request request = new Request.Builder()
        .cacheControl(new CacheControl.Builder().noCache().build())
        .url(enrichedUrl)
        .build();

    OkHttpClient client = OkHttpClientFactory.getInstance();
    Response response = null;
    String message;
    try {
      response = client.newCall(request).execute();
      // This throw is caught just below, logged and rethrown to the caller.
      if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);

      message = response.body().string();
    } catch (IOException e) {
      L.e(TAG, e.getMessage(), e);
      throw e;
    } finally {
      Utils.closeResponse(response);
    }
    TemplatePackageInfo info;
    try {
      JSONObject object = new JSONObject(message);
      info = extractSourceAndGeneration(object);
    } catch (JSONException e) {
      L.e(TAG, "JSONException: " + e.getMessage(), e);
      L.e(TAG, "JSON data was : " + message);
      // Empty strings differ from the nulls that extractSourceAndGeneration gives for missing
      // keys.
      info = new TemplatePackageInfo("", "");
    }
    return info;
  }

  @NonNull
  public static TemplatePackageInfo extractSourceAndGeneration(JSONObject object) {
    L.d(TAG, "Template package response: " + object.toString());
    // optString with a null fallback returns null for an absent key. So a response without zip_url
    // or hash yields null fields, not an exception.
    return new TemplatePackageInfo(object.optString(URL, null), object.optString(HASH, null));
  }

  public interface OnCompletionListener {
    public void onCompletion(boolean success);
  }

  /**
   * Immutable pair of a download url and hash. Either field may be null or empty, depending on how
   * the response was parsed.
   */
  public static class TemplatePackageInfo {
    private final String mUrl;
    private final String mHash;

    public TemplatePackageInfo(String url, String hash) {
      mUrl=url;
      mHash=hash;
    }

    public String getUrl() {
      return mUrl;
    }

    public String getHash() {
      return mHash;
    }
  }
}
