/*
 * Unchecked exception with a message, so callers need not declare or catch it.
 */
package com.velrotor.reader.exception;

/**
 * The app's resources are set up in a way the code can't work with.
 */
public class InvalidConfigurationException extends RuntimeException {

    public InvalidConfigurationException(String message) {
        super(message);
    }
}
