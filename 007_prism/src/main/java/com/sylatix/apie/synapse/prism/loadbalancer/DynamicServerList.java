package com.sylatix.apie.synapse.prism.loadbalancer;

import com.sylatix.apie.synapse.aperture.APIePlatform;
import com.sylatix.apie.synapse.aperture.Protocol;
import com.sylatix.apie.synapse.aperture.exception.ServiceInstanceQueryException;
import com.sylatix.apie.synapse.equilibrium.loadbalancers.AbstractServerList;
import com.sylatix.apie.synapse.equilibrium.loadbalancers.Server;
import com.sylatix.apie.synapse.prism.constants.PrismConstants;
import com.sylatix.apie.synapse.prism.events.DynamicServerListEvent;
import com.sylatix.apie.synapse.prism.exception.ServiceRepositoryException;
import com.sylatix.apie.synapse.prism.repository.APIeServiceRepository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class used to find a list of servers that will be 'Dynamic', in that it will 
 * periodically refresh this list of servers. This class allows a load balancer
 * to be built which will contact the service instance registry every so often and refresh
 * the list of servers for a single service.
 */
public class DynamicServerList extends AbstractServerList {

	private static final Logger LOGGER = LoggerFactory.getLogger(DynamicServerList.class);
	private final QName serviceQName;
	private final APIePlatform platform;
	/**
	 * Counts consecutive refreshes that returned an empty map. Any non-empty result resets it to
	 * 0.
	 */
	private int emptyTries = 0;

	/**
	 * Last Seen Server List.
	 */
	private List<Server> serverList = new ArrayList<>();

	/**
	 * Constructor for DynamicServerList
	 * 
	 * @param serviceQName the service name to get the servers for
	 * @param platform the APIe platform to get services for.
	 */
	protected DynamicServerList(QName serviceQName, APIePlatform platform) {
		// Refresh interval handed to the base class. totalTime() derives the reported removal
		// delay from it.
		super(PrismConstants.LOAD_BALANCER_REFRESH_MS);
		this.serviceQName = serviceQName;
		this.platform = platform;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<Server> getServerList() {
		// Keeps the result so a later failed query can fall back to it in the catch block. An
		// empty result from a successful query replaces it.
		serverList = getListOfServers();
		return serverList;
	}


	/**
	 * Method to get a List of Servers for a service.
	 * If any Exception is encountered here, we just return the previous available list of
	 * servers.
	 * @return List{@code<Server>} available for a service
	 */
	private List<Server> getListOfServers() {		
        LOGGER.debug("Getting server list for {}", serviceQName);
		// This property name must match the one read by PrismResponseServerOperation and
		// ServerAliveSocketPing. Those classes use it to choose HTTPS or HTTP.
		final String propertyName = String.format(PrismConstants.LOADBALANCER_HTTPS_ENABLED_PROPERTY_NAME, serviceQName.toString());
		try {
			final Map<Protocol, List<Server>> serverLists = getRepository().getServerListForService(serviceQName, platform);
			if (serverLists.isEmpty()) {
				emptyTries++;
			} else {
				emptyTries = 0;
			}
			// Removal starts only after MAX_EMPTY + 1 consecutive empty results. After shutdown
			// the method carries on to the protocol checks and returns an empty list.
			if (emptyTries > PrismConstants.MAX_EMPTY) {
				String totalTime = totalTime();
				LOGGER.info("Removing list as no servers have been found in " + totalTime + " (HH:mm:ss) for service: " + serviceQName + " and platform: " + platform + ".");
				shutdown();
				
				if (getLoadBalancer() != null) {
					LOGGER.debug("Shutting down ping task for service: " + serviceQName + " and platform: " + platform + ".");
					getLoadBalancer().shutdownTimerTask();
					// The key is built from the balancer's own rule class, so it matches the entry
					// the factory stored.
					LoadBalancerFactory.removeLoadBalancer(serviceQName, platform, getLoadBalancer().getLoadBalancerRule());
				} else {
					LOGGER.warn("No load balancer was configured for " + serviceQName + ".");
				}
			}
			// HTTPS wins when both protocols are present, and the property is then set to "true".
			if (serverLists.containsKey(Protocol.HTTPS)) {
                LOGGER.debug("HTTPS enabled ports found..."); 
				System.setProperty(propertyName, "true");
				List<Server> httpsServers = serverLists.get(Protocol.HTTPS);
				logDeadServers(httpsServers);
				return httpsServers;
			} else if (serverLists.containsKey(Protocol.HTTP)) {
				LOGGER.debug("HTTP ports found..."); 
				System.setProperty(propertyName, "false");
				List<Server> httpServers = serverLists.get(Protocol.HTTP);
				logDeadServers(httpServers);
				return httpServers;
			} else {
				// Also reached when the map is non-empty but holds neither HTTPS nor HTTP.
				DynamicServerListEvent.failedGetServerList(serviceQName.toString());
				LOGGER.warn("No instances found for {}", serviceQName);
				return Collections.emptyList();
			}
		} catch (ServiceInstanceQueryException | ServiceRepositoryException e) {
			DynamicServerListEvent.failedGetServerList(serviceQName.toString());
			LOGGER.error("Error getting server list for {}, returning previous list.", serviceQName, e);
			// we do not want to lose our previous list of servers if we fail to get the
			// server list for some reason
			return serverList;
		}
	}


	/**
	 * Gets the instance of a service instance repository.
	 * @return The service repository
	 * @throws ServiceRepositoryException in case there is a problem finding the service repository
	 */
	protected APIeServiceRepository getRepository() throws ServiceRepositoryException {
		return APIeServiceRepository.getInstance(platform);
	}

	/**
	 * Dead servers are only scanned when debug is enabled, even though each one is logged at warn.
	 */
	private void logDeadServers(List<Server> serverLists) {
		if (LOGGER.isDebugEnabled()) {
			for (Server s : serverLists) {
				//log out the server that is currently dead            			
				if (!s.isAlive()) {
					LOGGER.warn("Dead " + "Server: " + s);
				}
			}
		} 		
	}

	private String totalTime() {
		// Calculate the total time based on the interval update and the MAX_EMPTY
		int intervalSeconds = (int) super.getUpdateInterval()/1000;
        int maxSeconds = PrismConstants.MAX_EMPTY * intervalSeconds; 

        int hours = maxSeconds / 3600;
        int minutes = (maxSeconds % 3600) / 60;
        int seconds = (maxSeconds % 3600) % 60;
        return String.format("%02d", hours) + ":" + String.format("%02d", minutes) + ":" + String.format("%02d", seconds);
	}
}
