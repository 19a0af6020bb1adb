package com.google.android.gms.auth.api.credentials;

import com.google.android.gms.common.api.Result;

/**
 * Stand-in for Google Play services' CredentialRequestResult (not served here).
 */
public interface CredentialRequestResult extends Result {
    Credential getCredential();
}
