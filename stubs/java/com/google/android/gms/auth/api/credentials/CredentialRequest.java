package com.google.android.gms.auth.api.credentials;

/**
 * Stand-in for Google Play services' CredentialRequest (not served here): the stand-in finds no
 * credentials whatever is asked, so the request keeps nothing.
 */
public final class CredentialRequest {

    private CredentialRequest() {
    }

    public static final class Builder {

        public Builder setSupportsPasswordLogin(boolean supportsPasswordLogin) {
            return this;
        }

        public Builder setAccountTypes(String... accountTypes) {
            return this;
        }

        public CredentialRequest build() {
            return new CredentialRequest();
        }
    }
}
