/*
 * Jackson serializer that writes a Region as a plain JSON string of its name, matching what
 * RegionDeserializer accepts.
 */
package com.sylatix.apie.synapse.aperture.serializers;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.sylatix.apie.synapse.aperture.Region;

import java.io.IOException;

public class RegionSerializer extends JsonSerializer<Region> {
    @Override
    public void serialize(Region value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        gen.writeString(value.getName());
    }
}
