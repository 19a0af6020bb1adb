/*
 * Chooses the authentication provider at runtime by loading classes by name through reflection.
 * Debug preferences can select one of two wrapper classes. If the selected wrapper cannot be
 * loaded or created, the failure is logged and the next option is tried. Otherwise a class named
 * in a string resource is created, and the standard provider is used when that name is empty.
 * isSpid repeats the first check to report whether that wrapper is usable.
 */
package com.velrotor.reader.model.network;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.utilities.DebugPrefsUtil;
import com.velrotor.reader.utilities.L;

public class AuthenticationFactory  {


    private static final String TAG = AuthenticationFactory.class.getSimpleName();

    /**
     * Each call creates a new provider instance, because nothing is cached.
     */
    public static AuthenticationProvider getAuthenticationProvider() {

        // SPID is checked first, so it wins if the preferences select both providers.
        if (DebugPrefsUtil.isAuthProvider(Application.getAppContext(), "SPID")) {
            try {
                Class<?> className = Class.forName("com.velrotor.reader.spid.AuthenticateWrapper");
                return (AuthenticationProvider) className.newInstance();
            } catch (Exception xe) {
                L.d(TAG, "No SPiD authentication wrapper available");
            }
        }

        if (DebugPrefsUtil.isAuthProvider(Application.getAppContext(), "INFOSOFT")) {
            try {
                Class<?> className = Class.forName("com.velrotor.reader.infosoft.AuthenticateWrapper");
                return (AuthenticationProvider) className.newInstance();
            } catch (Exception xe) {
                L.d(TAG, "No Infosoft authentication wrapper available");
            }
        }

        AuthenticationProvider result = null;
        String auth_class = Application.getVR().getString(R.string.auth_classes);
        // Unlike the debug wrappers, a configured class that cannot be created is thrown as an
        // error instead of falling back.
        if (auth_class.length() > 0) {
            try {
                Class<?> className = Class.forName(auth_class);
                result = (AuthenticationProvider) className.newInstance();
            } catch (Exception e) {
                throw new RuntimeException("Custom authentication provider could not be instantiated: " + auth_class);
            }
        } else {
            result = new StandardAuthenticationProvider();
        }

        return result;
    }

    /**
     * Tests if the SPID authentication wrapper is selected and available.
     *
     * @return true if SPID is the selected provider and its wrapper can be instantiated; false otherwise
     */
    public static boolean isSpid() {

        if (DebugPrefsUtil.isAuthProvider(Application.getAppContext(), "SPID")) {
            try {
                Class<?> className = Class.forName("com.velrotor.reader.spid.AuthenticateWrapper");
                AuthenticationProvider ap = (AuthenticationProvider) className.newInstance();

                // newInstance either returns an object or throws, so reaching this line means the
                // wrapper is available.
                return ap != null;
            } catch (Exception xe) {
                L.d(TAG, "No SPiD authentication wrapper available");
            }
        }

        return false;
    }

}
