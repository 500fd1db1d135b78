/*
 * Contract for a store of service instance details: registering, looking up, updating and removing
 * instances, plus reporting the backing servers and whether the store is connected. Three
 * operations keep a deprecated form next to a newer one. register returns one detail, while
 * registerService returns a list of RegistrationDetail entries, each with a platform, region, zone
 * and registered flag. isRegistered gives way to getRegistrationDetails, and findServices taking a
 * detail gives way to the QName lookup.
 */
package com.sylatix.apie.synapse.aperture.repository;

import com.sylatix.apie.synapse.aperture.APIePlatform;
import com.sylatix.apie.synapse.aperture.detail.ServiceInstanceDetail;
import com.sylatix.apie.synapse.aperture.repository.registration.RegistrationDetail;

import java.util.Collection;
import java.util.List;

import javax.xml.namespace.QName;

public interface ServiceRepository {
    @Deprecated
    ServiceInstanceDetail register(ServiceInstanceDetail serviceInstance, Boolean registerServiceInZk);

    /**
     * Newer counterpart of register; the boolean is passed through unchanged, and its meaning is
     * left to implementations.
     */
    List<RegistrationDetail> registerService(ServiceInstanceDetail serviceInstanceDetail, Boolean registerServiceInZk);

    @Deprecated
    boolean isRegistered(ServiceInstanceDetail serviceInstance);

    List<RegistrationDetail> getRegistrationDetails(ServiceInstanceDetail serviceInstance);

    boolean unregister(ServiceInstanceDetail serviceInstance);

    boolean unregisterAll();

    boolean update(ServiceInstanceDetail serviceInstance);

    Collection<ServiceInstanceDetail> getAllServices();

    Collection<ServiceInstanceDetail> getAllServices(APIePlatform platform);

    @Deprecated
    Collection<ServiceInstanceDetail> findServices(ServiceInstanceDetail serviceId);

    /**
     * Looks up instances by qualified name instead of by a detail object.
     */
    Collection<ServiceInstanceDetail> findServices(QName serviceQName);

    String findServiceInstanceId(QName serviceQName);

    ServiceInstanceDetail findService(ServiceInstanceDetail serviceDetail);

    ServiceInstanceDetail findServiceById(String serviceId);

    Collection<String> getServers();

    boolean isConnected();
}
