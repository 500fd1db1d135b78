/*
 * Keeps the request metrics for one whole load balancer in the process-wide registry from
 * StatsRegistry and hands out one ServerStats per server. The constructor binds each metric field
 * to a registry entry named from Constants.METRIC_NAME_PREFIX and the load balancer's name,
 * reusing an entry that already exists, so instances for the same name share the same counts. The
 * mark, increment, decrement and update methods only forward to those metrics. The per-server map
 * is the only mutable state and is used only inside methods synchronized on this object.
 */
package com.sylatix.apie.synapse.equilibrium.stats;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.SlidingTimeWindowReservoir;
import com.sylatix.apie.synapse.equilibrium.loadbalancers.ILoadBalancer;
import com.sylatix.apie.synapse.equilibrium.loadbalancers.Server;
import com.sylatix.apie.synapse.equilibrium.utils.Constants;

import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.concurrent.TimeUnit;

/**
 * Holder of metrics for a load balancer
 * 
 */
public class LoadBalancerStats {
    
    private ILoadBalancer loadBalancer;
    /**
     * Filled lazily by getServerStats. It is a plain HashMap, so it must only be touched while
     * holding this object's monitor, as getServerStats and toString do.
     */
    private Map<Server, ServerStats> serverStatsMap = new HashMap<>();
    private final Meter totalRequests;
    private final Meter successfulRequests;
    private final Meter failedRequests;
    private final Counter activeRequests;
    private final Histogram responseTimeHistogram;

    /**
     * Creates a load balancer stats object
     * @param loadBalancer Load balancer to use
     */
    public LoadBalancerStats(ILoadBalancer loadBalancer) {
        this.loadBalancer = loadBalancer;
        MetricRegistry reg = StatsRegistry.getInstance().getMetricsRegistry();
        // With a load balancer named "lb1", the total request meter below is keyed
        // "synapse.equilibrium.loadbalancer.lb1.totalRequests".
        String metricNamePrefix = Constants.METRIC_NAME_PREFIX + ".loadbalancer." + loadBalancer.getLoadBalancerName();

        // MetricRegistry.meter returns an existing meter of the same name or creates and registers
        // one, so either branch ends with the single registered instance for this key.
        SortedMap<String, Meter> meters = reg.getMeters();
        String totalRequestsKey = metricNamePrefix + ".totalRequests";
        if (meters.containsKey(totalRequestsKey)) {
            totalRequests = meters.get(totalRequestsKey);
        } else {
            totalRequests = reg.meter(totalRequestsKey);
        }

        String successfulRequestKey = metricNamePrefix + ".successfulRequests";
        if (meters.containsKey(successfulRequestKey)) {
            successfulRequests = meters.get(successfulRequestKey);
        } else {
            successfulRequests = reg.meter(successfulRequestKey);
        }

        String failedRequestsKey = metricNamePrefix + ".failedRequests";
        if (meters.containsKey(failedRequestsKey)) {
            failedRequests = meters.get(failedRequestsKey);
        } else {
            failedRequests = reg.meter(failedRequestsKey);
        }

        // The counter tracks how many requests are in flight, not a rate, so it lives in the
        // counter map rather than the meter map.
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
            // A histogram with a custom reservoir has to be built and registered by hand.
            // MetricRegistry.register throws IllegalArgumentException for a name already in use,
            // which is why the lookup comes first. The sliding window keeps only values recorded
            // in the last minute.
            responseTimeHistogram = new Histogram(new SlidingTimeWindowReservoir(1, TimeUnit.MINUTES));
            reg.register(responseTimesKey, responseTimeHistogram);
        }
    }

    /**
     * Fetches stats set of a server
     * 
     * @param server Server for which to lookup server stats
     * @return Stats of the server
     */
    public synchronized ServerStats getServerStats(Server server) {
        // Synchronized so that two threads asking for the same server get one shared ServerStats.
        // Lookup relies on Server's equals and hashCode.
        if (serverStatsMap.containsKey(server)) {
            return serverStatsMap.get(server);
        }
        // The new ServerStats binds to registry metrics that may already hold counts, so a fresh
        // entry can start with nonzero values.
        ServerStats freshStats = new ServerStats(server, loadBalancer.getLoadBalancerName());
        serverStatsMap.put(server, freshStats);
        return freshStats;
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
     * Mark failed requests. Note that this is mark failure for this load balancer, not a particular server
     */
    public void markFailedRequest() {
        failedRequests.mark();
    }
    /**
     * Increment the active requests
     */
    public void incrementActiveRequestCount() {
        // Each increment needs a matching decrementActiveRequestCount, or the count drifts, and it
        // is shared with any other instance using the same name.
        activeRequests.inc();
    }

    /**
     * Decrement the active requests
     */
    public void decrementActiveRequestCount() {
        activeRequests.dec();
    }

    /**
     * Add responseTime to the LB's response time histogram
     * @param responseTime Response time to update histogram with
     */
    public void updateResponseTimeHistogram(long responseTime) {
        // The code fixes no unit, so every caller must pass the same unit for the histogram to
        // mean anything.
        responseTimeHistogram.update(responseTime);
    }

    @Override
    public synchronized String toString() {
        // Holding the monitor keeps getServerStats from changing the map while it is iterated to
        // build the string.
        return "LoadBalancerStats{" +
                ", serverStatsMap=" + serverStatsMap +
                ", totalRequests=" + totalRequests.getCount() +
                ", successfulRequests=" + successfulRequests.getCount() +
                ", failedRequests=" + failedRequests.getCount() +
                ", activeRequests=" + activeRequests.getCount() +
                '}';
    }
}
