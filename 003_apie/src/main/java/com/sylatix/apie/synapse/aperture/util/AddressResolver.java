/*
 * Contract for finding the host address and ports an instance registers and is health-checked
 * under, and whether it runs in a cloud.
 */
package com.sylatix.apie.synapse.aperture.util;

import com.sylatix.apie.synapse.aperture.Protocol;

public interface AddressResolver {

    String getHostAddressToRegister();

    String getHostAddressForHealthCheck();

    int getPortToRegister(Protocol portType);

    int getPortForHealthCheck();

    boolean runningInCloud();
}
