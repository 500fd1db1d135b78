/*
 * Checked exception that keeps both a message and the underlying cause.
 */
package com.sylatix.apie.synapse.prism.exception;

public class ServiceRepositoryException extends Exception {

    public ServiceRepositoryException(String message, Throwable cause) {
        super(message, cause);
    }
}
