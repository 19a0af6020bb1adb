package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' ConnectionResult (not served here): an error code, SUCCESS
 * is 0.
 */
public final class ConnectionResult {
    public static final int SUCCESS = 0;

    private final int mErrorCode;

    public ConnectionResult(int errorCode) {
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    @Override
    public String toString() {
        return "ConnectionResult{errorCode=" + mErrorCode + "}";
    }
}
