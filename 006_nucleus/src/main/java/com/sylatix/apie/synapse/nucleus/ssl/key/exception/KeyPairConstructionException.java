/*
 * Unchecked exception reporting a failed key pair construction, carrying either an underlying
 * exception as its cause or a plain message.
 */
package com.sylatix.apie.synapse.nucleus.ssl.key.exception;

public class KeyPairConstructionException extends RuntimeException {
    /** A fixed serialVersionUID for better serialisation compatibility strategy. */
    private static final long serialVersionUID = -7240240240836648132L;

    /**
     * The given exception becomes the cause, so its stack trace stays reachable through
     * getCause().
     */
    public KeyPairConstructionException(Exception e) {
        super(e);
    }

    public KeyPairConstructionException(String message) {
        super(message);
    }
}
