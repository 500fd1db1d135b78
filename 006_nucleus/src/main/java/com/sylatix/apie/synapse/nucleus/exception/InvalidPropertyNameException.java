package com.sylatix.apie.synapse.nucleus.exception;

/**
 * This exception is thrown when a property name is not valid.
 */
public class InvalidPropertyNameException extends SynapsePropertyException {

	private static final long serialVersionUID = -9052456836635986781L;

	/**
	 * Message-only constructor; this exception never carries a cause.
	 */
	public InvalidPropertyNameException(String message) {
		super(message);
	}
}
