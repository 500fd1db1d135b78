/*
 * Extends HttpClient's entity-enclosing base so that setEntity is available on a DELETE, which
 * plain HttpDelete lacks.
 */
package com.sylatix.apie.synapse.prism.http;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

/**
 * A DELETE request that carries an entity.
 */
public class HttpDeleteWithBody extends HttpEntityEnclosingRequestBase {

    public HttpDeleteWithBody(URI uri) {
        setURI(uri);
    }

    @Override
    public String getMethod() {
        return "DELETE";
    }
}
