/*
 * Jackson serializer that writes a Zone as a plain JSON string of its name, matching what
 * ZoneDeserializer accepts.
 */
package com.sylatix.apie.synapse.aperture.serializers;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.sylatix.apie.synapse.aperture.Zone;

import java.io.IOException;

public class ZoneSerializer extends JsonSerializer<Zone> {
    @Override
    public void serialize(Zone value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        gen.writeString(value.getName());
    }
}
