/*
 * Unchecked exception raised either with a free message or with a message built from a qualified
 * API name.
 */
package com.sylatix.apie.synapse.aperture.exception;

import javax.xml.namespace.QName;

public class ServiceInstanceQueryException extends RuntimeException {
    public ServiceInstanceQueryException(QName apiName) {
        super("Error fetching instances for " + apiName);
    }

    public ServiceInstanceQueryException(String message) {
        super(message);
    }
}
