/*
 * Checks each element of an instance array against the schema's "items" entry. The element type
 * name selects a single validator, which is reused for every element. Each element is wrapped as a
 * name/value entry and checked against the resolved element schema. An empty array passes without
 * any checks.
 */
package com.sylatix.apie.schema.validation.type;

import com.fasterxml.jackson.databind.JsonNode;
import com.sylatix.apie.schema.validation.exception.SchemaViolationException;
import com.sylatix.apie.schema.validation.parser.SchemaParser;

import java.util.AbstractMap;
import java.util.Iterator;
import java.util.Map;

/**
 * <h2>ArrayValidator</h2>
 * Responsible for extracting each element of an array from an instance and
 * validating it against the schema.
 *
 */
public class ArrayValidator extends TypeValidator {

	public ArrayValidator(SchemaParser parser) {
		super(parser);
	}

	@Override
	public boolean validate(Map.Entry<String, JsonNode> instanceNode, JsonNode schemaNode) throws SchemaViolationException {
		// Both lookups read the first "items" found anywhere under schemaNode.
		String elementTypeName = parser.getArrayElementType(schemaNode);
		// For a "$ref" item, this resolves to the named definition and throws if that definition
		// is missing.
		JsonNode elementNode = parser.getArrayElement(schemaNode);

		TypeValidator validator = ValidatorFactory.getValidator(parser, elementTypeName);

		Iterator<JsonNode> fields = instanceNode.getValue().elements();

		while (fields.hasNext()) {
			// The entry key is the type name, so a leaf validator's failure message names the type
			// (e.g. "string") rather than the array field.
			validator.validate(new AbstractMap.SimpleEntry<String, JsonNode>(elementTypeName, fields.next()), elementNode);
		}

		return true;
	}

}
