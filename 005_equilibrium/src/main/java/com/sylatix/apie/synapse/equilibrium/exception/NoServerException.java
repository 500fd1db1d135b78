package com.sylatix.apie.synapse.equilibrium.exception;

/**
 * This exception is thrown when the Load Balancer cannot find an alive server.
 *
 */
public class NoServerException extends RuntimeException {

    private static final long serialVersionUID = 4336839713271737738L;

    /**
     * Unchecked, so it passes through methods that do not declare it.
     */
    public NoServerException(String message) {
        super(message);
    }

}
