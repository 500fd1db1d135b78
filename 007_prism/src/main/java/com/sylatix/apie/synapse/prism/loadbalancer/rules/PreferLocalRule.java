/*
 * Picks a server, preferring the local zone and then the local region, after setting aside servers
 * already tried and servers whose mean response time exceeds a threshold. Each candidate's zone
 * and region are compared with the values EnvVars reports for this process. The final pick within
 * the chosen group is left to the response-time-weighted parent rule. If neither local group has a
 * candidate, the parent picks from every untried server, slow and remote ones included.
 */
package com.sylatix.apie.synapse.prism.loadbalancer.rules;

import com.sylatix.apie.synapse.aperture.EnvVars;
import com.sylatix.apie.synapse.aperture.Region;
import com.sylatix.apie.synapse.aperture.Zone;
import com.sylatix.apie.synapse.equilibrium.loadbalancers.AbstractLoadBalancer;
import com.sylatix.apie.synapse.equilibrium.loadbalancers.Server;
import com.sylatix.apie.synapse.equilibrium.rules.ResponseTimeWeightedRule;
import com.sylatix.apie.synapse.equilibrium.stats.LoadBalancerStats;
import com.sylatix.apie.synapse.equilibrium.stats.ServerStats;
import com.sylatix.apie.synapse.equilibrium.utils.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PreferLocalRule extends ResponseTimeWeightedRule {

    private static final Logger LOGGER = LoggerFactory.getLogger(PreferLocalRule.class);

    /**
     * Compared with each server's truncated mean response time, in whatever unit the stats
     * snapshot reports; a server is skipped only when its mean is strictly greater.
     */
    private final long responseThreshold;

    public PreferLocalRule(long responseThreshold) {
        this(DEFAULT_TIMER_INTERVAL, responseThreshold);
    }

    public PreferLocalRule(int weightTaskInterval, long responseThreshold) {
        super(weightTaskInterval);
        this.responseThreshold = responseThreshold;
    }

    public PreferLocalRule(AbstractLoadBalancer loadBalancer, long responseThreshold) {
        super(loadBalancer);
        this.responseThreshold = responseThreshold;
    }

    /**
     * Always throws, so callers must use an overload that passes the servers already tried.
     */
    public Server choose() {
        throw new UnsupportedOperationException("The choose() method is not supported for " + PreferLocalRule.class + ". Use choose(Set<Server> serversAlreadyTried) instead.");
    }

    public Server choose(Set<Server> serversAlreadyTried) {
        return choose(getLoadBalancer() == null ? null : getLoadBalancer().getServerList(), serversAlreadyTried);
    }

    @Override
    public Server choose(List<Server> serverList, Set<Server> serversAlreadyTried) {
        if (getLoadBalancer() == null) {
            LOGGER.warn("No load balancer has been configured.");
            return null;
        }
        Server server;
        // Tried servers are removed once here, which is why each parent call below gets a fresh
        // empty tried set.
        List<Server> filteredList = Utils.filterOutServers(serverList, serversAlreadyTried);
        List<Server> sameZoneList = new ArrayList<>();
        List<Server> sameRegionList = new ArrayList<>();
        LoadBalancerStats stats = getLoadBalancer().getLoadBalancerStats();
        for (Server filteredServer : filteredList) {
            if(isServerAboveThreshold(filteredServer, stats)) {
                continue;
            }

            Zone zone = Zone.getValue(filteredServer.getZone());
            Region region = Region.getValue(filteredServer.getRegion());
            // A zone match wins, so a same-zone server never also lands in the region list; a
            // server whose zone and region both yield null from getValue is left for the fallback
            // only.
            if (zone != null && zone.equals(EnvVars.getApieZone())) {
                sameZoneList.add(filteredServer);
            } else if (region != null && region.equals(EnvVars.getApieRegion())) {
                sameRegionList.add(filteredServer);
            }
        }
        if (!sameZoneList.isEmpty()) {
            server = super.choose(sameZoneList, new HashSet<Server>());
        } else if (!sameRegionList.isEmpty()){
            server = super.choose(sameRegionList, new HashSet<Server>());
        } else {
            server = super.choose(filteredList, new HashSet<Server>());
        }
        return server;
    }

    private boolean isServerAboveThreshold(Server server, LoadBalancerStats stats) {
        ServerStats serverStats = stats.getServerStats(server);
        Double mean = serverStats.getResponseTimeSnapshot().getMean();
        // longValue truncates: a mean of 250.9 against a threshold of 250 gives 250, which is not
        // above the threshold, so the server stays.
        return mean.longValue() > responseThreshold;
    }
}
