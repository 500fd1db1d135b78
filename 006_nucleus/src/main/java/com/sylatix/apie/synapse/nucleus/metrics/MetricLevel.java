package com.sylatix.apie.synapse.nucleus.metrics;

import com.sylatix.apie.synapse.nucleus.constant.PropertyNames;
import com.sylatix.apie.synapse.nucleus.properties.SynapseProperties;

import java.util.HashMap;
import java.util.Map;

/**
 * MetricLevel.
 * <p>
 * Defines whether or not a metric must be logged based on its level.
 */
public class MetricLevel {

	/**
	 * Associated numerical value for local platform.
	 */
	private static final MetricLevel LOCAL = new MetricLevel(0);

	/**
	 * Associated numerical value for dev platform.
	 */
	private static final MetricLevel DEV = new MetricLevel(10);

	/**
	 * Associated numerical value for stage platform.
	 */
	private static final MetricLevel STAGE = new MetricLevel(20);

	/**
	 * Associated numerical value for MTF platform.
	 */
	private static final MetricLevel MTF = new MetricLevel(30);

	/**
	 * Associated numerical value for prod platform.
	 */
	private static final MetricLevel PROD = new MetricLevel(40);

	/**
	 * Associate platform level to its MetricLevel value.
	 */
	private static final Map<String, MetricLevel> LEVELS = new HashMap<>();

	/** The level for the metric. */
	private int level;

	static {
		// Keys are the upper-case LoggableMetric names. Lookups upper-case their input, so "dev"
		// and "Dev" both resolve to DEV.
		LEVELS.put(LoggableMetric.LOCAL, LOCAL);
		LEVELS.put(LoggableMetric.DEV, DEV);
		LEVELS.put(LoggableMetric.STAGE, STAGE);
		LEVELS.put(LoggableMetric.MTF, MTF);
		LEVELS.put(LoggableMetric.PROD, PROD);
	}

	/**
	 * Constructor
	 *
	 * @param level the metric level.
	 */
	MetricLevel(int level) {
		this.level = level;
	}

	/**
	 * Return MetricLevel associated with specified level name.
	 *
	 * @param platform the platform name associated with a {@link MetricLevel}.
	 *
	 * @return the MetricLevel associated with specified platform.
	 */
	private static MetricLevel toMetricLevel(String platform) {
		// Null or unknown names throw instead of falling back to a default level.
		if (null != platform && LEVELS.containsKey(platform.toUpperCase())) {
			return LEVELS.get(platform.toUpperCase());
		}
		throw new IllegalArgumentException("Invalid platform value: " + platform);
	}

	/**
	 * Determine whether or not a metric must be logged. A metric is logged only
	 * if the current platform level is less than or equal to the metric level.
	 *
	 * @param metricLevel the metric level.
	 *
	 * @return true if the metric must be logged, false otherwise.
	 */
	public static boolean shouldExecute(String metricLevel) {
		// Reads "apie.platform" through SynapseProperties, the APIE_PLATFORM environment variable
		// first. If it is unset, every call throws IllegalArgumentException.
		MetricLevel platform = toMetricLevel(SynapseProperties.INSTANCE.getProperty(PropertyNames.APIE_PLATFORM));
		// With platform STAGE (20), a DEV (10) metric gives 20 <= 10, which is false, so it is
		// skipped. A PROD (40) metric is logged on every platform, and LOCAL (0) logs everything.
		return platform.level <= toMetricLevel(metricLevel).level;
	}
}
