package com.sylatix.apie.schema.validation.rule;

import com.fasterxml.jackson.databind.JsonNode;
import com.sylatix.apie.schema.validation.exception.MandatoryPropertySchemaViolationException;
import com.sylatix.apie.schema.validation.exception.SchemaViolationException;
import com.sylatix.apie.schema.validation.parser.SchemaParser;

import java.util.Iterator;

public class RequiredValidator implements Validator {
	/**
	 * Check that any fields in the "required" arrays are present in the instance.
	 * @param parser Schema parser.
	 * @param instanceJsonNode Instance being validated.
	 * @return true if validation passes.
	 * @throws MandatoryPropertySchemaViolationException If a field is missing from the instance.
	 */
	@Override
	public boolean validate(final SchemaParser parser, final JsonNode instanceJsonNode) throws SchemaViolationException {
		// Reads the first "required" array anywhere in the schema, so the schema must contain one.
		Iterator<JsonNode> nodeIterator = parser.getSchemaNode("required").elements();
		while (nodeIterator.hasNext()) {
			String requiredField = nodeIterator.next().asText();
			// Only top-level fields count. Fields dropped as empty during conversion count as
			// missing.
			if (instanceJsonNode.get(requiredField) == null) {
				throw new MandatoryPropertySchemaViolationException(
						"Missing required property " + requiredField);
			}
		}

		return true;
	}
}
