package com.sylatix.apie.schema.validation.type;

import com.fasterxml.jackson.databind.JsonNode;
import com.sylatix.apie.schema.validation.exception.SchemaViolationException;
import com.sylatix.apie.schema.validation.parser.SchemaParser;

import java.util.Iterator;
import java.util.Map;

/**
 * <h2>EnumValidator</h2>
 * Validates a value against an enumeration,
 * returns true when the value matches one of the values defined in the enum.
 *
 */
public class EnumValidator extends TypeValidator {
	public EnumValidator(SchemaParser parser) {
		super(parser);
	}

	@Override
	public boolean validate(Map.Entry<String, JsonNode> instanceNode, JsonNode schemaNode) throws SchemaViolationException {
		// Both sides are compared as text, ignoring case, so "visa" matches "VISA" and the number
		// 1 matches "1".
		String enumValue = instanceNode.getValue().asText();

		Iterator<JsonNode> enumIter = schemaNode.findValue("enum").elements();

		while (enumIter.hasNext()) {
			if (enumIter.next().asText().equalsIgnoreCase(enumValue)) {
				return true;
			}
		}

		// The message is the rejected value itself. An empty enum list rejects every value.
		throw new SchemaViolationException(enumValue);
	}
}
