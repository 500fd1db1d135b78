/*
 * Walks the top-level fields of the converted instance and checks each value. For each field it
 * looks up the field's entry under "properties" and picks a type validator from that entry's type
 * name. A failure surfaces only as a thrown SchemaViolationException, so the method returns true
 * whenever the loop finishes.
 */
package com.sylatix.apie.schema.validation.rule;

import com.fasterxml.jackson.databind.JsonNode;
import com.sylatix.apie.schema.validation.exception.SchemaViolationException;
import com.sylatix.apie.schema.validation.parser.SchemaParser;
import com.sylatix.apie.schema.validation.type.TypeValidator;
import com.sylatix.apie.schema.validation.type.ValidatorFactory;

import java.util.Iterator;
import java.util.Map;

public class ConstraintValidator implements Validator {
	@Override
	public boolean validate(final SchemaParser parser, final JsonNode instanceJsonNode)
			throws SchemaViolationException {
		Iterator<Map.Entry<String, JsonNode>> instanceIter = instanceJsonNode.fields();

		while (instanceIter.hasNext()) {
			Map.Entry<String, JsonNode> instanceNode = instanceIter.next();
			JsonNode node = parser.getPropertyNode(instanceNode.getKey());
			// Type names outside the built-in set, including "$ref" targets, fall through to
			// CustomTypeValidator.
			TypeValidator validator = ValidatorFactory.getValidator(parser, parser.getNodeTypeString(node));
			validator.validate(instanceNode, node);
		}

		return true;
	}
}
