package com.google.android.gms.auth.api.credentials;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * Stand-in for Google Play services' Smart Lock CredentialsApi (not served here): no credentials
 * are saved on this machine, so a request answers SIGN_IN_REQUIRED without a credential.
 */
public class CredentialsApi {

    public PendingResult<CredentialRequestResult> request(GoogleApiClient client, CredentialRequest request) {
        return new PendingResult<CredentialRequestResult>(new CredentialRequestResult() {
            @Override
            public Credential getCredential() {
                return null;
            }

            @Override
            public Status getStatus() {
                return new Status(CommonStatusCodes.SIGN_IN_REQUIRED);
            }
        });
    }

    /**
     * Nothing is saved here, so deleting succeeds at once.
     */
    public PendingResult<Status> delete(GoogleApiClient client, Credential credential) {
        return new PendingResult<Status>(new Status(CommonStatusCodes.SUCCESS));
    }
}
