/*
 * Hosts the sign-in screen and hands its outcome back to the activity that started it. The hosted
 * fragment drives the flow through the OnSignedInListener callbacks: it shows or hides the
 * spinner, reports the sign-in result, and asks for stale Smart Lock credentials to be removed.
 * Once the result is reported, the activity finishes.
 */
package com.velrotor.reader.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.ui.fragment.OnSignedInListener;
import com.velrotor.reader.utilities.L;

/**
 * Hosts LoginFragment. Started with the Provisional in "catalog_id_key" it signs in for that
 * edition, without it it validates the user. After a sign-in it returns RESULT_OK with the extras
 * it was started with, which KioskActivity reads for request 9001.
 */
public class LoginBuyActivity extends BaseActivity implements OnSignedInListener {

    private static final String TAG = LoginBuyActivity.class.getSimpleName();
    private View mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_buy);
        mProgressBar = findViewById(R.id.progress_bar);
    }

    @Override
    public void setSpinnerState(boolean show) {
        // Only valid after onCreate has found the progress bar.
        mProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onSignedIn(boolean signedIn) {
        L.d(TAG, "Signed in: " + signedIn);
        setSpinnerState(false);
        // A failed sign-in also returns the original extras, with RESULT_CANCELED, so the caller
        // can tell which edition the attempt was for.
        setResult(signedIn ? RESULT_OK : RESULT_CANCELED, new Intent().putExtras(getIntent()));
        finish();
    }

    @Override
    public void deleteSmartLockCredentials(String username, String password) {
        // mCredentialsClient is inherited from BaseActivity; the credential is rebuilt from the
        // username and password so Smart Lock can match the stored entry.
        Auth.CredentialsApi.delete(mCredentialsClient, new Credential.Builder(username).setPassword(password).build());
    }
}
