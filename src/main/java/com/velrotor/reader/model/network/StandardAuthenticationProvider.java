/*
 * Default AuthenticationProvider: builds one url from the url_authenticate resource and hands the
 * response body to AuthenticateResponse to parse.
 */
package com.velrotor.reader.model.network;

import android.net.Uri;
import android.os.Build;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.activityhelper.ReaderPreferences;
import com.velrotor.reader.model.content.parsers.AuthenticateResponse;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.image.Utils;

import java.io.IOException;

import okhttp3.Response;

/**
 * Asks the content server (url_authenticate) for access to an edition. A refusal is an answer
 * with an error; a failed request is an IOException.
 */
public class StandardAuthenticationProvider implements AuthenticationProvider {

    private static final String TAG = StandardAuthenticationProvider.class.getSimpleName();

    @Override
    public AuthenticateResponse authenticate(String customer, int catalog, String email, String password, String subscriptionNumber,
                                             String voucher, String forceNew, String screenSize) throws IOException {
        // Arguments fill the resource's placeholders by position, so their order must match it.
        // Only the user-entered email, password, subscription number and voucher go through
        // Uri.encode; the device id, OS release and the other values go in as they are.
        String url = Application.getVR().getString(R.string.url_authenticate, customer, catalog, Uri.encode(email), Uri.encode(password),
                Uri.encode(subscriptionNumber), Uri.encode(voucher), forceNew, screenSize,
                ReaderPreferenceUtilities.getPreferencesString(ReaderPreferences.PREF_UNIQUE_ID), Build.VERSION.RELEASE,
                Application.getVR().getString(R.string.android), Application.getVR().getString(R.string.url_authenticate_extra));
        // Only customer and catalog are logged, never the credentials.
        L.d(TAG, "Authenticating for " + customer + "/" + catalog);
        Response response = null;
        try {
            response = URLHelper.getHttpResponse(url);
            // AuthenticateResponse has to read what it needs in its constructor, because the
            // response is closed in finally right after.
            return new AuthenticateResponse(response.body().byteStream());
        } finally {
            Utils.closeResponse(response);
        }
    }
}
