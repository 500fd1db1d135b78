/*
 * Unchecked exception that keeps a message together with the exception that caused the failure.
 */
package com.sylatix.apie.synapse.aperture.exception;

public class CuratorInitializationException extends RuntimeException {
    public CuratorInitializationException(String message, Exception e) {
        super(message, e);
    }
}
