/*
 * Unchecked exception, so methods may throw it without declaring it; it wraps a cause exception or
 * carries only a message.
 */
package com.sylatix.apie.aaa.jose.exception;

public class TokenTransformerInitializationException extends RuntimeException {
	
	private static final long serialVersionUID = -5635336736254651930L;
	
	public TokenTransformerInitializationException(Exception e) {
        super(e);
    }
	
	public TokenTransformerInitializationException(String message) {
        super(message);
    }
	
}
