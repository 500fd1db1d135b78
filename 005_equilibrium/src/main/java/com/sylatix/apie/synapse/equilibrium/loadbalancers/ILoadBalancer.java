package com.sylatix.apie.synapse.equilibrium.loadbalancers;

import com.sylatix.apie.synapse.equilibrium.events.EventsRegistry;
import com.sylatix.apie.synapse.equilibrium.rules.IRule;
import com.sylatix.apie.synapse.equilibrium.stats.LoadBalancerStats;

/**
 * Defines the public methods that a load balancer must expose.
 *
 */
public interface ILoadBalancer {

    /**
     * Also used in the timer thread names of AbstractLoadBalancer and AbstractServerList.
     */
    String getLoadBalancerName();

    /**
     * Choose a server from load balancer.
     *
     * @return the selected server
     */
    Server chooseServer();

    LoadBalancerStats getLoadBalancerStats();

    EventsRegistry getEventsRegistry();

    IRule getLoadBalancerRule();
}
