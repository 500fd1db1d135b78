/*
 * Finds this machine's address for registration and health checks by running the system hostname
 * command. When the synapse.preferIPv4 property is true, it then turns that name into an IPv4
 * address. Both address methods share one path, and on any IOException they fall back to loopback
 * defaults. Ports are reported as 0 and the instance as not running in a cloud, so this resolver
 * supplies only the host.
 */
package com.sylatix.apie.synapse.aperture.util;

import com.sylatix.apie.synapse.aperture.Protocol;
import com.sylatix.apie.synapse.nucleus.properties.SynapseProperties;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DefaultAddressResolver implements AddressResolver {
    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultAddressResolver.class);
    private static final String PROPERTY_PREFER_IPV4 = "synapse.preferIPv4";
    private static final String DEFAULT_IP = "127.0.0.1";
    private static final String DEFAULT_HOSTNAME = "localhost";

    /**
     * Package-private, so only code in this package, such as InstanceAddressResolver, can create
     * one.
     */
    DefaultAddressResolver() {

    }

    @Override
    public String getHostAddressToRegister() {
        return getHostNameOrAddress();
    }

    @Override
    public String getHostAddressForHealthCheck() {
        return getHostNameOrAddress();
    }

    private String getHostNameOrAddress() {
        // The property defaults to false, and Boolean.parseBoolean treats any value other than
        // true, ignoring case, as false.
        boolean preferIPv4 = Boolean.parseBoolean(SynapseProperties.INSTANCE.getProperty(PROPERTY_PREFER_IPV4, "false"));
        try {
            final String hostname = getHostname();
            // The hostname command runs again on every call; nothing is cached between calls.
            return preferIPv4 ? resolveHostnameToIPv4Address(hostname) : hostname;
        } catch (IOException e) {
            LOGGER.error("Could not resolve host address for this machine. Host address is needed in order to register an API wth Synapse", e);
            return preferIPv4 ? DEFAULT_IP : DEFAULT_HOSTNAME;
        }
    }

    @Override
    public int getPortToRegister(Protocol protocol) {
        // Always 0, whatever the protocol.
        return 0;
    }

    @Override
    public int getPortForHealthCheck() {
        return 0;
    }

    @Override
    public boolean runningInCloud() {
        return false;
    }


    // Reads the first line printed by the system "hostname" command
    private static String getHostname() throws IOException {
        // exec throws IOException if the command cannot be started, which sends the caller to its
        // fallback.
        Process process = Runtime.getRuntime().exec("hostname");

        try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            // Only the first line of the command's output is used.
            return bufferedReader.readLine();
        }
    }


    private static String resolveHostnameToIPv4Address(String hostname) throws IOException {
        // getAllByName throws UnknownHostException, an IOException, when the name cannot be
        // resolved, which also leads to the fallback.
        InetAddress[] allAddresses = InetAddress.getAllByName(hostname);
        // The first IPv4 entry in resolver order wins and IPv6 entries are skipped. If none are
        // IPv4, the exception below triggers the caller's fallback.
        for (InetAddress inetAddress : allAddresses) {
            if (inetAddress instanceof Inet4Address) {
                return inetAddress.getHostAddress();
            }
        }
        throw new IOException("Failed to find Inet4Address in InetAddresses for " + hostname);
    }

}
