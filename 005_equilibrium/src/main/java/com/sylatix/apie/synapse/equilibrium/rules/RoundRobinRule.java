/*
 * Picks servers in turn from a list using one shared counter, skipping dead servers and ones
 * already tried. The counter is created on first use with a random start, so separate rule
 * instances do not all begin on the same server. Every choose variant ends in chooseFromList,
 * which needs a load balancer to be set even when the list is passed in.
 */
package com.sylatix.apie.synapse.equilibrium.rules;

import com.sylatix.apie.synapse.equilibrium.loadbalancers.AbstractLoadBalancer;
import com.sylatix.apie.synapse.equilibrium.loadbalancers.Server;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RoundRobinRule implements IRule {
    /**
     * Null until the first choose. It is shared by every list passed to this rule, so the position
     * is not kept per list.
     */
    private AtomicInteger nextIndex = null;
    private static final Logger LOGGER = LoggerFactory.getLogger(RoundRobinRule.class);
    /**
     * Each dead or already tried server picked uses up one attempt. After 10 such picks the rule
     * returns null, even if a live server remains in a longer list.
     */
    protected static final int MAX_TRIES = 10;

    private AbstractLoadBalancer loadBalancer;

    public RoundRobinRule() {
    }

    public RoundRobinRule(AbstractLoadBalancer lb) {
        setLoadBalancer(lb);
    }

    @Override
    public Server choose() {
        return choose(Collections.<Server>emptySet());
    }

    private Server chooseFromList(List<Server> serverList, Set<Server> serversAlreadyTried) {
        if (loadBalancer == null) {
            LOGGER.warn("No load balancer has been configured.");
            return null;
        }

        initialiseIndex();

        Server server = null;
        int tries = 0;

        while (tries < MAX_TRIES) {
            // Checked inside the loop, so an empty list returns null without using up an attempt.
            if (serverList.size() == 0) {
                LOGGER.warn("No servers available to load balance against: "+loadBalancer);
                return null;
            }

            // floorMod keeps the index non-negative once the counter wraps around
            int index = Math.floorMod(nextIndex.incrementAndGet(), serverList.size());
            server = serverList.get(index);

            if (server.isAlive() && !serversAlreadyTried.contains(server)) {
                return server;
            }

            tries++;
        }

        LOGGER.warn("Failed to pick a server after " + MAX_TRIES + " attempts: "+loadBalancer);

        return null;
    }

    @Override
    public Server choose(Set<Server> serversAlreadyTried) {
        if (loadBalancer == null) {
            LOGGER.warn("No load balancer has been configured.");
            return null;
        }

        return chooseFromList(loadBalancer.getServerList(), serversAlreadyTried);
    }

    @Override
    public Server choose(List<Server> serverList, Set<Server> serversAlreadyTried) {
        return chooseFromList(serverList, serversAlreadyTried);
    }

    @Override
    public void setLoadBalancer(AbstractLoadBalancer loadBalancer) {
        this.loadBalancer = loadBalancer;
    }

    @Override
    public AbstractLoadBalancer getLoadBalancer() {
        return this.loadBalancer;
    }

    /**
     * Synchronized so that concurrent first calls create a single counter. Its size comes from the
     * load balancer's list, which may differ from the list later chosen from.
     */
    private synchronized void initialiseIndex() {
        if (nextIndex != null) {
            return;
        }

        int size = loadBalancer.getServerList().size();
        // The upper bound is exclusive, so the start lies in 0..size. Because incrementAndGet runs
        // before each pick, a start of 2 with 3 servers first picks index 0; an empty list gives a
        // start of 0.
        int startingIndex = ThreadLocalRandom.current().nextInt(0, size + 1);
        nextIndex = new AtomicInteger(startingIndex);
    }
}
