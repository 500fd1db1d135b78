/*
 * Unchecked wrapper; the default handler answers 408 when the wrapped cause is a
 * SocketTimeoutException.
 */
package com.sylatix.apie.synapse.prism.exception;

public class PrismResponseException extends RuntimeException {

    private static final long serialVersionUID = 6150566823600991797L;

    public PrismResponseException(Exception e) {
        super(e);
    }
}
