/*
 * Runs one sign-in attempt off the main thread and hands the result to an AuthenticateUserResponse
 * callback. When no customer or catalog is given, doInBackground takes both from the first stored
 * Provisional. If the sign-in fails, it looks for a Provisional matching that customer and
 * catalog. onPostExecute then either delivers the result or, on a failed first attempt with such a
 * Provisional, registers owned in-app products through ProductHandler. After a successful
 * registration it starts a second AuthenticateUser with the retry flag cleared, and that task
 * always reports straight to the callback. The User "credentials used with success" flag is
 * cleared when work starts and set from the final response.
 */
package com.velrotor.reader.activityhelper;

import android.os.AsyncTask;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.parsers.AuthenticateResponse;
import com.velrotor.reader.model.network.Authenticate;
import com.velrotor.reader.purchase.ProductHandler;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.utilities.User;

import java.io.IOException;
import java.util.List;

/**
 * This class will perform a background authentication AsyncTask and give the result to the interface.
 */
public class AuthenticateUser extends AsyncTask<Void, Void, AuthenticateResponse> {

    private static final String TAG = AuthenticateUser.class.getSimpleName();

    /**
     * Not final, unlike the credentials, because doInBackground may replace customer and catalog
     * with those of a Provisional.
     */
    private String mCustomer;
    private int mCatalog;
    private final String mEmail;
    private final String mPassword;
    private final String mSubscriptionNumber;
    private final String mVoucher;
    /**
     * True for a first attempt. The retry task sets it false, which sends "&forcenew=true" and
     * makes any failure go straight to the callback, so registration is tried at most once per
     * chain.
     */
    private boolean mTryRegisterOwnedProducts;

    private final AuthenticateUserResponse mAuthenticateUserCallback;

    /**
     * Stays null unless doInBackground finds a Provisional; onPostExecute only tries product
     * registration when it is set.
     */
    private Provisional mProvisional;

    public AuthenticateUser(String customer,
                            int catalog,
                            String email,
                            String password,
                            String subscriptionNumber,
                            String voucher,
                            AuthenticateUserResponse authenticateUserCallback) {

        L.d(TAG, "AuthenticateUser for " + customer + "/" + catalog);
        mCustomer = customer;
        mCatalog = catalog;
        mEmail = email;
        mPassword = password;
        mSubscriptionNumber = subscriptionNumber;
        mVoucher = voucher;
        mTryRegisterOwnedProducts = true;
        mAuthenticateUserCallback = authenticateUserCallback;
    }

    /**
     * Authenticates the submitted credentials in the background.
     */
    @Override
    protected AuthenticateResponse doInBackground(Void... params) {

        // Cleared before the network call, so the flag reads false until onPostExecute records the
        // real outcome.
        User.setCredentialsBeenUsedWithSuccess(false);

        try {
            AuthenticateResponse result = null;

            // A catalog below 1 counts as missing, as 0 does. When the Provisional list is empty,
            // the customer stays null and the else branch below builds an error response.
            if (mCustomer == null || mCatalog < 1) {
                List<Provisional> provisionals = Provisional.getProvisionals();

                if (!provisionals.isEmpty()) {
                    mProvisional = provisionals.get(0);
                    mCustomer = mProvisional.getCustomer();
                    mCatalog = mProvisional.getCatalog();
                }
            }

            if (mCustomer != null && mCatalog > 0) {
                // An empty string on the first attempt and "&forcenew=true" on the retry; it is
                // passed to Authenticate unchanged.
                String forceNew = mTryRegisterOwnedProducts ? "" : "&forcenew=true";

                result = Authenticate.authenticate(mCustomer, mCatalog, mEmail, mPassword, mSubscriptionNumber, mVoucher, forceNew, Screen.getScreenSize().getName());

                // A null response also counts as failure. The loop keeps the first Provisional
                // whose customer and catalog both match, so onPostExecute can attempt
                // registration.
                if (result == null || !result.isSuccessful()) {

                    if (mProvisional == null) {
                        List<Provisional> provisionals = Provisional.getProvisionals();

                        if (!provisionals.isEmpty()) {
                            for (Provisional provisional : provisionals) {
                                if (provisional.getCustomer().equals(mCustomer) && provisional.getCatalog() == mCatalog) {
                                    mProvisional = provisional;
                                    break;
                                }
                            }
                        }
                    }
                }

            } else {
                String textNoData = Application.getVR().getString(R.string.error_parsing_xml_data);
                // Built locally, so this branch never returns null; the first two arguments carry
                // the same localized text.
                result = new AuthenticateResponse(textNoData, textNoData, "Customer or catalog was empty");
            }

            // May be null when Authenticate returned null; onPostExecute checks for null before
            // reading the response.
            return result;

        } catch (IOException ioException) {
            // Only IOException is turned into a network-error response; other exceptions are not
            // caught here.
            L.e(TAG, "IOException from auth: " + ioException.getMessage(), ioException);
            String textObjectNoFound = Application.getVR().getString(R.string.network_error);
            return new AuthenticateResponse(textObjectNoFound, textObjectNoFound, null);
        }
    }

    @Override
    protected void onPostExecute(AuthenticateResponse authenticateResponse) {

        // Remember whether the credentials were used with success
        User.setCredentialsBeenUsedWithSuccess(authenticateResponse != null && authenticateResponse.isSuccessful());

        if (mAuthenticateUserCallback != null) {
            // Delivers at once on success, and on any outcome of a retry. On a failed first
            // attempt it registers products when a Provisional is known, and otherwise delivers
            // the failure. If the callback is null, nothing is delivered and no registration runs.
            if ((authenticateResponse != null && authenticateResponse.isSuccessful()) || !mTryRegisterOwnedProducts) {
                L.d(TAG, "AuthenticateUser responding " + (authenticateResponse != null ? authenticateResponse.isSuccessful() : null));
                mAuthenticateUserCallback.onResponse(authenticateResponse);
            } else if (mProvisional != null) {
                registerOwnedProducts(mProvisional, authenticateResponse);
            } else {
                L.d(TAG, "AuthenticateUser responding " + (authenticateResponse != null ? authenticateResponse.isSuccessful() : null));
                mAuthenticateUserCallback.onResponse(authenticateResponse);
            }
        }
    }

    /**
     * If login is unsuccessful, try and check for in-app owned products.
     * If found, re-try login with product credentials.
     */
    protected void registerOwnedProducts(Provisional provisional, final AuthenticateResponse authenticateResponse) {

        // Registration reports back through the listener. The callback used there is the one
        // onPostExecute has already checked for null.
        ProductHandler productHandler = new ProductHandler();
        productHandler.registerOwnedProducts(provisional, new ProductHandler.OnRegistrationFinishedListener() {
            @Override
            public void onRegistrationFinished(boolean purchaseRegistered) {

                if (purchaseRegistered) {
                    AuthenticateUser authenticator = new AuthenticateUser(mCustomer,
                            mCatalog,
                            mEmail,
                            mPassword,
                            User.getSubscriptionNumber(),
                            User.getVoucher(),
                            mAuthenticateUserCallback);
                    // Cleared before execute, because doInBackground reads this flag to build the
                    // forcenew argument.
                    authenticator.setTryRegisterOwnedProducts(false);
                    // Runs on the thread pool rather than AsyncTask's default serial executor. The
                    // retry takes its subscription number and voucher from User, not from this
                    // task's fields.
                    authenticator.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    L.d(TAG, "AuthenticateUser responding " + (authenticateResponse != null ? authenticateResponse.isSuccessful() : null));
                    // Without a registered purchase, the original failed response, which may be
                    // null, is delivered.
                    mAuthenticateUserCallback.onResponse(authenticateResponse);
                }
            }
        });
    }

    public interface AuthenticateUserResponse {
        /**
         * The response passed in can be null when the server call returned nothing.
         */
        public void onResponse(AuthenticateResponse authenticateResponse);
    }

    /**
     * Only takes effect if called before execute, since doInBackground reads the flag.
     */
    public void setTryRegisterOwnedProducts(boolean tryRegisterOwnedProducts) {
        mTryRegisterOwnedProducts = tryRegisterOwnedProducts;
    }
}
