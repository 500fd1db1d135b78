package com.sylatix.apie.synapse.equilibrium.loadbalancers;

import com.sylatix.apie.synapse.equilibrium.events.IEventReporter;
import com.sylatix.apie.synapse.equilibrium.rules.IRule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class allows to manage a list of servers. It has internal logic for
 * setting the list of servers, marking a server as being down and starting a thread for periodically checking the
 * availability of the servers. The class will load balance between nodes using the provided {@link IRule}
 * implementation.
 *
 */
public class DynamicListLoadBalancer extends AbstractLoadBalancer {

    private static final Logger LOGGER = LoggerFactory.getLogger(DynamicListLoadBalancer.class);

    private final AbstractServerList loadBalancerServerList;
    private final List<Server> serverList = new ArrayList<Server>();

    /**
     * The server list source is bound last, so its immediate update runs after the ping timer and
     * rule exist. That update fills the list through setServerList.
     */
    protected DynamicListLoadBalancer(String loadBalancerName, IRule loadBalancerRule, IAlivePing alivePing,
                                      Long initialDelay, Long pingInterval, IEventReporter eventReporter, AbstractServerList loadBalancerServerList) {
        super(loadBalancerName, loadBalancerRule, alivePing, initialDelay, pingInterval, eventReporter);
        this.loadBalancerServerList = loadBalancerServerList;
        this.loadBalancerServerList.setLoadBalancer(this);
    }

    @Override
    public void setInitialServerList(List<Server> serverList) {
        // Appends without clearing or locking, and duplicates are kept.
        this.serverList.addAll(serverList);
    }

    @Override
    public List<Server> getServerList() {
        // A read-only view over the live list, not a copy, so later updates show through it.
        return Collections.unmodifiableList(serverList);
    }

    @Override
    public void setServerList(List<Server> serverList) {
        // Clear and refill happen under the balancer's lock, the one markServerDown holds, so it
        // never sees the list emptied halfway.
        synchronized (this) {
            this.serverList.clear();
            this.serverList.addAll(serverList);
        }
    }

    @Override
    public synchronized void markServerDown(Server server) {
        if (server == null) {
            LOGGER.error("Can't mark down a null server");
        } else if (serverList.size() == 1) {
            LOGGER.debug("Not marking down the one and only backend node");
        } else {
            LOGGER.debug("Server to mark down: " + server.toString());
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Servers in list:");
                for (Server s : serverList) {
                    LOGGER.debug(s.toString());
                }
            }

            // NOTE: Need to avoid marking down the last live server
            int liveServerCnt = 0;
            for (Server s : serverList) {
                if (s.isAlive()) {
                    liveServerCnt++;
                }
            }
            // Example: three servers with two alive lets one be marked down. With only one alive,
            // nothing changes. The count includes the target itself if it is alive.
            if (liveServerCnt < 2) {
                LOGGER.debug("Not marking down the last live backend node");
            } else {
                int serverIndex = serverList.indexOf(server);
                LOGGER.debug("Server found at index " + serverIndex + " in the server list");
                // The server may have been removed by a list update in the meantime
                if (serverIndex < 0) {
                    return;
                }
                // Flags the list's element that equals the argument, which may be a different
                // instance. The next successful ping sets it back to true.
                serverList.get(serverIndex).setAliveFlag(false);
                LOGGER.debug("Alive flag was set to false for server:" + server.toString());
            }
        }
    }
}
