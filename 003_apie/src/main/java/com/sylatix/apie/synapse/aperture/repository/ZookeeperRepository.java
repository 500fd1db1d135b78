/*
 * Exposes a ZooKeeper-backed service repository that keeps one CuratorInstance per connected zone
 * and fans every read and write out across all of them. Each constructor path sets JVM-wide
 * ZooKeeper client system properties, loads the schema parser used for validation, and fills
 * curatorInstances, which no other method changes. Registration validates the detail, asks each
 * zone whether the id and platform are already present, and registers only in the zones that lack
 * it. Lookups merge the answers of all zones through queryCuratorInstances, which throws only when
 * no zone answered. Bulk listings run one task per service name on a per-repository fixed thread
 * pool.
 */
package com.sylatix.apie.synapse.aperture.repository;

import com.sylatix.apie.schema.validation.exception.SchemaViolationException;
import com.sylatix.apie.schema.validation.parser.SchemaParser;
import com.sylatix.apie.schema.validation.rule.SchemaValidator;
import com.sylatix.apie.synapse.aperture.APIePlatform;
import com.sylatix.apie.synapse.aperture.BaseProperties;
import com.sylatix.apie.synapse.aperture.EnvVars;
import com.sylatix.apie.synapse.aperture.Region;
import com.sylatix.apie.synapse.aperture.SynapseDNS;
import com.sylatix.apie.synapse.aperture.Zone;
import com.sylatix.apie.synapse.aperture.curator.CuratorFactory;
import com.sylatix.apie.synapse.aperture.curator.CuratorInstance;
import com.sylatix.apie.synapse.aperture.detail.ApertureServiceInstanceBuilder;
import com.sylatix.apie.synapse.aperture.detail.ServiceInstanceDetail;
import com.sylatix.apie.synapse.aperture.events.RegistrationEvent;
import com.sylatix.apie.synapse.aperture.events.SearchEvent;
import com.sylatix.apie.synapse.aperture.exception.ServiceInstanceQueryException;
import com.sylatix.apie.synapse.aperture.repository.registration.RegistrationDetail;
import com.sylatix.apie.synapse.aperture.util.CollectionUtils;
import com.sylatix.apie.synapse.aperture.util.InstanceAddressResolver;
import com.sylatix.apie.synapse.clouddetection.CloudUtil;
import com.sylatix.apie.synapse.nucleus.constant.PropertyNames;
import com.sylatix.apie.synapse.nucleus.properties.SynapseProperties;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.xml.namespace.QName;

import org.apache.curator.x.discovery.ServiceInstance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Leverage the Curator API to expose service instances.
 *
 */
public class ZookeeperRepository implements ServiceRepository {
  private static final Logger LOGGER = LoggerFactory.getLogger(ZookeeperRepository.class);
  /**
   * Read once when the class is initialised, with a default of 10 threads; a non-numeric property
   * value makes Integer.valueOf throw and the class fails to initialise.
   */
  private static final Integer THREAD_NUM = Integer.valueOf(SynapseProperties.INSTANCE.getProperty(PropertyNames.ZOOKEEPER_FETCH_THREADPOOL_SIZE, "10"));
  private static final String SCHEMA_MODEL = "model.json";
  private static final String SASL_MESSAGE = "Disabling SASL client connections for ZooKeeper";
  private static final String ENABLE_CLIENT_SASL_KEY_VALUE = "false";
  private static final String FAILED_TO_GET_INSTANCE_LIST = "Failed to retrieve instance list.";

  /**
   * One connection per region/zone combination, filled only by the constructors; every query,
   * update and removal walks this list in insertion order.
   */
  private final List<CuratorInstance> curatorInstances = new ArrayList<>();
  /**
   * Shared by getAllServices and getAllServiceWithZookeeperWrapping, so a listing with more
   * service names than threads queues the extra names behind the busy ones.
   */
  private final ExecutorService executorService = Executors.newFixedThreadPool(THREAD_NUM);
  private final SchemaValidator validator = new SchemaValidator();

  /**
   * Built from the model.json classpath resource by every constructor path, so isValidInstance can
   * rely on it after construction.
   */
  private SchemaParser parser = null;

  /**
   * The platform given to the constructor, or null to follow the environment's platform.
   */
  private APIePlatform apiePlatform = null;

  /**
   * Create an instance using the environment variable APIE_REGION as the region of the Aperture repository.
   *
   * @throws IOException If it cannot connect to the repository
   */
  public ZookeeperRepository() throws IOException {
    // Delegates to the region constructor with the region from EnvVars and then the default
    // ZooKeeper port from BaseProperties, so one connection is opened per zone of that region.
    this(EnvVars.getApieRegion());
  }

  /**
   * Create an instance for a specific region.
   *
   * @param region the region to connect to
   * @throws IOException if it cannot connect to the repository
   */
  public ZookeeperRepository(Region region) throws IOException {
    this(region, BaseProperties.getZookeeperPortNum());
  }

  /**
   * Create an instance for a specific region and zone.
   *
   * @param region the region to connect to
   * @param zone   the zone in the region to connect to
   * @throws IOException if it cannot connect to the repository
   */
  @Deprecated
  public ZookeeperRepository(Region region, Zone zone) throws IOException {
    // Uses the default port and ends in configure, which opens a single connection to one host
    // derived from the region and zone.
    this(region, zone, BaseProperties.getZookeeperPortNum());
  }

  /**
   * Create an instance using the environment variable APIE_REGION as the region of the repository and a specific port.
   *
   * @param port port number of the Aperture repository
   * @throws IOException If it cannot connect to the repository
   */
  public ZookeeperRepository(int port) throws IOException {
    this(EnvVars.getApieRegion(), port);
  }

  /**
   * Create an instance for a specific region and port.
   *
   * @param region the region to connect to.
   * @param port   the port number of the Aperture repository
   * @throws IOException if it cannot connect to the repository
   */
  public ZookeeperRepository(Region region, int port) throws IOException {
    // Opens one connection for every zone that SynapseDNS lists for the region under the
    // environment's platform; the apiePlatform field stays null here, so queries follow EnvVars.
    configureRegionConnections(region, port);
  }

  /**
   * Create an instance for a specific platform, region and zone.
   *
   * @param apiePlatform the Aperture platform
   * @param region the region to connect to.
   * @param zone the zone within the region
   * @throws IOException if it cannot connect to the repository
   */
  public ZookeeperRepository(APIePlatform apiePlatform, Region region, Zone zone) throws IOException {
    // Keeping the platform here makes getPlatform use it for every later query instead of
    // re-reading the environment.
    this.apiePlatform = apiePlatform;
    LOGGER.debug(SASL_MESSAGE);
    // The literal has the same value as ENABLE_CLIENT_SASL_KEY_VALUE; these properties and the
    // secure-client ones are set before CuratorFactory builds the client so they are already in
    // place when it connects.
    System.setProperty("zookeeper.sasl.client", "false");

    configureSecureClient();

    parser = new SchemaParser(getClass().getClassLoader().getResourceAsStream(SCHEMA_MODEL));

    int port = BaseProperties.getZookeeperPortNum();
    // Only the given zone is connected, unlike the region constructor that connects every zone of
    // the region.
    boolean added = curatorInstances.add(CuratorFactory.getCuratorInstance(apiePlatform, region, zone, port));
    if (added) {
      LOGGER.info("Curator instance created to interact with the API repository in environment '{}' in region '{}' with zone '{}' and port '{}'.", apiePlatform, region, zone, port);
    } else {
      LOGGER.error("Failed to add curator instance to interact with the API repository in the environment '{}' in region '{}' with zone '{}' and port '{}'.", apiePlatform, region, zone, port);
    }
  }

  /**
   * Connect to the repository instance for a specific region and zone.
   *
   * @param region the region of the repository to connect to
   * @param zone the zone of the repository to connect to
   * @param port port number of the repository
   * @throws IOException If it cannot connect to the repository
   */
  @Deprecated
  public ZookeeperRepository(Region region, Zone zone, int port) throws IOException {
    // populateZkZonedDns turns the region and zone into a single host name that configure connects
    // to.
    configure(BaseProperties.populateZkZonedDns(region, zone), port);
  }

  /**
   * Configure the repository connection for a specific region and port number.
   *
   * @param region the region of the repository
   * @param port the port number of the repository
   * @throws IOException
   */
  private void configureRegionConnections(Region region, int port) throws IOException {
    LOGGER.debug(SASL_MESSAGE);
    System.setProperty("zookeeper.sasl.client", ENABLE_CLIENT_SASL_KEY_VALUE);

    configureSecureClient();

    parser = new SchemaParser(getClass().getClassLoader().getResourceAsStream(SCHEMA_MODEL));

    // Local variable shadows the field, so the field keeps its null value and getPlatform falls
    // back to EnvVars.
    APIePlatform apiePlatform = EnvVars.getApiePlatform();
    // An empty zone list leaves curatorInstances empty: registerService then returns an empty
    // list, isConnected returns true, and lookups throw ServiceInstanceQueryException.
    List<Zone> zoneList = SynapseDNS.getInstance().getZoneList(apiePlatform, region);
    for (Zone zone : zoneList) {
      boolean added = curatorInstances.add(CuratorFactory.getCuratorInstance(apiePlatform, region, zone, port));
      if (added) {
        LOGGER.info("Curator instance created to interact with the API repository in environment '{}' in region '{}' with zone '{}' and port '{}'.", apiePlatform, region, zone, port);
      } else {
        LOGGER.error("Failed to add curator instance to interact with the API repository in the environment '{}' in region '{}' with zone '{}' and port '{}'.", apiePlatform, region, zone, port);
      }
    }
  }

  @Deprecated
  private void configure(String host, int port) throws IOException {
    LOGGER.debug(SASL_MESSAGE);
    System.setProperty("zookeeper.sasl.client", ENABLE_CLIENT_SASL_KEY_VALUE);

    // Only used for the debug log; the curator is built from host and port separately.
    String zkConnectString = host + ':' + port;
    LOGGER.debug("Using ZK connection: {}", zkConnectString);

    configureSecureClient();
    curatorInstances.add(CuratorFactory.getCuratorInstance(host, port));
    parser = new SchemaParser(getClass().getClassLoader().getResourceAsStream(SCHEMA_MODEL));
  }

  /**
   * System properties are process-wide, so the non-secure branch clears the three values to keep
   * settings left by an earlier secure repository in the same JVM from carrying into this one's
   * connections.
   */
  private void configureSecureClient() {
    boolean isSecureClient = BaseProperties.isSecureClient();
    if (isSecureClient) {
      System.setProperty("zookeeper.client.secure", "true");
      System.setProperty("zookeeper.clientCnxnSocket", "org.apache.zookeeper.ClientCnxnSocketNetty");
      System.setProperty("zookeeper.client.ssl.context", "com.sylatix.apie.synapse.aperture.ssl.SynapseZKSSLContext");
    } else {
      System.clearProperty("zookeeper.client.secure");
      System.clearProperty("zookeeper.clientCnxnSocket");
      System.clearProperty("zookeeper.client.ssl.context");
    }
  }

  /**
   * Collects the stored instances whose payload id and platform equal the detail's; update uses
   * the result to find what to rewrite.
   */
  private Collection<ServiceInstance<ServiceInstanceDetail>> getRepositoryInstances(final ServiceInstanceDetail instanceDetail) {
    Collection<ServiceInstance<ServiceInstanceDetail>> allServices = new ArrayList<>();

    try {
      // The query uses the detail's full QName, so only instances registered under that exact
      // service name are candidates before the id and platform filter.
      allServices.addAll(
        CollectionUtils.select(getServiceInstances(instanceDetail.getQName()),
        new CollectionUtils.Predicate<ServiceInstance<ServiceInstanceDetail>>() {
          @Override
          public boolean evaluate(ServiceInstance<ServiceInstanceDetail> zkServiceInstance) {
            // Same service instances are defined by ids and equivalent platforms.
            return zkServiceInstance.getPayload().getId().equals(instanceDetail.getId())
              && zkServiceInstance.getPayload().getPlatform().equals(instanceDetail.getPlatform());
          }
        })
      );
    } catch (Exception exp) {
      // Any failure, including ServiceInstanceQueryException when no zone answered, is logged at
      // debug level and yields an empty result, which update reports as false.
      LOGGER.debug("Failed to retrieve service instances", exp);
    }

    return allServices;
  }

  @Override
  @Deprecated
  public ServiceInstanceDetail register(final ServiceInstanceDetail serviceInstanceDetail, Boolean permanent) {
    // Returns the first detail stored in a zone, or null when validation failed or no zone reports
    // a stored detail.
    List<RegistrationDetail> registrationDetails = registerService(serviceInstanceDetail, permanent);

    if (!registrationDetails.isEmpty()) {
      // Only one registration result is needed.
      for (RegistrationDetail registrationDetail : registrationDetails) {
        // The null check skips entries that report registered but carry no detail; entries filled
        // by getRegistrationDetails for zones already holding the service start with only
        // platform, region, zone and the flag.
        if (registrationDetail.isRegistered() && registrationDetail.getServiceInstanceDetail() != null) {
          return registrationDetail.getServiceInstanceDetail();
        }
      }
    }

    return null;
  }

  @Override
  public List<RegistrationDetail> registerService(final ServiceInstanceDetail serviceInstanceDetail, Boolean permanent) {
    // A schema failure returns an empty list rather than one failed entry per zone, so callers
    // cannot tell it apart from having no connected zones.
    if (!isValidInstance(serviceInstanceDetail)) {
      LOGGER.error("Invalid service instance detail: {}", serviceInstanceDetail);
      return Collections.emptyList();
    }

    // Mutates the caller's detail, so the stored payload and the caller's object both carry the
    // cloud provider name.
    if (InstanceAddressResolver.getInstance().runningInCloud()) {
      serviceInstanceDetail.setHostEnvironment(CloudUtil.getInstance().getCloudProvider().name());
    }
    // Per-zone status is gathered first so the loop only writes where the id and platform are
    // absent; an existing entry whose other fields differ is left untouched, and update is the way
    // to change it. A query failure inside getRegistrationDetails is not caught here and
    // propagates to the caller.
    List<RegistrationDetail> registrationDetails = getRegistrationDetails(serviceInstanceDetail);
    for (RegistrationDetail registrationDetail : registrationDetails) {
      if (registrationDetail.isRegistered()) {
        LOGGER.warn("Service was already registered: {}", registrationDetail);
      } else {
        try {
          // The instance is built inside the loop, once for each zone that still needs it.
          ServiceInstance<ServiceInstanceDetail> instance = ApertureServiceInstanceBuilder.buildServiceInstance(serviceInstanceDetail, permanent);

          // getRegistrationDetails copied platform, region and zone from a curator, so this lookup
          // normally finds that same curator again; with duplicates the first in list order wins.
          CuratorInstance curatorInstance = getCuratorInstanceForRegistration(registrationDetail);

          if (curatorInstance == null) {
            LOGGER.error("Could not register instance due to null curator: {}", serviceInstanceDetail);
          } else {
            if (!curatorInstance.registerServiceEndpoint(instance)) {
              LOGGER.warn("Registration failed on host '{}' for instance: {}", curatorInstance.getConnectionString(), serviceInstanceDetail);
            } else {
              // Records the payload of the built instance, which is what the zone now stores, and
              // marks only this zone's entry as registered.
              registrationDetail.setServiceInstanceDetail(instance.getPayload());
              registrationDetail.setRegistered(true);
            }
          }
        } catch (Exception e) {
          // A failure in one zone is recorded as an event and the loop carries on with the
          // remaining zones, leaving this entry unregistered.
          RegistrationEvent.failedRegistration(serviceInstanceDetail.getQName().toString());
          LOGGER.error("Registration error for service {}", serviceInstanceDetail, e);
        }
      }
    }
    // One entry per curator instance, in curatorInstances order, mixing zones that already held
    // the service with zones registered in this call.
    return registrationDetails;
  }

  /**
   * Matching is on all three of platform, region and zone; a null return makes registerService log
   * and skip that zone.
   */
  private CuratorInstance getCuratorInstanceForRegistration(RegistrationDetail registrationDetail) {
    for (CuratorInstance curatorInstance : curatorInstances) {
      if (curatorInstance.getPlatform().equals(registrationDetail.getPlatform())
        && curatorInstance.getRegion().equals(registrationDetail.getRegion())
        && curatorInstance.getZone().equals(registrationDetail.getZone())) {
        return curatorInstance;
      }
    }
    LOGGER.error("A curator instance is needed in order to interact with the API repository, but one could not be found for: {}", registrationDetail);
    return null;
  }

  @Override
  public boolean unregister(ServiceInstanceDetail serviceInstanceDetail) {
    // The QName string is used directly as the service name for each zone's query; a query
    // exception in any zone is not caught and stops the loop.
    String qName = serviceInstanceDetail.getQName().toString();

    for (CuratorInstance curatorInstance : curatorInstances) {
      // Iterating over a copy keeps removals from changing the collection being walked.
      Collection<ServiceInstance<ServiceInstanceDetail>> serviceInstances = new ArrayList<>(curatorInstance.queryForServiceInstances(qName));
      for (ServiceInstance<ServiceInstanceDetail> serviceInstance : serviceInstances) {
        // Matching is by id and equivalent platform, and the instance is removed from every zone.
        // The method returns true whether or not anything was removed.
        if (serviceInstance.getPayload().getId().equals(serviceInstanceDetail.getId())
            && serviceInstance.getPayload().getPlatform().equals(serviceInstanceDetail.getPlatform())) {
          if (curatorInstance.unregisterService(serviceInstance)) {
            LOGGER.info("Unregistered {} from {}", serviceInstance.getName(), curatorInstance.getConnectionString());
          }
        }
      }
    }
    return true;
  }

  /**
   * Asks every zone to delete the permanent entry with this id; the curators' results are not
   * examined, so the method reports true in every case.
   */
  public boolean deletePermanentEntry(String serviceId) {
    for (CuratorInstance curatorInstance : curatorInstances) {
      curatorInstance.deletePermanentServiceInstance(serviceId);
    }
    return true;
  }

  public boolean deletePermanentEntry(ServiceInstanceDetail serviceInstanceDetail) {
    for (CuratorInstance curatorInstance : curatorInstances) {
      // The id lookup is evaluated once per curator and each evaluation queries every zone, so N
      // zones cost N full cross-zone searches; when no exact match or several conflicting matches
      // exist, that lookup yields null and null is passed on.
      curatorInstance.deletePermanentServiceInstance(serviceInstanceDetail, findServiceInstanceId(serviceInstanceDetail));
    }
    return true;
  }

  @Override
  public boolean unregisterAll() {
    // Every zone is cleared in turn and true is returned regardless of the outcome of each call.
    for (CuratorInstance curatorInstance : curatorInstances) {
      curatorInstance.unregisterAllServices();
    }
    return true;
  }

  private boolean isValidInstance(ServiceInstanceDetail serviceInstanceDetail) {
    try {
      // A false result from the validator is returned directly; only a thrown
      // SchemaViolationException reaches the failed-validation event below.
      return validator.isValid(parser, serviceInstanceDetail);
    } catch (SchemaViolationException e) {
      LOGGER.error("Schema validation error for service instance detail: {}", serviceInstanceDetail, e);
    }

    RegistrationEvent.failedSchemaValidation();
    return false;
  }

  /**
   * Returns whether the service is registered or not. A service is only registered if all of the service instance details are
   * present and equal in the repository. If the ids of the instance details are equal but the registered attributes differ, this
   * method will return false.
   */
  @Override
  @Deprecated
  public boolean isRegistered(ServiceInstanceDetail serviceInstanceDetail) {
    // findService searches by full equality of the payload, so this is true only when some zone
    // stores a payload equal in every attribute.
    return serviceInstanceDetail.equals(findService(serviceInstanceDetail));
  }

  @Override
  public List<RegistrationDetail> getRegistrationDetails(ServiceInstanceDetail serviceInstanceDetail) {
    // Sized to the number of curators since exactly one entry is added for each.
    List<RegistrationDetail> registrationDetails = new ArrayList<>(curatorInstances.size());

    for (CuratorInstance curatorInstance : curatorInstances) {
      QName serviceQName = serviceInstanceDetail.getQName();

      // Unlike queryCuratorInstances, a zone that fails here is not tolerated: its exception
      // propagates out of this method.
      Collection<ServiceInstance<ServiceInstanceDetail>> serviceInstances = new ArrayList<>(curatorInstance.queryForServiceInstances(serviceQName));

      boolean isRegistered = false;
      // The flag holds the result for the last instance examined, so the break is what keeps a
      // match: for instances [A matching, B not], stopping at A keeps true, while continuing to B
      // would reset it to false.
      for (ServiceInstance<ServiceInstanceDetail> serviceInstance : serviceInstances) {
        ServiceInstanceDetail instanceDetail = serviceInstance.getPayload();

        // Same service instances are defined by ids and equivalent platforms.
        isRegistered = instanceDetail.getId().equals(serviceInstanceDetail.getId()) &&
          instanceDetail.getPlatform().equals(serviceInstanceDetail.getPlatform());

        if (isRegistered) {
          break;
        }
      }

      // Platform, region and zone come from the curator itself, which lets
      // getCuratorInstanceForRegistration map the entry back to the same connection.
      registrationDetails.add(new RegistrationDetail(curatorInstance.getPlatform(), curatorInstance.getRegion(), curatorInstance.getZone(), isRegistered));
    }

    return registrationDetails;
  }

  @Override
  public Collection<ServiceInstanceDetail> getAllServices() {
    // Uses the constructor's platform when one was given, otherwise the environment's.
    return getAllServices(getPlatform());
  }

  @Override
  public Collection<ServiceInstanceDetail> getAllServices(final APIePlatform platform) {
    // A HashSet merges details returned by several zones or names when their equals and hashCode
    // agree.
    Collection<ServiceInstanceDetail> allServices = new HashSet<>();
    // Name discovery runs on the calling thread before any task is submitted, and a zone that
    // throws there is not caught.
    Collection<String> serviceNames = getServiceNames();

    List<Future<Collection<ServiceInstanceDetail>>> futures = new ArrayList<>();
    for (final String name : serviceNames) {
      // One task per service name, each querying every zone; a failing task returns an empty
      // collection so other names still contribute.
      futures.add(executorService.submit(new Callable<Collection<ServiceInstanceDetail>>() {
        @Override
        public Collection<ServiceInstanceDetail> call() {
          try {
            Collection<ServiceInstance<ServiceInstanceDetail>> serviceInstances = getServiceInstances(name);
            Collection<ServiceInstance<ServiceInstanceDetail>> platformInstances = filterByPlatform(platform, serviceInstances);
            return transformToDetails(platformInstances);
          } catch (Exception e) {
            LOGGER.error("Exception while fetching services for " + name + '.', e);
            return Collections.emptyList();
          }
        }
      }));
    }

    // Futures are drained in submission order and get blocks until each task ends; an interrupted
    // or failed wait drops only that name's results.
    for (Future<Collection<ServiceInstanceDetail>> future : futures) {
      try {
        allServices.addAll(future.get());
      } catch (InterruptedException | ExecutionException e) {
        LOGGER.error("Attempted to get all services but had an exception while waiting for a future.", e);
      }
    }

    return allServices;
  }

  private Collection<String> getServiceNames() {
    Set<String> serviceNames = new HashSet<>();
    for (CuratorInstance curatorInstance : curatorInstances) {
      serviceNames.addAll(curatorInstance.queryForServiceNames());
    }
    return serviceNames;
  }

  public Collection<ServiceInstance<ServiceInstanceDetail>> getAllServiceWithZookeeperWrapping() {
    // Defaults to platform filtering, matching what getAllServices returns but keeping the Curator
    // wrappers.
    return getAllServiceWithZookeeperWrapping(true);
  }

  /**
   * With doFilter false every instance is returned whatever its platform; results are appended to
   * a list, so only the per-name set from queryCuratorInstances removes duplicates.
   */
  public Collection<ServiceInstance<ServiceInstanceDetail>> getAllServiceWithZookeeperWrapping(final boolean doFilter) {
    // Resolved once on the calling thread so every task filters against the same platform.
    final APIePlatform platform = getPlatform();
    Collection<ServiceInstance<ServiceInstanceDetail>> allServicesWithWrappers = new ArrayList<>();
    Collection<String> serviceNames = getServiceNames();

    try {
      List<Future<Collection<ServiceInstance<ServiceInstanceDetail>>>> futures = new ArrayList<>();
      for (final String name : serviceNames) {
        futures.add(executorService.submit(new Callable<Collection<ServiceInstance<ServiceInstanceDetail>>>() {
          @Override
          public Collection<ServiceInstance<ServiceInstanceDetail>> call() {
            try {
              Collection<ServiceInstance<ServiceInstanceDetail>> serviceInstances = getServiceInstances(name);
              if (!doFilter) {
                return serviceInstances;
              }
              return filterByPlatform(platform, serviceInstances);
            } catch (Exception e) {
              LOGGER.error("Exception while fetching services for " + name + ".", e);
              return Collections.emptyList();
            }
          }
        }));
      }

      for (Future<Collection<ServiceInstance<ServiceInstanceDetail>>> future : futures) {
        try {
          allServicesWithWrappers.addAll(future.get());
        } catch (InterruptedException | ExecutionException e) {
          LOGGER.error("Attempted to get all services but had an exception while waiting for a future.", e);
        }
      }
    } catch (Exception e) {
      // Catches failures while submitting tasks, such as a RejectedExecutionException from the
      // executor, and returns whatever was gathered so far; name discovery above sits outside this
      // try and still propagates.
      LOGGER.error(FAILED_TO_GET_INSTANCE_LIST, e);
    }

    return allServicesWithWrappers;
  }

  @Override
  public Collection<ServiceInstanceDetail> findServices(QName serviceQName) {
    // Queries by the full QName string, then keeps instances whose payload namespace equals the
    // QName's namespace URI and whose platform matches or is null.
    final APIePlatform platform = getPlatform();

    Collection<ServiceInstance<ServiceInstanceDetail>> instances = getServiceInstances(serviceQName);
    Collection<ServiceInstance<ServiceInstanceDetail>> matchedInstances = filterByPlatformAndNamespace(serviceQName, platform, instances);

    // Copied into a new list so the caller gets a separate collection.
    Collection<ServiceInstanceDetail> instanceDetails = new ArrayList<>(transformToDetails(matchedInstances));

    if (instanceDetails.isEmpty()) {
      // An empty result fires a search event but is still returned; only a failure in every zone
      // throws.
      SearchEvent.serviceDoesNotExist(serviceQName.toString());
    }

    return instanceDetails;
  }

  @Override
  @Deprecated
  public Collection<ServiceInstanceDetail> findServices(final ServiceInstanceDetail serviceInstanceDetail) {
    // Only exact payload equality counts here, with no platform or namespace filter.
    Collection<ServiceInstance<ServiceInstanceDetail>> instances = getServiceInstances(serviceInstanceDetail.getQName());
    Collection<ServiceInstance<ServiceInstanceDetail>> matchedInstances = CollectionUtils.select(instances,
        new CollectionUtils.Predicate<ServiceInstance<ServiceInstanceDetail>>() {
          @Override
          public boolean evaluate(ServiceInstance<ServiceInstanceDetail> serviceInstance) {
            return serviceInstanceDetail.equals(serviceInstance.getPayload());
          }
        });
    Collection<ServiceInstanceDetail> instanceDetails = new ArrayList<>(transformToDetails(matchedInstances));

    if (instanceDetails.isEmpty()) {
      SearchEvent.serviceDoesNotExist(serviceInstanceDetail.getQName().toString());
    }

    return instanceDetails;
  }

  @Override
  public String findServiceInstanceId(QName serviceQName) {
    // Returns the Curator instance id, not the payload id. With several matches, an id is returned
    // only when every payload is equal: the same detail in two zones yields the first instance's
    // id, while payloads differing in any attribute yield null and an error event.
    final APIePlatform platform = getPlatform();

    Collection<ServiceInstance<ServiceInstanceDetail>> instances = getServiceInstances(serviceQName);
    Collection<ServiceInstance<ServiceInstanceDetail>> filteredInstances = filterByPlatformAndNamespace(serviceQName, platform, instances);

    if (filteredInstances.isEmpty()) {
      SearchEvent.serviceDoesNotExist(serviceQName.toString());
      return null;
    } else if (filteredInstances.size() > 1 && !isSameService(filteredInstances)) {
      SearchEvent.serviceInstanceDetailError(serviceQName.toString());
      return null;
    } else {
      return filteredInstances.iterator().next().getId();
    }
  }

  /**
   * Compares every payload to the first one; an empty or single-element collection counts as the
   * same service, and once a mismatch is found the result stays false for the rest of the loop.
   */
  private boolean isSameService(Collection<ServiceInstance<ServiceInstanceDetail>> filteredInstances) {
    boolean sameService = true;
    ServiceInstanceDetail detail = null;
    for (ServiceInstance<ServiceInstanceDetail> filteredInstance : filteredInstances) {
      if (detail == null) {
        detail = filteredInstance.getPayload();
      } else {
        sameService = sameService && detail.equals(filteredInstance.getPayload());
      }
    }
    return sameService;
  }

  /**
   * Exact-match variant: only instances whose payload equals the given detail are considered
   * before the same empty and conflict checks.
   */
  public String findServiceInstanceId(final ServiceInstanceDetail serviceInstanceDetail) {
    Collection<ServiceInstance<ServiceInstanceDetail>> instances = getServiceInstances(serviceInstanceDetail.getQName());
    Collection<ServiceInstance<ServiceInstanceDetail>> matchedInstances = CollectionUtils.select(instances,
        new CollectionUtils.Predicate<ServiceInstance<ServiceInstanceDetail>>() {
          @Override
          public boolean evaluate(ServiceInstance<ServiceInstanceDetail> serviceInstance) {
            return serviceInstanceDetail.equals(serviceInstance.getPayload());
          }
        });

    if (matchedInstances.isEmpty()) {
      SearchEvent.serviceDoesNotExist(serviceInstanceDetail.getQName().toString());
      return null;
    } else if (matchedInstances.size() > 1 && !isSameService(matchedInstances)) {
      SearchEvent.serviceInstanceDetailError(serviceInstanceDetail.getQName().toString());
      return null;
    } else {
      return matchedInstances.iterator().next().getId();
    }
  }

  @Override
  public ServiceInstanceDetail findService(final ServiceInstanceDetail serviceInstanceDetail) {
    // Returns the first exact match; the same detail stored under distinct instances in several
    // zones triggers the duplicate warning in extractSingleElement.
    return extractSingleElement(findServices(serviceInstanceDetail), serviceInstanceDetail);
  }

  @Override
  public ServiceInstanceDetail findServiceById(final String id) {
    // Finds the id by listing every service for the current platform, so each call costs one task
    // per service name across all zones.
    Collection<ServiceInstanceDetail> services = getAllServices();
    Collection<ServiceInstanceDetail> matchedServices = CollectionUtils.select(services,
        new CollectionUtils.Predicate<ServiceInstanceDetail>() {
          @Override
          public boolean evaluate(ServiceInstanceDetail service) {
            return service.getId().equals(id);
          }
        });

    // A probe carrying only the id, used just for the event text and log messages.
    ServiceInstanceDetail serviceInstanceDetail = new ServiceInstanceDetail();
    serviceInstanceDetail.setId(id);

    if (matchedServices.isEmpty()) {
      SearchEvent.serviceDoesNotExist(serviceInstanceDetail.toString());
    }

    return extractSingleElement(matchedServices, serviceInstanceDetail);
  }

  /**
   * Returns null for a null or empty collection, and the first element in iteration order
   * otherwise, warning when more than one was present.
   */
  private <E> E extractSingleElement(Collection<E> collection, E detail) {
    if ((collection != null) && !collection.isEmpty()) {
      if (collection.size() > 1) {
        LOGGER.warn("Duplicate resource found for: {}", detail);
      }
      return collection.iterator().next();
    } else {
      LOGGER.debug("Requested resource not found: {}", detail);
      return null;
    }
  }

  @Override
  public Collection<String> getServers() {
    Collection<String> zkServers = new ArrayList<>();

    for (CuratorInstance curatorInstance : curatorInstances) {
      String connectionString = curatorInstance.getConnectionString();

      try {
        // One hostname may resolve to several addresses, each giving its own entry: a host
        // resolving to two addresses with port 2181 yields two "address:2181" strings.
        InetAddress[] zkServerHosts = InetAddress.getAllByName(curatorInstance.getHost());

        for (InetAddress zkServerHost : zkServerHosts) {
          zkServers.add(zkServerHost.getHostAddress() + ':' + curatorInstance.getPort());
        }
      } catch (UnknownHostException e) {
        // An unresolvable host is logged and skipped, so the result can be shorter than the number
        // of connections.
        LOGGER.error("Unknown Host Exception - ZK Host cannot be identified from connection string: " + connectionString, e);
      }
    }

    return zkServers;
  }

  @Override
  public boolean update(ServiceInstanceDetail serviceInstanceDetail) {
    // Invalid details are rejected before any zone is touched.
    if (!isValidInstance(serviceInstanceDetail)) {
      LOGGER.info("Invalid instance detail {}", serviceInstanceDetail);
      return false;
    }

    try {
      Collection<ServiceInstance<ServiceInstanceDetail>> serviceInstances = getRepositoryInstances(serviceInstanceDetail);

      // No stored instance with a matching id and platform, or a failed lookup, means nothing to
      // update.
      if (serviceInstances.isEmpty()) {
        return false;
      }

      // An update that took in any zone counts as done.
      boolean updated = false;
      // Each matching instance keeps its id, name, type, address, ports and URI spec and only the
      // payload is replaced.
      for (ServiceInstance<ServiceInstanceDetail> serviceInstance : serviceInstances) {

        // Re-build the service instance w/ the new payload.
        serviceInstance = ServiceInstance.<ServiceInstanceDetail>builder()
            .id(serviceInstance.getId())
            .name(serviceInstance.getName())
            .serviceType(serviceInstance.getServiceType())
            .payload(serviceInstanceDetail)
            .address(serviceInstance.getAddress())
            .port(serviceInstance.getPort())
            .sslPort(serviceInstance.getSslPort())
            .uriSpec(serviceInstance.getUriSpec())
            .build();

        // Update the repository in each region/zone combination.
        for (CuratorInstance curatorInstance : curatorInstances) {
          // The non-short-circuit |= makes every curator receive the update even after one
          // succeeded; the result is true if any call returned true.
          updated |= curatorInstance.updateService(serviceInstance);
        }
      }

      return updated;
    } catch (Exception e) {
      // Any exception fires a failed-update event and falls through to return false.
      RegistrationEvent.failedUpdate(serviceInstanceDetail.getQName().toString());
      LOGGER.error("Attempted to update service instance details for {} but had an error",
          serviceInstanceDetail.getQName(), e);
    }
    return false;
  }

  private APIePlatform getPlatform() {
    // When no platform was given at construction, the environment is re-read on each call.
    return apiePlatform != null ? apiePlatform : EnvVars.getApiePlatform();
  }

  private Collection<ServiceInstanceDetail> transformToDetails(
      Collection<ServiceInstance<ServiceInstanceDetail>> platformInstances) {
    // Strips the Curator wrapper and keeps only the payload of each instance.
    return CollectionUtils.collect(platformInstances,
        new CollectionUtils.Transformer<ServiceInstance<ServiceInstanceDetail>, ServiceInstanceDetail>() {
          @Override
          public ServiceInstanceDetail transform(ServiceInstance<ServiceInstanceDetail> serviceInstance) {
            return serviceInstance.getPayload();
          }
        });
  }

  private Collection<ServiceInstance<ServiceInstanceDetail>> filterByPlatform(final APIePlatform platform,
      Collection<ServiceInstance<ServiceInstanceDetail>> serviceInstances) {
    return CollectionUtils.select(serviceInstances,
        new CollectionUtils.Predicate<ServiceInstance<ServiceInstanceDetail>>() {
          @Override
          public boolean evaluate(ServiceInstance<ServiceInstanceDetail> serviceInstance) {
            APIePlatform payloadPlatform = serviceInstance.getPayload().getPlatform();
            // A payload with no platform matches every requested platform.
            return (payloadPlatform == null) || payloadPlatform.equals(platform);
          }
        });
  }

  private Collection<ServiceInstance<ServiceInstanceDetail>> filterByPlatformAndNamespace(final QName serviceQName,
      final APIePlatform platform, Collection<ServiceInstance<ServiceInstanceDetail>> instances) {
    return CollectionUtils.select(instances,
        new CollectionUtils.Predicate<ServiceInstance<ServiceInstanceDetail>>() {
          @Override
          public boolean evaluate(ServiceInstance<ServiceInstanceDetail> serviceInstance) {
            APIePlatform payloadPlatform = serviceInstance.getPayload().getPlatform();
            boolean platformMatches = (payloadPlatform == null) || payloadPlatform.equals(platform);
            // Only the namespace is checked here because the query itself already selected the
            // service by its full QName string.
            boolean namespaceMatches = serviceInstance.getPayload().getNamespace().equals(serviceQName
                .getNamespaceURI());
            return (namespaceMatches && platformMatches);
          }
        });
  }

  @Override
  public boolean isConnected() {
    // True only if every connection is available; with no connections the result is true, and once
    // one reports unavailable the && skips isAvailable for the rest.
    boolean available = true;
    for (CuratorInstance curatorInstance : curatorInstances) {
      available = available && curatorInstance.isAvailable();
    }
    return available;
  }

  private Collection<ServiceInstance<ServiceInstanceDetail>> getServiceInstances(QName serviceQName) {
    // QName.toString yields "{namespace}local", or just the local part when the namespace is
    // empty, and that string is the service name queried.
    return queryCuratorInstances(serviceQName.toString());
  }

  private Collection<ServiceInstance<ServiceInstanceDetail>> getServiceInstances(String instanceKey) {
    return queryCuratorInstances(instanceKey);
  }

  private Collection<ServiceInstance<ServiceInstanceDetail>> queryCuratorInstances(String service) {
    // A HashSet merges identical instances returned by more than one zone.
    Collection<ServiceInstance<ServiceInstanceDetail>> serviceInstances = new HashSet<>();

    // Keyed by zone, so two curators in the same zone share one entry and the later result wins.
    Map<Zone, Boolean> zoneResults = new HashMap<>();

    for (CuratorInstance curatorInstance : curatorInstances) {
      try {
        serviceInstances.addAll(curatorInstance.queryForServiceInstances(service));
        zoneResults.put(curatorInstance.getZone(), true);
      } catch (ServiceInstanceQueryException exception) {
        zoneResults.put(curatorInstance.getZone(), false);
      }
    }
    // Partial success is enough: if zone A answers and zone B fails, A's instances are returned
    // with no error. If every zone failed, or there are no connections, it throws.
    if (zoneResults.values().contains(true)) {
      return serviceInstances;
    } else {
      throw new ServiceInstanceQueryException("Error fetching services for " + service + "tried " + zoneResults.keySet());
    }
  }
}
