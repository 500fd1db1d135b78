package com.sylatix.apie.synapse.prism.exception.handler;

import com.sylatix.apie.synapse.prism.PrismRequest;
import com.sylatix.apie.synapse.prism.PrismResponse;

/**
 * Interface for objects which handle exceptions from Prism.
 */
public interface PrismExceptionHandler {

    /**
     * Handles an exception thrown while executing a Prism request.
     *
     * @param prismRequest The request which was being made to the Prism when the {@code throwable} occurred.
     * @param throwable The throwable to handle.
     * @return A suitable response to return.
     */
    PrismResponse handleException(PrismRequest prismRequest, Throwable throwable);
}
