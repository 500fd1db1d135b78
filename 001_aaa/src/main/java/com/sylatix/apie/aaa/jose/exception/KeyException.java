/*
 * Checked exception whose only constructor needs both a message and a cause.
 */
package com.sylatix.apie.aaa.jose.exception;

public class KeyException extends Exception {

	private static final long serialVersionUID = -3170750764675410953L;

	public KeyException(String message, Exception e) {
		super(message, e);
	}

}
