/*
 * Jackson serializer that writes an APIePlatform as a bare JSON string of its name, the form
 * PlatformDeserializer reads back.
 */
package com.sylatix.apie.synapse.aperture.serializers;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.sylatix.apie.synapse.aperture.APIePlatform;

import java.io.IOException;

public class PlatformSerializer extends JsonSerializer<APIePlatform> {
    @Override
    public void serialize(APIePlatform value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        gen.writeString(value.getName());
    }
}
