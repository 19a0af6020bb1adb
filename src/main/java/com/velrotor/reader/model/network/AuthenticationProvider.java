/*
 * Contract that Authenticate calls through: a refused sign-in comes back as an
 * AuthenticateResponse, while a failed request surfaces as an IOException.
 */
package com.velrotor.reader.model.network;

import com.velrotor.reader.model.content.parsers.AuthenticateResponse;

import java.io.IOException;

/**
 * Signs a user in for one edition. AuthenticationFactory picks the implementation.
 */
public interface AuthenticationProvider {
    AuthenticateResponse authenticate(String customer, int catalog, String email, String password, String subscriptionNumber,
                                      String voucher, String forceNew, String screenSize) throws IOException;
}
