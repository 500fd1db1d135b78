/*
 * Holds one load-balanced endpoint: its host, port, location labels, a tag set, a liveness flag
 * and a dynamic weight. RoundRobinRule reads isAlive to skip dead servers.
 * ResponseTimeWeightedRule's weight task writes dynamicWeight, and its choose reads it back from
 * the same objects. equals and hashCode rest on hostname, port, security zone and tags. compareTo
 * uses hostname, tags and port.
 */
package com.sylatix.apie.synapse.equilibrium.loadbalancers;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

public class Server implements Comparable<Server>, Serializable {

    /**
     * Starts true in every constructor, and only setAliveFlag changes it; RoundRobinRule passes
     * over a server while it is false.
     */
    private boolean isAliveFlag;
    private String hostname;
    private int port;
    /**
     * Starts at 0.0, so until weights are computed the total weight is zero and
     * ResponseTimeWeightedRule picks by round robin instead.
     */
    private Double dynamicWeight;
    private String platform;
    private String region;
    private String zone;
    private String securityZone;
    private String hostEnvironment;
    /**
     * The constructor copies the given tags into this set, and getTags hands out this same set, so
     * changes made through it alter equals and hashCode.
     */
    private final Set<String> tags = new HashSet<>();

    public Server(String hostname, int port, String platform, String region, String zone, String securityZone) {
        // Delegates with an empty host environment and no tags.
        this(hostname, port, platform, region, zone, securityZone, "");
    }

    public Server(String hostname, int port, String platform, String region, String zone, String securityZone, String hostEnvironment) {
        this(hostname, port, platform, region, zone, securityZone, hostEnvironment, new HashSet<>());
    }

    public Server(String hostname, int port, String platform, String region, String zone, String securityZone, String hostEnvironment, Set<String> tags) {
        this.isAliveFlag = true;
        this.hostname = hostname;
        this.port = port;
        this.platform = platform;
        this.region = region;
        this.zone = zone;
        this.dynamicWeight = 0.0;
        this.securityZone = securityZone;
        this.hostEnvironment = hostEnvironment;
        // A null tag set leaves the server with no tags instead of failing.
        if(tags != null) {
            this.tags.addAll(tags);
        }
    }

    public void setAliveFlag(boolean isAliveFlag) {
        this.isAliveFlag = isAliveFlag;
    }

    public boolean isAlive() {
        return this.isAliveFlag;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getSecurityZone() {
        return securityZone;
    }

    public void setSecurityZone(String securityZone) {
        this.securityZone = securityZone;
    }

    public String getHostEnvironment() {
        return this.hostEnvironment;
    }

    public void setHostEnvironment(String hostEnvironment) {
        this.hostEnvironment = hostEnvironment;
    }

    public Double getDynamicWeight() {
        return dynamicWeight;
    }

    public void setDynamicWeight(Double dynamicWeight) {
        this.dynamicWeight = dynamicWeight;
    }

    public String getPlatform() {
        return this.platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getRegion() {
        return this.region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    /**
     * Returns the live set, not a copy; changing it while the server sits in a HashSet or HashMap
     * changes its hash and can hide it from lookups.
     */
    public Set<String> getTags() {
        return this.tags;
    }

    public void addTag(String tag) {
        this.tags.add(tag);
    }

    public void removeTag(String tag) {
        this.tags.remove(tag);
    }

    public String getZone() {
        return this.zone;
    }

    public void setZone(String zone) {
        this.zone = zone;
    }

    @Override
    public String toString() {
        return "Server{" +
                "isAliveFlag=" + isAliveFlag +
                ", hostname='" + hostname + '\'' +
                ", port=" + port +
                ", dynamicWeight=" + dynamicWeight +
                ", platform='" + platform + '\'' +
                ", region='" + region + '\'' +
                ", zone='" + zone + '\'' +
                ", securityZone='" + securityZone + '\'' +
                ", hostEnvironment='" + hostEnvironment + '\'' +
                ", tags='" + tags + '\'' +
                '}';
    }

    /**
     * Equal when hostname, port, security zone and tag contents match. Liveness, weight, platform,
     * region, zone and host environment are ignored, so two instances differing only in those
     * count as the same already-tried server.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Server server = (Server) o;

        if(port != server.port) {
            return false;
        }
        if (securityZone != null ? !securityZone.equals(server.securityZone) : server.securityZone != null) {
            return false;
        }
        // Mutual containsAll compares tags as sets, so {a, b} matches {b, a} whatever Set
        // implementation each side holds.
        if (!tags.containsAll(server.tags) || !server.tags.containsAll(this.tags)) {
            return false;
        }

        return hostname.equals(server.hostname);
    }

    /**
     * Combines the same four fields equals compares, and Set.hashCode sums element hashes, so
     * servers that are equal also hash alike.
     */
    @Override
    public int hashCode() {
        int result = hostname.hashCode();
        result = 31 * result + port;
        result = 31 * result + (securityZone != null ? securityZone.hashCode() : 0);
        result = 31 * result + tags.hashCode();
        return result;
    }

    /**
     * Orders by hostname, then by tags, then by port; security zone takes no part here. Example:
     * two servers on host a with no tags and ports 80 and 8080 fall through to the port step and
     * sort as 80 then 8080.
     */
    @Override
    public int compareTo(final Server other) {
        final int hostnameResult = this.getHostname().compareTo(other.getHostname());
        if (hostnameResult != 0) {
            return hostnameResult;
        }

        // The smaller tag set comes first, so one missing items of the other sorts before it. Sets
        // of one size are ordered by their sorted tags.
        if (this.tags.size() != other.tags.size()) {
            return Integer.compare(this.tags.size(), other.tags.size());
        }
        // Both sets are copied into TreeSets so tags are compared in natural order; the sizes
        // already match here, so the other iterator never runs out.
        final Iterator<String> otherTags = new TreeSet<>(other.tags).iterator();
        for (String tag : new TreeSet<>(this.tags)) {
            final int tagResult = tag.compareTo(otherTags.next());
            if (tagResult != 0) {
                return tagResult;
            }
        }

        return Integer.compare(this.getPort(), other.getPort());
    }
}
