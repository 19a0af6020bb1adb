/*
 * Finds store purchases that match a provisional's products, reports each one to the server, and
 * then tells a listener whether any was registered. Control runs asynchronously: billing setup
 * first, then an inventory query limited to the provisional's product ids, then one background
 * order-update request per matching purchase. Single-issue in-app items are consumed after their
 * save. The mHelper field doubles as a liveness flag, so callbacks that find it null stop, while
 * mPendingSaves and mRegistered track outstanding saves across callbacks. The flow ends in finish,
 * which notifies the listener and disposes the helper.
 */
package com.velrotor.reader.purchase;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.billing.utilities.PurchaseState;
import com.velrotor.reader.model.content.Product;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.User;
import com.velrotor.reader.utilities.image.Utils;
import com.velrotor.reader.utilities.network.OkHttpClientFactory;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.io.Charsets;
import org.json.JSONException;
import org.json.JSONObject;
import org.onepf.oms.OpenIabHelper;
import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Inventory;
import org.onepf.oms.appstore.googleUtils.Purchase;
import org.onepf.oms.appstore.googleUtils.SkuDetails;

public class ProductHandler {

    private static final String TAG = ProductHandler.class.getSimpleName();
    /**
     * May be null, in which case finish only disposes the helper.
     */
    private OnRegistrationFinishedListener mRegistrationFinishedListener;
    private Provisional mProvisional;
    private OpenIabHelper mHelper;
    /**
     * Number of purchases whose save or consumption has not yet reported back; it is raised per
     * purchase in registerOwnedProducts(Inventory) and lowered in purchaseDone.
     */
    private int mPendingSaves;
    /**
     * ORed with each result in purchaseDone, so a single success makes the final report succeed.
     */
    private boolean mRegistered;

    /**
     * Checks the current purchases on the user's account and registers products based on the provisional found for the customer.
     * For Amazon, a purchase whose payload does not match the provisional is still accepted
     * if it is purchased and its product belongs to the provisional.
     */
    public void registerOwnedProducts(Provisional provisional, OnRegistrationFinishedListener listener) {
        // Stored before setup starts because the asynchronous callbacks read these fields later.
        mProvisional = provisional;
        mRegistrationFinishedListener = listener;

        String base64EncodedPublicKey = Application.getVR().getString(R.string.base64_encoded_public_key);
        // Without a store key billing is never started, and the listener hears false right away.
        if (TextUtils.isEmpty(base64EncodedPublicKey)) {
            finish();
        } else {

            // Create the helper, passing it our context and the public key to verify signatures with
            L.d(TAG, "Creating IAB helper.");
            initIabHelper();

            // start setup. This is asynchronous and the specified listener
            // will be called once setup completes.
            L.d(TAG, "Starting setup.");
            mHelper.startSetup(getSetupFinishedListener());
        }
    }

    /**
     * Google Play is given the same resource key that was checked above, and Amazon is listed as
     * an available store as well. Debug logging follows the app's verbose-log flag.
     */
    protected void initIabHelper() {
        OpenIabHelper.Options.Builder optionsBuilder = new OpenIabHelper.Options.Builder();
        optionsBuilder
                .setVerifyMode(0)
                .setStoreSearchStrategy(2)
                .addStoreKey("com.google.play", Application.getVR().getString(R.string.base64_encoded_public_key))
                .addAvailableStoreNames("com.google.play", "com.amazon.apps");

        mHelper = new OpenIabHelper(Application.getAppContext(), optionsBuilder.build());
        OpenIabHelper.enableDebugLogging(Application.getVR().getBoolean(R.bool.log_level_verbose));
    }

    /**
     * Returns a new callback on each call; it reads mProvisional and mHelper when setup completes,
     * not when the callback is created.
     */
    protected IabHelper.OnIabSetupFinishedListener getSetupFinishedListener() {
        return new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                L.d(TAG, "Setup finished.");
                if (mHelper == null) {
                    // Means disposeHelper was called already or the calling activity was destroyed
                    finish();
                } else if (!result.isSuccess()) {
                    // There was a problem setting up billing.
                    L.e(TAG, "Problem setting up in-app billing: " + result);
                    finish();
                } else {
                    ArrayList<String> skuInappList = new ArrayList<>();
                    ArrayList<String> skuSubsList = new ArrayList<>();

                    List<Product> products = null;
                    if (mProvisional != null) {
                        products = mProvisional.getProducts();
                    }
                    if (products != null && products.size() > 0) {
                        for (Product product : products) {
                            // Products typed "subscription" are queried as subs and every other
                            // type as in-app, so a product typed "singleissue" lands in
                            // skuInappList.
                            if (product.getType().equals("subscription")) {
                                skuSubsList.add(product.getProductId());
                            } else {
                                skuInappList.add(product.getProductId());
                            }
                        }
                    }
                    // IAB is fully set up. Now, let's get an inventory of stuff we own.
                    if (skuInappList.size() > 0 || skuSubsList.size() > 0) {
                        L.d(TAG, "Setup successful. Querying inventory.");
                        // The true flag asks for SKU details as well, which
                        // registerOwnedProducts(Inventory) needs in order to match each product.
                        mHelper.queryInventoryAsync(true, skuInappList, skuSubsList, mGotInventoryListener);
                    } else {
                        // With no product ids there is nothing to query, so registration ends as
                        // unsuccessful.
                        finish();
                    }
                }
            }
        };
    }

    private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            L.v(TAG, "Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) {
                finish();
            } else if (result.isFailure()) {
                // Is it a failure?
                finish();
            } else {
                L.v(TAG, "Query inventory was successful.");
                // When a purchase is found, finishing is left to purchaseDone once every save has
                // reported.
                boolean productFound = registerOwnedProducts(inventory);

                if (!productFound) {
                    L.d(TAG, "No product found to register");
                    finish();
                }
            }
        }
    };

    /**
     * Failure shorthand used by the setup and query paths.
     */
    private void finish() {
        finish(false);
    }

    /**
     * The listener is notified before the helper is disposed; disposing sets mHelper to null,
     * which later callbacks treat as a stop signal.
     */
    private void finish(boolean success) {
        if (mRegistrationFinishedListener != null) {
            mRegistrationFinishedListener.onRegistrationFinished(success);
        }
        disposeHelper();
    }

    /**
     * Called once per purchase sent to the server. The listener is told when the last one is
     * done, with success if any of them was registered.
     */
    private void purchaseDone(boolean success) {
        // With two saves where the first fails and the second succeeds, the counter goes from 2 to
        // 1 with mRegistered false, then from 1 to 0 with mRegistered true, so finish(true) runs.
        mRegistered |= success;
        if (--mPendingSaves == 0) {
            finish(mRegistered);
        }
    }

    private void disposeHelper() {
        L.d(TAG, "Destroying helper.");
        if (mHelper != null) {
            try {
                // Exceptions from dispose are swallowed so the field below is still cleared.
                mHelper.dispose();
            } catch (IllegalStateException | IllegalArgumentException ignore) {
                // Ignore
            }
            mHelper = null;
        }
    }

    /**
     * Walks the provisional's products against the inventory and starts a save for each acceptable
     * purchase, returning whether any save was started.
     */
    private boolean registerOwnedProducts(Inventory inventory) {
        boolean productFound = false;
        List<Product> products = null;
        if (mProvisional != null) {
            products = mProvisional.getProducts();
        }
        if (products != null && products.size() > 0) {
            for (int i = 0; i < products.size(); i++) {
                Product product = products.get(i);
                SkuDetails skuDetails = inventory.getSkuDetails(product.getProductId());
                String productType = product.getType();
                // Products the store returned no details for are skipped.
                if (skuDetails == null || skuDetails.getSku() == null) {
                    continue;
                }

                Purchase purchase = inventory.getPurchase(skuDetails.getSku());
                // For a subscription sku "issue" that has no direct purchase, "issue_parent" is
                // tried next.
                if (purchase == null && "subs".equals(skuDetails.getItemType())) {
                    //just in case for subs, check for parent sku.
                    purchase = inventory.getPurchase(skuDetails.getSku() + "_parent");
                }

                // Subscriptions pass without a payload check, in-app purchases pass only when
                // verifyDeveloperPayload agrees, and any other item type is skipped.
                if (purchase == null
                        || !("subs".equals(purchase.getItemType())
                        || "inapp".equals(purchase.getItemType()) && verifyDeveloperPayload(purchase))) {
                    //no purchase for this sku
                    //or it is an in-app purchase but developer payload is not valid
                    continue;
                }
                L.d(TAG, "Found unregistered purchase: " + adjustProductId(purchase.getSku()) + ", payload: " + purchase.getDeveloperPayload() + ", json: " + purchase.getOriginalJson());
                productFound = true;
                // Counted before the save is started, so each save has a matching decrement in
                // purchaseDone.
                mPendingSaves++;
                if ("com.amazon.apps".equals(mHelper.getConnectedAppstoreName())) {
                    //update developer payload for Amazon purchase so that it is saved on the server as the provisional payload
                    purchase.setDeveloperPayload(mProvisional.getPayload());
                }
                // The product type is carried through so the step after the save can tell
                // single-issue items apart.
                savePurchase(purchase, productType);
            }
        }
        return productFound;
    }

    /**
     * Builds the order-update URL from the purchase and the device identity, then sends it in the
     * background.
     */
    protected void savePurchase(Purchase purchase, String productType) {
        SharedPreferences prefs = Application.getAppContext().getSharedPreferences("reader_preferences", Context.MODE_PRIVATE);
        String uniqueId = prefs.getString("preference_unique_id", null);
        List<String> googleAccountEmails = User.getGoogleAccountEmails();
        // The first Google account email identifies the user; if there is none, the stored unique
        // id is used instead, and either one is URI-encoded.
        String userAccount = Uri.encode(googleAccountEmails.size() > 0 ? googleAccountEmails.get(0) : uniqueId);
        // URL-encoded payload, or null when the purchase has none.
        String developerPayload = getPayload(purchase);
        String orderId = purchase.getOrderId();
        // The "_parent" suffix is removed so the server sees the provisional's product id.
        String productId = adjustProductId(purchase.getSku());
        PurchaseState purchaseState = PurchaseState.valueOf(purchase.getPurchaseState());
        String purchaseStateName = purchaseState.getName();
        String purchaseTime = purchase.getPurchaseTime() + "";
        // The arguments fill the url_update_order format string's placeholders in this order;
        // uniqueId is sent again separately from the account.
        String orderUrl = Application.getVR().getString(R.string.url_update_order, orderId, productId, purchaseStateName, purchaseTime, developerPayload, uniqueId, userAccount);
        executeUpdatePurchaseTask(orderUrl, purchase, productType);
    }

    /**
     * Strips only a trailing "_parent": "issue_parent" gives "issue", while "issue" and null are
     * returned unchanged.
     */
    private String adjustProductId(String sku) {
        return sku != null && sku.endsWith("_parent") ? sku.substring(0, sku.lastIndexOf("_parent")) : sku;
    }

    protected void executeUpdatePurchaseTask(final String orderURL, final Purchase purchase, final String productType) {
        // The network call runs on the thread pool, so several purchases are saved in parallel;
        // onPostExecute then runs on the main thread.
        AsyncTask<Void, Void, Boolean> updateOrderTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                return callUpdateOrderUrl(orderURL);
            }

            @Override
            protected void onPostExecute(Boolean success) {
                if (success) {
                    L.d(TAG, "Purchase saved to server!");
                    // consume should be done only for singleissue purchase. For subscription purchase, consume will lead to an error.
                    if ("inapp".equals(purchase.getItemType()) && "singleissue".equals(productType)) {
                        // Consumption reports to purchaseDone from its own callback, so the
                        // counter is not lowered here.
                        consumePurchase(purchase);
                    } else {
                        purchaseDone(success);
                    }
                } else {
                    L.e(TAG, Application.getVR().getString(R.string.error_saving_purchase) + String.valueOf(purchase));
                    // A failed save still lowers the counter, so the listener is told once every
                    // purchase has been handled.
                    purchaseDone(success);
                }
            }
        };

        // Execute task to update order
        updateOrderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Does nothing when the purchase is null or the helper has already been disposed.
     */
    protected void consumePurchase(Purchase purchase) {
        if (purchase != null) {
            if (mHelper != null) {
                L.d(TAG, "We have an unconsumed purchase for the provisional. Consuming it.");
                mHelper.consumeAsync(purchase, mConsumeFinishedListener);
            }
        }
    }

    private IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {

        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            L.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            // if we were disposed of in the meantime, quit.
            if (mHelper != null) {
                if (result.isSuccess()) {
                    L.d(TAG, "Consumption successful");
                } else {
                    L.e(TAG, "Error while consuming");
                }
                // The consumption result decides this purchase's outcome, even though the server
                // save has already succeeded.
                purchaseDone(result.isSuccess());

                L.d(TAG, "End consumption flow.");
            }
        }
    };

    /**
     * Blocks on the network, so it belongs on a background thread, as in
     * executeUpdatePurchaseTask. The no-cache header makes OkHttp revalidate with the server
     * instead of answering from a stored response.
     */
    protected Boolean callUpdateOrderUrl(String orderURL) {
        L.d(TAG, "callUpdateOrderUrl with url " + orderURL);
        OkHttpClient client = OkHttpClientFactory.getInstance();
        Request request = new Request.Builder()
                .cacheControl(new CacheControl.Builder().noCache().build())
                .url(orderURL)
                .build();

        Response response = null;
        try {
            response = client.newCall(request).execute();
            // A non-2xx status becomes an IOException, so it ends in the same false result as a
            // network failure.
            if (!response.isSuccessful()) {
                throw new IOException("Unexpected code " + response);
            }
            JSONObject orderResponse = new JSONObject(response.body().string());
            L.d(TAG, "Order update response: " + orderResponse);

            // The update counts as done only when the JSON has a quantity field and no error
            // field: {"quantity":1} returns true, while {"error":"x","quantity":1} returns false.
            if (orderResponse.has("error") || !orderResponse.has("quantity")) {
                L.e(TAG, "Error from update order "
                        + orderResponse.optString("error"));
            } else {
                return true;
            }
        } catch (IOException e) {
            L.e(TAG, "IOException: " + e.getMessage(), e);
        } catch (JSONException e) {
            L.e(TAG, "JSONException: " + e.getMessage(), e);
        } finally {
            // Runs on every path, including the early return of true.
            Utils.closeResponse(response);
        }
        return false;
    }

    /**
     * A null payload stays null, and the format string then renders it as the text null.
     */
    private String getPayload(Purchase purchase) {
        String payload = null;
        if (purchase.getDeveloperPayload() != null) {
            try {
                payload = URLEncoder.encode(purchase.getDeveloperPayload(), Charsets.UTF_8.name());
            } catch (UnsupportedEncodingException e) {
                // UTF-8 must be supported by every Java platform, so this is not expected to
                // happen.
                throw new IllegalArgumentException("Error with encoding", e);
            }
        }
        return payload;
    }

    /**
     * Verifies the developer payload of a purchase.
     */
    private boolean verifyDeveloperPayload(Purchase purchase) {
        String payload = purchase.getDeveloperPayload();
        L.d(TAG, "Purchase developer payload: " + payload);

        if (mProvisional != null) {
            String provisionalPayload = mProvisional.getPayload();
            L.d(TAG, "Provisional developer payload: " + provisionalPayload);
            // An exact match with the provisional's payload is enough on any store.
            if (provisionalPayload.equals(payload)) {
                return true;
            } else if ("com.amazon.apps".equals(mHelper.getConnectedAppstoreName())) {
                // On Amazon the purchase is accepted only when it is in the purchased state and
                // its sku, without any "_parent" suffix, names one of the provisional's products.
                String productId = adjustProductId(purchase.getSku());
                PurchaseState purchaseState = PurchaseState.valueOf(purchase.getPurchaseState());
                return purchaseState == PurchaseState.PURCHASED && verifySku(productId);
            }
        } else {
            L.e(TAG, "Provisional not found when verifying developer payload");
        }

        return false;
    }

    /**
     * Case-sensitive linear match against the provisional's product ids; a null sku or a null
     * provisional yields false.
     */
    private boolean verifySku(String sku) {
        if (mProvisional != null && sku != null) {
            List<Product> products = mProvisional.getProducts();
            for (Product product : products) {
                if (sku.equals(product.getProductId())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Receives true only when at least one purchase finished its save and, where required, its
     * consumption.
     */
    public interface OnRegistrationFinishedListener {
        void onRegistrationFinished(boolean success);
    }
}
