package com.sylatix.apie.synapse.nucleus.metrics;

import java.util.Map;

/**
 * This interface defines the contract that must be used by developer for
 * logging business metrics.
 */
public interface MetricLogger {

	/**
	 * Log a long value measurement.
	 *
	 * @param eventName	the name of the measurement.
	 * @param measure	the measure (long)
	 */
	void logEvent(String eventName, long measure);

	/**
	 * Log a float value measurement.
	 *
	 * @param eventName	the name of the measurement.
	 * @param measure	the measure (float)
	 */
	void logEvent(String eventName, float measure);

	/**
	 * Log a long value measurement with specific tags.
	 *
	 * @param eventName	the name of the measurement.
	 * @param measure	the measure (long)
	 * @param tags 		the tags to associate to measurement
	 */
	void logEvent(String eventName, long measure, Map<String, String> tags);

	/**
	 * Log a float value measurement with specific tags.
	 *
	 * @param eventName	the name of the measurement.
	 * @param measure	the measure (float)
	 * @param tags 		the tags to associate to measurement
	 */
	void logEvent(String eventName, float measure, Map<String, String> tags);

}
