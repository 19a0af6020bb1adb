/*
 * Turns one video entry JSON object into display fields: title, description, video ID, a publish
 * date reformatted as yyyy-MM-dd, and the preferred thumbnail with its URL, width and height. A
 * JSONException anywhere in the snippet parsing keeps the values read before it and replaces the
 * unread strings with empty strings. It also uses an empty thumbnail object, which gives an empty
 * URL and -1 for width and height.
 */
package com.velrotor.reader.ui;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.utilities.L;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class YoutubeContentItem implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String TAG = YoutubeContentItem.class.getSimpleName();
    private String mTitle;
    private String mDescription;
    private String mVideoImageThumb;
    /**
     * Width and height are -1 when the chosen thumbnail has no such field or parsing failed.
     */
    private final int mVideoImageWidth;
    private final int mVideoImageHeight;

    private String mVideoId;
    private String mDate;
    /**
     * Backs ensureValue; the catch block assigns it before any ensureValue call, because it is
     * still null at that point.
     */
    private String mEmpty;

    public YoutubeContentItem(JSONObject video) {
        String title = null;
        String description = null;
        String videoId = null;
        String formattedDate = null;
        JSONObject bestThumbnail;
        try {
            JSONObject snippet = video.getJSONObject("snippet");
            title = snippet.getString("title");
            description = snippet.getString("description");
            videoId = snippet.getJSONObject("resourceId").getString("videoId");
            // A missing publishedAt does not throw here: it comes back as an empty string, fails
            // to parse, and the date becomes today's.
            formattedDate = getFormattedDate(getStringOrEmpty(video, new String[] { "snippet", "publishedAt" }), "yyyy-MM-dd");
            bestThumbnail = getBestVideoThumbnail(snippet);
        } catch (JSONException e) {
            mEmpty = "";
            title = ensureValue(title);
            description = ensureValue(description);
            bestThumbnail = new JSONObject();
            videoId = ensureValue(videoId);
            formattedDate = ensureValue(formattedDate);
        }
        mEmpty = "";
        mTitle = title;
        mDescription = description;
        mVideoImageThumb = bestThumbnail.optString("url");
        mVideoImageWidth = bestThumbnail.optInt("width", -1);
        mVideoImageHeight = bestThumbnail.optInt("height", -1);
        mVideoId = videoId;
        mDate = formattedDate;
    }

    /**
     * Prefers high, then medium, then the literal default key, which cannot be a ThumbnailSize
     * constant because default is a Java keyword. Throws JSONException when thumbnails is missing
     * or none of the three keys is present.
     */
    private JSONObject getBestVideoThumbnail(JSONObject snippet) throws JSONException {
        JSONObject thumbnails = snippet.getJSONObject("thumbnails");
        return (thumbnails.has(ThumbnailSize.high.name())) ? thumbnails.getJSONObject(ThumbnailSize.high.name()) : (thumbnails.has(ThumbnailSize.medium.name())) ? thumbnails.getJSONObject(ThumbnailSize.medium.name()) : thumbnails.getJSONObject("default");
    }

    private String ensureValue(String t) {
        return (t == null) ? mEmpty : t;
    }

    /**
     * Expects input with fractional seconds and a literal Z, so a value without the .S part does
     * not match. On any parse failure, the current date and time are formatted instead. Both
     * formats use the default locale and time zone.
     */
    public String getFormattedDate(String inputDate, String desiredFormat) {
        Date date = new Date();
        try {
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S'Z'");
            date = dateFormat.parse(inputDate);
        } catch (ParseException e) {
            L.d(TAG, "Could not parse to Date object", e);
        }
        return new SimpleDateFormat(desiredFormat).format(date);
    }

    /**
     * On failure, logs the search path after the resource prefix with a comma after each element,
     * as in snippet,publishedAt, and returns an empty string.
     */
    public String getStringOrEmpty(JSONObject json, String... searchPath) {
        String result;
        try {
            result = getString(json, searchPath);
        } catch (JSONException e) {
            result = "";
            StringBuilder builder = new StringBuilder(Application.getVR().getString(R.string.log_warning_json_error_search_path));

            for (String pathElement : searchPath) {
                builder.append(pathElement).append(',');
            }
            L.d(TAG, builder.toString());
        }

        return result;
    }

    /**
     * Walks every path element except the last as a nested object and reads the last one as a
     * string; the path must have at least one element.
     */
    public static String getString(JSONObject json, String... searchPath) throws JSONException {
        JSONObject temp = json;
        for (int i = 0, l = searchPath.length - 1; i < l; ++i) {
            temp = temp.getJSONObject(searchPath[i]);
        }

        return temp.getString(searchPath[searchPath.length - 1]);
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getDate() {
        return mDate;
    }

    public String getVideoImageThumb() {
        return mVideoImageThumb;
    }

    public int getVideoImageThumbWidth() {
        return mVideoImageWidth;
    }

    public int getVideoImageThumbHeight() {
        return mVideoImageHeight;
    }

    public String getVideoId() {
        return mVideoId;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    // Youtube thumbnail size names
    public enum ThumbnailSize {medium, high, standard, maxres}

}
