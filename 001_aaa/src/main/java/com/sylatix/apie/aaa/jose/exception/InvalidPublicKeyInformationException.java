/*
 * Checked exception built either around a caught exception, which becomes its cause, or around a
 * plain message.
 */
package com.sylatix.apie.aaa.jose.exception;

public class InvalidPublicKeyInformationException extends Exception {

	private static final long serialVersionUID = -8508060460291698370L;
	
	public InvalidPublicKeyInformationException(Exception e) {
        super(e);
    }
	
	public InvalidPublicKeyInformationException(String message) {
        super(message);
    }
	
}
