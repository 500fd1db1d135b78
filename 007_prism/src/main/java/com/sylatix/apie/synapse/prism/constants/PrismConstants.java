/*
 * Holds Prism configuration: one format pattern, two module-level names, and values read once from
 * SynapseProperties when the class is first loaded, with string defaults parsed to int, long or
 * boolean. Because all of these are static final, changing a property at runtime has no effect
 * after initialization. A non-numeric value for any numeric property makes Integer.parseInt throw
 * during class initialization, so the first use of any constant here then fails.
 */
package com.sylatix.apie.synapse.prism.constants;

import com.sylatix.apie.synapse.nucleus.constant.PropertyNames;
import com.sylatix.apie.synapse.nucleus.properties.SynapseProperties;

/**
 * Constant values for Prism Driver.
 */
public final class PrismConstants {

    /**
     * A pattern for String.format rather than a property key itself; formatting it with "orders"
     * yields "loadbalancer_orders_https_enabled".
     */
    public static final String LOADBALANCER_HTTPS_ENABLED_PROPERTY_NAME = "loadbalancer_%s_https_enabled";
    /**
     * The overall pool size (default 100) and the per-route size (default 50) are separate
     * settings, so one route can hold at most half of the default pool.
     */
    public static final int PRISM_HTTP_CONNECTION_POOL_SIZE = Integer.parseInt(SynapseProperties.INSTANCE.getProperty("synapse.prism.connection.pool.size", "100"));
    public static final int PRISM_HTTP_CONNECTION_POOL_ROUTE_SIZE = Integer.parseInt(SynapseProperties.INSTANCE.getProperty("synapse.prism.connection.pool.route.size", "50"));
    public static final int PRISM_THREAD_POOL_MAX_QUEUE_SIZE = Integer.parseInt(SynapseProperties.INSTANCE.getProperty("synapse.prism.threadpool.max.queue.size","50"));
    public static final int PAP_THREAD_POOL_MAX_QUEUE_SIZE = Integer.parseInt(SynapseProperties.INSTANCE.getProperty("synapse.pap.threadpool.max.queue.size","15"));
    public static final int PDP_THREAD_POOL_MAX_QUEUE_SIZE = Integer.parseInt(SynapseProperties.INSTANCE.getProperty("synapse.pdp.threadpool.max.queue.size","15"));
    /**
     * The per-request timeout (default 5000 ms) and the overall timeout (default 30000 ms) are
     * separate settings, so the default overall budget spans six full per-request timeouts.
     */
    public static final int PRISM_PER_REQUEST_TIMEOUT_MILLISECONDS = Integer.parseInt(SynapseProperties.INSTANCE.getProperty("synapse.prism.request.timeout.milliseconds","5000")); //NOPMD: magic number
    public static final int PRISM_OVERALL_REQUEST_TIMEOUT_MILLISECONDS = Integer.parseInt(SynapseProperties.INSTANCE.getProperty("synapse.prism.overall.timeout.milliseconds","30000")); //NOPMD: magic number
    public static final int LOAD_BALANCER_REFRESH_MS = Integer.parseInt(SynapseProperties.INSTANCE.getProperty("synapse.prism.loadbalancer.refresh.milliseconds", "30000")); //NOPMD: magic number
    public static final int ALIVE_PING_TIMEOUT_MILLISECONDS =  Integer.parseInt(SynapseProperties.INSTANCE.getProperty("synapse.prism.loadbalancer.ping.timeout.milliseconds","5000")); //NOPMD: magic number
    public static final int ALIVE_PING_INITIAL_DELAY_MILLISECONDS =  Integer.parseInt(SynapseProperties.INSTANCE.getProperty("synapse.prism.loadbalancer.ping.initial.delay.milliseconds","1000")); //NOPMD: magic number
    public static final int ALIVE_PING_INTERVAL_MILLISECONDS =  Integer.parseInt(SynapseProperties.INSTANCE.getProperty("synapse.prism.loadbalancer.ping.interval.milliseconds","30000")); //NOPMD: magic number
    /**
     * Parsed with Integer.parseInt and then widened to long, so the property value must still fit
     * in an int.
     */
    public static final long PRISM_KEEP_ALIVE_DEFAULT = Integer.parseInt(SynapseProperties.INSTANCE.getProperty("synapse.prism.keep.alive.default.milliseconds", "1000")); // NOPMD: magic number
    public static final long PRISM_KEEP_ALIVE_CAP = Integer.parseInt(SynapseProperties.INSTANCE.getProperty("synapse.prism.keep.alive.cap.milliseconds", "5000")); // NOPMD: magic number
    /**
     * Boolean.parseBoolean returns true only for "true" in any letter case; any other value,
     * including a typo, gives false.
     */
    public static final boolean PRISM_CONNECTION_POOL_MONITOR_ENABLED = Boolean.parseBoolean(SynapseProperties.INSTANCE.getProperty("synapse.prism.connection.pool.monitor.enabled", "false")); // NOPMD: magic number
    public static final boolean PRISM_CACHED_THREADPOOL_ENABLED = Boolean.parseBoolean(SynapseProperties.INSTANCE.getProperty(PropertyNames.SYNAPSE_PRISM_CACHED_THREADPOOL_ENABLED, "false")); // NOPMD: magic number
    public static final boolean PRISM_LOG_TIMINGS_ENABLED = Boolean.parseBoolean(SynapseProperties.INSTANCE.getProperty(PropertyNames.SYNAPSE_PRISM_LOG_TIMINGS_ENABLED, "false")); // NOPMD: magic number
    /**
     * No default is given here, so this and SERVICE_NAME take whatever
     * SynapseProperties.getProperty returns for an unset key.
     */
    public static final String SERVICE_NAMESPACE = SynapseProperties.INSTANCE.getProperty(PropertyNames.SYNAPSE_SERVICE_NAMESPACE);
    public static final String SERVICE_NAME = SynapseProperties.INSTANCE.getProperty(PropertyNames.SYNAPSE_SERVICE_NAME);
    public static final int MAX_EMPTY = Integer.parseInt(SynapseProperties.INSTANCE.getProperty("synapse.prism.maxcount", "120")); //NOPMD: magic number
    /**
     * Passed as the module tag by the Prism event classes when they log metrics.
     */
    public static final String MODULE_NAME = "PRISM";

	/**
	 * Don't construct me
	 */
	private PrismConstants() {

	}
}
