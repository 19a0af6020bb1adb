/*
 * Contract for checking a user's access from an email, a password, a subscription number and a
 * voucher, answered with a ValidationResponse.
 */
package com.velrotor.reader.activityhelper;

/**
 * Checks a user's access. The arguments arrive URI-encoded; the answer is never null.
 */
public interface ValidationProvider {
    ValidationResponse validateUser(String email, String password, String subscriptionNumber, String voucher);
}
