/*
 * Static entry point for signing in: both overloads end in the provider that AuthenticationFactory
 * returns at call time, so a change of provider takes effect on the next call. The one-argument
 * form fills in the stored user credentials and the current screen size for the given edition.
 */
package com.velrotor.reader.model.network;

import com.velrotor.reader.model.content.AbstractCatalogData;
import com.velrotor.reader.model.content.parsers.AuthenticateResponse;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.utilities.User;

import java.io.IOException;

/**
 * Signs in for an edition through the provider AuthenticationFactory picks.
 */
public final class Authenticate {

    private Authenticate() {
    }

    public static AuthenticateResponse authenticate(String customer, int catalog, String email, String password, String subscriptionNumber,
                                                    String voucher, String forceNew, String screenSize) throws IOException {
        return AuthenticationFactory.getAuthenticationProvider().authenticate(customer, catalog, email, password, subscriptionNumber,
                voucher, forceNew, screenSize);
    }

    /**
     * Signs in for the given edition with the stored credentials of the user.
     */
    public static AuthenticateResponse authenticate(AbstractCatalogData catalogData) throws IOException {
        // forceNew is always empty here, so only callers of the full overload can set it. The
        // screen size is sent by its name.
        return authenticate(catalogData.getCustomer(), catalogData.getCatalog(), User.getUsername(), User.getPassword(),
                User.getSubscriptionNumber(), User.getVoucher(), "", Screen.getScreenSize().getName());
    }
}
