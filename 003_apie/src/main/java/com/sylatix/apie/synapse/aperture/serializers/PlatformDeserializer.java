/*
 * Jackson deserializer that reads a JSON value as text and turns it into an APIePlatform. It
 * prefers an existing value returned by APIePlatform.getValue and otherwise builds a new one from
 * the text.
 */
package com.sylatix.apie.synapse.aperture.serializers;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.sylatix.apie.synapse.aperture.APIePlatform;

import java.io.IOException;

public class PlatformDeserializer extends JsonDeserializer<APIePlatform> {
    @Override
    public APIePlatform deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
        JsonNode node = jp.getCodec().readTree(jp);
        // Jackson's textValue gives null when the node is not a JSON string, and that null is
        // passed on as is.
        String nodeValue = node.textValue();
        APIePlatform platform = APIePlatform.getValue(nodeValue);
        // Unknown names still deserialize, as a fresh instance, instead of failing.
        if (platform == null) {
            return new APIePlatform(nodeValue);
        }
        return platform;
    }
}
