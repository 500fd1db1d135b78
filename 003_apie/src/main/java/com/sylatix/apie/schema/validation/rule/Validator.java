package com.sylatix.apie.schema.validation.rule;

import com.fasterxml.jackson.databind.JsonNode;
import com.sylatix.apie.schema.validation.exception.SchemaViolationException;
import com.sylatix.apie.schema.validation.parser.SchemaParser;

/**
 * Failure is signalled by the exception; implementations return true otherwise.
 */
public interface Validator {
	/**
	 * @param parser Json schema parser
	 * @param instance instance to check against schema
	 * @return true if instance is valid
	 * @throws SchemaViolationException if the instance is not valid
	 */
	boolean validate(SchemaParser parser, JsonNode instance) throws SchemaViolationException ;
}
