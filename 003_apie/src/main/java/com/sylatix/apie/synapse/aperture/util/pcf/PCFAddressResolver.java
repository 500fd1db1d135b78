package com.sylatix.apie.synapse.aperture.util.pcf;

import com.sylatix.apie.synapse.aperture.Protocol;
import com.sylatix.apie.synapse.aperture.util.AddressResolver;

import java.io.IOException;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Application address resolver for PCF.
 */
public final class PCFAddressResolver implements AddressResolver {
    private static final Logger LOGGER = LoggerFactory.getLogger(PCFAddressResolver.class);

    /**
     * {@inheritDoc}
     * <p>
     * In PCF, the application routes are listed in VCAP_APPLICATION. So we send them, comma-separated, to Synapse to register.
     */
    @Override
    public String getHostAddressToRegister() {
        PCFVcapApplication vcap;
        try {
            // Unreadable or malformed JSON throws IOException, which is handled below.
            vcap = new ObjectMapper().readValue(System.getenv("VCAP_APPLICATION"), PCFVcapApplication.class);
            StringBuilder routes = new StringBuilder();
            // Routes are joined in the order given with commas and no spaces, so ["app-a",
            // "app-b"] becomes "app-a,app-b" and an empty array gives an empty string.
            for (int i = 0; i < vcap.getUris().length; i++) {
                routes.append(vcap.getUris()[i]);
                if (i != vcap.getUris().length - 1) {
                    routes.append(",");
                }
            }
            return routes.toString();
        } catch (IOException e) {
            LOGGER.error("Unable to retrieve the application route from this instance. The route is needed in order to register an API instance with Synapse", e);
            // Callers get null instead of an exception when the routes cannot be read.
            return null;
        }
    }

    /**
     * {@inheritDoc}
     * <p>
     * The loopback address should always work.
     */
    @Override
    public String getHostAddressForHealthCheck() {
        return "localhost";
    }

    /**
     * {@inheritDoc}
     * <p>
     * The Cloud router binds to 80 or 443 when forwarding to our applications.
     */
    @Override
    public int getPortToRegister(Protocol protocol) {
        // Only "HTTPS" in any letter case maps to 443. Every other protocol name falls back to 80.
        return "HTTPS".equalsIgnoreCase(protocol.getProtocol()) ? 443 : 80;
    }


    /**
     * {@inheritDoc}
     * <p>
     * In PCF, the instance port is given by the PORT environment variable. So we return that.
     */
    @Override
    public int getPortForHealthCheck() {
        return Integer.parseInt(System.getenv("PORT"));
    }

    @Override
    public boolean runningInCloud() {
        return true;
    }
}
