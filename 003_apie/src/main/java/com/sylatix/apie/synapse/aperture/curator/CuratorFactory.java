package com.sylatix.apie.synapse.aperture.curator;

import com.sylatix.apie.synapse.aperture.APIePlatform;
import com.sylatix.apie.synapse.aperture.BaseProperties;
import com.sylatix.apie.synapse.aperture.EnvVars;
import com.sylatix.apie.synapse.aperture.Region;
import com.sylatix.apie.synapse.aperture.Zone;

import java.util.HashMap;
import java.util.Map;

/**
 * Creates and stores cached instances of {@link CuratorInstance} to prevent instantiating multiple istances to the
 * same connection string while maintaining a separate instance for each connection string.
 *
 * Prevents the overhead of instantiating multiple instances of Curator to a single zookeeper cluster, but also allows
 * for multiple connections as well.
 */
public final class CuratorFactory {

    /**
     * The instances to cache.
     */
    private static final Map<String, CuratorInstance> CURATOR_INSTANCES = new HashMap<String, CuratorInstance>();

    /**
     * Hide the constructor because we don't want to instantiate this class because it is a factory with static context.
     */
    private CuratorFactory() {
    }

    /**
     * Gets or creates a {@link CuratorInstance} and returns this instance to the caller.
     * @param platform The APIe platform.
     * @param region The region.
     * @param zone The zone.
     * @param port The port for connection.
     * @return The {@link CuratorInstance} for the connection.
     */
    public static synchronized CuratorInstance getCuratorInstance(final APIePlatform platform,
            final Region region,
            final Zone zone,
            final int port) {
        // The ZooKeeper host is derived from platform, region and zone, not passed in. Two calls
        // with the same platform, region, zone and port therefore share one cached instance.
        String host = BaseProperties.populateZkDnsForPlatform(platform, region, zone);
        return getCuratorInstance(platform, region, zone, host, port);
    }

    /**
     * Gets or creates a {@link CuratorInstance} and returns this instance to the caller.
     * @param host The host of the Zookeeper instance.
     * @param port The port the Zookeeper instance is listening on.
     * @deprecated API Enablement connection strings are now built from the current region/zone/platform EnvVars.
     * Please use the other call {@link CuratorFactory#getCuratorInstance(APIePlatform, Region, Zone, int)}.
     * @return The {@link CuratorInstance} for the connection.
     */
    @Deprecated
    public static synchronized CuratorInstance getCuratorInstance(final String host, final int port) {
        // Platform, region and zone come from the environment so they can still form part of the
        // cache key. This call can then share an instance with the other overload when the values
        // match.
        final APIePlatform platform = EnvVars.getApiePlatform();
        final Region region = EnvVars.getApieRegion();
        final Zone zone = EnvVars.getApieZone();
        return getCuratorInstance(platform, region, zone, host, port);
    }

    /**
     * Not synchronized itself. It is only reached from the two synchronized public methods, which
     * guard the plain HashMap and keep one instance per key.
     */
    private static CuratorInstance getCuratorInstance(final APIePlatform platform,
            final Region region,
            final Zone zone,
            final String host,
            final int port) {
        // Each part is joined by its toString, e.g. "platform:region:zone:host:2181". The same
        // host and port under another zone therefore gets its own instance. Constructing a
        // CuratorInstance connects and may throw; in that case nothing is cached and the next call
        // tries again.
        final String connectionString = platform + ":" + region + ":" + zone + ":" + host + ":" + port;
        if (CURATOR_INSTANCES.containsKey(connectionString)) {
            // a CuratorInstance is already wrapping this connection string, so we will select this instance
            return CURATOR_INSTANCES.get(connectionString);
        }
        // we haven't got a cached CuratorInstance for this connection string, so we will build one
        final CuratorInstance curatorInstance = new CuratorInstance(platform, region, zone, host, port);
        // cache it
        CURATOR_INSTANCES.put(connectionString, curatorInstance);
        return curatorInstance;
    }
}
