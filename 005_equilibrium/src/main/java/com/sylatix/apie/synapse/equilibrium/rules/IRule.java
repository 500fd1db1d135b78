package com.sylatix.apie.synapse.equilibrium.rules;

import com.sylatix.apie.synapse.equilibrium.loadbalancers.AbstractLoadBalancer;
import com.sylatix.apie.synapse.equilibrium.loadbalancers.Server;

import java.util.List;
import java.util.Set;

/**
 * A server-selection strategy bound to one load balancer. Every choose variant may return null, so
 * callers must check the result.
 */
public interface IRule {
    /**
     * Picks a server from the load balanced service and returns it to the caller.
     * Returns null if the load balancer could not find a server.
     */
    Server choose();

    /**
     * Picks a server from the load balanced service and returns it back to the caller, taking into account a set of servers that have already been tried.
     * @param serversAlreadyTried A set of servers from which the caller would rather a server isn't selected.
     * @return Returns null if we could not find a suitable server. Otherwise, returns a server from the load balanced service.
     */
    Server choose(Set<Server> serversAlreadyTried);

    /**
     * Picks a server from the load balanced service and returns it back to the caller, taking into account a set of servers that have already been tried, and using a
     * given list of servers to load balance. This can be used to restrict the available servers to a subset, e.g. based on their security zone.
     * @param serverList Servers to consider.
     * @param serversAlreadyTried A set of servers from which the caller would rather a server isn't selected.
     * @return Returns null if we could not find a suitable server. Otherwise, returns a server from the load balanced service.
     */
    Server choose(List<Server> serverList, Set<Server> serversAlreadyTried);

    /**
     * The shown rules read the server list from this balancer when no explicit list is passed.
     */
    void setLoadBalancer(AbstractLoadBalancer lb);

    /**
     * Null until setLoadBalancer is called.
     */
    AbstractLoadBalancer getLoadBalancer();
}
