/*
 * Checks a user's credentials against a remote service and always returns a ValidationResponse
 * instead of throwing. It fills the url_validate_user template with the customer prefix, the
 * already-encoded credentials and the stored device id. It then fetches that URL, parses the body
 * as JSON and reads access_granted plus the optional reason and message. Network, IO and JSON
 * failures are each turned into a status and a localized user message.
 */
package com.velrotor.reader.activityhelper;

import android.content.res.Resources;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.StreamHandling;
import com.velrotor.reader.utilities.StringHelper;
import com.velrotor.reader.utilities.image.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class StandardValidationProvider implements ValidationProvider {

    /**
     * Uses ValidateUser's name, so log lines from this provider appear under the same tag as the
     * task that calls it.
     */
    private static final String TAG = ValidateUser.class.getSimpleName();

    @Override
    public ValidationResponse validateUser(String email, String password, String subscriptionNumber, String voucher) {
        StringBuilder userMessage = new StringBuilder();
        Application.getAppContext();
        Resources resources = Application.getVR();
        boolean accessGrantedResponse = false;
        Response response = null;
        String reason = null;
        // Stays NONE on the success path; only the catch blocks change it.
        ValidationResponse.ValidationStatus status = ValidationResponse.ValidationStatus.NONE;
        try {
            String customer = StringHelper.getCustomerPrefix();
            String udid = ReaderPreferenceUtilities.getPreferencesString(ReaderPreferences.PREF_UNIQUE_ID);

            // The arguments fill the template's placeholders by position, so their order must
            // match the string resource. The values are inserted as given, so ValidateUser must
            // URI-encode them first.
            String url = resources.getString(
                    R.string.url_validate_user,
                    customer,
                    email,
                    password,
                    subscriptionNumber,
                    voucher,
                    resources.getString(R.string.android),
                    udid,
                    resources.getString(R.string.url_authenticate_extra));
            // The url carries the password, so it is not logged
            L.d(TAG, "Validating user for customer: " + customer);
            response = URLHelper.getHttpResponse(url);
            InputStream is = response.body().byteStream();
            JSONObject result = new JSONObject(StreamHandling.getContent(is));
            // Throws JSONException when the key is absent, which leads to JSON_ERROR with access
            // still false.
            accessGrantedResponse = result.getBoolean("access_granted");
            // Returns null if "reason" is missing, so the response can carry a null reason.
            reason = getString(result, "reason"); // Optional. Default no reason
            String message = getString(result, "message"); // Optional
                /*
                 * If message is available, we use it
                 */
            if (message != null) {
                    userMessage.append(message);
                }
            } catch (UnknownHostException e) {
                L.e(TAG, e.getMessage(), e);
                userMessage.append(resources.getString(R.string.network_error));
                status = ValidationResponse.ValidationStatus.NETWORK_ERROR;    // Network connection problems
            } catch (IOException e) {
                L.e(TAG, e.getMessage(), e);
                userMessage.append(resources.getString(R.string.error_logging_in));     // Other IO problems than network problems
                status = ValidationResponse.ValidationStatus.IO_ERROR;
            } catch (JSONException e) {
                L.e(TAG, e.getMessage(), e);
                userMessage.append(resources.getString(R.string.error_parsing_xml_data));
                status = ValidationResponse.ValidationStatus.JSON_ERROR;
            } finally {
                // Runs on every path, including when the request failed and response is still
                // null.
                Utils.closeResponse(response);
            }
            // On success without a server message, userMessage is an empty string, not null.
            return new ValidationResponse(accessGrantedResponse, userMessage.toString(), reason, status);

    }

    /**
     * Turns a missing or non-string key into null plus a debug log line, so optional fields never
     * abort validation.
     */
    private String getString(JSONObject result, String stringIdentifier) {
        String s = null;
        try {
            s = result.getString(stringIdentifier);
        } catch (JSONException e) {
            L.d(TAG, Application.getVR().getString(R.string.log_debug_invalid_json_identifier, stringIdentifier));
        }
        return s; // null if the identifier is missing
    }

}
