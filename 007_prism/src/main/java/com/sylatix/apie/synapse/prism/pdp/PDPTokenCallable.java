/*
 * Requests a token from the PDP service for one cache key. It builds a request body describing the
 * calling source, the target, the subject, the method and the full resource URI, posts it as JSON,
 * and decodes the reply into a PDPResponse. Codes 200 and 201 count as success, a 401 is still
 * decoded and returned, and any other code throws PDPException. PDPTokenCache passes refresh false
 * for a first load and true for a background reload, and the flag travels in the request body.
 */
package com.sylatix.apie.synapse.prism.pdp;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sylatix.apie.aaa.common.Subject;
import com.sylatix.apie.aaa.pdp.authz.PDPRequest;
import com.sylatix.apie.aaa.pdp.authz.PDPResponse;
import com.sylatix.apie.synapse.nucleus.constant.HeaderConstants;
import com.sylatix.apie.synapse.prism.Header;
import com.sylatix.apie.synapse.prism.Method;
import com.sylatix.apie.synapse.prism.PrismRequest;
import com.sylatix.apie.synapse.prism.PrismResponse;
import com.sylatix.apie.synapse.prism.constants.PrismConstants;
import com.sylatix.apie.synapse.prism.exception.PDPException;
import com.sylatix.apie.synapse.prism.loadbalancer.PrismRetryHandler;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.namespace.QName;

import org.apache.http.HttpHeaders;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PDPTokenCallable implements Callable<PDPResponse> {
    private static final Logger LOGGER = LoggerFactory.getLogger(PDPTokenCallable.class);

    /**
     * Shared by every instance and given to each request as its executor.
     */
    private static final ExecutorService PDP_EXECUTOR_SERVICE = Executors.newFixedThreadPool(PrismConstants.PDP_THREAD_POOL_MAX_QUEUE_SIZE);
    private static final String PDP_NAMESPACE = "com.sylatix.apie.synapse";
    private static final String PDP_SERVICE_NAME = "pdp";
    private static final String PDP_AUTH_URI = "/authorization/pdp/tokens";

    private final PDPTokenCacheKey key;
    private final boolean refresh;
    /**
     * Built per instance with PDPQNameSerializer registered, so any QName in the request body is
     * written as one "{namespace}local" string.
     */
    private final Gson gson;


    PDPTokenCallable(PDPTokenCacheKey key, boolean refresh) {
        this.key = key;
        this.refresh = refresh;
        gson = new GsonBuilder().registerTypeAdapter(QName.class, new PDPQNameSerializer()).create();
    }

    @Override
    public PDPResponse call() throws Exception {
        LOGGER.debug("Contacting PDP for token.");
        PDPRequest pdpRequest = createPDPRequest();

        LOGGER.debug("PDPRequest: {}", pdpRequest);
        List<Header> headers = Lists.newArrayList(new Header(HttpHeaders.CONTENT_TYPE, "application/json"));
        if (key.getCorrelationId() != null) {
            headers.add(new Header(HeaderConstants.CORRELATION_ID_HEADER_NAME, key.getCorrelationId()));
        }
        // Sent to the platform carried in the key, with tagging and token attachment off and a
        // retry handler given status 503.
        PrismRequest request = PrismRequest.builder()
                .platform(key.getPlatform())
                .namespaceUri(PDP_NAMESPACE)
                .serviceName(PDP_SERVICE_NAME)
                .headers(headers)
                .requestMethod(Method.POST)
                .uri(PDP_AUTH_URI)
                .taggable(false)
                .tokenRequired(false)
                .executorService(PDP_EXECUTOR_SERVICE)
                .entity(gson.toJson(pdpRequest))
                .retryHandler(new PrismRetryHandler(0, true, Sets.newHashSet(503)))
                .build();
        PrismResponse response = request.execute();
        String responseEntityAsString = response.getResponseEntityAsString();
        LOGGER.debug("PDPResponse: {}", responseEntityAsString);
        // A 401 is not treated as an error here: its body is decoded and returned, so the token
        // cache keeps that response for the key until it is refreshed or expires.
        if (response.getResponseCode() != 201 &&
                response.getResponseCode() != 200 &&
                response.getResponseCode() != 401) {
            String message = "Error retrieving token. Received response code [" +
                    response.getResponseCode() + "] with message [" + responseEntityAsString + "].";
            LOGGER.error(message);
            // Thrown out of call, this reaches PDPTokenCache wrapped by the cache, which then
            // returns null to the caller.
            throw new PDPException(message);
        } else {
            PDPResponse pdpResponse = gson.fromJson(responseEntityAsString, PDPResponse.class);
            if (response.getResponseCode() == 401) {
                LOGGER.warn("PDP declined your request for a token with a response code of [" +
                        response.getResponseCode() + "] with message [" + responseEntityAsString + "].");
            }
            return pdpResponse;
       }
    }

    private PDPRequest createPDPRequest() throws Subject.SubjectConstructionException {
        PDPRequest pdpRequest = new PDPRequest();
        pdpRequest.setService(key.getTarget());
        // A SAML subject on the key takes precedence over the session subject, and only one of the
        // two is sent.
        if (key.getSamlTokenSubject() != null) {
            LOGGER.info("SAML/User Subject detected: " + key.getSamlTokenSubject());
            pdpRequest.setSubject(key.getSamlTokenSubject());
        } else {
            LOGGER.info("Session Subject detected:" + key.getSubject());
            pdpRequest.setSubject(key.getSubject());
        }
        pdpRequest.setAction(key.getMethod());
        // The cache key uses only the path, but the resource sent here is the whole actual URI,
        // query included.
        pdpRequest.setResource(key.getActualUri().toString());
        // The consumer namespace and name are the two parts of the source QName.
        pdpRequest.setConsumerNamespace(key.getSource().getNamespaceURI());
        pdpRequest.setConsumerName(key.getSource().getLocalPart());
        pdpRequest.setRefresh(refresh);
        return pdpRequest;
    }

}
