package com.sylatix.apie.synapse.aperture.curator;

import static com.sylatix.apie.synapse.aperture.contants.ApertureConstants.DEFAULT_CURATOR_BLOCK_MS;
import static com.sylatix.apie.synapse.aperture.contants.ApertureConstants.DEFAULT_CURATOR_CONNECTION_TIMEOUT;
import static com.sylatix.apie.synapse.aperture.contants.ApertureConstants.DEFAULT_CURATOR_MAX_RETRIES;
import static com.sylatix.apie.synapse.aperture.contants.ApertureConstants.DEFAULT_CURATOR_SESSION_TIMEOUT;
import static com.sylatix.apie.synapse.aperture.contants.ApertureConstants.DEFAULT_CURATOR_SLEEP_MS;
import static com.sylatix.apie.synapse.aperture.contants.ApertureConstants.PROPERTY_CURATOR_BLOCK_TIMEOUT;
import static com.sylatix.apie.synapse.aperture.contants.ApertureConstants.PROPERTY_CURATOR_CONNECTION_TIMEOUT;
import static com.sylatix.apie.synapse.aperture.contants.ApertureConstants.PROPERTY_CURATOR_MAX_RETRIES;
import static com.sylatix.apie.synapse.aperture.contants.ApertureConstants.PROPERTY_CURATOR_SESSION_TIMEOUT;
import static com.sylatix.apie.synapse.aperture.contants.ApertureConstants.PROPERTY_CURATOR_SLEEP_MS;

import com.sylatix.apie.synapse.aperture.APIePlatform;
import com.sylatix.apie.synapse.aperture.BaseProperties;
import com.sylatix.apie.synapse.aperture.Region;
import com.sylatix.apie.synapse.aperture.Zone;
import com.sylatix.apie.synapse.aperture.detail.ServiceInstanceDetail;
import com.sylatix.apie.synapse.aperture.events.ConnectionEvent;
import com.sylatix.apie.synapse.aperture.events.RegistrationEvent;
import com.sylatix.apie.synapse.aperture.exception.CuratorInitializationException;
import com.sylatix.apie.synapse.aperture.exception.ServiceInstanceQueryException;
import com.sylatix.apie.synapse.nucleus.properties.SynapseProperties;
import com.sylatix.apie.synapse.nucleus.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

import javax.xml.namespace.QName;

import org.apache.curator.RetryLoop;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.state.ConnectionState;
import org.apache.curator.framework.state.ConnectionStateListener;
import org.apache.curator.retry.RetryNTimes;
import org.apache.curator.utils.CloseableUtils;
import org.apache.curator.x.discovery.ServiceDiscovery;
import org.apache.curator.x.discovery.ServiceDiscoveryBuilder;
import org.apache.curator.x.discovery.ServiceInstance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A single instance of Curator, to prevent the application from instantiating more than a single connection
 * to Zookeeper.
 *
 * This class will wrap a single connection string.
 */
public class CuratorInstance {

  private static final Logger LOGGER = LoggerFactory.getLogger(CuratorInstance.class);
  private final APIePlatform platform;
  private final Region region;
  private final Zone zone;
  /**
   * Always "host:port". The client connects with it and connection events report it.
   */
  private final String connectionString;
  private final String host;
  private final int port;
  /**
   * Stays null until the listener sees the first state change, so isAvailable reports false until
   * then.
   */
  private volatile ConnectionState connectionState = null;
  private CuratorFramework curatorFramework;
  private ServiceDiscovery<ServiceInstanceDetail> serviceDiscovery;

  /**
   * Hide the constructor from the API because instances of this should be obtained from
   * {@link CuratorFactory#getCuratorInstance(APIePlatform, Region, Zone, int)}.
   * @param pPlatform The APIe platform.
   * @param pRegion The target APIe region.
   * @param pZone The target APIe zone.
   * @param pHost The host name or IP address of the Zookeeper instance(s).
   * @param pPort The port the Zookeeper instance is listening on.
   */
  CuratorInstance(final APIePlatform pPlatform,
      final Region pRegion,
      final Zone pZone,
      final String pHost,
      final int pPort) {
    super();
    this.platform = pPlatform;
    this.region = pRegion;
    this.zone = pZone;
    this.host = pHost;
    this.port = pPort;
    // For example "zk1:2181". This is the connect string handed to CuratorFrameworkFactory.
    this.connectionString = pHost + ":" + pPort;
    // Construction starts the client and blocks for up to the block timeout. It may throw
    // CuratorInitializationException.
    startCurator(pHost);
  }

  /**
   * The argument is only passed on to configure. The client itself is built from the
   * connectionString field.
   */
  private void startCurator(final String connectionString) {
    curatorFramework = createCuratorFramework();
    configure(connectionString);
  }

  /**
   * RetryNTimes sleeps a fixed sleepTimeMs between at most maxRetries retries; with the defaults
   * that is 3 retries of 1000 ms. The same policy drives every CuratorAction retry loop below.
   * Session and connection timeouts default to 60000 and 15000 ms.
   */
  private CuratorFramework createCuratorFramework() {
    final int maxRetries = this.loadIntegerProperty(PROPERTY_CURATOR_MAX_RETRIES, DEFAULT_CURATOR_MAX_RETRIES);
    final int sleepTimeMs = this.loadIntegerProperty(PROPERTY_CURATOR_SLEEP_MS, DEFAULT_CURATOR_SLEEP_MS);
    final int sessionTimeout = this.loadIntegerProperty(PROPERTY_CURATOR_SESSION_TIMEOUT,
        DEFAULT_CURATOR_SESSION_TIMEOUT);
    final int connectionTimeout = this.loadIntegerProperty(PROPERTY_CURATOR_CONNECTION_TIMEOUT,
        DEFAULT_CURATOR_CONNECTION_TIMEOUT);
    return CuratorFrameworkFactory.newClient(this.connectionString, sessionTimeout, connectionTimeout,
        new RetryNTimes(maxRetries, sleepTimeMs));
  }

  /**
   * A missing or empty value gives the default silently. A non-integer value is logged and also
   * gives the default, so a bad setting never stops startup.
   */
  private int loadIntegerProperty(final String propertyName, final int defaultValue) {
    final String valueString = SynapseProperties.INSTANCE.getProperty(propertyName);
    int value = defaultValue;
    if (!StringUtils.isEmpty(valueString)) {
      // Integer.parseInt is only reached once isInteger has accepted the text.
      if (StringUtils.isInteger(valueString)) {
        value = Integer.parseInt(valueString);
      } else {
        LOGGER.error("The value of '{}' for '{}' is invalid.", valueString, propertyName);
      }
    }
    return value;
  }

  private void configure(final String connectionString) {
    // Payloads are stored as JSON rather than Java-serialized, so other applications can read
    // them.
    final ServiceInstanceSerializer<ServiceInstanceDetail> instanceSerializer
        = new ServiceInstanceSerializer<ServiceInstanceDetail>(ServiceInstanceDetail.class);
    final int blockTimeout = this.loadIntegerProperty(PROPERTY_CURATOR_BLOCK_TIMEOUT, DEFAULT_CURATOR_BLOCK_MS);
    // The deletePermanentServiceInstance methods build their paths by hand on the same base path.
    this.serviceDiscovery = ServiceDiscoveryBuilder.builder(ServiceInstanceDetail.class)
        .client(this.curatorFramework)
        .basePath(BaseProperties.PATH)
        .serializer(instanceSerializer)
        .build();
    // The listener is added before start so the first CONNECTED transition is seen and
    // connectionState is set.
    this.curatorFramework.getConnectionStateListenable().addListener(new ConnectionStatusListener());
    this.curatorFramework.start();
    try {
      // connection must be established before execution continues
      this.curatorFramework.blockUntilConnected(blockTimeout, TimeUnit.MILLISECONDS);
    } catch (InterruptedException e) {
      final String message = "Failed to connect to Zookeeper before timeout of " + blockTimeout + "ms had elapsed.";
      LOGGER.error(message);
      // The client is closed and the interrupt flag restored before throwing, so callers can
      // still see that the thread was interrupted.
      CloseableUtils.closeQuietly(this.curatorFramework);
      Thread.currentThread().interrupt();
      throw new CuratorInitializationException(message, e);
    }
    try {
      // Starting discovery installs its connection listener, which re-registers this process's
      // instances after a session expiry.
      this.serviceDiscovery.start();
    } catch (Exception e) {
      throw new CuratorInitializationException("Failed to start service discovery.", e);
    }
    // Each instance adds its own JVM shutdown hook, which reports the disconnect and closes the
    // client quietly at exit. The factory cache keeps this to one hook per key.
    Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
      @Override
      public void run() {
        ConnectionEvent.disconnect(connectionString,
            curatorFramework.getZookeeperClient().getCurrentConnectionString());
        CloseableUtils.closeQuietly(serviceDiscovery);
        CloseableUtils.closeQuietly(curatorFramework);
      }
    }));
  }

  /**
   * Returns the {@link APIePlatform} in-scope for this Curator instance.
   * @return The APIe platform.
   */
  public APIePlatform getPlatform() {
    return this.platform;
  }

  /**
   * Returns the {@link Region} in-scope for this Curator instance.
   * @return The APIe Region.
   */
  public Region getRegion() {
    return this.region;
  }

  /**
   * Returns the {@link Zone} in-scope for this Curator instance.
   * @return The APIe Zone.
   */
  public Zone getZone() {
    return this.zone;
  }

  /**
   * Returns whether this Curator instance is available for services to register and attach themselves to the ecosystem.
   * @return true if the connection is active.
   */
  public boolean isAvailable() {
    // True for CONNECTED, RECONNECTED and READ_ONLY. False before any state event and after
    // SUSPENDED or LOST.
    return this.connectionState != null
        && this.connectionState != ConnectionState.LOST
        && this.connectionState != ConnectionState.SUSPENDED;
  }

  /**
   * The host because this is all part of the connection string.
   * @return The host / DNS Name/IP address of the Zookeeper instance.
   */
  public String getHost() {
    return this.host;
  }

  /**
   * Returns the port of this Curator instance.
   * @return the port.
   */
  public int getPort() {
    return this.port;
  }

  /**
   * Returns the connection string Curator is connected to.
   * @return The connection string.
   */
  public String getConnectionString() {
    // Read live from the ZooKeeper client, not from the connectionString field.
    return curatorFramework.getZookeeperClient().getCurrentConnectionString();
  }

  /**
   * Find a list of service instances by name. If none are found, an empty list will be returned.
   *
   * @param qName The qualified name of the service to search for.
   * @return A list of {@link ServiceInstance}s if any were found.
   */
  public Collection<ServiceInstance<ServiceInstanceDetail>> queryForServiceInstances(final QName qName) {
    // Once retries are exhausted, failureAction throws ServiceInstanceQueryException. A failed
    // query therefore reaches the caller as an exception, not as an empty list.
    return new CuratorAction<Collection<ServiceInstance<ServiceInstanceDetail>>>() {
      protected Collection<ServiceInstance<ServiceInstanceDetail>> innerAction() throws Exception {
        // The service name is the QName's toString form, e.g. "{urn:ns}Orders" for namespace
        // "urn:ns" and local part "Orders".
        return CuratorInstance.this.serviceDiscovery.queryForInstances(qName.toString());
      }

      @Override
      protected Collection<ServiceInstance<ServiceInstanceDetail>> emptyReturn() {
        return new ArrayList<ServiceInstance<ServiceInstanceDetail>>();
      }

      @Override
      protected String errorMessage() {
        return "Failed to retrieve service instance list for " + qName.toString() + ".";
      }

      @Override
      protected void failureAction() {
        throw new ServiceInstanceQueryException(qName);
      }
    }.doAction();
  }

  /**
   * Find a list of service instances by name. If none are found, an empty list will be returned.
   *
   * @param instanceKey The encoded version of a {@link QName} object.
   * @return A list of {@link ServiceInstance}s if any were found.
   */
  public Collection<ServiceInstance<ServiceInstanceDetail>> queryForServiceInstances(final String instanceKey) {
    // instanceKey must have the same form as QName.toString, e.g. "{urn:ns}Orders", to find the
    // same entries as the QName overload.
    return new CuratorAction<Collection<ServiceInstance<ServiceInstanceDetail>>>() {
      protected Collection<ServiceInstance<ServiceInstanceDetail>> innerAction() throws Exception {
        return CuratorInstance.this.serviceDiscovery.queryForInstances(instanceKey);
      }

      @Override
      protected Collection<ServiceInstance<ServiceInstanceDetail>> emptyReturn() {
        return new ArrayList<ServiceInstance<ServiceInstanceDetail>>();
      }

      @Override
      protected String errorMessage() {
        return "Failed to retrieve service instance list for " + instanceKey + ".";
      }

      @Override
      protected void failureAction() {
        throw new ServiceInstanceQueryException("Error fetching instances for " + instanceKey);
      }
    }.doAction();
  }

    /**
     * Search through all services which have registered themselves and return their names.
     *
     * @return List of service names
     */
    public Collection<String> queryForServiceNames() {
        // As with the instance queries, failure ends in a thrown ServiceInstanceQueryException.
        return new CuratorAction<Collection<String>>() {
            @Override
            protected Collection<String> innerAction() throws Exception {
                return CuratorInstance.this.serviceDiscovery.queryForNames();
            }

            @Override
            protected Collection<String> emptyReturn() {
                return new ArrayList<String>();
            }

            @Override
            protected String errorMessage() {
                return "Failed to retrieve service instance names.";
            }

            @Override
            protected void failureAction() throws ServiceInstanceQueryException {
                throw new ServiceInstanceQueryException("Failed to retrieve service instance names.");
            }
        }.doAction();
    }

  /**
   * Register the service instance with the Service Discovery component.
   *
   * @param serviceInstance The {@link ServiceInstance} containing details on how to invoke the service.
   * @return true for success; false for failure.
   */
  public boolean registerServiceEndpoint(final ServiceInstance<ServiceInstanceDetail> serviceInstance) {
    // The payload is read before the action starts because both the success and the failure events
    // need it.
    final ServiceInstanceDetail serviceInstanceDetail = serviceInstance.getPayload();
    return new CuratorAction<Boolean>() {
      protected Boolean innerAction() throws Exception {
        // The success event fires only after registerService returns. If the event itself throws,
        // the retry loop runs registerService again.
        CuratorInstance.this.serviceDiscovery.registerService(serviceInstance);
        RegistrationEvent.successfulRegistration(serviceInstanceDetail,
            CuratorInstance.this.platform,
            CuratorInstance.this.region,
            CuratorInstance.this.zone);
        return true;
      }

      @Override
      protected Boolean emptyReturn() {
        return false;
      }

      @Override
      protected String errorMessage() {
        return "Failed to register service instance: " + serviceInstanceDetail;
      }

      @Override
      protected void failureAction() {
        // Failure publishes an event and the method returns false; no exception reaches the
        // caller.
        RegistrationEvent.failedRegistration(serviceInstanceDetail.getQName().toString());
      }
    }.doAction();
  }

  /**
   * Updates the service details in Zookeeper.
   *
   * @param serviceInstance The {@link ServiceInstance} containing details on how to invoke the service.
   * @return true for success; false for failure.
   */
  public boolean updateService(final ServiceInstance<ServiceInstanceDetail> serviceInstance) {
    final ServiceInstanceDetail serviceInstanceDetail = serviceInstance.getPayload();
    return new CuratorAction<Boolean>() {
      protected Boolean innerAction() throws Exception {
        CuratorInstance.this.serviceDiscovery.updateService(serviceInstance);
        RegistrationEvent.successfulUpdate(serviceInstanceDetail.getQName().toString());
        return true;
      }

      @Override
      protected Boolean emptyReturn() {
        return false;
      }

      @Override
      protected String errorMessage() {
        return "Failed to update service instance: " + serviceInstanceDetail;
      }

      @Override
      protected void failureAction() {
        RegistrationEvent.failedUpdate(serviceInstanceDetail.getQName().toString());
      }
    }.doAction();
  }

  /**
   * Unregister a service instance with the Service Discovery component.
   *
   * @param serviceInstance The {@link ServiceInstance} containing details on how to invoke the service.
   * @return true for success; false for failure.
   */
  public boolean unregisterService(final ServiceInstance<ServiceInstanceDetail> serviceInstance) {
    final ServiceInstanceDetail serviceInstanceDetail = serviceInstance.getPayload();
    return new CuratorAction<Boolean>() {
      protected Boolean innerAction() throws Exception {
        CuratorInstance.this.serviceDiscovery.unregisterService(serviceInstance);
        RegistrationEvent.successfulUnregistration(serviceInstanceDetail.getQName().toString());
        return true;
      }

      @Override
      protected Boolean emptyReturn() {
        return false;
      }

      @Override
      protected String errorMessage() {
        return "Failed to unregister service instance: " + serviceInstanceDetail;
      }

      @Override
      protected void failureAction() {
        RegistrationEvent.failedUnregistration(serviceInstanceDetail.getQName().toString());
      }
    }.doAction();
  }

    /**
     * Unregister all services with the Service Discovery component. Use with caution!
     *
     * @return true for success; false for failure.
     */
    public boolean unregisterAllServices() {
        // A failure part-way through retries the whole pass from the start. Instances already
        // removed are no longer listed, and if retries run out some services stay unregistered
        // while others remain.
        return new CuratorAction<Boolean>() {
            protected Boolean innerAction() throws Exception {
                // loop through all service names, and get each instance of the service for that name
                for (String name : serviceDiscovery.queryForNames()) {
                    Collection<ServiceInstance<ServiceInstanceDetail>> serviceInstances =
                            serviceDiscovery.queryForInstances(name);

                    // can then loop through each instance for that name, and unregister
                    for (ServiceInstance<ServiceInstanceDetail> serviceInstance : serviceInstances) {
                        CuratorInstance.this.serviceDiscovery.unregisterService(serviceInstance);
                    }
                }

                RegistrationEvent.successfulUnregistrationAll();

                return true;
            }

            @Override
            protected Boolean emptyReturn() {
                return false;
            }

            @Override
            protected String errorMessage() {
                return "Failed to unregister all service instances.";
            }

            @Override
            protected void failureAction() {
                RegistrationEvent.failedUnregisterAll();
            }
        }.doAction();
    }

  /**
   * Deletes a permanent ServiceInstance and ServiceInstanceDetail.
   * @param serviceInstanceDetailId The ID of the service instance detail to delete.
   * @return true for success; false for failure.
   */
  public boolean deletePermanentServiceInstance(final String serviceInstanceDetailId) {
    // Every instance of every name is scanned for a payload id match, and only the first match is
    // deleted. If no id matches, innerAction returns normally, so there is no retry: the failure
    // event fires and false is returned.
    return new CuratorAction<Boolean>() {
      @Override
      protected Boolean innerAction() throws Exception {
        for (String name : serviceDiscovery.queryForNames()) {
          Collection<ServiceInstance<ServiceInstanceDetail>> namedInstances = serviceDiscovery
              .queryForInstances(name);
          for (ServiceInstance<ServiceInstanceDetail> serviceInstance : namedInstances) {
            if (serviceInstance.getPayload().getId().equals(serviceInstanceDetailId)) {
              LOGGER.info("Found service instance to be deleted: {}",serviceInstance);
              // Built by hand and must match the discovery base path, e.g.
              // "/api/enablement/{urn:ns}Orders/abc123".
              String deletePath = BaseProperties.PATH + "/" + serviceInstance.getName() + "/"
                  + serviceInstance.getId();
              // If this delete throws, for example because the node is already gone, the exception
              // goes through doAction's retry loop. It ends in failureAction and false.
              curatorFramework.delete().forPath(deletePath);
              // Dropped from this process's discovery too, which would re-register it on reconnect.
              serviceDiscovery.unregisterService(serviceInstance);
              LOGGER.info("Service at path '{}' has been deleted.", deletePath);
              RegistrationEvent.successfulUnregistration(serviceInstance.getName());
              return true;
            }
          }
        }
        LOGGER.error(this.errorMessage());
        this.failureAction();
        return this.emptyReturn();
      }

      @Override
      protected Boolean emptyReturn() {
        return false;
      }

      @Override
      protected String errorMessage() {
        return "Error deleting permanent service instance with ID: " + serviceInstanceDetailId;
      }

      @Override
      protected void failureAction() {
        RegistrationEvent.failedUnregistration(serviceInstanceDetailId);
      }
    }.doAction();
  }

  /**
   * Deletes a permanent ServiceInstance and ServiceInstanceDetail.
   * @param serviceInstanceDetail The detail of the service instance to delete.
   * @param serviceInstanceId The ID of the service instance to delete.
   * @return true for success; false for failure.
   */
  public boolean deletePermanentServiceInstance(final ServiceInstanceDetail serviceInstanceDetail,
      final String serviceInstanceId) {
    return new CuratorAction<Boolean>() {

      @Override
      protected Boolean innerAction() throws Exception {
        // A null id logs the error, publishes the failure event and returns false without touching
        // ZooKeeper.
        if (serviceInstanceId != null) {
          LOGGER.info("Found service instance detail to be deleted: {}",serviceInstanceDetail);
          String deletePath = BaseProperties.PATH + "/" + serviceInstanceDetail.getQName().toString() + "/"
              + serviceInstanceId;
          curatorFramework.delete().forPath(deletePath);
          serviceDiscovery.unregisterService(ServiceInstance.<ServiceInstanceDetail>builder()
              .name(serviceInstanceDetail.getQName().toString()).id(serviceInstanceId).build());
          LOGGER.info("Service at path '{}' has been deleted.", deletePath);
          RegistrationEvent.successfulUnregistration(serviceInstanceDetail.getQName().toString());
          return true;
        }
        LOGGER.error(this.errorMessage());
        this.failureAction();
        return this.emptyReturn();
      }

      @Override
      protected Boolean emptyReturn() {
        return false;
      }

      @Override
      protected String errorMessage() {
        return "Error deleting permanent service instance: " + serviceInstanceDetail;
      }

      @Override
      protected void failureAction() {
        RegistrationEvent.failedUnregistration(serviceInstanceDetail.getQName().toString());
      }
    }.doAction();

  }

  /**
   * Sets the current connection state for this Curator instance.
   *
   * @param state The new connection state.
   */
  public void setConnectionState(final ConnectionState state) {
    // Public, so code outside the listener can also change what isAvailable reports.
    this.connectionState = state;
  }

  /**
   * A listener for monitoring the connection state of the CuratorFramework object attached to this wrapped instance.
   */
  private class ConnectionStatusListener implements ConnectionStateListener {

    @Override
    public void stateChanged(final CuratorFramework curatorFramework, final ConnectionState connectionState) {
      // The state is stored before the event is published, so anything reacting to the event
      // already sees the new isAvailable value.
      CuratorInstance.this.setConnectionState(connectionState);
      switch (connectionState) {
        case SUSPENDED:
          ConnectionEvent.suspended(CuratorInstance.this.connectionString,
              curatorFramework.getZookeeperClient().getCurrentConnectionString());
          break;
        case CONNECTED:
          ConnectionEvent.connected(CuratorInstance.this.connectionString,
              curatorFramework.getZookeeperClient().getCurrentConnectionString());
          break;
        case RECONNECTED:
          ConnectionEvent.reconnect(CuratorInstance.this.connectionString,
              curatorFramework.getZookeeperClient().getCurrentConnectionString());
          break;
        case LOST:
          ConnectionEvent.lost(CuratorInstance.this.connectionString,
              curatorFramework.getZookeeperClient().getCurrentConnectionString());
          break;
        case READ_ONLY:
          ConnectionEvent.readOnly(CuratorInstance.this.connectionString,
              curatorFramework.getZookeeperClient().getCurrentConnectionString());
          break;
        default:
          // Any state not listed above throws inside Curator's listener callback.
          throw new UnsupportedOperationException("The state change to '" + connectionState + "' was not supported!");
      }
    }
  }

  /**
   * Runs innerAction under the client's retry policy. Each retry re-runs the whole innerAction,
   * including any events it publishes.
   */
  private abstract class CuratorAction<T> {
    public T doAction() {
      // A fresh loop per call, so retry counts never carry over between operations.
      RetryLoop retryLoop = CuratorInstance.this.curatorFramework.getZookeeperClient().newRetryLoop();
      while (retryLoop.shouldContinue()) {
        try {
          T toReturn = this.innerAction();
          retryLoop.markComplete();
          return toReturn;
        } catch (Exception e) {
          try {
            // A retryable exception sleeps per the policy and loops again. A non-retryable one, or
            // one after the last retry, is rethrown here.
            retryLoop.takeException(e);
          } catch (Exception retryFailure) {
            LOGGER.error("Exhausted curator retries for task. " + this.errorMessage(), retryFailure);
            // Marking the loop complete ends the while loop, so control falls through to
            // failureAction.
            retryLoop.markComplete();
          }
        }
      }
      // Reached only after a failure. failureAction may throw instead of letting emptyReturn be
      // returned.
      this.failureAction();
      return this.emptyReturn();
    }

    /**
     * A no-op by default; the subclasses above publish failure events or throw.
     */
    protected void failureAction() {

    }

    protected abstract T innerAction() throws Exception;

    protected abstract T emptyReturn();

    protected abstract String errorMessage();

  }
}
