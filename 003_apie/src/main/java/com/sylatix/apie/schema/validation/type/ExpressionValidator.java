package com.sylatix.apie.schema.validation.type;

import com.fasterxml.jackson.databind.JsonNode;
import com.sylatix.apie.schema.validation.exception.SchemaViolationException;
import com.sylatix.apie.schema.validation.parser.SchemaParser;

import java.util.Map;

/**
 * <h2>ExpressionValidator</h2>
 * Checks a string against a regular expression pattern
 * defined in the json schema.
 */
public class ExpressionValidator extends TypeValidator {
	public ExpressionValidator(SchemaParser parser) {
		super(parser);
	}

	/**
	 * Check a string against a regular expression pattern
	 * defined in the json schema.
	 *
	 * @param instanceNode the string instance
	 * @param schemaNode the string schema
	 * @return True if no pattern is defined, true if there is a pattern and the instance matches them.
	 * @throws SchemaViolationException When there is a pattern defined and the instance does not match it.
	 */
	@Override
	public boolean validate(Map.Entry<String, JsonNode> instanceNode, JsonNode schemaNode) throws SchemaViolationException {
		// With no "pattern" anywhere under the schema node, any value passes.
		boolean matchFound = true;

		JsonNode patternNode = schemaNode.findValue("pattern");

		if (patternNode != null) {
			String value = instanceNode.getValue().asText();
			String pattern = patternNode.asText();

			// String.matches needs the whole value to match: "[0-9]+" accepts "123" but rejects
			// "12a". The pattern is compiled on every call.
			matchFound = value.matches(pattern);

			if (!matchFound) {
				// The message is the entry key: the field name, or the type name for array and map
				// elements.
				throw new SchemaViolationException(instanceNode.getKey());
			}
		}

		return matchFound;
	}
}
