/*
 * Turns the JSON body of an authentication request into a response object. The stream constructor
 * reads the whole body as text and picks up error, message and reason, the optional urls object
 * with its URL templates, and user_data, which it also hands to User. The URL getters replace the
 * [PAGE] placeholder with a page number and pick a WebP backdrop when Screen allows it. A second
 * constructor builds an error response directly, and the authorized flag is set separately through
 * setAuthorized.
 */
package com.velrotor.reader.model.content.parsers;

import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.utilities.StreamHandling;
import com.velrotor.reader.utilities.User;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticateResponse implements Serializable {
    private static final long serialVersionUID = 2958425402147064999L;
    private static final String TAG = AuthenticateResponse.class.getSimpleName();

    /**
     * Placeholder in the URL templates. String.replace swaps every occurrence, so a template
     * ending in p[PAGE].jpg becomes p3.jpg for page 3.
     */
    public static final String PAGE = "[PAGE]";
    private static final String ERROR = "error";
    private static final String MESSAGE = "message";
    private static final String REASON = "reason";
    private static final String URLS = "urls";
    private static final String TEASER = "teaser";
    private static final String BACKDROP = "backdrop";
    private static final String BACKDROP_WEBP_SMALL = "backdrop_1024webp";
    private static final String BACKDROP_WEBP_LARGE = "backdrop_2048webp";
    private static final String VECTOR = "vector";
    private static final String ARCHIVE = "archive";
    private static final String USER_DATA = "user_data";
    private static final String ACCESS_TYPE = "access_type";

    /**
     * Stays false until setAuthorized is called; neither constructor sets it.
     */
    private boolean mAuthorized;
    private String mTeaser = null;
    private String mBackdrop = null;
    private String mBackdropWebpSmall = null;
    private String mBackdropWebpLarge = null;
    private String mVector = null;
    private String mArchive = null;
    private String mError = null;
    private String mMessage = null;
    private String mReason = null;

    public AuthenticateResponse(InputStream in) throws IOException {
        JSONObject json = null;
        String data = StreamHandling.getContent(in);
        // If the body is not valid JSON, the exception is logged with the raw text and swallowed.
        // Every field not yet read stays null, and because mError is then null, isSuccessful
        // returns true.
        try {
            json = new JSONObject(data);
            L.d(TAG, "Auth response: " + json.toString());

            // An absent key gives null rather than an empty string, which isSuccessful and the URL
            // getters rely on.
            mError = json.optString(ERROR, null);
            mMessage = json.optString(MESSAGE, null);
            mReason = json.optString(REASON, null);

            final JSONObject urls = json.optJSONObject(URLS);

            if (urls != null) {
                mTeaser = urls.optString(TEASER, null);
                mBackdrop = urls.optString(BACKDROP, null);
                mBackdropWebpSmall = urls.optString(BACKDROP_WEBP_SMALL, null);
                mBackdropWebpLarge = urls.optString(BACKDROP_WEBP_LARGE, null);
                mVector = urls.optString(VECTOR, null);
                mArchive = urls.optString(ARCHIVE, null);
            }

            final JSONObject userData = json.optJSONObject(USER_DATA);
            if (userData != null) {
                // An access_type inside user_data replaces the top-level reason; when it is
                // absent, the reason read above is kept.
                mReason = userData.optString(ACCESS_TYPE, mReason);
            }
            // Called whether or not user_data was present, so a response without it passes null to
            // User.
            User.setUserData(userData);
        } catch (JSONException e) {
            // Consuming exception
            L.e(TAG, "JSONException: " + e.getMessage(), e);
            L.e(TAG, "JSON data was : " + data);
        }
    }

    /**
     * Builds a response without parsing. All URL fields stay null, so every URL getter returns
     * null.
     */
    public AuthenticateResponse(String error, String message, String reason) {
        mError = error;
        mMessage = message;
        mReason = reason;
    }

    public boolean isSuccessful() {
        // Success is judged only by the absence of an error value; message and reason play no
        // part.
        return mError == null;
    }

    public final String getTeaserURL(int page) {
        return mTeaser == null ? null : mTeaser.replace(PAGE, String.valueOf(page));
    }

    /**
     * Returns null when the plain backdrop is missing, even if WebP templates exist. Otherwise the
     * large WebP wins when present and Screen.useLargeWebP allows it, then the small WebP. The
     * plain backdrop is the fallback, including when WebP is off.
     */
    public final String getBackdropURL(int page) {
        if (mBackdrop == null) {
            return null;
        }
        if (Screen.useWebP()) {
            if (mBackdropWebpLarge != null && Screen.useLargeWebP()) {
                return mBackdropWebpLarge.replace(PAGE, String.valueOf(page));
            } else if (mBackdropWebpSmall != null) {
                return mBackdropWebpSmall.replace(PAGE, String.valueOf(page));
            }
        }
        return mBackdrop.replace(PAGE, String.valueOf(page));
    }

    public final String getVectorURL(int page) {
        return mVector == null ? null : mVector.replace(PAGE, String.valueOf(page));
    }

    public final String getArchiveURL(int page) {
        return mArchive == null ? null : mArchive.replace(PAGE, String.valueOf(page));
    }

    public final String getTeaser() {
        return mTeaser;
    }

    public final String getBackdrop() {
        return mBackdrop;
    }

    /**
     * Makes the same WebP choice as getBackdropURL, but does no placeholder replacement and
     * returns null instead of falling back to the plain backdrop.
     */
    public final String getWebpBackdrop() {
        if (Screen.useWebP()) {
            if (mBackdropWebpLarge != null && Screen.useLargeWebP()) {
                return mBackdropWebpLarge;
            } else if (mBackdropWebpSmall != null) {
                return mBackdropWebpSmall;
            }
        }
        return null;
    }

    public final String getVector() {
        return mVector;
    }

    public final String getArchive() {
        return mArchive;
    }

    public final String getError() {
        return mError;
    }

    public final String getMessage() {
        return mMessage;
    }

    public String getReason() {
        return mReason;
    }

    public void setAuthorized(boolean authorized) {
        mAuthorized = authorized;
    }

    public boolean isAuthorized() {
        return mAuthorized;
    }
}
