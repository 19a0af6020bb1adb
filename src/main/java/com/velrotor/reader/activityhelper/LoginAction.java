/*
 * Plain string keys for login extras and user preferences, with no package prefix.
 * PROVISIONAL_KEY's value is "catalog_id_key", not its own name. USER_DATA_CUSTOM alone ends in an
 * underscore.
 */
package com.velrotor.reader.activityhelper;

public interface LoginAction {
    String PROVISIONAL_KEY = "catalog_id_key";
    String ERROR_LOGIN_KEY = "error_login_key";
    String LOGIN_MESSAGE_KEY = "login_message_key";

    String USER_PREFERENCES = "user_preferences";
    String USER_CREDENTIALS_USED = "user_credentials_used";
    String USER_CREDENTIALS_FROM_SMART_LOCK = "user_credentials_from_smart_lock";
    String USER_ALTERNATIVE_INPUT = "user_alternative_input";
    String USER_EMAIL = "user_email";
    String USER_PASSWORD = "user_password";
    String USER_SUBSCRIPTION_NUMBER = "user_subscription_number";
    String USER_VOUCHER = "user_voucher";
    String USER_DISPLAY_NAME = "user_display_name";
    String USER_DATA_CUSTOM = "user_data_custom_";
}
