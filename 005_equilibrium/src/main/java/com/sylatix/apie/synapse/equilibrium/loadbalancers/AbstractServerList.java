package com.sylatix.apie.synapse.equilibrium.loadbalancers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides a standard way for services to manage a dynamic list of server, as well
 * as resetting the dynamic weight of the Servers whenever the server list configuration changes.
 *
 */
public abstract class AbstractServerList {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractServerList.class);

    /**
     * Default refresh period in milliseconds (30 seconds).
     */
    private static final long DEFAULT_TIMER_INTERVAL = 30000L;
    private Timer serverListUpdateTimer = null;

    private long updateInterval;
    private AbstractLoadBalancer loadBalancer;

    public AbstractServerList() {
        this(DEFAULT_TIMER_INTERVAL);
    }

    public AbstractServerList(long updateInterval) {
        this.updateInterval = updateInterval;
    }

    /**
     * Each call runs an update and starts another timer and shutdown hook, so call it once per
     * instance.
     */
    public void setLoadBalancer(AbstractLoadBalancer loadBalancer) {
        this.loadBalancer = loadBalancer;

        // Trigger a first server list update immediately
        new DynamicServerListTask().run();
        // The timer's first run comes one full interval later, so the synchronous update above
        // covers the start.
        initialize();
    }

    public AbstractLoadBalancer getLoadBalancer() {
        return this.loadBalancer;
    }

    private void initialize() {
        LOGGER.info("Starting AbstractRepository-" + this.loadBalancer.getLoadBalancerName() + " timer.");
        // Non-daemon, so it keeps running until shutdown cancels it.
        this.serverListUpdateTimer = new Timer("AbstractRepository-" + this.loadBalancer.getLoadBalancerName(), false);
        this.serverListUpdateTimer.schedule(new DynamicServerListTask(), this.updateInterval, this.updateInterval);
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                AbstractServerList.this.shutdown();
            }
        }));
    }

    protected long getUpdateInterval() {
        return this.updateInterval;
    }

    /**
     * Does nothing before setLoadBalancer has started the timer.
     */
    protected void shutdown() {
        if (this.serverListUpdateTimer != null && this.loadBalancer != null) {
            LOGGER.info("Stopping AbstractRepository-" + this.loadBalancer.getLoadBalancerName() + " timer.");
            this.serverListUpdateTimer.cancel();
        }
    }

    /**
     * Returns the up-to-date list of servers. The returned list is sorted in place by the update task.
     */
    public abstract List<Server> getServerList();

    /**
     * Runnable implementation that will be executed by the timer.
     */
    class DynamicServerListTask extends TimerTask {

        @Override
        public void run() {
            LOGGER.debug("DynamicServerListTask.run() executed");

            if (loadBalancer != null) {
                // get updated list of server for the loadbalancer
                List<Server> updatedServerList = getServerList();
                // Sorts the subclass's list in place. getServerList must return a modifiable list,
                // or sorting throws UnsupportedOperationException.
                Collections.sort(updatedServerList);

                // NOTE: Copy to a separate list so that it can be sorted
                List<Server> currentServerList = new ArrayList<>(loadBalancer.getServerList());
                LOGGER.debug("Current list of servers: " + currentServerList.toString());
                LOGGER.debug("New list of servers: " + updatedServerList.toString());
                // Order matters to equals. The current list is in sorted order whenever this task
                // last set it, and any other order counts as a change.
                if (!updatedServerList.equals(currentServerList)) {
                    LOGGER.info("The server list has changed and will be updated");

                    // NOTE: Find difference in both directions (set operations)
                    List<Server> serversToRemove = serverListDiff(currentServerList, updatedServerList);
                    List<Server> serversToAdd = serverListDiff(updatedServerList, currentServerList);

                    currentServerList.removeAll(serversToRemove);
                    currentServerList.addAll(serversToAdd);

                    // Any change resets the dynamic weight of every kept server, not only the
                    // added ones.
                    setServerWeightsToZero(currentServerList);
                    Collections.sort(currentServerList);

                    LOGGER.debug(currentServerList.toString());

                    // apply changes
                    loadBalancer.setServerList(currentServerList);
                }
            } else {
                LOGGER.warn("No loadbalancer configured skipping server list update logic.");
            }
        }

        private void setServerWeightsToZero(List<Server> serverList) {
            LOGGER.info("Resetting all weights to zero because server list contents changed");
            LOGGER.debug("Servers before change:" + serverList);
            for (Server server : serverList) {
                server.setDynamicWeight(0.0);
            }
            LOGGER.debug("Servers after change:" + serverList);
        }

        /**
         * Returns the elements of A that are absent from B by equals, in A's order. Duplicates in
         * A each appear.
         */
        private List<Server> serverListDiff(List<Server> serverListA, List<Server> serverListB) {
            List<Server> diff = new ArrayList<Server>();
            for (Server server : serverListA) {
                if (!serverListB.contains(server)) {
                    diff.add(server);
                }
            }
            return diff;
        }

    }
}
