/*
 * Holds the description of one service instance, such as its identity, address, tags, endpoint
 * ports, platform, region, zone and versions. Every value lives in one key-to-value map, and that
 * map's keys double as the JSON property names Jackson uses through the annotated getters and
 * setters. Setting a zone is checked against the zones SynapseDNS lists for the current platform
 * and region, and setting a region re-runs that check. The add methods create their collection on
 * first use and afterwards change the stored collection in place.
 */
package com.sylatix.apie.synapse.aperture.detail;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.sylatix.apie.synapse.aperture.APIePlatform;
import com.sylatix.apie.synapse.aperture.EndpointPort;
import com.sylatix.apie.synapse.aperture.Protocol;
import com.sylatix.apie.synapse.aperture.Region;
import com.sylatix.apie.synapse.aperture.SynapseDNS;
import com.sylatix.apie.synapse.aperture.Zone;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

/**
 * Serialization writes platform, region and zone first, in that order. When such JSON is read
 * back, setZone therefore runs after platform and region are set and can validate the zone.
 */
@JsonPropertyOrder({
        "synapse.service.instance.platform",
        "synapse.service.instance.region",
        "synapse.service.instance.zone"
})
public class ServiceInstanceDetail {

    // Each key is both the map key in details and the JSON property name of the matching getter
    // and setter.
    private static final String ID_KEY = "synapse.service.instance.id";
    private static final String NAMESPACE_KEY = "synapse.service.instance.namespace";
    private static final String NAME_KEY = "synapse.service.instance.name";
    private static final String VERSION_KEY = "synapse.service.instance.version";
    private static final String DESCRIPTION_KEY = "synapse.service.instance.description";
    private static final String ADDRESS_KEY = "synapse.service.instance.address";
    private static final String TAGS_KEY = "synapse.service.instance.tags";
    private static final String ENDPOINT_PORTS_KEY = "synapse.service.instance.endpoint.ports";
    private static final String PLATFORM_KEY = "synapse.service.instance.platform";
    private static final String REGION_KEY = "synapse.service.instance.region";
    private static final String ZONE_KEY = "synapse.service.instance.zone";
    private static final String HEALTH_URI_KEY = "synapse.service.instance.health.uri";
    private static final String SECURITY_ZONE_KEY = "synapse.service.instance.security.zone";
    private static final String SERVING_REGIONS_KEY = "synapse.service.instance.serving.regions";
    private static final String SYNAPSE_VERSIONS_KEY = "synapse.service.instance.component.versions";
    private static final String HOST_ENVIRONMENT_KEY = "synapse.service.instance.host.environment";

    // A key that is absent makes its getter return null. Equality, hashing and toMap are all based
    // on this map.
    private final Map<String, Object> details = new HashMap<>();

    public ServiceInstanceDetail() {
    }

    // Copies entries straight into the map, so zone validation is skipped. Collection values such
    // as tags or ports are the same objects in both instances, so an add on one is seen by the
    // other.
    public ServiceInstanceDetail(ServiceInstanceDetail instanceDetail) {
        for (Map.Entry<String, Object> entry : instanceDetail.toMap().entrySet()) {
            this.setDetail(entry.getKey(), entry.getValue());
        }
    }

    // Only setRegion and setZone remove a key when given null. This method stores a null value as
    // a present key.
    private void setDetail(String key, Object value) {
        details.put(key, value);
    }

    private void unsetDetail(String key) {
        details.remove(key);
    }

    private Object getDetail(String key) {
        return details.get(key);
    }

    // Each getter casts whatever is stored under its key. A value of another type, for example one
    // placed through the copy constructor, fails with ClassCastException here.
    @JsonGetter(ID_KEY)
    public String getId() {
        return (String) getDetail(ID_KEY);
    }

    @JsonGetter(NAMESPACE_KEY)
    public String getNamespace() {
        return (String) getDetail(NAMESPACE_KEY);
    }

    @JsonGetter(NAME_KEY)
    public String getName() {
        return (String) getDetail(NAME_KEY);
    }

    @JsonGetter(VERSION_KEY)
    public String getVersion() {
        return (String) getDetail(VERSION_KEY);
    }

    @JsonGetter(DESCRIPTION_KEY)
    public String getDescription() {
        return (String) getDetail(DESCRIPTION_KEY);
    }

    @JsonGetter(ADDRESS_KEY)
    public String getAddress() {
        return (String) getDetail(ADDRESS_KEY);
    }

    @JsonGetter(TAGS_KEY)
    public Set<String> getTags() {
        // Returns the stored set itself, not a copy, so changes to it change this instance.
        return (Set<String>) getDetail(TAGS_KEY);
    }

    @JsonGetter(SECURITY_ZONE_KEY)
    public String getSecurityZone() {
        return (String) getDetail(SECURITY_ZONE_KEY);
    }

    @JsonGetter(ENDPOINT_PORTS_KEY)
    public Set<EndpointPort> getEndpointPorts() {
        return (Set<EndpointPort>) getDetail(ENDPOINT_PORTS_KEY);
    }

    @JsonGetter(PLATFORM_KEY)
    public APIePlatform getPlatform() {
        return (APIePlatform) getDetail(PLATFORM_KEY);
    }

    @JsonGetter(REGION_KEY)
    public Region getRegion() {
        return (Region) getDetail(REGION_KEY);
    }

    @JsonGetter(ZONE_KEY)
    public Zone getZone() {
        return (Zone) getDetail(ZONE_KEY);
    }

    @JsonGetter(HEALTH_URI_KEY)
    public String getHealthUri() {
        return (String) getDetail(HEALTH_URI_KEY);
    }

    @JsonGetter(SERVING_REGIONS_KEY)
    public Set<Region> getServingRegions() {
        return (Set<Region>) getDetail(SERVING_REGIONS_KEY);
    }

    @JsonGetter(HOST_ENVIRONMENT_KEY)
    public String getHostEnvironment() {
        return (String) getDetail(HOST_ENVIRONMENT_KEY);
    }

    @JsonGetter(SYNAPSE_VERSIONS_KEY)
    public Map<String, String> getSynapseVersions() {
        return (Map<String, String>) getDetail(SYNAPSE_VERSIONS_KEY);
    }

    @JsonSetter(ID_KEY)
    public void setId(String id) {
        this.setDetail(ID_KEY, id);
    }

    @JsonSetter(NAMESPACE_KEY)
    public void setNamespace(String namespace) {
        this.setDetail(NAMESPACE_KEY, namespace);
    }

    @JsonSetter(NAME_KEY)
    public void setName(String name) {
        this.setDetail(NAME_KEY, name);
    }

    @JsonSetter(VERSION_KEY)
    public void setVersion(String version) {
        this.setDetail(VERSION_KEY, version);
    }

    @JsonSetter(DESCRIPTION_KEY)
    public void setDescription(String description) {
        this.setDetail(DESCRIPTION_KEY, description);
    }

    @JsonSetter(ADDRESS_KEY)
    public void setAddress(String address) {
        this.setDetail(ADDRESS_KEY, address);
    }

    @JsonSetter(TAGS_KEY)
    public void setTags(Set<String> tags) {
        this.setDetail(TAGS_KEY, tags);
    }

    // The first call creates a HashSet. Later calls add to the stored set, which may be a set the
    // caller passed to setTags.
    public void addTag(String tag) {
        if (details.containsKey(TAGS_KEY)) {
            getTags().add(tag);
        } else {
            Set<String> tags = new HashSet<>();
            tags.add(tag);
            setTags(tags);
        }
    }

    @JsonSetter(SECURITY_ZONE_KEY)
    public void setSecurityZone(String securityZone) {
        this.setDetail(SECURITY_ZONE_KEY, securityZone);
    }

    @JsonSetter(ENDPOINT_PORTS_KEY)
    public void setEndpointPorts(Set<EndpointPort> endpointPorts) {
        this.setDetail(ENDPOINT_PORTS_KEY, endpointPorts);
    }

    // Wraps the pair in a new EndpointPort and adds it to the set like the overload below.
    // Duplicates are dropped only as far as EndpointPort equality says.
    public void addEndpointPort(Protocol protocol, int port) {
        this.addEndpointPort(new EndpointPort(protocol, port));
    }

    public void addEndpointPort(EndpointPort endpointPort) {
        if (details.containsKey(ENDPOINT_PORTS_KEY)) {
            getEndpointPorts().add(endpointPort);
        } else {
            Set<EndpointPort> endpointPorts = new HashSet<>();
            endpointPorts.add(endpointPort);
            setEndpointPorts(endpointPorts);
        }
    }

    @JsonSetter(PLATFORM_KEY)
    public void setPlatform(APIePlatform platform) {
        this.setDetail(PLATFORM_KEY, platform);
    }

    // With a zone already present, the region is stored first and then setZone re-checks that zone
    // against the new region. If the check fails, IllegalArgumentException is thrown, but the new
    // region stays stored and the old zone is kept.
    @JsonSetter(REGION_KEY)
    public void setRegion(Region region) {
        if (region == null) {
            this.unsetDetail(REGION_KEY);
        } else {
            Zone zone = this.getZone();
            if (zone != null) {
                this.setDetail(REGION_KEY, region);
                this.setZone(zone);
            } else {
                this.setDetail(REGION_KEY, region);
            }
        }
    }

    // Validation only happens when both platform and region are set; otherwise any zone is
    // accepted. A later setPlatform does not re-check the stored zone.
    @JsonSetter(ZONE_KEY)
    public void setZone(Zone zone) {
        if (zone == null) {
            this.unsetDetail(ZONE_KEY);
        } else {
            APIePlatform platform = this.getPlatform();
            Region region = this.getRegion();
            if (platform != null && region != null) {
                // Membership uses Zone equality against the list SynapseDNS returns for this
                // platform and region.
                List<Zone> zones = SynapseDNS.getInstance().getZoneList(platform, region);
                if (!zones.contains(zone)) {
                    throw new IllegalArgumentException("Zone {" + zone + "} does not exist for region {" + region + "} and platform {" + platform + "}");
                }
                this.setDetail(ZONE_KEY, zone);
            } else {
                this.setDetail(ZONE_KEY, zone);
            }
        }
    }

    @JsonSetter(HEALTH_URI_KEY)
    public void setHealthUri(String healthUri) {
        this.setDetail(HEALTH_URI_KEY, healthUri);
    }

    @JsonSetter(SERVING_REGIONS_KEY)
    public void setServingRegions(Set<Region> servingRegions) {
        this.setDetail(SERVING_REGIONS_KEY, servingRegions);
    }

    // Same lazy creation as addTag, using a HashSet of regions.
    public void addServingRegion(Region region) {
        if (details.containsKey(SERVING_REGIONS_KEY)) {
            getServingRegions().add(region);
        } else {
            Set<Region> regions = new HashSet<>();
            regions.add(region);
            setServingRegions(regions);
        }
    }

    @JsonSetter(HOST_ENVIRONMENT_KEY)
    public void setHostEnvironment(String hostEnvironment) {
        this.setDetail(HOST_ENVIRONMENT_KEY, hostEnvironment);
    }

    @JsonSetter(SYNAPSE_VERSIONS_KEY)
    public void setSynapseVersions(Map<String, String> synapseVersions) {
        this.setDetail(SYNAPSE_VERSIONS_KEY, synapseVersions);
    }

    // put replaces the version of a component that is already present, so each component keeps one
    // version.
    public void addSynapseVersion(String component, String version) {
        if (details.containsKey(SYNAPSE_VERSIONS_KEY)) {
            getSynapseVersions().put(component, version);
        } else {
            Map<String, String> synapseVersions = new HashMap<>();
            synapseVersions.put(component, version);
            this.setSynapseVersions(synapseVersions);
        }
    }

    // Absent keys print as "null". The lines follow the order below, not JSON order.
    @Override
    public String toString() {
        return "ServiceInstanceDetail: {" +
                "\n\t" + ID_KEY + ": " + getId() +
                "\n\t" + NAMESPACE_KEY + ": " + getNamespace() +
                "\n\t" + NAME_KEY + ": " + getName() +
                "\n\t" + VERSION_KEY + ": " + getVersion() +
                "\n\t" + DESCRIPTION_KEY + ": " + getDescription() +
                "\n\t" + ADDRESS_KEY + ": " + getAddress() +
                "\n\t" + TAGS_KEY + ": " + getTags() +
                "\n\t" + SECURITY_ZONE_KEY + ": " + getSecurityZone() +
                "\n\t" + ENDPOINT_PORTS_KEY + ": " + getEndpointPorts() +
                "\n\t" + PLATFORM_KEY + ": " + getPlatform() +
                "\n\t" + REGION_KEY + ": " + getRegion() +
                "\n\t" + ZONE_KEY + ": " + getZone() +
                "\n\t" + HEALTH_URI_KEY + ": " + getHealthUri() +
                "\n\t" + SERVING_REGIONS_KEY + ": " + getServingRegions() +
                "\n\t" + SYNAPSE_VERSIONS_KEY + ": " + getSynapseVersions() +
                "\n\t" + HOST_ENVIRONMENT_KEY + ": " + getHostEnvironment() +
                "\n}";
    }

    // The outer map is a new copy, so adding or removing keys in it does not affect this instance.
    // The collection values inside are still shared.
    public Map<String, Object> toMap() {
        return new HashMap<>(this.details);
    }

    // Excluded from JSON because it is derived. A null namespace becomes the empty namespace URI,
    // while a null name makes the QName constructor throw IllegalArgumentException.
    @JsonIgnore
    public QName getQName() {
        return new QName(getNamespace(), getName());
    }

    // Two details are equal when their maps hold equal entries. The getClass check means a
    // subclass instance never equals a base instance.
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (getClass() != o.getClass()) return false;
        ServiceInstanceDetail that = (ServiceInstanceDetail) o;
        return details.equals(that.details);
    }

    // Matches equals. Changing a stored collection in place changes the hash, so instances kept in
    // hash-based sets or maps can no longer be found.
    @Override
    public int hashCode() {
        return details.hashCode();
    }
}
