/*
 * Checked exception carrying only a message, so callers must catch or declare it.
 */
package com.sylatix.apie.synapse.prism.exception;

public class PDPException extends Exception {

    public PDPException(String message) {
        super(message);
    }
}
