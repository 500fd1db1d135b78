/*
 * Single shared resolver that forwards every AddressResolver call to a delegate chosen from the
 * detected cloud provider: PCFAddressResolver for PCF, DefaultAddressResolver otherwise.
 * getInstance is the only place the delegate is set, so it must run before any other method. Each
 * call to it builds a fresh delegate and stores it in a static field shared by all callers of the
 * one instance.
 */
package com.sylatix.apie.synapse.aperture.util;

import com.sylatix.apie.synapse.aperture.Protocol;
import com.sylatix.apie.synapse.aperture.util.pcf.PCFAddressResolver;
import com.sylatix.apie.synapse.clouddetection.CloudProvider;
import com.sylatix.apie.synapse.clouddetection.CloudUtil;

public final class InstanceAddressResolver implements AddressResolver {

    private static final InstanceAddressResolver INSTANCE_ADDRESS_RESOLVER = new InstanceAddressResolver();
    /**
     * Static and reassigned on every getInstance call; it is null until the first call.
     */
    private static AddressResolver addressResolver;

    private InstanceAddressResolver() {
    }

    public static InstanceAddressResolver getInstance() {
        // The cloud provider is queried again on every call rather than once at class load.
        if(CloudUtil.getInstance().getCloudProvider() == CloudProvider.PCF)
            addressResolver = new PCFAddressResolver();
        else
            addressResolver = new DefaultAddressResolver();

        // Always the same object, whichever delegate was just chosen.
        return INSTANCE_ADDRESS_RESOLVER;
    }

    @Override
    public String getHostAddressToRegister() {
        return addressResolver.getHostAddressToRegister();
    }

    @Override
    public String getHostAddressForHealthCheck() {
        return addressResolver.getHostAddressForHealthCheck();
    }

    @Override
    public boolean runningInCloud() {
        return addressResolver.runningInCloud();
    }

    @Override
    public int getPortToRegister(Protocol protocol) {
        return addressResolver.getPortToRegister(protocol);
    }

    @Override
    public int getPortForHealthCheck() {
        return addressResolver.getPortForHealthCheck();
    }
}
