/*
 * Reports an event by serializing it to JSON with Jackson and logging the text at debug level. A
 * serialization failure is logged as an error and never reaches the caller.
 */
package com.sylatix.apie.synapse.equilibrium.events;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultEventReporter implements IEventReporter {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultEventReporter.class);

    @Override
    public void reportEvent(AbstractEvent event) {
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            // Jackson builds the JSON from public getters, so subclass getters such as the load
            // balancer name appear next to the base fields.
            LOGGER.debug("EVENT: " + objectMapper.writeValueAsString(event));
        } catch (JsonProcessingException e) {
            LOGGER.error("Problem processing JSON object.", e);
        }

    }

}
