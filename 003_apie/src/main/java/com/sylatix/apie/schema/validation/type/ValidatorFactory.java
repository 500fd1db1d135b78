package com.sylatix.apie.schema.validation.type;

import com.sylatix.apie.schema.validation.parser.SchemaParser;

/**
 * <h2>ValidatorFactory</h2>
 * Factory:
 * 
 * Creates classes which extend the abstract TypeValidator class.
 * The types are:
 * - String
 * - Integer / Number
 * - Enum
 * - Array
 * - Map
 * - Custom types
 * 
 * A validator is returned which will check the instance against the type defined in the schema.
 * See the TypeValidators for more information on the specific logic.
 * 
 * This is called by the ConstraintValidator, and during the recursive validation of the array, map and custom types.
 */
public final class ValidatorFactory {
	private ValidatorFactory() {

	}

	/**
	 * @param parser schema parser passed on to the created validator
	 * @param typeName name of the type e.g. string, integer, number etc.
	 * @return TypeValidator object
	 */
	public static TypeValidator getValidator(SchemaParser parser, String typeName) {
		// Names match ignoring case, and a new validator is built on every call.
		TypeValidator validator;

		if ("string".equalsIgnoreCase(typeName)) {
			validator =  new StringValidator(parser);
		} else if ("integer".equalsIgnoreCase(typeName) || "number".equalsIgnoreCase(typeName)) {
			validator =  new NumberValidator(parser);
		} else if ("enum".equalsIgnoreCase(typeName)) {
			validator = new EnumValidator(parser);
		} else if ("array".equalsIgnoreCase(typeName)) {
			validator =  new ArrayValidator(parser);
		} else if ("map".equalsIgnoreCase(typeName)) {
			validator = new MapValidator(parser);
		} else {
			// Any other name gets CustomTypeValidator, including "boolean", "object", a definition
			// name or null.
			validator =  new CustomTypeValidator(parser);
		}

		return validator;
	}

}
