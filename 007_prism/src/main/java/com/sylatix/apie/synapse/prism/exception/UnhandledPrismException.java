/*
 * Unchecked exception thrown by the default handler when it can neither map an exception nor run a
 * fallback.
 */
package com.sylatix.apie.synapse.prism.exception;

public class UnhandledPrismException extends RuntimeException {

    private static final long serialVersionUID = 2402002024433443471L;

    public UnhandledPrismException(String message, Throwable e) {
        super(message, e);
    }

}
