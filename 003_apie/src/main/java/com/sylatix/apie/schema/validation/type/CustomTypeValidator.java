package com.sylatix.apie.schema.validation.type;

import com.fasterxml.jackson.databind.JsonNode;
import com.sylatix.apie.schema.validation.exception.SchemaViolationException;
import com.sylatix.apie.schema.validation.parser.SchemaParser;

import java.util.AbstractMap;
import java.util.Iterator;
import java.util.Map;

public class CustomTypeValidator extends TypeValidator {
	public CustomTypeValidator(SchemaParser parser) {
		super(parser);
	}

	@Override
	public boolean validate(Map.Entry<String, JsonNode> instanceNode, JsonNode schemaNode) throws SchemaViolationException {
		// Each field of the nested object is checked against the first schema node of the same
		// name anywhere in the schema, found through getSchemaNode.
		Iterator<Map.Entry<String, JsonNode>> instanceIter = instanceNode.getValue().fields();

		while (instanceIter.hasNext()) {
			Map.Entry<String, JsonNode> node = instanceIter.next();
			TypeValidator validator = ValidatorFactory.getValidator(parser,
					parser.getNodeTypeString(parser.getSchemaNode(node.getKey())));
			validator.validate(new AbstractMap.SimpleEntry<String, JsonNode>(node.getKey(), node.getValue()),
					parser.getSchemaNode(node.getKey()));
		}
		return true;
	}

}
