package com.sylatix.apie.schema.validation.rule;

import com.fasterxml.jackson.databind.JsonNode;
import com.sylatix.apie.schema.validation.exception.SchemaViolationException;
import com.sylatix.apie.schema.validation.parser.SchemaParser;

public class SchemaValidator {

	/**
	 * @param parser JsonSchemaParser containing the schema
	 * @param instance an object to check against the schema
	 * @return true if the object is valid according to the schema
	 * @throws SchemaViolationException if the instance does not conform to the schema.
	 */
	public boolean isValid(SchemaParser parser, Object instance) throws SchemaViolationException {
		boolean valid;

		JsonNode instanceJsonNode = parser.convertObjectToJson(instance);

		try {
			// Required fields are checked first, so a missing field is reported before any
			// constraint on the fields that are present.
			new RequiredValidator().validate(parser, instanceJsonNode);
			valid = new ConstraintValidator().validate(parser, instanceJsonNode);
		} catch (Exception e) {
			throw new SchemaViolationException("Constraint validation exception.", e);
		}

		return valid;
	}
}
