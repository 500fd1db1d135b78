package com.sylatix.apie.synapse.equilibrium.loadbalancers.filter;

import com.sylatix.apie.synapse.equilibrium.loadbalancers.Server;

import java.util.List;

/**
 * Callers pass the full list and get back a separate list, so changing one does not change the
 * other.
 */
public interface ServerListFilter {
    /**
     * Return a new list containing a sub-set of the allServerList.
     * @param allServerList All servers.
     * @return List of filtered servers.
     */
    List<Server> filter(List<Server> allServerList);
}
