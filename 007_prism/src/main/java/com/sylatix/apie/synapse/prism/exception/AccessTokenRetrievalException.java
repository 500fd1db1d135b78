/*
 * Unchecked exception carrying only a message; the default handler answers it with a 403 and a
 * TOKEN_ERROR reason.
 */
package com.sylatix.apie.synapse.prism.exception;

public class AccessTokenRetrievalException extends RuntimeException {

    private static final long serialVersionUID = 785038861930634299L;

    public AccessTokenRetrievalException(String message) {
        super(message);
    }

}
