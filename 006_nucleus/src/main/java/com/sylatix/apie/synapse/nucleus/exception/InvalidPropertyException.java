package com.sylatix.apie.synapse.nucleus.exception;

/**
 * This exception is thrown when a property value is missing or not valid.
 */
public class InvalidPropertyException extends SynapsePropertyException {

	private static final long serialVersionUID = 4410253302722414167L;

	public InvalidPropertyException(String message) {
		super(message);
	}
}
