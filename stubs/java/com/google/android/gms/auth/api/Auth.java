package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.credentials.CredentialsApi;
import com.google.android.gms.common.api.Api;

/**
 * Stand-in for Google Play services' Auth (not served here): the Smart Lock credentials API,
 * which finds no saved credentials.
 */
public final class Auth {
    public static final Api CREDENTIALS_API = new Api();
    public static final CredentialsApi CredentialsApi = new CredentialsApi();

    private Auth() {
    }
}
