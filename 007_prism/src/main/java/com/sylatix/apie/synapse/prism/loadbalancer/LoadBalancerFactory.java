package com.sylatix.apie.synapse.prism.loadbalancer;

import com.sylatix.apie.synapse.aperture.APIePlatform;
import com.sylatix.apie.synapse.equilibrium.loadbalancers.ILoadBalancer;
import com.sylatix.apie.synapse.equilibrium.loadbalancers.LoadBalancerBuilder;
import com.sylatix.apie.synapse.equilibrium.rules.IRule;
import com.sylatix.apie.synapse.equilibrium.rules.ResponseTimeWeightedRule;
import com.sylatix.apie.synapse.prism.constants.PrismConstants;
import com.sylatix.apie.synapse.prism.events.LoadBalancerEvent;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory that creates and caches load balancers per service, platform and rule.
 */
public final class LoadBalancerFactory {
	private static final Logger LOGGER = LoggerFactory.getLogger(LoadBalancerFactory.class);
	private static final LoadBalancerFactory INSTANCE = new LoadBalancerFactory();
	/**
	 * Holds one balancer per service QName, platform and rule class. A different instance of the
	 * same rule class maps to the same entry.
	 */
	private final Map<LoadBalancerFactoryKey, ILoadBalancer> loadBalancerMap = new HashMap<>();

	private LoadBalancerFactory() {
		// hidden constructor
	}
	
	/**
	 * Create a load balancer for a service.
	 * @param loadBalancerFactoryKey -- key which defines the uniqueness of the loadbalancer
	 * @param loadBalancerRule The rule to use in the load balancer
	 * @return A load balancer object. Every service will get a separately configured load balancer.
	 */
	private synchronized ILoadBalancer createLoadBalancer(LoadBalancerFactoryKey loadBalancerFactoryKey, IRule loadBalancerRule) {
	    ILoadBalancer loadBalancer;
	    
	    if (!containsLoadBalancerForService(loadBalancerFactoryKey)) {
	        //check if there is a load balancer with the service already otherwise create a new one
	        LOGGER.info("Creating a new load balancer for key '{}'.", loadBalancerFactoryKey);        
	        // Each new balancer gets its own DynamicServerList and socket ping for the service.
	        // Both of those read and write the per-service https property.
	        loadBalancer = LoadBalancerBuilder.newBuilder(loadBalancerFactoryKey.getServiceQname().toString(),loadBalancerRule)
	                        .withAlivePing(new ServerAliveSocketPing(loadBalancerFactoryKey.getServiceQname()))
	                        .withInitialPingDelay(PrismConstants.ALIVE_PING_INITIAL_DELAY_MILLISECONDS)                      
	                        .withPingInterval(PrismConstants.ALIVE_PING_INTERVAL_MILLISECONDS)
	                        .buildDynamicListLoadBalancer(new DynamicServerList(loadBalancerFactoryKey.getServiceQname(), loadBalancerFactoryKey.getPlatform()));	                       
	        // Only this instance of the rule is wired in. Later calls with another rule object of
	        // the same class get this balancer, and their rule is not used.
	        loadBalancerMap.put(loadBalancerFactoryKey, loadBalancer);
	        LoadBalancerEvent.loadBalancerInit(loadBalancerFactoryKey.getServiceQname().toString() + "[Platform: "  + loadBalancerFactoryKey.getPlatform()+ "]");
	    } else {
	        loadBalancer = INSTANCE.getLoadBalancerFromMap(loadBalancerFactoryKey);
	    }
	        
		return loadBalancer;
	}

	/**
	 * Check if the load balancer has already been stored for the service.
	 * 
	 * @param loadBalancerFactoryKey -- key which defines the uniqueness of the loadbalancer
	 * @return boolean true if the loadbalancer is already in the map for the service otherwise false.
	 */
	public static synchronized boolean containsLoadBalancerForService(LoadBalancerFactoryKey loadBalancerFactoryKey) {
		return INSTANCE.loadBalancerMap.containsKey(loadBalancerFactoryKey);
	}
	
	private ILoadBalancer getLoadBalancerFromMap(LoadBalancerFactoryKey loadBalancerFactoryKey) {
		return this.loadBalancerMap.get(loadBalancerFactoryKey);
	}
	
	/**
	 * Get the load balancer for a service.
	 * 
	 * @param serviceQName -- service name
	 * @param platform -- the APIe platform to get the servers for.
	 * @return a load balancer for the service
	 */
	public static ILoadBalancer getLoadBalancer(QName serviceQName, APIePlatform platform) {
		// Every call through this overload shares a single entry, because the key holds only the
		// rule's class.
		return getLoadBalancer(serviceQName, platform, new ResponseTimeWeightedRule());
	}

	/**
	 * Gets a load balancer for the service, creating and storing a new one if none exists yet.
	 * @param serviceQName the service name.
	 * @param platform the APIe platform to get the servers for.
	 * @param loadBalancerRule The rule used to create a new load balancer
	 * @return a load balancer for the service
	 */
	public static synchronized ILoadBalancer getLoadBalancer(QName serviceQName, APIePlatform platform, IRule loadBalancerRule) {
		// Thrown even with assertions disabled. A null rule would fail when its class is taken for
		// the key.
		if (loadBalancerRule == null) {
			throw new AssertionError("Load balancer rule cannot be null.");
		}
		LoadBalancerFactoryKey loadBalancerFactoryKey = new LoadBalancerFactoryKey(serviceQName,platform, loadBalancerRule.getClass());
		
		// Checked and read under the class lock, which every access to the map holds.
		// createLoadBalancer checks again under its own lock.
		if (!containsLoadBalancerForService(loadBalancerFactoryKey)) {
			return INSTANCE.createLoadBalancer(loadBalancerFactoryKey, loadBalancerRule);
		}
		return INSTANCE.getLoadBalancerFromMap(loadBalancerFactoryKey);
	}

	/**
	 * Removes the load balancer from the factory.
	 * Used by the {@link DynamicServerList} when there are no more servers to ping.
	 * @param serviceQName the service to remove.
	 * @param platform the APIe platform to get the servers for.
	 */
	protected static void removeLoadBalancer(QName serviceQName, APIePlatform platform) {
		// Removes only the entry keyed with ResponseTimeWeightedRule.
		removeLoadBalancer(serviceQName, platform, new ResponseTimeWeightedRule());
	}
	/**
	 * Removes the load balancer from the factory.
	 * 
	 * @param serviceQName the service to remove.
	 * @param platform the APIe platform to get the servers for.
	 * @param loadBalancerRule The rule used to create a new load balance
	 */
	protected static synchronized void removeLoadBalancer(QName serviceQName, APIePlatform platform, IRule loadBalancerRule) {
		LOGGER.info("Removing loadbalancer for service " + serviceQName.toString());
		LoadBalancerFactoryKey loadBalancerFactoryKey = new LoadBalancerFactoryKey(serviceQName,platform, loadBalancerRule.getClass());
		// Only drops the cached entry, and the next getLoadBalancer for this key builds a new
		// balancer. Stopping the ping task and server list is left to the caller.
		INSTANCE.loadBalancerMap.remove(loadBalancerFactoryKey);
	}
	

}
