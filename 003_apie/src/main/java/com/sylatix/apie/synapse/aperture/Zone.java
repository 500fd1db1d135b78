package com.sylatix.apie.synapse.aperture;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.sylatix.apie.synapse.aperture.serializers.ZoneDeserializer;
import com.sylatix.apie.synapse.aperture.serializers.ZoneSerializer;

/**
 * Represents the zone within a {@link Region}
 * <p/>
 * Multiple instances of this class may be initialised with the same name but will be considered equal.
 * <p/>
 * Currently available zones are hard coded public static members.
 * Applications should transition to using the public static members.
 * <p/>
 * See: {@link #getName()}
 */
@JsonSerialize(using = ZoneSerializer.class)
@JsonDeserialize(using = ZoneDeserializer.class)
public class Zone {

    /**
     * Names are stored upper case, so an instance built elsewhere with the same name equals these
     * constants. getValue returns these exact instances.
     */
    public static final Zone                        LOCAL = new Zone("LOCAL");
    public static final Zone                        KSC   = new Zone("KSC");
    public static final Zone                        STL   = new Zone("STL");
    public static final Zone                        BEL   = new Zone("BEL");

    /**
     * getValue searches only this array. A zone not listed here is never returned by lookup, and
     * isKnownZone is false for it.
     */
    public static final Zone[]                      ALL_KNOWN_ZONES = new Zone[]{LOCAL, KSC, STL, BEL};

    private final String name;

    /**
     * Creates a new zone using the specified value as its name.
     *
     * @param zoneName Name to use as name for this zone.
     */
    public Zone(final String zoneName) {
        // We allow externally defined enums but they won't be guaranteed to be consistent with FQDNs.
        if (zoneName == null) {
            throw new IllegalArgumentException("Zone name cannot be null.");
        }

        // Upper-casing makes equals, hashCode and getValue case insensitive; new Zone("ksc")
        // equals KSC.
        this.name = zoneName.toUpperCase(/* Important! */);
    }

    /**
     * Java enum compatibility
     *
     * @return Returns the name of this zone.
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
     * Checks whether the given zone is a known zone value. <i>!!IMPORTANT!!</i> This check is case insensitive.
     * </p>
     *
     * @param zoneName Name of the zone to validate. May be {@code null}.
     * @return Returns {@code true} if the zone is a known zone. Returns {@code false} otherwise.
     */
    public static boolean isKnownZone(final String zoneName) {
        return getValue(zoneName) != null;
    }

    /**
     * Java enum compatibility
     *
     * @param zoneName Name of the zone we want.
     * @return Returns the known zone with the given name, or {@code null} if there is none.
     * @deprecated Use {@link #getValue(String)} instead.
     */
    @Deprecated
    public static Zone valueOf(final String zoneName) {
        return getValue(zoneName);
    }

    /**
     * <p>
     * Gets the zone associated with the given zoneName. <i>!!IMPORTANT!!</i> This search is case insensitive and any excess whitespace will be trimmed.
     * </p>
     *
     * @param zoneName Name of the zone to retrieve. May be {@code null}.
     * @return Returns the associated {@link Zone} instance if it is a known zone. Returns {@code null} otherwise.
     */
    public static Zone getValue(final String zoneName) {
        if (zoneName != null) {
            // Input is upper-cased and then trimmed, so " stl " matches STL. The constructor does
            // not trim, so new Zone(" stl ") does not equal STL.
            final String trimmedString = zoneName.toUpperCase().trim();

            for (final Zone zone : ALL_KNOWN_ZONES) {
                if (zone.getName().equals(trimmedString)) {
                    return zone;
                }
            }
        }

        return null;
    }

    @Override
    public String toString() {
        return "Zone{" + "name='" + name + '\'' + '}';
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Zone)) {
            return false;
        }

        final Zone that = (Zone) o;

        // Equality depends on the name alone, which matches hashCode.
        return name != null ? name.equals(that.name) : that.name == null;

    }

    @Override
    public int hashCode() {
        // Equal names give equal hashes, so separately built instances and constants share
        // hash-map entries.
        return name != null ? name.hashCode() : 0;
    }
}
