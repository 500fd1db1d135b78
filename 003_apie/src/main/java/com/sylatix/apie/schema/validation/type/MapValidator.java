package com.sylatix.apie.schema.validation.type;

import com.fasterxml.jackson.databind.JsonNode;
import com.sylatix.apie.schema.validation.exception.SchemaViolationException;
import com.sylatix.apie.schema.validation.parser.SchemaParser;

import java.util.AbstractMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Used to validate objects where the items are defined in the map,
 * i.e. objects whose fields may have arbitrary names.
 * Validates each element on the map independently.
 */
public class MapValidator extends TypeValidator {

	public MapValidator(SchemaParser parser) {
		super(parser);
	}

	/**
	 * The map's "items" must declare a "type". Every value is checked against it, and keys are
	 * never validated.
	 */
	@Override
	public boolean validate(Map.Entry<String, JsonNode> instanceNode, JsonNode schemaNode) throws SchemaViolationException {
		JsonNode items = schemaNode.findValue("items");
		if (items == null) {
			throw new SchemaViolationException("Could not find 'items' property for map.");
		}

		JsonNode typeNode = items.findValue("type");
		if (typeNode == null) {
			throw new SchemaViolationException("Could not find 'type' property in 'items' for map.");
		}

		String type = parser.getNodeTypeString(items);
		TypeValidator validator = ValidatorFactory.getValidator(parser, type);

		// elements() on an object yields its field values, so the map's keys play no part.
		Iterator<JsonNode> fields = instanceNode.getValue().elements();

		while (fields.hasNext()) {
			JsonNode nextField = fields.next();
			// Each value gets the whole "items" node as its schema, so its constraints apply.
			validator.validate(new AbstractMap.SimpleEntry<String, JsonNode>(type, nextField), items);
		}

		return true;
	}
}
