package com.sylatix.apie.synapse.aperture;

import com.sylatix.apie.synapse.nucleus.constant.PropertyNames;
import com.sylatix.apie.synapse.nucleus.properties.SynapseProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers that resolve the repository FQDN and connection settings from platform, region
 * and zone.
 */
public final class BaseProperties {

    private static final Logger LOGGER = LoggerFactory.getLogger(BaseProperties.class);

    public static final String PATH = "/api/enablement";
    public static final String CONFIG_PATH = "/api/config/endpoints";
    public static final String SECURITY_PATH = "/api/security/config/endpoints";
    public static final String MGMT_PATH = "/api/system";

    // Default ports
    private static final int DEFAULT_ZK_PORT = 2181;
    /**
     * Used only when no valid port property is set and the client is secure.
     */
    private static final int DEFAULT_ZK_SECURE_PORT = 2281;

    private BaseProperties() {

    }

    /**
     * Get region.
     *
     * @return Returns the region associated with your configuration.
     * @deprecated Use {@link EnvVars#getApieRegion()} instead.
     */
    @Deprecated
    public static Region getRegion() {
        return EnvVars.getApieRegion();
    }

    /**
     * Builds the FQDN of the API repository based on the given platform, region and zone.
     *
     * @param platform A {@link APIePlatform} object. May not be {@code null}.
     * @param region   A {@link Region} object. May not be {@code null}.
     * @param zone     A {@link Zone} object or {@code null} to use the only zone of the platform and region.
     * @return Returns a {@link String} containing the Zookeeper FQDN for the given information.
     * @throws IllegalArgumentException Thrown if no FQDN could be found.
     */
    private static String buildDNS(final APIePlatform platform, final Region region, final Zone zone) {
        LOGGER.debug("Building FQDN from APIePlatform [{}], Region [{}] and Zone [{}].", platform, region, zone);

        // A null zone makes SynapseDNS use the single zone for the platform and region. It throws
        // IllegalArgumentException itself when there are several zones and returns null when there
        // are none or the key is absent.
        final String fqdn = SynapseDNS.getInstance().getFQDN(platform, region, zone);

        // Callers never receive null. A missing FQDN is always reported as
        // IllegalArgumentException.
        if (fqdn == null) {
            LOGGER.error("FQDN was null for APIePlatform [{}], Region [{}] and Zone [{}]", platform, region, zone);
            throw new IllegalArgumentException("FQDN was null for APIePlatform [" + platform + "], Region [" + region + "] and Zone [" + zone + "].");
        }

        return fqdn;
    }

    /**
     * Populates the repository FQDN based on the systems platform, region and zone.
     *
     * @return Returns a {@link String} containing the Zookeeper FQDN for the local system.
     */
    public static String populateZkDns() {
        // Resolves the configured region, then the configured zone, then the configured platform.
        // The zone may be null if auto-resolution failed, and the lookup then falls back to the
        // single zone.
        return populateZkRegionalDns(EnvVars.getApieRegion());
    }

    /**
     * Populates the repository FQDN based on the given region for the systems platform and zone.
     *
     * @param region A {@link Region} object representing the region you wish to look for Zookeeper in. May not be {@code null}.
     * @return Returns a {@link String} containing the Zookeeper FQDN for the given region on the systems platform.
     */
    public static String populateZkRegionalDns(final Region region) {
        return populateZkZonedDns(region, EnvVars.getApieZone());
    }

    /**
     * Populates the repository FQDN based on the region and zone and the system platform.
     *
     * @param region A {@link Region} object representing the region you wish to look for Zookeeper in. May not be {@code null}.
     * @param zone   A {@link Zone} object representing the zone you wish to look for Zookeeper in.
     * @return Returns a {@link String} containing the Zookeeper FQDN for the given region and zone on the systems platform.
     */
    public static String populateZkZonedDns(final Region region, final Zone zone) {
        return buildDNS(EnvVars.getApiePlatform(), region, zone);
    }

    /**
     * Populates the repository FQDN based on the given the platform, region and zone.
     *
     * @param platform A {@link APIePlatform} object. May not be {@code null}.
     * @param region   A {@link Region} object. May not be {@code null}.
     * @param zone     A {@link Zone} object or {@code null} to use the only zone of the platform and region.
     * @return Returns a {@link String} containing the Zookeeper FQDN for the given information.
     */
    public static String populateZkDnsForPlatform(final APIePlatform platform, final Region region, final Zone zone) {
        return buildDNS(platform, region, zone);
    }

    /**
     * <p>
     * Gets the port setting for Zookeeper. The default is inferred from the desired {@code secure} setting.
     * </p>
     * <p>
     * The following properties affect this result:
     *
     * <ul>
     * <li>"synapse.repository.port" - API Repository client connection port. In the event of an error setting this value, the behaviour will revert to the default.</li>
     * </ul>
     * </p>
     *
     * @return Returns the port number to connect to Zookeeper.
     */
    public static int getZookeeperPortNum() {
        // An explicit property wins over both defaults.
        final String portNumberString = SynapseProperties.INSTANCE.getProperty(PropertyNames.SYNAPSE_REPOSITORY_PORT_NUM);

        if (portNumberString != null) {
            try {
                final int portNumber = Integer.parseInt(portNumberString);

                // Only 1 to 65535 is accepted. A value such as 0 or 70000 is logged and falls
                // through to the default.
                if (portNumber < 1 || portNumber > 65535) {
                    LOGGER.warn("Invalid port number {} was provided for Zookeeper", portNumber);
                } else {
                    return portNumber;
                }
            } catch (final NumberFormatException e) {
                // Non-numeric or empty values also fall through to the default rather than
                // failing.
                LOGGER.error("Failed to parse 'synapse.repository.port' value '" + portNumberString + "' into an integer.", e);
            }
        }

        // The fallback follows isSecureClient, giving 2281 when secure and 2181 otherwise.
        if (isSecureClient()) {
            return DEFAULT_ZK_SECURE_PORT;
        }

        return DEFAULT_ZK_PORT;
    }

    /**
     * <p>
     * Checks whether the secure client setting is enabled.
     * </p>
     * <p>
     * The following properties affect this result:
     * <ul>
     * <li>"synapse.repository.client.secure" - Whether or not clients should attempt to securely connect to the API repository. When this setting is not explicitly set, the client will connect
     * securely unless the platform is {@link APIePlatform#LOCAL}.</li>
     * </ul>
     * </p>
     *
     * @return Returns whether or not the client should connect to Zookeeper securely or not.
     */
    public static boolean isSecureClient() {
        APIePlatform apiePlatform = EnvVars.getApiePlatform();
        // A missing or unknown platform resolves to LOCAL, so an unconfigured machine defaults to
        // an insecure connection.
        boolean defaultSetting = !APIePlatform.LOCAL.equals(apiePlatform);
        // parseBoolean is true only for "true" in any case. Any other explicit value, such as
        // "yes", disables the secure connection.
        return Boolean.parseBoolean(SynapseProperties.INSTANCE.getProperty(PropertyNames.SYNAPSE_REPOSITORY_CLIENT_SECURE, String.valueOf(defaultSetting)));
    }
}
