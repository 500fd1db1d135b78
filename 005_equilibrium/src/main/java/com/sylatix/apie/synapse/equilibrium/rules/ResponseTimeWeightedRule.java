/*
 * Picks servers at random, with odds in proportion to a weight derived from response times, and
 * falls back to round robin while the weights sum to about zero. Setting the load balancer starts
 * a daemon Timer that runs ServerWeight at a fixed period. ServerWeight reads each server's mean
 * response time from the load balancer stats and writes a weight onto the shared Server objects,
 * which choose then reads. Each weight is the sum of all means minus that server's own mean, so
 * faster servers get larger weights. An AtomicBoolean stops the timer and the fallback path from
 * computing weights at the same time.
 */
package com.sylatix.apie.synapse.equilibrium.rules;

import com.sylatix.apie.synapse.equilibrium.loadbalancers.AbstractLoadBalancer;
import com.sylatix.apie.synapse.equilibrium.loadbalancers.ILoadBalancer;
import com.sylatix.apie.synapse.equilibrium.loadbalancers.Server;
import com.sylatix.apie.synapse.equilibrium.stats.LoadBalancerStats;
import com.sylatix.apie.synapse.equilibrium.stats.ServerStats;
import com.sylatix.apie.synapse.equilibrium.utils.Utils;

import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResponseTimeWeightedRule extends RoundRobinRule {
    private static final Logger LOGGER = LoggerFactory.getLogger(ResponseTimeWeightedRule.class);
    /**
     * In milliseconds, so the default period is 30 seconds.
     */
    protected static final int DEFAULT_TIMER_INTERVAL = 30 * 1000;

    private int serverWeightTaskTimerInterval = DEFAULT_TIMER_INTERVAL;
    private final Random random = new Random();
    private Timer serverWeightTimer = null;
    /**
     * Guards calculateWeights so that only one recomputation runs at a time; a second caller
     * returns at once instead of waiting.
     */
    private final AtomicBoolean serverWeightAssignmentInProgress = new AtomicBoolean(false);

    public ResponseTimeWeightedRule() {
        this(DEFAULT_TIMER_INTERVAL);
    }

    public ResponseTimeWeightedRule(int weightTaskInterval) {
        serverWeightTaskTimerInterval = weightTaskInterval;
    }

    /**
     * Uses the 30-second default period, because the field initializer has already set it before
     * setLoadBalancer starts the timer.
     */
    public ResponseTimeWeightedRule(AbstractLoadBalancer lb) {
        setLoadBalancer(lb);
    }

    /**
     * Each call cancels any earlier timer and schedules a new one, so the weights follow the most
     * recently set load balancer.
     */
    public void setLoadBalancer(AbstractLoadBalancer lb) {
        super.setLoadBalancer(lb);
        initialize(getLoadBalancer());
    }

    private void initialize(ILoadBalancer lb) {
        if (serverWeightTimer != null)
            serverWeightTimer.cancel();
        // A daemon thread, so the timer alone does not keep the JVM running; the load balancer's
        // name in the thread name tells timers apart.
        serverWeightTimer = new Timer("APIeLoadBalancer-serverWeightTimer-" + lb.getLoadBalancerName(), true);
        // The first run comes after 100 ms, then one every serverWeightTaskTimerInterval ms.
        serverWeightTimer.schedule(new DynamicServerWeightTask(), 100, serverWeightTaskTimerInterval);
        // stop the weight timer when the JVM shuts down
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable(){
            public void run(){
                ResponseTimeWeightedRule.this.shutdown();
            }
        }));
    }

    private void shutdown() {
        if (null != serverWeightTimer){
            LOGGER.info("Stopping APIeLoadBalancer-serverWeightTime-" + getLoadBalancer().getLoadBalancerName());
            serverWeightTimer.cancel();
        }
    }

    @Override
    public Server choose() {
        // Rejected outright, unlike the parent, whose no-argument choose picks from the load
        // balancer's list with no exclusions.
        throw new UnsupportedOperationException(
                "The choose() method is not supported for "+ResponseTimeWeightedRule.class+
                        ". Use choose(Set<Server> serversAlreadyTried) instead.");
    }

    @Override
    public Server choose(Set<Server> serversAlreadyTried) {
        // With no load balancer a null list is passed on, and the three-argument choose returns
        // null before touching it.
        return choose(getLoadBalancer() == null ? null : getLoadBalancer().getServerList(), serversAlreadyTried);
    }

    public Server choose(List<Server> serverList, Set<Server> serversAlreadyTried) {
        if (getLoadBalancer() == null) {
            LOGGER.warn("No load balancer has been configured.");
            return null;
        }

        // The weight sum and both picking paths below work only on this filtered list.
        List<Server> filteredList = Utils.filterOutServers(serverList, serversAlreadyTried);

        // An empty list skips the sum and takes the round-robin path with a total of 0.
        double maxTotalWeight = filteredList.isEmpty() ? 0 : getTotalWeight(filteredList);

        Server server;

        // A total below 0.001 means the weights are not yet computed or are too small to split.
        // For example, with a single server the sum of means minus its own mean is 0, so it is
        // always picked by round robin.
        if (maxTotalWeight < 0.001d) {
            server = getServerByRoundRobin(filteredList);
        } else {
            server = getServerByWeights(filteredList, maxTotalWeight);
        }

        if (server == null) {
            LOGGER.warn("Failed to choose a server.");
        }

        return server;
    }

    /**
     * Draws a value in [0, total) and walks the list with a running sum; a server wins when the
     * draw falls strictly inside its slice. Example: weights 300 and 100 give a total of 400. A
     * draw of 350 misses the first slice (0 to 300), the running sum becomes 300, and 300 < 350 <
     * 400 picks the second server.
     */
    private Server getServerByWeights(List<Server> filteredList, double maxTotalWeight) {
        double randomWeight = random.nextDouble() * maxTotalWeight;
        LOGGER.debug("Weights were " + getListOfServerWeights(filteredList) + " and chose random weight " + randomWeight);
        // pick the server whose weight range contains the random weight
        double checkedWeight = 0;
        for (Server s : filteredList) {
            Double serverWeight = s.getDynamicWeight();
            if (randomWeight > checkedWeight && (serverWeight + checkedWeight) > randomWeight) {
                LOGGER.debug("Selected " + s);
                return s;
            } else {
                checkedWeight += serverWeight;
            }
        }
        // Reached when no slice strictly contains the draw; the caller then logs a failure and
        // returns null.
        LOGGER.warn("No server selected from list: "+filteredList);
        return null;
    }

    private Server getServerByRoundRobin(List<Server> filteredList) {
        LOGGER.debug("maxTotalWeight is less than 0.001d, deferring to RoundRobin until we have response weights.");
        LOGGER.debug("Current weights " + getListOfServerWeights(filteredList));
        //If the total weight is zero until the weights have been calculated
        // then default to RoundRobin
        new ServerWeight().maintainWeights();
        // An empty set is passed because tried servers were already removed from filteredList.
        return super.choose(filteredList, new HashSet<>());
    }

    private double getTotalWeight(List<Server> filteredList) {
        double totalWeight = 0d;
        for (Server server : filteredList) {
            totalWeight += server.getDynamicWeight();
        }

        return totalWeight;
    }

    /**
     * Catching Exception keeps one failed run from ending the Timer's thread, which would stop
     * every later run.
     */
    class DynamicServerWeightTask extends TimerTask {
        public void run() {
            ServerWeight serverWeight = new ServerWeight();
            try {
                serverWeight.maintainWeights();
            } catch (Exception e) {
                LOGGER.error("Exception caught while running DynamicServerWeightTask for "
                        +getLoadBalancer().getLoadBalancerName(), e);
            }
        }
    }

    /**
     * Recomputes weights over the load balancer's full server list, not a filtered one, so every
     * server's weight is refreshed.
     */
    class ServerWeight {
        public void maintainWeights() {
            if (getLoadBalancer() != null) {
                List<Server> serverList = getLoadBalancer().getServerList();
                calculateWeights(serverList);
            }
        }

        private void calculateWeights(List<Server> serverList) {
            // The check and the set happen under one lock, so two threads cannot both see false
            // and both start.
            synchronized (serverWeightAssignmentInProgress) {
                if (serverWeightAssignmentInProgress.get()) {
                    LOGGER.debug("Weight adjusting job already running.");
                    return; // means other thread is doing the calculation
                } else {
                    serverWeightAssignmentInProgress.set(true); // just about to start
                }
            }

            try {
                LOGGER.debug("Weight adjusting job started.");
                LoadBalancerStats stats = getLoadBalancer().getLoadBalancerStats();
                LOGGER.trace("Full stats "+stats+".");

                // This early return still runs the finally block, which clears the in-progress
                // flag.
                if (stats == null) {
                    // no statistics, nothing to do
                    LOGGER.error("Response time stats were null!");
                    return;
                }

                double totalResponseTime = 0d;
                double meanResponseTimeSum = 0;
                int summedMeanResponseTimeServers = 0;

                LOGGER.trace("Server list in weight adjustment job was "+serverList);
                for (Server server : serverList) {
                    ServerStats serverStats = stats.getServerStats(server);
                    // A mean of exactly +0.0 is treated as no data: it adds nothing to the total
                    // and is left out of the count used for the overall mean.
                    double mean = serverStats.getResponseTimeSnapshot().getMean();

                    // add up all mean times, we will calculate the weights here
                    totalResponseTime += mean;

                    // store up the means and servers so we can get the mean across all servers
                    if (Double.doubleToRawLongBits(mean) != 0L){
                        ++summedMeanResponseTimeServers;
                        meanResponseTimeSum += mean;
                    }
                }

                //We will default any means that have no value to the overall average.
                //Otherwise all servers without response time stats will have a 0 value
                //and never be chosen
                double overAllMeanResponseTime;
                // check if there was any servers where the mean wasn't 0, else this will divide by zero!
                if (Double.doubleToRawLongBits(meanResponseTimeSum) != 0L && summedMeanResponseTimeServers != 0){
                    // Averages only over servers that have data; for example, means of 100, 300
                    // and 0 give 400 / 2 = 200.
                    overAllMeanResponseTime = meanResponseTimeSum / summedMeanResponseTimeServers;
                } else {
                    // all servers are brand new so will have a 0 mean time,
                    LOGGER.debug("No servers have a mean time. Setting overall mean to 0.");
                    overAllMeanResponseTime = 0;
                }

                // calculate the weight for each node
                LOGGER.debug("Server list with initial weights: "+serverList);
                // update the weights for each server
                for (Server server : serverList) {
                    ServerStats serverStats = stats.getServerStats(server);

                    double individualServerWeight;
                    // A server with no data is scored as if it had the overall mean. Continuing
                    // the example, the total of 400 gives weights of 300, 100 and 200.
                    if (Double.doubleToRawLongBits(serverStats.getResponseTimeSnapshot().getMean()) == 0L){
                        individualServerWeight = totalResponseTime - overAllMeanResponseTime;
                    } else {
                        individualServerWeight = totalResponseTime - serverStats.getResponseTimeSnapshot().getMean();
                    }

                    // update the dynamic weight value on the load-balanced's server list
                    server.setDynamicWeight(individualServerWeight);
                }
                LOGGER.debug("Server list with final weights: "+serverList);
            } catch(Exception e) {
                LOGGER.error("Exception while dynamically calculating server weights", e);
            } finally {
                LOGGER.debug("Weight adjusting job finished.");
                // Cleared after every run, even after an exception or early return, so the next
                // run can proceed.
                serverWeightAssignmentInProgress.set(false);
            }
        }
    }

    /**
     * Formats weights in list order for debug logs, e.g. [300.0, 100.0].
     */
    private String getListOfServerWeights(List<Server> serverList){
        StringBuilder listOfWeights = new StringBuilder();
        listOfWeights.append("[");
        for (int i = 0; i < serverList.size(); i++){
            listOfWeights.append(serverList.get(i).getDynamicWeight());
            if(i < serverList.size() - 1){
                listOfWeights.append(", ");
            }
        }
        listOfWeights.append("]");

        return listOfWeights.toString();
    }
}
