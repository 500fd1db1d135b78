/*
 * Fetches the endpoint expressions for one target service QName from the PAP service with a GET
 * request and decodes them from JSON. PDPTokenCache runs it as the loader of its expression cache,
 * so the list it returns is stored for that target. Every failure path returns an empty list
 * instead of throwing: a non-200 code, or any exception raised while building, sending or
 * decoding.
 */
package com.sylatix.apie.synapse.prism.pdp;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sylatix.apie.aaa.pdp.authz.PDPEndpointExpression;
import com.sylatix.apie.synapse.nucleus.constant.HeaderConstants;
import com.sylatix.apie.synapse.prism.Header;
import com.sylatix.apie.synapse.prism.Method;
import com.sylatix.apie.synapse.prism.PrismRequest;
import com.sylatix.apie.synapse.prism.PrismResponse;
import com.sylatix.apie.synapse.prism.constants.PrismConstants;
import com.sylatix.apie.synapse.prism.loadbalancer.PrismRetryHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.namespace.QName;

import org.apache.http.HttpHeaders;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PAPExpressionCallable implements Callable<List<PDPEndpointExpression>> {
    private static final Logger LOGGER = LoggerFactory.getLogger(PAPExpressionCallable.class);

    /**
     * Shared by every instance and handed to each request as its executor; its size comes from
     * PrismConstants.PAP_THREAD_POOL_MAX_QUEUE_SIZE.
     */
    private static final ExecutorService PAP_EXECUTOR_SERVICE = Executors.newFixedThreadPool(PrismConstants.PAP_THREAD_POOL_MAX_QUEUE_SIZE);
    private static final String PAP_NAMESPACE = "com.sylatix.apie.synapse";
    private static final String PAP_SERVICE_NAME = "pap";
    private static final String PAP_EXPRESSION_URI = "/authorization/pap/expressions";
    private static final Gson GSON = new Gson();


    /**
     * Its namespace URI and local part become the last two parts of the request path.
     */
    private final QName qName;
    /**
     * Optional; sent as the correlation id header only when non-null.
     */
    private final String correlationId;


    public PAPExpressionCallable(QName qName, String correlationId) {
        this.qName = qName;
        this.correlationId = correlationId;
    }

    @Override
    public List<PDPEndpointExpression> call() {
        LOGGER.info("Contacting PAP for endpoint expression list.");
        List<Header> headers = Lists.newArrayList(new Header(HttpHeaders.ACCEPT, "application/json"));
        if (correlationId != null) {
            headers.add(new Header(HeaderConstants.CORRELATION_ID_HEADER_NAME, correlationId));
        }

        try {
            // A QName with namespace "ns" and local part "orders" gives the path
            // "/authorization/pap/expressions/ns/orders"; tagging and token attachment are off for
            // this call, and the retry handler is given status 503.
            PrismRequest request = PrismRequest.builder()
                    .namespaceUri(PAP_NAMESPACE)
                    .serviceName(PAP_SERVICE_NAME)
                    .headers(headers)
                    .requestMethod(Method.GET)
                    .uri(PAP_EXPRESSION_URI + "/" + qName.getNamespaceURI() + "/" + qName.getLocalPart())
                    .taggable(false)
                    .tokenRequired(false)
                    .executorService(PAP_EXECUTOR_SERVICE)
                    .retryHandler(new PrismRetryHandler(0, true, Sets.newHashSet(503)))
                    .build();
            PrismResponse response = request.execute();
            LOGGER.debug("Response for expression endpoints: " + response);
            String responseEntityAsString = response.getResponseEntityAsString();
            // Only 200 counts as success; the TypeToken makes Gson build a List of
            // PDPEndpointExpression rather than of generic maps.
            if(response.getResponseCode() == 200) {
                return GSON.fromJson(responseEntityAsString, new TypeToken<List<PDPEndpointExpression>>() {}.getType());
            } else {
                LOGGER.error("Error retrieving expression endpoints. Received response code [" +
                        response.getResponseCode() + "] with message [" + responseEntityAsString + "].");
            }

        } catch (Exception e) {
            LOGGER.error("Error occurred calling PAP.", e);
        }

        return new ArrayList<>();
    }
}
