/*
 * Checked exception raised by the validators on a schema violation, with an optional underlying
 * cause.
 */
package com.sylatix.apie.schema.validation.exception;

public class SchemaViolationException extends Exception{

	/**
	 * @param message exception message
	 */
	public SchemaViolationException(String message) {
		super(message);
	}
	
	
	/**
	 * SchemaValidator uses this form to wrap any failure during validation as the cause.
	 */
	public SchemaViolationException(String message, Exception e) {
		super(message,e);
	}
}
