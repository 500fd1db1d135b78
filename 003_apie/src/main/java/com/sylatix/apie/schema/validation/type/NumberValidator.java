package com.sylatix.apie.schema.validation.type;

import com.fasterxml.jackson.databind.JsonNode;
import com.sylatix.apie.schema.validation.exception.SchemaViolationException;
import com.sylatix.apie.schema.validation.parser.SchemaParser;

import java.util.Map;

/**
 * <h2>NumberValidator</h2>
 * Checks a number instance against the maximum and minimum from the schema.
 * Exception is thrown if the instance number is below the minimum number or above the maximum number defined in the schema.
 */
public class NumberValidator extends TypeValidator {
	public NumberValidator(SchemaParser parser) {
		super(parser);
	}

	/**
	 * Checks a number instance against the maximum and minimum from the schema.
	 *
	 * @param instanceNode The number instance to be checked.
	 * @param schemaNode The schema node containing the min / maximum
	 * @return True if there is no maximum / minimum defined, or if the instance lies between them.
	 * @throws SchemaViolationException if the instance is < min or > max.
	 */
	@Override
	public boolean validate(Map.Entry<String, JsonNode> instanceNode, JsonNode schemaNode) throws SchemaViolationException {
		// Each bound is checked only when present; a missing bound leaves that side unlimited.
		boolean rangeRespected = true;
		
		JsonNode minimumNode = schemaNode.findValue("minimum");
		if (minimumNode != null) {
			// Values compare as decimals; non-numeric text reads as NaN and fails either bound.
			double value = instanceNode.getValue().asDouble(Double.NaN);
			double minimum = minimumNode.asDouble();
			rangeRespected = minimum <= value;
			
			if (!rangeRespected) {
				throw new SchemaViolationException(instanceNode.getKey());
			}
		}
		
		JsonNode maximumNode = schemaNode.findValue("maximum");
		if (maximumNode != null) {
			double value = instanceNode.getValue().asDouble(Double.NaN);
			double max = maximumNode.asDouble();
			// Bounds are inclusive: a maximum of 10 accepts 10 and rejects 11.
			rangeRespected = max >= value;
			
			if (!rangeRespected) {
				throw new SchemaViolationException(instanceNode.getKey());
			}
		}
		
		return true;
		
	}

}
