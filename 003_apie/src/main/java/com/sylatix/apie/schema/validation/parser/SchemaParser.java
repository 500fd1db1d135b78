package com.sylatix.apie.schema.validation.parser;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sylatix.apie.schema.validation.exception.SchemaViolationException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Holds one parsed schema tree. Lookups use Jackson findValue, which returns the first matching
 * field found anywhere beneath the node, or null.
 */
public class SchemaParser {

	private JsonNode schema;

	private SchemaParser() {

	}

	/**
	 * @param schemaFile json file containing schema definition
	 * @throws IOException if the schemaFile cannot be parsed.
	 */
	public SchemaParser(File schemaFile) throws IOException {
		ObjectMapper mapper = new ObjectMapper();
		schema = mapper.readTree(schemaFile);
	}

	/**
	 * @param schemaFileStream json input stream containing schema definition
	 * @throws IOException if the schemaFile cannot be parsed.
	 */
	public SchemaParser(InputStream schemaFileStream) throws IOException {
		ObjectMapper mapper = new ObjectMapper();
		schema = mapper.readTree(schemaFileStream);
	}

	/**
	 * @param instance an object to be validated
	 * @return json structure corresponding to the object instance.
	 */
	public JsonNode convertObjectToJson(Object instance) {
		ObjectMapper mapper = new ObjectMapper();
		// NON_EMPTY drops null fields, empty strings and empty collections or maps, so the
		// required check treats them as absent.
		mapper.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);
		return mapper.convertValue(instance, JsonNode.class);
	}

	/**
	 * @param property name of the property in the schema file we are trying to
	 *                 return.
	 * @return JsonNode of the property corresponding to the property name passed.
	 */
	public JsonNode getPropertyNode(String property) {
		// Uses the first "properties" section in the schema and the first field of that name
		// beneath it, which may be nested. The schema must have a "properties" section.
		return schema.findValue("properties").findValue(property);
	}

	/**
	 * @param nodeName name of the custom node (that is, not /properties/ section)
	 *                in the schema file we are trying to return.
	 * @return JsonNode of the custom node.
	 */
	public JsonNode getCustomNode(String nodeName) {
		// Same search, but under the first "definitions" section. Returns null when there is no
		// such section or no definition has that name.
		JsonNode definitions = schema.findValue("definitions");
		return definitions == null ? null : definitions.findValue(nodeName);
	}

	/**
	 * @param node JsonNode of either /properties/ or a custom property.
	 * @return the name of the type (eg: string, number, any custom type)
	 */
	public String getNodeTypeString(JsonNode node) {
		String nodeTypeValue;
		JsonNode nodeType = node.findValue("type");
		if (nodeType == null) {
			// With no "type", the name comes from "$ref": "#/definitions/Address" gives "Address".
			nodeTypeValue = node.findValue("$ref").asText().replaceAll("#/definitions/", "");
		} else {
			if (nodeType.isTextual()) {
				nodeTypeValue = nodeType.asText();
			} else {
				// A non-text "type" is an object whose first key names the type, so {"enum":
				// [...]} gives "enum".
				nodeTypeValue = nodeType.fields().next().getKey();
			}
		}
		return nodeTypeValue;
	}

	/**
	 * @param node JsonNode of either /properties/ or a custom property.
	 * @return JsonNode of the type (eg: JsonNode of the string, number, any custom
	 *         type)
	 * @throws SchemaViolationException if the $ref of a custom node is not in the
	 *                                  schema.
	 */
	public JsonNode getNodeType(JsonNode node) throws SchemaViolationException {
		JsonNode nodeType = node.findValue("type");
		if (nodeType == null) {
			// An unresolved $ref fails here with its name, before any validator runs.
			String customNodeName = node.findValue("$ref").asText().replaceAll("#/definitions/", "");
			JsonNode customNode = getCustomNode(customNodeName);
			if (customNode == null) {
				throw new SchemaViolationException(
						"Custom node with had an unknown $ref type of '" + customNodeName + "'.");
			}
			return customNode;
		} else {
			if (nodeType.isTextual()) {
				return nodeType;
			} else {
				// For an object "type", returns the value under its first key.
				return nodeType.fields().next().getValue();
			}
		}
	}

	/**
	 * @param node JsonNode of either /properties/ or a custom property.
	 * @return the name of the type (eg: string, number) of the array
	 */
	public String getArrayElementType(JsonNode node) {
		// The "items" node describes the element type and must be present.
		return getNodeTypeString(node.findValue("items"));
	}

	/**
	 * @param node JsonNode of either /properties/ or a custom property.
	 * @return JsonNode of the first element of the array
	 * @throws SchemaViolationException if the $ref of a custom node is not in the
	 *                                  schema.
	 */
	public JsonNode getArrayElement(JsonNode node) throws SchemaViolationException {
		return getNodeType(node.findValue("items"));
	}

	/**
	 * @param fieldName from the root of the schema.
	 * @return JsonNode of the root field.
	 */
	public JsonNode getSchemaNode(String fieldName) {
		return schema.findValue(fieldName);
	}

}
