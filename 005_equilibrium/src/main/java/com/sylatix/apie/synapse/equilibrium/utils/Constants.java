package com.sylatix.apie.synapse.equilibrium.utils;

/**
 * Holds constants used across the project
 *
 */
public final class Constants {

    /**
     * Private so this holds constants only. Changing METRIC_NAME_PREFIX renames every load
     * balancer and server metric.
     */
    private Constants() {
    }

    /**
     * Metric name prefix used for all metrics being saved in the shared metric registry
     */
    public static final String METRIC_NAME_PREFIX = "synapse.equilibrium";
}
