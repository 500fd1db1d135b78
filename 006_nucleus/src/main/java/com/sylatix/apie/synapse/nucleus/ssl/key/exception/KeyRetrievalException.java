package com.sylatix.apie.synapse.nucleus.ssl.key.exception;

/**
 * Checked: callers must catch or declare it. Wraps a cause or a message.
 */
public class KeyRetrievalException extends Exception {
    /** A fixed serialVersionUID, to allow better serialisation compatibility strategy. */
    private static final long serialVersionUID = 7056233875912940492L;

    public KeyRetrievalException(Exception e) {
        super(e);
    }

    public KeyRetrievalException(String message) {
        super(message);
    }
}
