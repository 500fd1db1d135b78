/*
 * Holds the outcome of registering a service instance at one platform, region and zone. The three
 * location fields are fixed at construction. The registered flag and the attached instance detail
 * can still be changed afterwards through their setters.
 */
package com.sylatix.apie.synapse.aperture.repository.registration;

import com.sylatix.apie.synapse.aperture.APIePlatform;
import com.sylatix.apie.synapse.aperture.Region;
import com.sylatix.apie.synapse.aperture.Zone;
import com.sylatix.apie.synapse.aperture.detail.ServiceInstanceDetail;

public final class RegistrationDetail {
    private final APIePlatform platform;
    private final Region region;
    private final Zone zone;
    /**
     * The only location-related state that can change after construction, through setRegistered.
     */
    private boolean registered;
    /**
     * Unset until setServiceInstanceDetail is called, so the getter returns null before then.
     */
    private ServiceInstanceDetail serviceInstanceDetail;

    public RegistrationDetail(APIePlatform platform, Region region, Zone zone, boolean registered) {
        this.platform = platform;
        this.region = region;
        this.zone = zone;
        this.registered = registered;
    }

    public APIePlatform getPlatform() {
        return platform;
    }

    public Region getRegion() {
        return region;
    }

    public Zone getZone() {
        return zone;
    }

    public boolean isRegistered() {
        return registered;
    }

    public void setRegistered(boolean registered) {
        this.registered = registered;
    }

    public ServiceInstanceDetail getServiceInstanceDetail() {
        return serviceInstanceDetail;
    }

    public void setServiceInstanceDetail(ServiceInstanceDetail serviceInstanceDetail) {
        // Stores a new object built by the ServiceInstanceDetail copy constructor rather than the
        // argument itself; the getter returns that stored object.
        this.serviceInstanceDetail = new ServiceInstanceDetail(serviceInstanceDetail);
    }

    @Override
    public String toString() {
        // The instance detail is left out; only the location fields and the registered flag
        // appear.
        return "RegistrationDetail{" +
                "platform=" + platform +
                ", region=" + region +
                ", zone=" + zone +
                ", registered=" + registered +
                '}';
    }
}
