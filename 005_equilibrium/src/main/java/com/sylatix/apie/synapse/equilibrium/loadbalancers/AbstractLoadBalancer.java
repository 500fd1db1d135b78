package com.sylatix.apie.synapse.equilibrium.loadbalancers;

import com.sylatix.apie.synapse.equilibrium.events.DefaultEventReporter;
import com.sylatix.apie.synapse.equilibrium.events.EventsRegistry;
import com.sylatix.apie.synapse.equilibrium.events.IEventReporter;
import com.sylatix.apie.synapse.equilibrium.rules.IRule;
import com.sylatix.apie.synapse.equilibrium.stats.LoadBalancerStats;

import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This abstract class is for managing a list of servers. It has internal logic for
 * setting the list of servers, marking a server as being down and starting a thread for periodically checking the
 * availability of the servers. The class will load balance between nodes using the provided {@link IRule}
 * implementation.
 *
 */
public abstract class AbstractLoadBalancer implements ILoadBalancer {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractLoadBalancer.class);

    /**
     * Shared by every instance that is given no ping or reporter of its own.
     */
    private static final IAlivePing DEFAULT_ALIVE_PING = new DefaultSocketConnectionPing();
    private static final IEventReporter DEFAULT_EVENT_REPORTER = new DefaultEventReporter();
    /**
     * Values in milliseconds: the first ping runs one second after construction, then every 30
     * seconds.
     */
    private static final long DEFAULT_PING_INITIAL_DELAY = 1000L;
    private static final long DEFAULT_PING_TIMER_INTERVAL = 30000L;
    private final String loadBalancerName;
    private final IRule loadBalancerRule;
    private final IAlivePing alivePing;
    private final LoadBalancerStats loadBalancerStats;
    private final EventsRegistry eventsRegistry;
    private final Timer timer;

    protected AbstractLoadBalancer(String loadBalancerName, IRule loadBalancerRule, IAlivePing alivePing,
            Long initialDelay, Long pingInterval, IEventReporter eventReporter) {
        // Ping, delays and reporter may be null and fall back to the defaults. Name and rule may
        // not.
        if (loadBalancerName == null || loadBalancerRule == null) {
            throw new IllegalArgumentException("AbstractLoadBalancer: loadBalancerName and loadBalancerRule are required");
        }
        this.loadBalancerName = loadBalancerName;
        this.loadBalancerRule = loadBalancerRule;
        this.loadBalancerStats = new LoadBalancerStats(this);
        this.eventsRegistry = new EventsRegistry(eventReporter == null ? DEFAULT_EVENT_REPORTER : eventReporter);
        this.alivePing = alivePing == null ? DEFAULT_ALIVE_PING : alivePing;
        // Non-daemon timer: its thread keeps the JVM running until it is cancelled by the shutdown
        // hook or by shutdownTimerTask.
        this.timer = new Timer("AbstractLoadBalancerPing-" + loadBalancerName, false);
        // Fixed-delay scheduling: each round starts one interval after the previous one ran, so
        // slow pings push later rounds back. A negative delay or a non-positive interval makes
        // Timer.schedule throw IllegalArgumentException.
        this.timer.schedule(new LoadBalancerPingTask(), initialDelay == null ? DEFAULT_PING_INITIAL_DELAY : initialDelay,
                pingInterval == null ? DEFAULT_PING_TIMER_INTERVAL : pingInterval);

        // Runs before any subclass constructor body, while subclass fields are still unset.
        this.loadBalancerRule.setLoadBalancer(this);

        // Stop the underlying task on shutdown
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                timer.cancel();
            }
        }));
    }

    /**
     * Sets the initial list of servers.
     *
     * @param serverList
     *            the list of servers
     */
    public abstract void setInitialServerList(List<Server> serverList);

    public abstract List<Server> getServerList();

    public abstract void setServerList(List<Server> serverList);

    public abstract void markServerDown(Server server);

    /**
     * Return an identifier of this load balancer.
     *
     * @return the identifier
     */
    @Override
    public String getLoadBalancerName() {
        return loadBalancerName;
    }

    /**
     * Return a server chosen by this load balancer for the next activity based on the load balancing rule.
     *
     * @return the server
     */
    @Override
    public Server chooseServer() {
        // Server selection is fully delegated to the rule.
        return loadBalancerRule.choose();
    }

    public Server chooseServer(Set<Server> serversAlreadyTried) {
        return loadBalancerRule.choose(serversAlreadyTried);
    }

    public Server chooseServer(List<Server> serversList, Set<Server> serversAlreadyTried) {
        return loadBalancerRule.choose(serversList, serversAlreadyTried);
    }

    @Override
    public LoadBalancerStats getLoadBalancerStats() {
        return loadBalancerStats;
    }

    @Override
    public EventsRegistry getEventsRegistry() {
        return eventsRegistry;
    }

    @Override
    public IRule getLoadBalancerRule() {
        return this.loadBalancerRule;
    }

    @Override
    public String toString() {
        return "AbstractLoadBalancer [ \"loadBalancerName\": " + loadBalancerName + " ]";
    }

    /**
     * Stops pinging for good, because a cancelled Timer cannot be rescheduled. Alive flags are no
     * longer refreshed after this.
     */
    public void shutdownTimerTask() {
        this.timer.cancel();
    }

    /**
     * Runs on the timer thread and sets every server's alive flag from the ping result. A server
     * marked down is revived by its next successful ping, and the reverse also holds.
     */
    class LoadBalancerPingTask extends TimerTask {

        @Override
        public void run() {

            // An exception escaping a TimerTask ends the Timer thread, so ping must not throw.
            for (Server server : getServerList()) {
                if (alivePing.ping(server)) {
                    LOGGER.debug("PING: {} is alive", server);
                    server.setAliveFlag(true);
                } else {
                    LOGGER.debug("PING: {} is dead", server);
                    server.setAliveFlag(false);
                }
            }
        }
    }
}
