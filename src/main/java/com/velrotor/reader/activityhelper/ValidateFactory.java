/*
 * Hands out the validation provider; every call returns a new StandardValidationProvider, with no
 * caching or choice between implementations.
 */
package com.velrotor.reader.activityhelper;

/**
 * Picks the validation provider.
 */
public final class ValidateFactory {

    private ValidateFactory() {
    }

    public static ValidationProvider getValidationProvider() {
        return new StandardValidationProvider();
    }
}
