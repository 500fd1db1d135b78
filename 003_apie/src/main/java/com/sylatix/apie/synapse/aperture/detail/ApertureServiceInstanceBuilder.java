/*
 * Turns a ServiceInstanceDetail into a Curator discovery ServiceInstance. buildServiceInstance
 * reads the HTTP and HTTPS ports from the detail's endpoint ports, builds a URI from them, and
 * attaches the detail itself as the payload. Missing ports are carried through as -1.
 */
package com.sylatix.apie.synapse.aperture.detail;

import com.sylatix.apie.synapse.aperture.EndpointPort;
import com.sylatix.apie.synapse.aperture.Protocol;

import javax.xml.namespace.QName;

import org.apache.curator.x.discovery.ServiceInstance;
import org.apache.curator.x.discovery.ServiceType;
import org.apache.curator.x.discovery.UriSpec;

public final class ApertureServiceInstanceBuilder {

    private ApertureServiceInstanceBuilder() {
    }

    /**
     * Returns the port of the first endpoint whose protocol equals the requested one, in the set's
     * iteration order. Returns -1 when the endpoint set is null, no endpoint matches, or protocol
     * is null.
     */
    private static int readPort(ServiceInstanceDetail serviceInstanceDetail, Protocol protocol) {
        if (serviceInstanceDetail.getEndpointPorts() != null) {
            for (EndpointPort endpointPort : serviceInstanceDetail.getEndpointPorts()) {
                if (protocol != null && endpointPort.getProtocol().equals(protocol)) {
                    return endpointPort.getPort();
                }
            }
        }
        return -1;
    }

    private static UriSpec readUriSpec(ServiceInstanceDetail serviceInstanceDetail, int httpPort, int httpsPort) {
        if (httpsPort != -1) {
            return new UriSpec("https://" + serviceInstanceDetail.getAddress() + ":" + httpsPort);
        } else {
            return new UriSpec("http://" + serviceInstanceDetail.getAddress() + ":" + httpPort);
        }
    }

    /**
     * The name is the QName string, which is "{namespace}name", or just "name" when the namespace
     * is empty. Ports of -1 are passed unchanged to port and sslPort.
     */
    public static ServiceInstance<ServiceInstanceDetail> buildServiceInstance(ServiceInstanceDetail serviceInstanceDetail, boolean isPermanent) throws Exception {
        int httpPort = readPort(serviceInstanceDetail, Protocol.HTTP);
        int httpsPort = readPort(serviceInstanceDetail, Protocol.HTTPS);
        UriSpec uriSpec = readUriSpec(serviceInstanceDetail, httpPort, httpsPort);

        QName serviceQName = serviceInstanceDetail.getQName();

        return ServiceInstance.<ServiceInstanceDetail>builder()
                .name(serviceQName.toString())
                .serviceType(isPermanent ? ServiceType.PERMANENT : ServiceType.DYNAMIC)
                .payload(serviceInstanceDetail)
                .address(serviceInstanceDetail.getAddress())
                .port(httpPort)
                .sslPort(httpsPort)
                .uriSpec(uriSpec)
                .build();
    }

}
