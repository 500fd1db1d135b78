/*
 * Names each tracing span after the HTTP method and full request URI joined by a colon, for
 * example GET:/api/orders?id=1.
 */
package com.sylatix.apie.synapse.aperture.traces;

import com.github.kristofa.brave.http.DefaultSpanNameProvider;
import com.github.kristofa.brave.http.HttpRequest;

public class SynapseSpanNameProvider extends DefaultSpanNameProvider {
    @Override
    public String spanName(HttpRequest request) {
        return request.getHttpMethod() + ":" + request.getUri().toString();
    }
}
