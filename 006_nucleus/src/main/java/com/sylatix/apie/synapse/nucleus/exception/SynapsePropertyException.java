package com.sylatix.apie.synapse.nucleus.exception;

/**
 * Base class for all synapse property related exceptions.
 */
public class SynapsePropertyException extends RuntimeException {

	private static final long serialVersionUID = 2285548923663165758L;

	/**
	 * Base constructor captures the error message.
	 *
	 * @param message The message for the error that will be thrown.
	 */
	SynapsePropertyException(String message) {
		// Package-private: only classes in this package, such as InvalidPropertyNameException, can
		// omit a cause. Other code must use the two-argument constructor.
		super(message);
	}

	/**
	 * Base constructor captures the error message and the associated cause.
	 *
	 * @param message The message for the error that will be thrown.
	 * @param cause The exception thrown that will be wrapped by this exception.
	 */
	public SynapsePropertyException(String message, Throwable cause) {
		super(message, cause);
	}
}
