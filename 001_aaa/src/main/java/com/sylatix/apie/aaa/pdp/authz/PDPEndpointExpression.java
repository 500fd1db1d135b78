package com.sylatix.apie.aaa.pdp.authz;

/**
 * One endpoint expression from the PAP, read by Gson: an HTTP method name and a URI in which "{x}"
 * segments match any one segment.
 */
public class PDPEndpointExpression {

    private String method;
    private String uri;

    public String getMethod() {
        return method;
    }

    public String getUri() {
        return uri;
    }
}
