/*
 * Collects the settings for a load balancer and passes them to the FixedListLoadBalancer or
 * DynamicListLoadBalancer constructor. The name and rule are fixed when the builder is created.
 * The other settings stay null unless set, and the balancer constructor then uses its defaults:
 * socket ping, debug-log reporter, 1000 ms initial delay and 30000 ms interval. Each with method
 * returns the same builder, so calls chain in any order before a build call.
 */
package com.sylatix.apie.synapse.equilibrium.loadbalancers;

import com.sylatix.apie.synapse.equilibrium.events.IEventReporter;
import com.sylatix.apie.synapse.equilibrium.rules.IRule;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A convenient builder for constructing a load balancer using the fluent pattern.
 *
 */
public final class LoadBalancerBuilder {

    private static final Logger LOGGER = LoggerFactory.getLogger(LoadBalancerBuilder.class);

    private String loadBalancerName;
    private IRule loadBalancerRule;
    private IAlivePing alivePing;
    /**
     * Long wrappers let null mean "not set" and so select the balancer's default.
     */
    private Long initialPingDelay;
    private Long pingInterval;
    private IEventReporter eventReporter;

    /*
     * The private constructor. Use newBuilder() to obtain a new instance
     */
    private LoadBalancerBuilder(String loadBalancerName, IRule loadBalancerRule) {
        // No validation happens here; the balancer constructor rejects a null name or rule with
        // IllegalArgumentException at build time.
        this.loadBalancerName = loadBalancerName;
        this.loadBalancerRule = loadBalancerRule;
    }

    public static LoadBalancerBuilder newBuilder(String loadBalancerName, IRule loadBalancerRule) {
        return new LoadBalancerBuilder(loadBalancerName, loadBalancerRule);
    }

    public LoadBalancerBuilder withAlivePing(IAlivePing alivePing) {
        this.alivePing = alivePing;
        return this;
    }

    public LoadBalancerBuilder withInitialPingDelay(long initialPingDelay) {
        this.initialPingDelay = initialPingDelay;
        return this;
    }

    public LoadBalancerBuilder withPingInterval(long pingInterval) {
        this.pingInterval = pingInterval;
        return this;
    }

    public LoadBalancerBuilder withEventReporter(IEventReporter eventReporter) {
        this.eventReporter = eventReporter;
        return this;
    }

    public AbstractLoadBalancer buildFixedListLoadBalancer(List<Server> serverList) {
        LOGGER.debug("LoadBalancerBuilder.buildFixedListLoadBalancer() - {}", serverList);
        // The builder keeps its state after building, so it can build several balancers with the
        // same settings, and each one starts its own ping timer.
        return new FixedListLoadBalancer(this.loadBalancerName, this.loadBalancerRule, this.alivePing,
                this.initialPingDelay, this.pingInterval, this.eventReporter, serverList);
    }

    public AbstractLoadBalancer buildDynamicListLoadBalancer(AbstractServerList serverList) {
        LOGGER.debug("LoadBalancerBuilder.buildDynamicListLoadBalancer()");
        // The dynamic balancer registers itself with the given server list. That list fetches its
        // servers and starts its update timer at once, so the returned balancer already holds
        // servers.
        return new DynamicListLoadBalancer(this.loadBalancerName, this.loadBalancerRule, this.alivePing,
                this.initialPingDelay, this.pingInterval, this.eventReporter, serverList);
    }

}
