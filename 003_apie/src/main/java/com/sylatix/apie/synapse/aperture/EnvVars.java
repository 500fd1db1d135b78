package com.sylatix.apie.synapse.aperture;

import com.sylatix.apie.synapse.nucleus.constant.PropertyNames;
import com.sylatix.apie.synapse.nucleus.properties.SynapseProperties;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An aggregating class to allow access to environment variable property aliases and browse the values.
 */
public final class EnvVars {

    private static final Logger LOGGER = LoggerFactory.getLogger(EnvVars.class);

    /**
     * Environment-variable names derived from the property keys. Here they appear only in log
     * messages; values are read by property key.
     */
    public static final String APIE_PLATFORM = SynapseProperties.propertyToEnvironmentVariable(PropertyNames.APIE_PLATFORM);
    public static final String APIE_REGION   = SynapseProperties.propertyToEnvironmentVariable(PropertyNames.APIE_REGION);
    public static final String APIE_ZONE     = SynapseProperties.propertyToEnvironmentVariable(PropertyNames.APIE_ZONE);

    private static final String MESSAGE_FORMAT = "The {} value of '{}' was invalid. Defaulting to: {}";
    private static final String ADDITIONAL_MESSAGE_FORMAT = "Unless you have an API repository running on this machine, you need to set the {} environment variable or property to a valid value. " +
                                                            "The values that can be used are documented on the Synapse Wiki.";

    private EnvVars() {

    }

    /**
     * <p>
     * Gets the platform you're currently using. The platform is taken from SynapseProperties.
     * </p>
     *
     * <p>
     * If the platform cannot be determined, the {@link APIePlatform#LOCAL} value is returned.
     * </p>
     *
     * @return Returns an {@link APIePlatform} object representing the platform you're using.
     */
    public static APIePlatform getApiePlatform() {
        // Re-read on every call, and each fallback logs both warnings again.
        final String platformString = SynapseProperties.INSTANCE.getProperty(PropertyNames.APIE_PLATFORM);

        APIePlatform platform = APIePlatform.getValue(platformString);
        if (platform != null) {
            return platform;
        }

        // A missing or unrecognised platform never yields null; it falls back to LOCAL.
        LOGGER.warn(MESSAGE_FORMAT, APIE_PLATFORM, platformString, APIePlatform.LOCAL);
        LOGGER.warn(ADDITIONAL_MESSAGE_FORMAT, APIE_PLATFORM);

        return APIePlatform.LOCAL;
    }

    /**
     * Gets the region you are currently using. The region is taken from SynapseProperties.
     * <p>
     * If the region is missing or has an invalid value, the {@link Region#LOCAL} value is returned.
     * </p>
     *
     * @return Returns a {@link Region} object representing the region you are currently using. Returns {@link Region#LOCAL} if the value was missing or invalid.
     */
    public static Region getApieRegion() {
        final String regionString = SynapseProperties.INSTANCE.getProperty(PropertyNames.APIE_REGION);

        // Same rule as the platform: an unknown or missing region falls back to LOCAL, never null.
        Region region = Region.getValue(regionString);
        if (region != null) {
            return region;
        }

        LOGGER.warn(MESSAGE_FORMAT, APIE_REGION, regionString, Region.LOCAL);
        LOGGER.warn(ADDITIONAL_MESSAGE_FORMAT, APIE_REGION);

        return Region.LOCAL;
    }

    /**
     * <p>
     * Gets the zone you are currently using. The zone is taken from SynapseProperties.
     * </p>
     * <p>
     * If the zone is missing or has an invalid value, an attempt is made to auto-resolve it.
     * </p>
     *
     * @return Returns a {@link Zone} object representing the zone you are currently using. May return {@code null} if no zone could be determined. Please check the logs for errors as to the cause.
     */
    public static Zone getApieZone() {
        final String zoneString = SynapseProperties.INSTANCE.getProperty(PropertyNames.APIE_ZONE);

        // Unlike platform and region, zone has no fixed fallback and is resolved from the loaded
        // FQDN keys instead.
        Zone zone = Zone.getValue(zoneString);
        if (zone != null) {
            return zone;
        }

        LOGGER.warn("The {} value of '{}' was invalid. Attempting to auto-resolve.", APIE_ZONE, zoneString);
        LOGGER.warn(ADDITIONAL_MESSAGE_FORMAT, APIE_ZONE);

        // May return null, so callers must handle a missing zone.
        return autoResolveZone();
    }

    /**
     * <p>
     * Attempt to find the correct zone to advertise into.
     * </p>
     * <p>
     * It uses the {@link APIePlatform} and {@link Region} of the property for it's auto-resolution. If more than one zone is found for the given platform/region combo then the auto-resolution will
     * fail.
     * </p>
     *
     * @return Returns a {@link Zone} representing the zone you are currently using if one could be automatically resolved. Otherwise returns {@code null}. Errors can be found within the logs.
     */
    public static Zone autoResolveZone() {
        // Both values default to LOCAL when unset, so a fully unconfigured machine looks up keys
        // starting "local.local.".
        final APIePlatform platform = getApiePlatform();
        final Region region = getApieRegion();

        final List<Zone> zoneList = SynapseDNS.getInstance().getZoneList(platform, region);
        LOGGER.info("Zone list for Platform '" + platform + "' and Region '" + region + "' was: " + zoneList);

        final int zoneListSize = zoneList.size();
        // Only exactly one zone resolves. Zero or several zones log an error and return null.
        if (zoneListSize == 1) {
            final Zone zone = zoneList.iterator().next();
            LOGGER.info("Only one Zone detected. Auto-resolving Zone to: " + zone);
            return zone;
        } else {
            LOGGER.error("Found " + zoneListSize + " Zones for the given Platform and Region. Failed to auto-resolve zone.");
        }

        return null;
    }
}
