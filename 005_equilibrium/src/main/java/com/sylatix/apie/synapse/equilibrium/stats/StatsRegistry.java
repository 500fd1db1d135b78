package com.sylatix.apie.synapse.equilibrium.stats;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.json.MetricsModule;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.concurrent.TimeUnit;

/**
 * Shared location where all metrics will be stored. It's a singleton class to keep it unified across different
 * classes and also provides methods to sample the registry.
 * 
 */
public final class StatsRegistry {
    private final MetricRegistry metrics = new MetricRegistry();
    private final ObjectMapper metricsObjectMapper = new ObjectMapper();

    /**
     * Created eagerly during class initialization, so all callers get the same registry without
     * locking.
     */
    private static final StatsRegistry INSTANCE = new StatsRegistry();

    private StatsRegistry() {
        // Metrics to JSON
        MetricsModule metricsModule =
                new MetricsModule(TimeUnit.SECONDS, TimeUnit.MILLISECONDS, true);
        metricsObjectMapper.registerModule(metricsModule);
    }

    /**
     * @return Singleton instance
     */
    public static StatsRegistry getInstance() {
        return INSTANCE;
    }

    /**
     * @return Shared metrics registry
     */
    public MetricRegistry getMetricsRegistry() {
        return metrics;
    }

    /**
     * Expose metrics snapshot as JSON.
     *
     * @return JSON
     * @throws JsonProcessingException if serialization of metrics to JSON failed
     */
    public String getJsonMetricsSnapshot() throws JsonProcessingException {
        // Serializes every metric in the shared registry, including any registered by other code.
        return metricsObjectMapper.writeValueAsString(metrics);
    }
}
