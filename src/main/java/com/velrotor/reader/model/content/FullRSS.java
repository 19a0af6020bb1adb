/*
 * Represents one item of a full RSS feed and manages the feed's local cache. The feed XML is
 * fetched from a templated URL, written to a file named per package, and fetched again only when
 * the network is up and a stored timestamp is older than a configured period; getFullRSSItems
 * combines that check with parsing the XML into a FullRSSParser. saveRSSItemsToStorage then stores
 * each parsed item's source page and image under GUID-based names, and getImageSize reads the
 * stored image's dimensions. The static methods that load the feed or save items are synchronized
 * on the class.
 */
package com.velrotor.reader.model.content;

import android.graphics.BitmapFactory;
import android.net.Uri;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.exception.HttpException;
import com.velrotor.reader.exception.InvalidConfigurationException;
import com.velrotor.reader.model.content.parsers.FullRSSParser;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.DebugPrefsUtil;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.NetworksUtility;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.utilities.StringHelper;
import com.velrotor.reader.utilities.User;
import com.velrotor.reader.utilities.image.Utils;
import com.velrotor.reader.utilities.storage.Storage;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import okhttp3.Response;

public class FullRSS extends RSSItem {
    private final static String TAG = FullRSS.class.getSimpleName();


    public static final String GUID = "guid";
    public static final String SOURCE = "source";
    public static final String CATEGORY = "category";
    public static final String DESCRIPTION = "description";
    public static final String IMAGE = "image";

    private final String guid;
    private final String category;
    private final String source;
    private String description;
    private String image;

    /**
     * Both stay -1 until getImageSize reads a valid size; after that the last good size is kept.
     */
    private int mWidth = -1;
    private int mHeight = -1;

    private static final long serialVersionUID = 3828475597435178623L;

    public FullRSS(String guid, String title, String category, String source, String url,
                   String published, String description, String image) {
        super(title, url, published);
        this.guid = guid;
        this.category = category;
        this.source = source;
        this.description = description;
        this.image = image;
    }

    public String getGUID() {
        return this.guid;
    }

    @Override
    public String getTitle() {
        return this.title;
    }

    @Override
    public String getCategory() {
        return this.category;
    }

    public String getSource() {
        return this.source;
    }

    /**
     * Returns everything from the first space onward, space included: a published value "A B"
     * gives " B".
     */
    @Override
    public String getPublishedTime() {
        int spaceIndex = getPublished().indexOf(' ');
        return getPublished().substring(spaceIndex);
    }

    public String getLocalName() {
        return getLocalName(Application.getVR().getString(R.string.local_url_full_rss_items_content));
    }

    public String getLocalName(String format) {
        return String.format(format, getGUID());
    }

    /**
     * The extension is taken after the last '.', e.g. "pic.png" gives "png"; with no dot, or a dot
     * only at index 0, "jpg" is used. The GUID and extension fill the
     * local_url_full_rss_items_image format.
     */
    public String getLocalImageName(String url) {
        String extension = "jpg";
        if (url != null && url.length() > 0) {
            int index = url.lastIndexOf(".");
            if (index > 0 && index < url.length()) {
                extension = url.substring(index + 1, url.length());
            }
        }

        return String.format(Application.getVR().getString(R.string.local_url_full_rss_items_image), getGUID(), extension);
    }

    /**
     * Throws InvalidConfigurationException when RSS is disabled in the debug preferences. A failed
     * download is caught and passed to L.w instead of propagating, so a copy stored earlier can
     * still be parsed by loadFullRSSItems.
     */
    public static synchronized FullRSSParser getFullRSSItems(String rssURL) throws IOException {

        if (!DebugPrefsUtil.isRssEnabled()) {
            throw new InvalidConfigurationException("Full RSS is not enabled");
        }
        try {
            initDownloadFullRssItems(rssURL);
        } catch (IOException e) {
            L.w(TAG, e.getMessage(), e);
        }

        return loadFullRSSItems(rssURL);
    }

    public static FullRSSParser getFullRSSItems() throws IOException {
        String rssURL = Application.getVR().getString(R.string.rss_url);
        return getFullRSSItems(rssURL);
    }

    /**
     * Does nothing when RSS is disabled or the URL is empty. Example: last download at 1000, now
     * 5000, period 3000: 1000 < 2000, so with the network available the feed is downloaded again.
     */
    public static void initDownloadFullRssItems(String rssURL) throws IOException{
        if (DebugPrefsUtil.isRssEnabled() && !"".equals(rssURL)) {
            String fullRssXmlNameSuffix = xmlFileNameSuffix();
            final long currentTime = System.currentTimeMillis();
            // The key carries the package-name suffix, so each app package keeps its own
            // timestamp.
            long xmlLastDownloadTime = ReaderPreferenceUtilities.getPreferencesLong("com.velrotor.reader.full_rss_xml_last_downloaded_key"+fullRssXmlNameSuffix);
            long reDownloadPeriod  = Application.getVR().getInteger(R.integer.full_rss_xml_re_download_period);

            boolean networkAvailable = NetworksUtility.isNetworkAvailable();
            boolean reDownloadTime = xmlLastDownloadTime < currentTime - reDownloadPeriod;
            if (networkAvailable && reDownloadTime) {
                downloadFullRSSItems(rssURL);
            }
        }
    }

    private static void downloadFullRSSItems(String rssURL) throws IOException {
        String fullRSSURL = getFullRSSUrl(rssURL);
        Storage storage = Storage.getInstance();
        String fullRssXmlNameSuffix = xmlFileNameSuffix();
        String localRSSXML = Application.getVR().getString(R.string.local_url_full_rss_xml, fullRssXmlNameSuffix);
        L.d(TAG, "Loading RSS feed from url: "+ rssURL);

        InputStream inputStream = null;
        Response response = null;
        try {
            response = URLHelper.getHttpResponse(fullRSSURL);
            inputStream = response.body().byteStream();
            // The old copy is removed before the new stream is written.
            storage.deleteFile(localRSSXML);
            storage.writeFile(inputStream, localRSSXML);
        } catch (HttpException e) {
            // A 404 removes the cached feed so no items are shown; control then falls through to
            // the timestamp update, so no new attempt is made until the period has passed again.
            // Other HTTP errors are rethrown and leave the timestamp unchanged.
            if (e.getCode() == 404) {
                //Delete the local file and don't show any RSS feed
                storage.deleteFile(localRSSXML);
            } else {
                throw e;
            }
        } finally {
            Utils.closeQuietly(inputStream);
            Utils.closeResponse(response);
        }

        // Reached only when the download succeeded or ended in a 404.
        ReaderPreferenceUtilities.setPreferenceValue("com.velrotor.reader.full_rss_xml_last_downloaded_key"+fullRssXmlNameSuffix,
                                              System.currentTimeMillis());
    }

    /**
     * Prefers the stored file; otherwise, for a non-empty URL, downloads and opens it in one step
     * through writeFileAndLoad. With neither, the parser receives a null stream. The debug boolean
     * resource decides loadFromAssets.
     */
    public static synchronized FullRSSParser loadFullRSSItems(String rssURL) throws IOException {
        String fullRssXmlNameSuffix = xmlFileNameSuffix();
        String localRSSXML = Application.getVR().getString(R.string.local_url_full_rss_xml, fullRssXmlNameSuffix);
        Storage storage = Storage.getInstance();
        boolean loadFromAssets = Application.getVR().getBoolean(R.bool.debug);
        InputStream inputStream = null;

        //If the XML file exists locally...
        if (storage.doesFileExists(localRSSXML)) {
            //Load it as a stream
            inputStream = storage.loadFile(localRSSXML, loadFromAssets);
        } else if (rssURL.length() > 0) {
            String fullRSSURL = getFullRSSUrl(rssURL);
            L.d(TAG, "Loading RSS url: " + rssURL);
            inputStream = storage.writeFileAndLoad(fullRSSURL, localRSSXML, loadFromAssets);
        }

        return new FullRSSParser(inputStream);
    }

    /**
     * rssUrl is a format string filled with five positional arguments in this order: customer
     * prefix, device ID from preferences, screen size name, URI-encoded username and URI-encoded
     * password. Encoding keeps reserved characters in the credentials from breaking the URL.
     */
    private static String getFullRSSUrl(String rssUrl) {
        String deviceID = ReaderPreferenceUtilities.getPreferencesString("preference_unique_id");
        Screen.ScreenTypes screenSize = Screen.getScreenSize();
        String prefix = StringHelper.getCustomerPrefix();
        return String.format(rssUrl, prefix, deviceID, screenSize.getName(),
                Uri.encode(User.getUsername()), Uri.encode(User.getPassword()));
    }

    /**
     * Each item gets two independent steps, each in its own try, so a failure saving the page does
     * not stop the image download and a failure on one item does not stop the rest; the exceptions
     * are passed to L.e. Files that already exist are not fetched again.
     */
    public static synchronized void saveRSSItemsToStorage(FullRSSParser fullRSSParser) throws IOException {
        List<FullRSS> fullRSSItems = fullRSSParser.getFullRSSItems();
        for (FullRSS fullRSS : fullRSSItems) {

            if (fullRSS != null) {

                /*
                 *  Save RSS content HTML and the RSS images to local storage.
                 */
                try {
                    // Content is saved only when both GUID and source are non-empty, since the
                    // GUID names the local file and the source is the URL fetched.
                    if (fullRSS.getGUID() != null && fullRSS.getGUID().length() > 0
                            && fullRSS.getSource() != null && fullRSS.getSource().length() > 0) {

                        String localURL = fullRSS.getLocalName();
                        if (!Storage.getInstance().doesFileExists(localURL)) {

                            Response response = null;
                            try {
                                response = URLHelper.getHttpResponse(fullRSS.getSource());
                                InputStream inputStream = response.body().byteStream();
                                Storage.getInstance().writeFile(inputStream, localURL);
                            } finally {
                                Utils.closeResponse(response);
                            }
                        }
                    }
                } catch (IOException e) {
                    L.e(TAG, "Unable to save RSS item: " + e.getMessage(), e);
                }
            }


            // The image is fetched from the item's image URL and stored under the name
            // getLocalImageName derives from it.
            Response response = null;
            try {
                if (fullRSS != null && fullRSS.getImage() != null && fullRSS.getImage().length() > 0) {

                    String localImageURL = fullRSS.getLocalImageName(fullRSS.getImage());
                    if (!Storage.getInstance().doesFileExists(localImageURL)) {

                        response = URLHelper.getHttpResponse(fullRSS.getImage());
                        InputStream inputStream = response.body().byteStream();
                        Storage.getInstance().writeFile(inputStream, localImageURL);
                    }
                }
            } catch (IOException e) {
                L.e(TAG, "Unable to download image for RSS item: " + e.getMessage(), e);
            } finally {
                Utils.closeResponse(response);
            }
        }
    }

    /**
     * The package name keeps the cached XML and its timestamp key separate for each installed app
     * package.
     */
    public static String xmlFileNameSuffix() {
        return Application.getAppContext().getPackageName();
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Items are equal when the RSSItem parts match and the GUIDs match; description, image,
     * category and source are not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        FullRSS fullRSS = (FullRSS) o;

        if (!guid.equals(fullRSS.guid)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + guid.hashCode();
        return result;
    }

    /**
     * inJustDecodeBounds makes BitmapFactory read only the dimensions without allocating pixels.
     * If the file is missing or yields no positive size, the last cached size is returned,
     * initially -1 by -1.
     */
    public ImageSize getImageSize() {

        String localImageURL = getLocalImageName(getImage());

        if (Storage.getInstance().doesFileExists(localImageURL)) {

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            BitmapFactory.decodeFile(Storage.getInstance().getFile(localImageURL).getAbsolutePath(), options);
            if (options.outWidth > 0 && options.outHeight > 0) {
                mWidth = options.outWidth;
                mHeight = options.outHeight;
            }
        }

        return new ImageSize(mWidth, mHeight);
    }

    /**
     * A mutable width and height pair returned by getImageSize.
     */
    public static class ImageSize {
        public int width;
        public int height;

        public ImageSize(int width,int height) {
            this.width = width;
            this.height = height;
        }

    }

}
