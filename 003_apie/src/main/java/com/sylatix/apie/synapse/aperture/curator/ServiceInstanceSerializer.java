package com.sylatix.apie.synapse.aperture.curator;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sylatix.apie.synapse.aperture.events.SearchEvent;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.curator.x.discovery.ServiceInstance;
import org.apache.curator.x.discovery.details.InstanceSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class handles serialization of the ServiceInstance, such that the payload object is serialized to JSON and
 * not Java serialized, because when clustered, it is important for applications to be able to read each other's
 * ServiceInstances.
 *
 * Moreover in some cases we would like to read the ServiceInstance without deserializing it fully and instead read
 * the JSON values directly if they so desire.
 * <br/><br/>
 * The payload Class is taken as the constructor parameter so the payload can be converted to its concrete type.
 *
 * @param <T> The type of payload.
 */
public class ServiceInstanceSerializer<T> implements InstanceSerializer<T> {

    private static final Logger LOGGER = LoggerFactory.getLogger(ServiceInstanceSerializer.class);

    /**
     * The payload class T.
     */
    private final Class<T> payloadClass;
    private final ObjectMapper mapper;
    private final JavaType type;

    /**
     * Constructs the class with a Jackson object mapper.
     * @param payloadClass The class of the payload to include in the service instance definition.
     */
    public ServiceInstanceSerializer(final Class<T> payloadClass) {
        super();
        this.payloadClass = payloadClass;
        this.mapper = new ObjectMapper();
        // NON_EMPTY leaves null and empty fields out of the stored JSON, so readers must tolerate
        // absent fields.
        this.mapper.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);
        // Unknown properties are ignored, so records written with extra payload fields by other
        // applications still deserialize.
        this.mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // The raw ServiceInstance type leaves the payload as untyped JSON on read. The payload is
        // converted to payloadClass in a second step.
        this.type = mapper.getTypeFactory().constructType(ServiceInstance.class);
    }

    /**
     * Converting the payload to a JsonNode first makes it a plain JSON tree nested in the
     * instance. A null port or sslPort is written as -1 because the builder takes a primitive int.
     */
    @Override
    @SuppressWarnings("unchecked")
    public byte[] serialize(final ServiceInstance<T> instance) throws Exception {
        // convert the payload into a JsonNode rather than using JsonSerialize.
        final JsonNode jsonNode = mapper.convertValue(instance.getPayload(), JsonNode.class);
        // build a ServiceInstance<JsonNode> interim object
        final ServiceInstance<JsonNode> interimServiceInstance = ServiceInstance.<JsonNode>builder()
                .id(instance.getId())
                .name(instance.getName())
                .address(instance.getAddress())
                .registrationTimeUTC(instance.getRegistrationTimeUTC())
                .serviceType(instance.getServiceType())
                .port(instance.getPort() == null ? -1 : instance.getPort())
                .sslPort(instance.getSslPort() == null ? -1 : instance.getSslPort())
                .uriSpec(instance.getUriSpec())
                .payload(jsonNode)
                .build();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        mapper.writeValue(out, interimServiceInstance);
        return out.toByteArray();
    }

    @Override
    public ServiceInstance<T> deserialize(final byte[] bytes) throws Exception {
        // Null input is logged and yields null rather than an exception.
        if (bytes == null) {
            LOGGER.error("Attempted to deserialize a byte array to a ServiceInstance, but the byte array provided was"
                    + " null.");
            return null; // no bytes = no instance to return
        }
        final ServiceInstance rawServiceInstance;
        try {
            // A malformed record raises a search event and yields null rather than propagating the
            // parse error.
            rawServiceInstance = mapper.readValue(bytes, type);
        } catch (JsonProcessingException e) {
            LOGGER.error("Byte array to deserialize could not be mapped to ServiceInstance type", e);
            SearchEvent.deserialisationError();
            return null;
        }
        final T payload;
        try {
            // This second pass turns the untyped payload into payloadClass. If it fails, an event
            // is raised with the instance name and null is returned.
            payload = mapper.convertValue(rawServiceInstance.getPayload(), payloadClass);
        } catch (Exception e) {
            SearchEvent.serviceInstanceDetailError(rawServiceInstance.getName());
            // the full stack trace is only logged when debug level is enabled
            if (LOGGER.isDebugEnabled()) {
                LOGGER.error("Error deserializing ServiceInstanceDetail.", e);
            } else {
                LOGGER.warn("Error while deserializing ServiceInstanceDetail. Set log level to DEBUG for full "
                        + "stacktrace: " + e.getMessage());
            }
            return null;
        }
        // The instance is rebuilt with the typed payload, and missing ports again become -1.
        return ServiceInstance.<T>builder()
                .id(rawServiceInstance.getId())
                .name(rawServiceInstance.getName())
                .address(rawServiceInstance.getAddress())
                .registrationTimeUTC(rawServiceInstance.getRegistrationTimeUTC())
                .serviceType(rawServiceInstance.getServiceType())
                .port(rawServiceInstance.getPort() == null ?  -1 : rawServiceInstance.getPort())
                .sslPort(rawServiceInstance.getSslPort() == null ?  -1 : rawServiceInstance.getSslPort())
                .uriSpec(rawServiceInstance.getUriSpec())
                .payload(payload)
                .build();
    }
}
