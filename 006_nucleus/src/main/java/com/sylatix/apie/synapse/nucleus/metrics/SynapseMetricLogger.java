/*
 * Writes metric events as debug log lines, each tagged with a tenant id built once, at class load,
 * from the service namespace and name properties. Each public logEvent overload funnels into one
 * private method. That method turns the measure into text and reads synapse.metrics.enabled again
 * on every call.
 */
package com.sylatix.apie.synapse.nucleus.metrics;

import com.sylatix.apie.synapse.nucleus.constant.PropertyNames;
import com.sylatix.apie.synapse.nucleus.properties.SynapseProperties;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class implements the {@link MetricLogger} interface and used
 * internally by the implementation of {@link MetricLoggerProxy}.
 * <p>
 * For usage, see the {@link LoggableMetric} and {@link MetricLoggerProxy}
 * documentation.
 */
public class SynapseMetricLogger implements MetricLogger {

	/** logger. */
	private static final Logger LOGGER = LoggerFactory.getLogger(SynapseMetricLogger.class);

	/** Synapse service property prefix. */
	private static final String SYNAPSE_PREFIX = "synapse.service.";

	/** Property key for synapse services name. */
	private static final String SYNAPSE_SERVICE_NAME = SYNAPSE_PREFIX + "name";

	/** Property key for synapse services namespace. */
	private static final String SYNAPSE_SERVICE_NAMESPACE = SYNAPSE_PREFIX + "namespace";

	/** Default tenantId. */
	private static final String DEFAULT_TENANT_ID = SynapseProperties.INSTANCE.getProperty(SYNAPSE_SERVICE_NAMESPACE) +
			"." + 
	SynapseProperties.INSTANCE.getProperty(SYNAPSE_SERVICE_NAME);
	
	@Override
	public void logEvent(String eventName, long measure) {
		// Untagged calls pass an empty map, so the log line shows tags={}. MetricLoggerProxy calls
		// the three-argument form with null instead, which prints tags=null.
		this.logEvent(eventName, measure, new LinkedHashMap<String, String>());
	}

	@Override
	public void logEvent(String eventName, float measure) {
		this.logEvent(eventName, measure, new LinkedHashMap<String, String>());
	}

	@Override
	public void logEvent(String eventName, long measure, Map<String, String> tags) {
		this.logOpticEvent(eventName, measure, tags);
	}

	@Override
	public void logEvent(String eventName, float measure, Map<String, String> tags) {
		this.logOpticEvent(eventName, measure, tags);	
	}

	private void logOpticEvent(String eventName, float measure, Map<String, String> tags) {
		// If either lookup returned null when DEFAULT_TENANT_ID was built, the id reads like
		// "null.orders".
		logOpticEvent(DEFAULT_TENANT_ID, eventName, String.valueOf(measure), tags);
	}

	/**
	 * String.valueOf turns a long of 42 into "42" and a float of 1.5f into "1.5".
	 */
	private void logOpticEvent(String eventName, long measure, Map<String, String> tags) {
		logOpticEvent(DEFAULT_TENANT_ID, eventName, String.valueOf(measure), tags);	
	}

	private void logOpticEvent(String tenantId, String eventName, String measure, Map<String, String> tags) {
		// The default "true" means logging is on when the key is unset. Boolean.valueOf treats
		// anything other than a case-insensitive "true", such as "yes", as off.
		String metricsEnabled = SynapseProperties.INSTANCE.getProperty(PropertyNames.SYNAPSE_METRICS_ENABLED, Boolean.TRUE.toString());
		if(Boolean.valueOf(metricsEnabled)) {
			// Even when metrics are enabled, the line appears only if this logger has DEBUG on,
			// and the message string is built before that level is checked.
			LOGGER.debug("tenantId=" + tenantId + ",eventName=" + eventName + ",measure=" + measure  + ",tags=" + tags);
		}
	}
}
