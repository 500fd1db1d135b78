/*
 * Jackson deserializer that reads a JSON value as text and maps it to a Region. It uses the value
 * Region.getValue returns, or builds a new Region when none is returned.
 */
package com.sylatix.apie.synapse.aperture.serializers;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.sylatix.apie.synapse.aperture.Region;

import java.io.IOException;

public class RegionDeserializer extends JsonDeserializer<Region> {
    @Override
    public Region deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
        JsonNode node = jp.getCodec().readTree(jp);
        // Non-string JSON nodes give null here under Jackson's textValue.
        String nodeValue = node.textValue();
        Region region = Region.getValue(nodeValue);
        if (region == null) {
            return new Region(nodeValue);
        }
        return region;
    }
}
