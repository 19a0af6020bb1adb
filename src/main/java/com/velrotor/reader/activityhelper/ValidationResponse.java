/*
 * Immutable result of a user validation, holding a success flag, a message, a reason and a status,
 * all set once in the constructor and only read afterwards.
 */
package com.velrotor.reader.activityhelper;

/**
 * The answer to a user validation. NONE means the server answered, so a failed validation with
 * NONE is a real "no access"; the other statuses are technical failures.
 */
public class ValidationResponse {

    public enum ValidationStatus { NONE, NETWORK_ERROR, IO_ERROR, JSON_ERROR }

    private final boolean mValidationSucceeded;
    private final String mMessage;
    private final String mReason;
    private final ValidationStatus mStatus;

    public ValidationResponse(boolean validationSucceeded, String message, String reason, ValidationStatus status) {
        mValidationSucceeded = validationSucceeded;
        // A null message becomes an empty string, so getMessage never returns null; the reason and
        // the status are kept as given and may be null.
        mMessage = message == null ? "" : message;
        mReason = reason;
        mStatus = status;
    }

    public boolean isValidationSucceeded() {
        return mValidationSucceeded;
    }

    public String getMessage() {
        return mMessage;
    }

    public String getReason() {
        return mReason;
    }

    public ValidationStatus getStatus() {
        return mStatus;
    }

    @Override
    public String toString() {
        // The order is success, status, reason, message, e.g. "ValidationResponse{false, NONE,
        // null, }" for a refusal with no reason and no message.
        return "ValidationResponse{" + mValidationSucceeded + ", " + mStatus + ", " + mReason + ", " + mMessage + "}";
    }
}
