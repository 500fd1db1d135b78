package com.sylatix.apie.synapse.nucleus.metrics;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation is used to mark a method execution time must be recorded.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface LoggableMetric {

	/** APIE platform 'local' name. */
	String LOCAL = "LOCAL";

	/** APIE platform 'dev' name. */
	String DEV = "DEV";

	/** APIE platform 'stage' name. */
	String STAGE = "STAGE";

	/** APIE platform 'MTF' name. */
	String MTF = "MTF";

	/** APIE platform 'prod' name. */
	String PROD = "PROD";

	/**
	 * The metric name to log.
	 * @return the name of the metric.
	 */
	String metricName();

	/**
	 * The metric level.
	 * @return the level for the metric.
	 */
	String metricLevel() default DEV;

}
