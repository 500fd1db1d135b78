/*
 * Unchecked exception that records an HTTP status code and, optionally, the body and content type
 * of a failed call's response. The default handler passes a non-null body back as the response
 * entity but replies 500 regardless of the stored status.
 */
package com.sylatix.apie.synapse.prism.exception;

import org.apache.http.entity.ContentType;

public class ServiceCallException extends RuntimeException {

    private static final long serialVersionUID = -5812040066554805243L;

    private final int statusCode;

    /**
     * Stays null after the two-argument constructor, which makes the handler generate its own
     * error entity.
     */
    private String entityBody = null;

    private ContentType contentType = null;

    public ServiceCallException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public ServiceCallException(int statusCode, String message, String entityBody, ContentType contentType) {
        super(message);
        this.statusCode = statusCode;
        this.entityBody = entityBody;
        this.contentType = contentType;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getEntityBody() {
        return entityBody;
    }

    public ContentType getContentType() {
        return contentType;
    }
}
