package com.sylatix.apie.synapse.prism.repository;

import com.sylatix.apie.synapse.aperture.APIePlatform;
import com.sylatix.apie.synapse.aperture.BaseProperties;
import com.sylatix.apie.synapse.aperture.EndpointPort;
import com.sylatix.apie.synapse.aperture.EnvVars;
import com.sylatix.apie.synapse.aperture.Protocol;
import com.sylatix.apie.synapse.aperture.detail.ServiceInstanceDetail;
import com.sylatix.apie.synapse.aperture.repository.ServiceRepository;
import com.sylatix.apie.synapse.aperture.repository.ZookeeperRepository;
import com.sylatix.apie.synapse.equilibrium.loadbalancers.Server;
import com.sylatix.apie.synapse.prism.exception.ServiceRepositoryException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Locate endpoints for a requested service.
 */
public final class APIeServiceRepository {

    private static final Logger LOGGER = LoggerFactory.getLogger(APIeServiceRepository.class);

    private static final Set<Protocol> SUPPORTED_PROTOCOLS = new HashSet<>(Arrays.asList(Protocol.HTTP, Protocol.HTTPS));

    /**
     * Holds one repository per platform, created lazily. It is only read and written inside the
     * synchronized getInstance methods.
     */
    private static Map<APIePlatform, APIeServiceRepository> instances = null;

    private final ServiceRepository zookeeperRepository;

    /**
     * Constructor connecting to local zookeeper.
     * Uses the zookeeper port from the BaseProperties. 
     * @throws ServiceRepositoryException if there's an error connecting to ZooKeeper.
     */
    private APIeServiceRepository() throws ServiceRepositoryException {
        int zookeeperPort = BaseProperties.getZookeeperPortNum();
        try {
            this.zookeeperRepository = new ZookeeperRepository(zookeeperPort);
        } catch (Exception e) {
            LOGGER.error("Error connecting to ServiceRepository.", e);
            throw new ServiceRepositoryException("Error connecting to ServiceRepository.", e);
        }
    }


    /**
     * Constructor connecting to the zookeeper of the given platform in the current region and zone.
     *
     * @param platform the platform to contact.
     * @throws ServiceRepositoryException if there's an error connecting to ZooKeeper.
     */
    private APIeServiceRepository(APIePlatform platform) throws ServiceRepositoryException {
        try {
            // Region and zone are read once here, so a cached instance keeps the values from its
            // first creation.
            this.zookeeperRepository = new ZookeeperRepository(
                    platform,
                    EnvVars.getApieRegion(),
                    EnvVars.getApieZone());
        } catch (Exception e) {
            LOGGER.error("Error connection to ServiceRepository.", e);
            throw new ServiceRepositoryException("Error connection to ServiceRepository.", e);
        }
    }

    /**
     * Factory method to returns an instance of a service repository.
     *
     * @return the service repository.
     * @throws ServiceRepositoryException if there's an error connecting to ZooKeeper.
     */
    public static synchronized APIeServiceRepository getInstance() throws ServiceRepositoryException {
        // The platform is read from the environment on each call, but the repository is cached per
        // platform.
        return getInstance(EnvVars.getApiePlatform());
    }

    /**
     * Get an instance of a APIeServiceRepository by APIePlatform.
     * 
     * @param platform The platform to fetch the zookeeper ensemble from.
     * @return the ServiceRepository.
     * @throws ServiceRepositoryException If there's an error connecting to ZooKeeper.
     */
    public static synchronized APIeServiceRepository getInstance(APIePlatform platform) 
            throws ServiceRepositoryException {
        if (instances == null) {
            instances = new HashMap<>();
        }
        if (!instances.containsKey(platform)) {
            // If construction throws, nothing is stored, so a later call tries to connect again.
            instances.put(platform, new APIeServiceRepository(platform));
        }
        return instances.get(platform);
    }

    /**
     * Get a list of servers keyed by protocol for a service from ZooKeeper.
     *
     * @param serviceQName   the QName of the service.
     * @param targetPlatform the targe platform.
     * @return a EnumMap of protocol -> List of Servers.
     */
    public Map<Protocol, List<Server>> getServerListForService(QName serviceQName, APIePlatform targetPlatform) {
        Collection<ServiceInstanceDetail> serviceInstanceDetails = zookeeperRepository.findServices(serviceQName);
        // Sets drop servers that compare equal, so the same host reported by two instances appears
        // once.
        EnumMap<Protocol, Set<Server>> serverSet = new EnumMap<>(Protocol.class);

        for (ServiceInstanceDetail serviceInstanceDetail : serviceInstanceDetails) {
            // One instance can list several comma-separated hosts, and each host becomes its own
            // Server on every port. For example, "h1,h2" with ports 80/HTTP and 443/HTTPS gives
            // two HTTP and two HTTPS servers. Parts are not trimmed.
            String[] instanceAddressList = serviceInstanceDetail.getAddress().split(",");
            Set<EndpointPort> endpointPorts = serviceInstanceDetail.getEndpointPorts();
            String platform = serviceInstanceDetail.getPlatform() != null ? serviceInstanceDetail.getPlatform().getName()
                    : null;
            String region = serviceInstanceDetail.getRegion() != null ? serviceInstanceDetail.getRegion().getName()
                    : null;
            String zone = serviceInstanceDetail.getZone() != null ? serviceInstanceDetail.getZone().getName() : null;
            String securityZone = serviceInstanceDetail.getSecurityZone();
            String hostEnvironment = serviceInstanceDetail.getHostEnvironment();
            Set<String> tags = serviceInstanceDetail.getTags();

            // Instances with no platform are skipped too, since equals(null) is false.
            // targetPlatform must not be null.
            if (!targetPlatform.getName().equals(platform)){
                continue;
            }

            for (EndpointPort port : endpointPorts) {
                Protocol protocol = port.getProtocol();
                if (!SUPPORTED_PROTOCOLS.contains(protocol)) {
                    // One unsupported port fails the whole lookup rather than being skipped.
                    throw new UnsupportedOperationException("The protocol '" + protocol.getProtocol() + "' is not supported.");
                }

                Set<Server> servers = serverSet.get(protocol);
                if (servers == null) {
                    serverSet.put(protocol, new HashSet<>());
                }

                servers = serverSet.get(protocol);

                for (String address : instanceAddressList) {
                    servers.add(new Server(address, port.getPort(), platform, region, zone,
                            securityZone, hostEnvironment, tags));
                }
            }
        }
        // Protocols with no servers are left out of the map rather than mapped to empty lists.
        // List order follows set iteration, not registration order.
        return convertServerSetToList(serverSet);
    }

    /**
     * Convert from a enum map of protocols -> a set of servers.
     *
     * @param serverSet the map of protocols -> set of servers.
     * @return a EnumMap of protocol -> List of Servers.
     */
    private EnumMap<Protocol, List<Server>> convertServerSetToList(EnumMap<Protocol, Set<Server>> serverSet) {
        // EnumMap iterates keys in Protocol declaration order.
        EnumMap<Protocol, List<Server>> serverList =  new EnumMap<>(Protocol.class);
        for (Map.Entry<Protocol, Set<Server>> entry : serverSet.entrySet()) {
            serverList.put(entry.getKey(), new ArrayList<>(entry.getValue()));
        }
        return serverList;
    }

    /**
     * @return true if the zookeeper repository is resolving entries from ZooKeeper.
     */
    public boolean isConnected() {
        return zookeeperRepository.isConnected();
    }
}
