package org.onepf.oms.appstore.googleUtils;

/**
 * Stand-in for OpenIAB's IabResult (not served here): a billing response code, 0 is a success.
 */
public class IabResult {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;

    private final int mResponse;
    private final String mMessage;

    /**
     * Keeps message unchanged; OpenIAB appends the response description.
     */
    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public boolean isSuccess() {
        return mResponse == BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + mMessage + " (response: " + mResponse + ")";
    }
}
