/*
 * Exception subtype that RequiredValidator throws when a required top-level property is absent
 * from the instance.
 */
package com.sylatix.apie.schema.validation.exception;

public class MandatoryPropertySchemaViolationException extends SchemaViolationException {

	/**
	 * @param message the exception message
	 */
	public MandatoryPropertySchemaViolationException(String message) {
		super(message);
	}
}
