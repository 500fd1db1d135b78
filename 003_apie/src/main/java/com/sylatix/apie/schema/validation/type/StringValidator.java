package com.sylatix.apie.schema.validation.type;

import com.fasterxml.jackson.databind.JsonNode;
import com.sylatix.apie.schema.validation.exception.SchemaViolationException;
import com.sylatix.apie.schema.validation.parser.SchemaParser;

import java.util.Map;

/**
 * <h2>StringValidator</h2>
 * Checks a string instance against the pattern from the schema.
 */
public class StringValidator extends TypeValidator {
	public StringValidator(SchemaParser parser) {
		super(parser);
	}

	/**
	 * Checks a string instance against the pattern from the schema.
	 *
	 * @param instanceNode The instance string to be checked against the schema.
	 * @param schemaNode The schema definition to check the instance against.
	 * @return True if the string matches the pattern within its' schema definition.
	 * @throws SchemaViolationException if the string does not match its' schema definition.
	 */
	@Override
	public boolean validate(Map.Entry<String, JsonNode> instanceNode, JsonNode schemaNode) throws SchemaViolationException {
		// Only the "pattern" rule is applied, so a string schema without a pattern accepts any
		// value.
		return new ExpressionValidator(parser).validate(instanceNode, schemaNode);
	}
}
