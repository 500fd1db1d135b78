package com.sylatix.apie.synapse.equilibrium.loadbalancers;

import com.sylatix.apie.synapse.equilibrium.events.IEventReporter;
import com.sylatix.apie.synapse.equilibrium.rules.IRule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This class allows to manage a list of servers. It has internal logic for
 * setting the list of servers, marking a server as being down and starting a thread for periodically checking the
 * availability of the servers. The class will load balance between nodes using the provided {@link IRule}
 * implementation.
 *
 */
public class FixedListLoadBalancer extends AbstractLoadBalancer {

    private final List<Server> serverList = new ArrayList<Server>();

    /**
     * The servers are added after the super constructor has already started the ping timer and
     * bound the rule. A null list makes addAll throw NullPointerException.
     */
    protected FixedListLoadBalancer(String loadBalancerName, IRule loadBalancerRule, IAlivePing alivePing,
            Long initialDelay, Long pingInterval, IEventReporter eventReporter, List<Server> serverList) {
        super(loadBalancerName, loadBalancerRule, alivePing, initialDelay, pingInterval, eventReporter);
        this.setInitialServerList(serverList);
    }

    @Override
    public void setInitialServerList(List<Server> serverList) {
        this.serverList.addAll(serverList);
    }

    @Override
    public List<Server> getServerList() {
        return Collections.unmodifiableList(serverList);
    }

    @Override
    public void setServerList(List<Server> serverList) {
        synchronized (this) {
            this.serverList.clear();
            this.serverList.addAll(serverList);
        }
    }

    /**
     * May mark even the last live server down. Null or unknown servers are ignored, and the next
     * successful ping restores the flag.
     */
    @Override
    public synchronized void markServerDown(Server server) {
        if (server != null) {
            int serverIndex = serverList.indexOf(server);
            if (serverIndex >= 0) {
                this.serverList.get(serverIndex).setAliveFlag(false);
            }
        }
    }
}
