package com.sylatix.apie.schema.validation.type;

import com.fasterxml.jackson.databind.JsonNode;
import com.sylatix.apie.schema.validation.exception.SchemaViolationException;
import com.sylatix.apie.schema.validation.parser.SchemaParser;

import java.util.Iterator;
import java.util.Map;

public class CustomTypeValidator extends TypeValidator {
	public CustomTypeValidator(SchemaParser parser) {
		super(parser);
	}

	@Override
	public boolean validate(Map.Entry<String, JsonNode> instanceNode, JsonNode schemaNode) throws SchemaViolationException {
		// Each field of the nested object is checked against its entry in the type's definition:
		// the schema node itself, or the definition its type name or "$ref" points to. A type
		// with no definition falls back to the first schema node of the field's name anywhere.
		JsonNode definition = schemaNode.isTextual() ? parser.getCustomNode(schemaNode.asText())
				: schemaNode.has("type") || schemaNode.has("$ref") ? parser.getCustomNode(parser.getNodeTypeString(schemaNode)) : schemaNode;
		Iterator<Map.Entry<String, JsonNode>> instanceIter = instanceNode.getValue().fields();

		while (instanceIter.hasNext()) {
			Map.Entry<String, JsonNode> node = instanceIter.next();
			JsonNode fieldNode = definition == null ? parser.getSchemaNode(node.getKey()) : definition.get(node.getKey());
			TypeValidator validator = ValidatorFactory.getValidator(parser,
					parser.getNodeTypeString(fieldNode));
			validator.validate(node, fieldNode);
		}
		return true;
	}

}
