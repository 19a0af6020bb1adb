package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' ConnectionResult (not served here): the stand-ins never fail
 * to connect, so only SUCCESS is named.
 */
public final class ConnectionResult {
    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
