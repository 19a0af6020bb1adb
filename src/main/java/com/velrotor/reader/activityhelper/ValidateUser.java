/*
 * Runs user validation off the UI thread and hands the result to a caller-supplied callback. When
 * the use_validate_user flag is off, it grants access without any request. Otherwise it
 * URI-encodes each credential and asks the provider from ValidateFactory to validate them.
 */
package com.velrotor.reader.activityhelper;

import android.net.Uri;
import android.os.AsyncTask;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.User;

public class ValidateUser extends AsyncTask<Void, Void, ValidationResponse> {

    private static final String TAG = ValidateUser.class.getSimpleName();
    private final ValidateUserResponse mResponseCallback;
    private final String mEmail;
    private final String mPassword;
    private final String mSubscriptionNumber;
    private final String mVoucher;

    public interface ValidateUserResponse {
        void onResponse(ValidationResponse iValidationResponse);
    }

    public ValidateUser(String email, String password, String subscriptionNumber, String voucher,
                        ValidateUserResponse responseCallback) {
        this.mEmail = email;
        this.mPassword = password;
        this.mSubscriptionNumber = subscriptionNumber;
        this.mVoucher = voucher;
        this.mResponseCallback = responseCallback;
        // Callback can be null
    }

    @Override
    protected ValidationResponse doInBackground(Void... params) {

        // Cleared before any check, so a failed or skipped validation never leaves an earlier
        // success recorded.
        User.setCredentialsBeenUsedWithSuccess(false);

        ValidationResponse validationResponse;

        // With validation switched off, access is granted with empty message and reason and no
        // network call.
        if (!Application.getVR().getBoolean(R.bool.use_validate_user)) {
            validationResponse = new ValidationResponse(true, "", "", ValidationResponse.ValidationStatus.NONE);
        } else {

            // Encoded here because the provider places these values directly into a URL.
            String email = Uri.encode(mEmail);
            String password = Uri.encode(mPassword);
            String subscriptionNumber = Uri.encode(mSubscriptionNumber);
            String voucher = Uri.encode(mVoucher);

            ValidationProvider validationProvider = ValidateFactory.getValidationProvider();
            validationResponse = validationProvider.validateUser(email, password, subscriptionNumber, voucher);

            L.d(TAG, "Validation response: " + validationResponse);

        }

        return validationResponse;
    }

    @Override
    protected void onPostExecute(ValidationResponse result) {
        // Runs on the UI thread. A null callback means the result is simply dropped.
        if ((result != null) && (mResponseCallback != null)) {
            mResponseCallback.onResponse(result);
        }
    }


}
