/*
 * Runs a username-and-password sign-in form. The entered credentials go to AuthenticateUser when
 * the activity was started with a Provisional under "catalog_id_key", and to ValidateUser
 * otherwise; both run on the thread-pool executor and report back through a callback. On success
 * the handlers ask the OnSignedInListener to delete the previously stored credentials, save the
 * new ones through User, optionally reset and resync cloud bookmarks, and call onSignedIn. On
 * failure they show an error dialog and a forgotten-password button. The host activity must
 * implement OnSignedInListener and be a LoginBuyActivity, which owns the progress spinner that
 * sign-in turns on and the handlers turn off. onCreateView relies on mResources and mProvisional,
 * which onCreate sets earlier in the fragment lifecycle.
 */
package com.velrotor.reader.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.RequiresPermission;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.AuthenticateUser;
import com.velrotor.reader.activityhelper.ValidateUser;
import com.velrotor.reader.activityhelper.ValidationResponse;
import com.velrotor.reader.fragments.dialogs.AlertDialogFragment;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.parsers.AuthenticateResponse;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.ui.fragment.OnSignedInListener;
import com.velrotor.reader.utilities.AbstractTracker;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.utilities.BookmarkUtility;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.StreamHandling;
import com.velrotor.reader.utilities.StringHelper;
import com.velrotor.reader.utilities.TrackingUtilities;
import com.velrotor.reader.utilities.User;
import com.velrotor.reader.utilities.image.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.Response;

public class LoginFragment extends Fragment implements TextView.OnEditorActionListener, View.OnClickListener {

    private static final String TAG = LoginFragment.class.getSimpleName();
    /**
     * The host activity, set in onAttach; a host that does not implement the interface makes
     * attach throw ClassCastException.
     */
    private OnSignedInListener mCallback;
    /**
     * When non-null it selects the authenticate path and lets stored credentials that have never
     * worked be flagged as soon as the form appears.
     */
    private Provisional mProvisional;
    private AutoCompleteTextView mUsername;
    private EditText mPassword;
    private Button mSignUpButton;
    private Resources mResources;
    /**
     * Created on the main thread in onCreateView, so Runnables posted from worker threads run on
     * the main thread.
     */
    private Handler mHandler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        View view = inflater.inflate(R.layout.fragment_login, container, false);

        mUsername = (AutoCompleteTextView) view.findViewById(R.id.login_username);
        // Each field gets its own watcher, and any edit in either field clears the error marks on
        // both.
        mUsername.addTextChangedListener(getClearErrorIndicationTextWatcher());

        // Username suggestions come from device accounts only when this resource flag is set; the
        // lookup needs GET_ACCOUNTS.
        if (mResources.getBoolean(R.bool.loginbuy_username_email_auto_complete)) {
            setupEmailAutoCompleteAdapter();
        }

        mPassword = (EditText) view.findViewById(R.id.login_password);
        mPassword.setOnEditorActionListener(this);
        mPassword.addTextChangedListener(getClearErrorIndicationTextWatcher());

        String signUpUrl = mResources.getString(R.string.loginbuy_sign_up_url);
        mSignUpButton = ((Button) view.findViewById(R.id.loginbuy_sign_up_button));
        // The sign-up button is shown only when the sign-up URL resource is non-empty.
        mSignUpButton.setVisibility(signUpUrl.length() > 0 ? View.VISIBLE : View.GONE);
        mSignUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleSignUpClick();
            }
        });

        Button buyButton = (Button) view.findViewById(R.id.sign_in_button);
        buyButton.setOnClickListener(this);

        // Prefills the form with whatever credentials User has stored.
        String username = User.getUsername();
        String password = User.getPassword();

        if (username != null && username.length() > 0) {
            mUsername.setText(username);
        }

        if (password != null && password.length() > 0) {
            mPassword.setText(password);
        }

        // With a Provisional present and stored credentials that have never signed in
        // successfully, both fields open already marked with the login error.
        if (mProvisional != null) {
            if (User.getUsername().length() > 0 || User.getPassword().length() > 0) {
                if (!User.hasCredentialsBeenUsedWithSuccess()) {
                    mUsername.setError(mResources.getString(R.string.error_logging_in));
                    mPassword.setError(mResources.getString(R.string.error_logging_in));
                }
            }
        }

        mHandler = new Handler();


        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mResources = Application.getVR();
        Intent mIntent = getActivity().getIntent();
        // The Provisional is read from the saved state or the launching intent under the same key.
        mProvisional = (Provisional) ActivityUtility.get(mIntent, savedInstanceState, "catalog_id_key");

    }

    private TextWatcher getClearErrorIndicationTextWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mUsername.setError(null);
                mPassword.setError(null);
            }
        };
    }

    /**
     * Casts the host to LoginBuyActivity, which owns the spinner, so any other host throws
     * ClassCastException here.
     */
    public void setSpinnerState(boolean show) {
        ((LoginBuyActivity) getActivity()).setSpinnerState(show);
    }

    @RequiresPermission("android.permission.GET_ACCOUNTS")
    private void setupEmailAutoCompleteAdapter() {
        // The set drops duplicate account names: an address registered by two account types
        // appears once. HashSet order is unspecified, so suggestion order may vary.
        Set<String> emailSet = new HashSet<>();
        Account[] accounts = AccountManager.get(getActivity()).getAccounts();
        for (Account account : accounts) {
            if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
                emailSet.add(account.name);
            }
        }
        List<String> emails = new ArrayList<>(emailSet);
        mUsername.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, emails));
    }


    /**
     * Only the password is checked before sending, and the username may be empty. Both values are
     * trimmed, so a password of only spaces counts as empty.
     */
    protected void signIn() {
        // Store values at the time of the login attempt.
        mPassword.setError(null);
        String username = mUsername.getText().toString().trim();
        String password = mPassword.getText().toString().trim();

        // Check for a valid password.
        if (!isPasswordValid(password)) {
            mPassword.setError(Application.getVR().getString(R.string.login_password_empty));
            mPassword.requestFocus();
            // The caller turned the spinner on before calling signIn, so this early exit must turn
            // it off.
            setSpinnerState(false);
            return;
        }

        if (mProvisional != null) {
            executeAuthenticateUser(mProvisional, username, password);
        } else {
            executeValidateUser(username, password);
        }
    }

    protected boolean isPasswordValid(String password) {
        return password != null && password.length() != 0;
    }

    /**
     * Returns false and shows its own error dialog when User cannot store the credentials; the
     * response handlers treat that as a failed sign-in.
     */
    protected boolean saveCredentials(String newUsername, String newPassword) {
        boolean validated = true;
        if (!User.setCredentials(newUsername, newPassword)) {
            AlertDialogFragment alert = AlertDialogFragment.newInstance("ERROR_SAVING_PREFERENCE_DIALOG", R.string.error,
                    R.string.error_saving_user_data, R.string.ok);
            alert.show(getFragmentManager(), "ERROR_SAVING_PREFERENCE_DIALOG");
            validated = false;
        }
        return validated;
    }

    protected void executeAuthenticateUser(Provisional provisional, final String username, final String password) {
        // Sends the stored subscription number and voucher along with the credentials; the
        // response comes back through the callback into handleAuthenticateUserResponse.
        new AuthenticateUser(provisional.getCustomer(), provisional.getCatalog(),
                username, password, User.getSubscriptionNumber(), User.getVoucher(),
                new AuthenticateUser.AuthenticateUserResponse() {
                    @Override
                    public void onResponse(AuthenticateResponse result) {
                        handleAuthenticateUserResponse(result, username, password);
                    }
                }
        ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    protected void handleAuthenticateUserResponse(AuthenticateResponse result, String username, String password) {
        Activity a = getActivity();
        // Nothing to do once the fragment is no longer attached.
        if(a == null){
            return;
        }
        // A null result counts as a failure, and the generic login error string is used for it.
        boolean validated = result != null && result.getError() == null;
        TrackingUtilities.getTracker().trackLogin(mProvisional, AbstractTracker.LoginMethod.Subscription, validated);
        String errorMessage;
        if (!validated && result != null && result.getMessage() != null && result.getMessage().length() > 0) {
            errorMessage = result.getMessage();
        } else {
            errorMessage = mResources.getString(R.string.error_logging_in);
        }

        if (validated) {
            // Previously stored credentials, if there are any, are removed through the listener
            // before saveCredentials overwrites them.
            if (User.getUsername().length() > 0 || User.getPassword().length() > 0) {
                if (mCallback != null) {
                    mCallback.deleteSmartLockCredentials(User.getUsername(), User.getPassword());
                }
            }
            // A failed save turns success into a path that only stops the spinner, since
            // saveCredentials has already shown its dialog.
            validated = saveCredentials(username, password);
            // The bookmark reset and sync run whether or not the save succeeded.
            if (mResources.getBoolean(R.bool.use_cloud_bookmarks)) {
                BookmarkUtility.resetBookmarkSync();
                BookmarkUtility.syncBookmarksAndArticleContent(null);
            }
            if (validated) {
                if (mCallback != null) {
                    // The spinner is left on here because the listener takes over once sign-in is
                    // reported.
                    mCallback.onSignedIn(true);
                } else {
                    setSpinnerState(false);
                }
            } else {
                setSpinnerState(false);
            }
        } else {
            showAuthError(errorMessage);
            showForgottenPasswordButton();
            setSpinnerState(false);
        }
    }

    /**
     * Both attach overloads cast the host. The platform can call both on one attach, and the
     * second assignment sets the same value.
     */
    @Override
    public void onAttach(Context context) {

        super.onAttach(context);
        Activity activity = getActivity();
        try {
            mCallback = (OnSignedInListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnSignedInListener");
        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallback = (OnSignedInListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnSignedInListener");        }
    }

    protected void executeValidateUser(final String username, final String password) {
        new ValidateUser(username, password, User.getSubscriptionNumber(), User.getVoucher(), new ValidateUser.ValidateUserResponse() {
            @Override
            public void onResponse(ValidationResponse result) {
                handleValidateUserResponse(result, username, password);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Unlike the authenticate path, there is no null check on the response, and only the failure
     * branch checks for a detached fragment.
     */
    protected void handleValidateUserResponse(final ValidationResponse validationReponse, String username, String password) {
        // The login is tracked with the server's result before any other handling.
        TrackingUtilities.getTracker().trackLogin(mProvisional, AbstractTracker.LoginMethod.Subscription, validationReponse.isValidationSucceeded());
        if (validationReponse.isValidationSucceeded()) {
            if (User.getUsername().length() > 0 || User.getPassword().length() > 0) {
                if (mCallback != null) {
                    mCallback.deleteSmartLockCredentials(User.getUsername(), User.getPassword());
                }
            }
        }
        // Starts true so that only a failed credential save can make it false.
        boolean validated = true;
        if (validationReponse.isValidationSucceeded()) {
            validated = saveCredentials(username, password);
            if (mResources.getBoolean(R.bool.use_cloud_bookmarks)) {
                BookmarkUtility.resetBookmarkSync();
                BookmarkUtility.syncBookmarksAndArticleContent(null);
            }
            if (validated) {
                // Once the credentials are saved, the customer prefix is fetched on a plain
                // background thread so later callers find it ready.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Load the customer prefix in the background.
                        StringHelper.getCustomerPrefix();
                    }
                }).start();
                if (mCallback != null) {
                    mCallback.onSignedIn(true);
                } else {
                    setSpinnerState(false);
                }
            } else {
                setSpinnerState(false);
            }
            // Repeats the success check of the enclosing branch.
            boolean accessGranted = validationReponse.isValidationSucceeded();

            final StringBuilder notificationMessageString = new StringBuilder(validationReponse.getMessage());
            final String loginSuccessfulMessage = mResources.getString(R.string.login_successfull);

            // The configured success string takes precedence: the server's message is toasted only
            // when R.string.login_successfull is empty, and nothing is shown when both are empty.
            if (accessGranted) {
                if (loginSuccessfulMessage.length() > 0) {
                    Toast.makeText(Application.getAppContext(), loginSuccessfulMessage, Toast.LENGTH_SHORT).show();
                } else if (notificationMessageString.length() > 0) {
                    Toast.makeText(Application.getAppContext(), notificationMessageString.toString(), Toast.LENGTH_LONG).show();
                }
            }
        } else if (getActivity() != null) {
            showAuthError(validationReponse.getMessage());
            showForgottenPasswordButton();
            setSpinnerState(false);
        }
    }

    /**
     * Does nothing when the forgotten-password URL resource is empty. Otherwise it looks the
     * button up in the activity's layout, not in the fragment's own view.
     */
    protected void showForgottenPasswordButton() {
        String forgottenPasswordSource = mResources.getString(R.string.forgotten_password_login_url);
        if (forgottenPasswordSource.length() == 0) {
            return;
        }
        View restButton = getActivity().findViewById(R.id.reset_password_button);
        if (restButton != null) {
            restButton.setVisibility(View.VISIBLE);
            restButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleForgottenPasswordClick();
                }
            });
        }
    }

    /**
     * The sign-up URL opens either in the in-app WebActivity or in an external browser, depending
     * on a resource flag.
     */
    private void handleSignUpClick() {
        String signUpUrl = mResources.getString(R.string.loginbuy_sign_up_url);
        boolean useWebView = mResources.getBoolean(R.bool.loginbuy_sign_up_should_open_webview);
        if (useWebView) {
            String title = mResources.getString(R.string.sign_up);
            WebActivity.openWebActivity(getActivity(), signUpUrl, title);
        } else {
            WebActivity.startExternalBrowser(getActivity(), signUpUrl);
        }
    }

    /**
     * Builds the reset source from the username exactly as typed, without trimming. With the
     * email-only flag set, a non-email username just gets a toast; otherwise the source opens in a
     * web view or is fetched on a background thread.
     */
    protected void handleForgottenPasswordClick() {
        String userName = mUsername.getText().toString();
        final String forgottenPasswordSource = StringHelper.getForgottenPasswordSource(userName);
        boolean restrictOnEmail = mResources.getBoolean(R.bool.reset_password_only_allow_email);

        if (restrictOnEmail && !StringHelper.isValidEmail(userName)) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(Application.getAppContext(), R.string.invalid_email, Toast.LENGTH_LONG).show();
                }
            });
        } else {
            // In some cases the forgot password is just a link, otherwise it is a call to the service...
            boolean openWebview = mResources.getBoolean(R.bool.forgotten_password_should_open_webview);
            if (openWebview) {
                String title = mResources.getString(R.string.forgotten_password);
                WebActivity.openWebActivity(getActivity(), forgottenPasswordSource, title);
            } else {
                Thread request = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Response mHttpResponse = null;
                        try {
                            mHttpResponse = URLHelper.getHttpResponse(forgottenPasswordSource);
                            // The response body is read into a string on the worker thread, then
                            // shown as a toast through mHandler on the main thread.
                            final String mResponseString = StreamHandling.getContent(mHttpResponse.body().byteStream());
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(Application.getAppContext(), mResponseString, Toast.LENGTH_LONG).show();
                                }
                            });

                        } catch (Exception e) {
                            // Any failure during the request is only logged, and the user gets no
                            // toast.
                            L.e(TAG, e.getMessage(), e);
                        } finally {
                            // The response is closed in finally, whether or not reading the body
                            // succeeded.
                            Utils.closeResponse(mHttpResponse);
                        }
                    }
                });
                request.start();
            }
        }
    }

    protected void showAuthError(String errorMessage) {
        AlertDialogFragment alert;

        // A null message, an empty one or exactly "No access!" shows the generic login error
        // string; any other message is shown as given.
        if (errorMessage == null
                || errorMessage.length() <= 0
                || "No access!".equals(errorMessage)) {
            alert = AlertDialogFragment.newInstance("ERROR_LOGIN_DIALOG", R.string.error,
                    R.string.error_logging_in, R.string.ok);
        } else {
            alert = AlertDialogFragment.newInstance("ERROR_LOGIN_DIALOG", R.string.error,
                    errorMessage, R.string.ok);
        }

        alert.show(getFragmentManager(), "ERROR_LOGIN_DIALOG");
    }

    @Override
    public void onClick(View v) {
        // Only the sign-in button is handled here; the spinner is turned on first, and signIn
        // turns it off if the password is empty.
        if (v.getId() == R.id.sign_in_button) {
            setSpinnerState(true);
            signIn();
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (v == mPassword) {
            switch (actionId) {
                // IME_NULL is the action id for an Enter key press, so Enter and the Done action
                // in the password field both submit; returning true consumes the event.
                case EditorInfo.IME_NULL:
                case EditorInfo.IME_ACTION_DONE:
                    setSpinnerState(true);
                    signIn();
                    return true;
                default:
                    return false;
            }
        }
        return false;
    }
}
