package com.sylatix.apie.synapse.prism.loadbalancer;

import com.sylatix.apie.synapse.aperture.Protocol;
import com.sylatix.apie.synapse.equilibrium.IOperation;
import com.sylatix.apie.synapse.equilibrium.loadbalancers.Server;
import com.sylatix.apie.synapse.nucleus.constant.HeaderConstants;
import com.sylatix.apie.synapse.nucleus.util.StringUtils;
import com.sylatix.apie.synapse.prism.PrismRequest;
import com.sylatix.apie.synapse.prism.PrismResponse;
import com.sylatix.apie.synapse.prism.constants.LogTimingConstants;
import com.sylatix.apie.synapse.prism.constants.PrismConstants;
import com.sylatix.apie.synapse.prism.http.ServiceCall;
import com.sylatix.apie.synapse.prism.util.PrismHeaderUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Load balancer operation that executes a prism request against the chosen server.
 */
public class PrismResponseServerOperation implements IOperation<PrismResponse> {
    private static final Logger LOGGER = LoggerFactory.getLogger(PrismResponseServerOperation.class);
    private final PrismRequest request;
    private final String protocol;
    /**
     * Passed to ServiceCall and written again after the call. With the second constructor this is
     * the caller's own map.
     */
    private Map<String, Long> prismTimings;

    /**
     * Constructor for PrismResponseServerOperation
     *
     * @param prismRequest the request to execute
     */
    public PrismResponseServerOperation(PrismRequest prismRequest) {
        this.request = prismRequest;
        LOGGER.debug("PrismResponseServerOperation [ " + this.request + " ] ");
        this.prismTimings = new HashMap<>();
        // The protocol is fixed when the operation is built, from the property DynamicServerList
        // sets. A missing value or anything other than "true" gives HTTP.
        final String httpsEnablePropName = String.format(PrismConstants.LOADBALANCER_HTTPS_ENABLED_PROPERTY_NAME, this.request.getServiceQName().toString());
        final boolean httpsEnabled = Boolean.parseBoolean(System.getProperty(httpsEnablePropName, "false"));
        this.protocol = httpsEnabled ? Protocol.HTTPS.getProtocol() : Protocol.HTTP.getProtocol();
    }

    /**
     * Constructor for PrismResponseServerOperation
     *
     * @param prismRequest the request to execute
     * @param timings which contains the state before the call is made
     */
    public PrismResponseServerOperation(PrismRequest prismRequest, Map<String, Long> timings) {
        this.request = prismRequest;
        LOGGER.debug("PrismResponseServerOperation [ " + this.request + " ] ");
        // The caller's map is used directly, so SERVICE_CALL_TIME shows up in it.
        this.prismTimings = timings;
        final String httpsEnablePropName = String.format(PrismConstants.LOADBALANCER_HTTPS_ENABLED_PROPERTY_NAME, this.request.getServiceQName().toString());
        final boolean httpsEnabled = Boolean.parseBoolean(System.getProperty(httpsEnablePropName, "false"));
        this.protocol = httpsEnabled ? Protocol.HTTPS.getProtocol() : Protocol.HTTP.getProtocol();
    }


    /**
     * Call the Server
     *
     * @param server the server to call
     */
    @Override
    public PrismResponse call(Server server) {
        long callStart = System.currentTimeMillis();
        LOGGER.debug("PrismResponseServerOperation.call() Server: [ " + server + " ] ");
        final ServiceCall command = new ServiceCall(protocol, server.getHostname(), server.getPort(), server.getSecurityZone(),
                server.getHostEnvironment(), request, prismTimings);
        PrismResponse resp = command.execute();

        // Times only the ServiceCall on this server. A retry on another server overwrites the
        // value, and nothing is recorded if execute() throws.
        prismTimings.put(LogTimingConstants.SERVICE_CALL_TIME, System.currentTimeMillis() - callStart);
        return resp;
    }

    /**
     * The request signature to identify it.
     *
     * @return Signature format:
     * serviceQName{ "uri": "/api/v1/messages"}
     */
    public String signature() {
        return this.request.getServiceQName().toString() + "{ \"uri\": \"" + request.getUri() + "\"}";
    }

    /**
     * Returns the correlation id used to track the request-response to server
     *
     * @return String correllation id; if not set in the request, then it is generated
     */
    public String correlationId() {
        // A generated id is not stored on the request, so each call without the header returns a
        // new UUID.
        String correlationId = PrismHeaderUtil.getHeaderValue(HeaderConstants.CORRELATION_ID_HEADER_NAME, request.getHeaders());
        if (StringUtils.isEmpty(correlationId)) {
            LOGGER.debug("Creating a new correlation-id as none was found on the PrismRequest...");
            correlationId = UUID.randomUUID().toString();
        }
        return correlationId;
    }
}
