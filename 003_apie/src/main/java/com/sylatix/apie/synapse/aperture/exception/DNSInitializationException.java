/*
 * Unchecked exception that carries a message and, through the second constructor, the exception
 * that caused it.
 */
package com.sylatix.apie.synapse.aperture.exception;

public class DNSInitializationException extends RuntimeException {

    private static final long serialVersionUID = -3764842651152783044L;

    public DNSInitializationException(String message) {
        super(message);
    }

    public DNSInitializationException(String message, Exception e) {
        super(message, e);
    }
}
