/*
 * Unchecked exception built either from a text message or by wrapping another exception as its
 * cause.
 */
package com.sylatix.apie.synapse.prism.exception;

public class PrismMessageSignerException extends RuntimeException {

    private static final long serialVersionUID = -3448824901749080103L;

    public PrismMessageSignerException(String message) {
        super(message);
    }

    public PrismMessageSignerException(Exception e) {
        super(e);
    }
}
