package com.sylatix.apie.schema.validation.type;

import com.fasterxml.jackson.databind.JsonNode;
import com.sylatix.apie.schema.validation.exception.SchemaViolationException;
import com.sylatix.apie.schema.validation.parser.SchemaParser;

import java.util.Map;

/**
 * Base for the per-type checks. The shared parser lets nested validators resolve definitions and
 * pick validators for element types.
 */
public abstract class TypeValidator {

	protected SchemaParser parser;

	/**
	 * Being private, this forces every subclass to supply a parser.
	 */
	@SuppressWarnings("unused")
	private TypeValidator() {

	}
	
	/**
	 * @param parser schema parser for the schema to check against
	 */
	public TypeValidator(SchemaParser parser) {
		this.parser = parser;
	}

	/**
	 * @param instanceNode JsonNode of the instance
	 * @param schemaNode JsonNode of the schema
	 * @return true if instanceNode matches the schemaNode
	 * @throws SchemaViolationException if the instance node does not conform to the schema.
	 */
	public abstract boolean validate(Map.Entry<String, JsonNode> instanceNode, JsonNode schemaNode) throws SchemaViolationException;
}
