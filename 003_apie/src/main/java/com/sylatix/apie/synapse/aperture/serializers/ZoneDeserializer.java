/*
 * Jackson deserializer that reads a JSON value as text and maps it to a Zone. It uses the value
 * Zone.getValue returns, or builds a new Zone when none is returned.
 */
package com.sylatix.apie.synapse.aperture.serializers;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.sylatix.apie.synapse.aperture.Zone;

import java.io.IOException;

public class ZoneDeserializer extends JsonDeserializer<Zone> {
    @Override
    public Zone deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
        JsonNode node = jp.getCodec().readTree(jp);
        // Non-string JSON nodes give null here under Jackson's textValue.
        String nodeValue = node.textValue();
        Zone zone = Zone.getValue(nodeValue);
        if (zone == null) {
            return new Zone(nodeValue);
        }
        return zone;
    }
}
