/*
 * Holds the request metrics for one server as seen by one named load balancer, stored in the
 * shared registry from StatsRegistry. The constructor builds a metric name from the prefix, the
 * load balancer name, the host and the port, then looks up or creates each metric. As a result,
 * constructing it twice for the same pair binds both objects to the same meters, counter and
 * histogram. Callers record traffic through the mark, increment, decrement and update methods. The
 * active count and the response time snapshot can be read back.
 */
package com.sylatix.apie.synapse.equilibrium.stats;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.SlidingTimeWindowReservoir;
import com.codahale.metrics.Snapshot;
import com.sylatix.apie.synapse.equilibrium.loadbalancers.Server;
import com.sylatix.apie.synapse.equilibrium.utils.Constants;

import java.util.SortedMap;
import java.util.concurrent.TimeUnit;

/**
 * Holder of metrics for a server
 * 
 */
public class ServerStats {
    private final Meter totalRequests;
    private final Meter successfulRequests;
    private final Meter failedRequests;
    /**
     * Unlike the meters, which also track rates, this is a plain up/down counter of in-flight
     * requests.
     */
    private final Counter activeRequests;
    private final Histogram responseTimeHistogram;

    public ServerStats(Server server, String loadBalancerName) {
        MetricRegistry reg = StatsRegistry.getInstance().getMetricsRegistry();
        // For load balancer "lb1", host "backend" and port 8080 the prefix is
        // "synapse.equilibrium.loadbalancer.lb1.backend.8080". Dots in a hostname simply become
        // extra name segments.
        String metricNamePrefix = Constants.METRIC_NAME_PREFIX + ".loadbalancer."
                + loadBalancerName + "." + server.getHostname() + "." + server.getPort();

        // MetricRegistry.meter would also return an existing meter, so both branches yield the one
        // registered instance.
        SortedMap<String, Meter> meters = reg.getMeters();
        String totalRequestsKey = metricNamePrefix + ".totalRequests";
        if (meters.containsKey(totalRequestsKey)) {
            totalRequests = meters.get(totalRequestsKey);
        } else {
            totalRequests = reg.meter(totalRequestsKey);
        }

        String successfulRequestsKey = metricNamePrefix + ".successfulRequests";
        if (meters.containsKey(successfulRequestsKey)) {
            successfulRequests = meters.get(successfulRequestsKey);
        } else {
            successfulRequests = reg.meter(successfulRequestsKey);
        }

        String failedRequestsKey = metricNamePrefix + ".failedRequests";
        if (meters.containsKey(failedRequestsKey)) {
            failedRequests = meters.get(failedRequestsKey);
        } else {
            failedRequests = reg.meter(failedRequestsKey);
        }

        SortedMap<String, Counter> counters = reg.getCounters();
        String activeRequestsKey = metricNamePrefix + ".activeRequests";
        if (counters.containsKey(activeRequestsKey)) {
            activeRequests = counters.get(activeRequestsKey);
        } else {
            activeRequests = reg.counter(activeRequestsKey);
        }

        SortedMap<String, Histogram> histograms = reg.getHistograms();
        String responseTimesKey = metricNamePrefix + ".responseTimes";
        if (histograms.containsKey(responseTimesKey)) {
            responseTimeHistogram = histograms.get(responseTimesKey);
        } else {
            // This is built and registered by hand because register throws
            // IllegalArgumentException on a duplicate name. The containsKey check above guards
            // against that. Only values from the last minute are kept.
            responseTimeHistogram = new Histogram(new SlidingTimeWindowReservoir(1, TimeUnit.MINUTES));
            reg.register(responseTimesKey, responseTimeHistogram);
        }
    }

    /**
     * @return Number of requests currently active on this server.
     */
    public long getActiveRequestCount() {
        // Returns increments minus decrements made so far through any ServerStats bound to the
        // same metric name.
        return activeRequests.getCount();
    }

    /**
     * @return Provides a snapshot of the server's response times within the last ~1 minute.
     */
    public Snapshot getResponseTimeSnapshot() {
        // The snapshot is a fixed copy of the window's values at call time. If nothing was
        // recorded in the last minute, it holds no values.
        return responseTimeHistogram.getSnapshot();
    }

    /**
     * Mark total requests
     */
    public void markRequest() {
        totalRequests.mark();
    }

    /**
     * Mark successful requests
     */
    public void markSuccessfulRequest() {
        successfulRequests.mark();
    }

    /**
     * Mark failed requests
     */
    public void markFailedRequest() {
        failedRequests.mark();
    }
    /**
     * Increment the active requests
     */
    public void incrementActiveRequestCount() {
        // This must be paired with decrementActiveRequestCount for each request, or
        // getActiveRequestCount stays inflated.
        activeRequests.inc();
    }

    /**
     * Decrement the active requests
     */
    public void decrementActiveRequestCount() {
        activeRequests.dec();
    }

    /**
     * Add responseTime to the server's response time histogram
     * @param responseTime Response time to update histogram with
     */
    public void updateResponseTimeHistogram(long responseTime) {
        // The unit is whatever the caller passes. Snapshots from getResponseTimeSnapshot report in
        // that same unit.
        responseTimeHistogram.update(responseTime);
    }

    @Override
    public String toString() {
        // The counts are read one by one without locking, so under concurrent traffic they may
        // come from slightly different moments.
        return "ServerStats{" +
                "totalRequests=" + totalRequests.getCount() +
                ", successfulRequests=" + successfulRequests.getCount() +
                ", failedRequests=" + failedRequests.getCount() +
                ", activeRequests=" + activeRequests.getCount() +
                '}';
    }
}
