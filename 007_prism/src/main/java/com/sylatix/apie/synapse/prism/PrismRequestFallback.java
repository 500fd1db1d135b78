package com.sylatix.apie.synapse.prism;

/**
 * This interface defines the behavior of a fallback implementation.
 */
public interface PrismRequestFallback {

	/**
	 * Implementations of this defines fallback behavior for failed, rejected or timed out requests.
	 * 
	 * @return PrismResponse with the fall-back response of the request
	 */
	PrismResponse executeFallback(PrismRequest originalRequest);
}
