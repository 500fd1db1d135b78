/*
 * Checks SchemaValidator against src/test/resources/schema.json. Each case starts from an instance
 * that passes every rule and changes one field. A new parser and validator are built for each
 * check, so cases share no state. A rejection arrives as SchemaViolationException, and a missing
 * required field carries MandatoryPropertySchemaViolationException as its cause.
 */
package com.sylatix.apie.schema.validation;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sylatix.apie.schema.validation.exception.MandatoryPropertySchemaViolationException;
import com.sylatix.apie.schema.validation.exception.SchemaViolationException;
import com.sylatix.apie.schema.validation.parser.SchemaParser;
import com.sylatix.apie.schema.validation.rule.SchemaValidator;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SchemaValidatorTest {

    private static Map<String, Object> port(int number) {
        return Collections.<String, Object>singletonMap("number", number);
    }

    /**
     * The baseline the schema accepts. Each caller gets a fresh mutable map, so edits made in one
     * check never reach another.
     */
    private static Map<String, Object> valid() {
        Map<String, Object> instance = new HashMap<>();
        instance.put("name", "bob");
        instance.put("card", "visa");
        instance.put("age", 10);
        instance.put("ports", Collections.singletonList(port(80)));
        instance.put("ranks", Collections.singletonMap("first", port(1)));
        return instance;
    }

    /**
     * Overwrites or adds one field on a fresh valid instance. The field name is also the assertion
     * message, so a bad value that is wrongly accepted names its field in the failure.
     */
    private static void assertRejected(String field, Object value) throws Exception {
        Map<String, Object> instance = valid();
        instance.put(field, value);
        assertThrows(SchemaViolationException.class, () -> new SchemaValidator().isValid(parser(), instance), field);
    }

    private static SchemaParser parser() throws Exception {
        return new SchemaParser(new File("src/test/resources/schema.json"));
    }

    @Test
    void anInstanceMeetingEveryRulePasses() throws Exception {
        assertTrue(new SchemaValidator().isValid(parser(), valid()));
    }

    @Test
    void aMissingRequiredFieldFails() throws Exception {
        Map<String, Object> instance = valid();
        instance.remove("name");
        SchemaViolationException e = assertThrows(SchemaViolationException.class, () -> new SchemaValidator().isValid(parser(), instance));
        assertTrue(e.getCause() instanceof MandatoryPropertySchemaViolationException);
    }

    @Test
    void eachRuleRejectsABreakingValue() throws Exception {
        // Each call breaks one rule against the valid baseline: age 0 and 11 fall on either side
        // of the accepted 10, 10.5 fails although it lies between them, and port numbers 101 and 0
        // fail where 80 and 1 pass.
        assertRejected("name", "Bob");
        assertRejected("card", "AMEX");
        assertRejected("age", 0);
        assertRejected("age", 11);
        assertRejected("age", 10.5);
        assertRejected("ports", Collections.singletonList(port(101)));
        assertRejected("ranks", Collections.singletonMap("first", port(0)));
        assertRejected("labels", Collections.singletonMap("first", "A1"));
    }

    @Test
    void aNestedFieldFollowsItsOwnTypesDefinition() throws Exception {
        // The top-level "number" is lower-case text, a Port's "number" an integer.
        Map<String, Object> instance = valid();
        instance.put("number", "abc");
        assertTrue(new SchemaValidator().isValid(parser(), instance));
    }
}
