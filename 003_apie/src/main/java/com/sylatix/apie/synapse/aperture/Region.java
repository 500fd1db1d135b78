package com.sylatix.apie.synapse.aperture;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.sylatix.apie.synapse.aperture.serializers.RegionDeserializer;
import com.sylatix.apie.synapse.aperture.serializers.RegionSerializer;

/**
 * Represents a physical datacenter region.
 * <p/>
 * Multiple instances of this class may be initialised with the same name but will be considered equal.
 * <p/>
 * Currently available regions are hard coded public static members.
 * Applications should transition to using the public static members.
 * <p/>
 * See: {@link #getName()}
 */
@JsonSerialize(using = RegionSerializer.class)
@JsonDeserialize(using = RegionDeserializer.class)
public class Region {

    /**
     * Names are stored upper case, so an instance built elsewhere with the same name equals these
     * constants. getValue returns these exact instances.
     */
    public static final Region                      LOCAL = new Region("LOCAL");
    public static final Region                      US    = new Region("US");
    public static final Region                      EU    = new Region("EU");
    public static final Region                      APAC  = new Region("APAC");

    /**
     * getValue searches only this array. A region not listed here is never returned by lookup, and
     * isKnownRegion is false for it.
     */
    public static final Region[]                    ALL_KNOWN_REGIONS = new Region[]{LOCAL, US, EU, APAC};

    private final String name;

    /**
     * Creates a new region using the specified value as it's name.
     *
     * @param regionName Name to use as this regions name.
     */
    public Region(final String regionName) {
        if (regionName == null) {
            throw new IllegalArgumentException("Region name cannot be null.");
        }

        // Upper-casing makes equals, hashCode and getValue case insensitive; new Region("eu")
        // equals EU.
        this.name = regionName.toUpperCase(/* Important! */);
    }

    /**
     * Java enum compatibility
     *
     * @return Returns the name of this region.
     * @deprecated Use {@link #getName()} instead.
     */
    @Deprecated
    public String name() {
        return this.name;
    }

    public String getName() {
        return this.name;
    }

    /**
     * <p>
     * Checks whether the given region is a known region value. <i>!!IMPORTANT!!</i> This check is case insensitive.
     * </p>
     *
     * @param regionName Name of the region to validate. May be {@code null}.
     * @return Returns {@code true} if the region is a known region. Returns {@code false} otherwise.
     */
    public static boolean isKnownRegion(final String regionName) {
        return getValue(regionName) != null;
    }

    /**
     * Java enum compatibility
     *
     * @param regionName Name of the region we want.
     * @return Returns the known region with the given name, or {@code null} if there is none.
     * @deprecated Use {@link #getValue(String)} instead.
     */
    @Deprecated
    public static Region valueOf(final String regionName) {
        return getValue(regionName);
    }

    /**
     * <p>
     * Gets the region associated with the given regionName. <i>!!IMPORTANT!!</i> This search is case insensitive and any excess whitespace will be trimmed.
     * </p>
     *
     * @param regionName Name of the region to retrieve. May be {@code null}.
     * @return Returns the associated {@link Region} instance if it is a known region. Returns {@code null} otherwise.
     */
    public static Region getValue(final String regionName) {
        if (regionName != null) {
            // Input is upper-cased and then trimmed, so " us " matches US. The constructor does
            // not trim, so new Region(" us ") does not equal US.
            final String trimmedString = regionName.toUpperCase().trim();

            for (final Region region : ALL_KNOWN_REGIONS) {
                if (region.getName().equals(trimmedString)) {
                    return region;
                }
            }
        }

        return null;
    }

    @Override
    public String toString() {
        return "Region{" + "name='" + this.name + '\'' + '}';
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Region)) {
            return false;
        }

        final Region that = (Region) o;

        // Equality depends on the name alone, which matches hashCode.
        return this.name != null ? this.name.equals(that.name) : that.name == null;

    }

    @Override
    public int hashCode() {
        // Equal names give equal hashes, so separately built instances and constants share
        // hash-map entries.
        return this.name != null ? this.name.hashCode() : 0;
    }


}
