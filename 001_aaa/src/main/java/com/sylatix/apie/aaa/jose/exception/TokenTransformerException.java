/*
 * Checked exception built from a wrapped cause exception or from a message string, never from
 * both.
 */
package com.sylatix.apie.aaa.jose.exception;

public class TokenTransformerException extends Exception {
	
	private static final long serialVersionUID = -5635336736254651930L;
	
	public TokenTransformerException(Exception e) {
        super(e);
    }
	
	public TokenTransformerException(String message) {
        super(message);
    }
	
}
