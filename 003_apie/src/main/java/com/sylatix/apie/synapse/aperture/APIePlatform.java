package com.sylatix.apie.synapse.aperture;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.sylatix.apie.synapse.aperture.serializers.PlatformDeserializer;
import com.sylatix.apie.synapse.aperture.serializers.PlatformSerializer;

/**
 * Represents a deployment of the API platform.
 * <p/>
 * Multiple instances of this class may be initialised with the same name but will be considered equal.
 * <p/>
 * Currently available platforms are hard coded public static members.
 * Applications should transition to using the public static members.
 * <p/>
 * See: {@link #getName()}
 */
@JsonSerialize(using = PlatformSerializer.class)
@JsonDeserialize(using = PlatformDeserializer.class)
public class APIePlatform {

    /**
     * Names are stored upper case, so an instance built elsewhere with the same name equals these
     * constants. getValue returns these exact instances.
     */
    public static final APIePlatform                LOCAL    = new APIePlatform("LOCAL");
    public static final APIePlatform                DEV      = new APIePlatform("DEV");
    public static final APIePlatform                DEV_DTL  = new APIePlatform("DEV_DTL");
    public static final APIePlatform                STAGE    = new APIePlatform("STAGE");
    public static final APIePlatform                PERF     = new APIePlatform("PERF");
    public static final APIePlatform                ITF      = new APIePlatform("ITF");
    public static final APIePlatform                MTF      = new APIePlatform("MTF");
    public static final APIePlatform                PROD     = new APIePlatform("PROD");

    /**
     * getValue searches only this array. A constant left out of it is never returned by lookup,
     * and isKnownPlatform is false for its name.
     */
    public static final APIePlatform[]              ALL_KNOWN_PLATFORMS = new APIePlatform[]{LOCAL, DEV, DEV_DTL, STAGE, PERF, ITF, MTF, PROD};

    private final String name;

    /**
     * Creates a new platform using the specified value as it's name.
     *
     * @param platformName Name of the platform
     */
    public APIePlatform(final String platformName) {
        // We allow externally defined enums but they won't be guaranteed to be consistent with FQDNs.
        if (platformName == null) {
            throw new IllegalArgumentException("Platform name cannot be null.");
        }

        // Upper-casing is what makes equals, hashCode and getValue case insensitive; new
        // APIePlatform("dev") equals DEV. SynapseDNS lower-cases names again when it builds
        // property keys.
        this.name = platformName.toUpperCase(/* Important! */);
    }

    /**
     * Java enum compatibility
     *
     * @return Returns the name of this platform.
     * @deprecated User {@link #getName()} instead.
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
     * Checks whether the given platform is a known platform value. <i>!!IMPORTANT!!</i> This check is case insensitive.
     * </p>
     *
     * @param platformName Name of the platform to validate. May be {@code null}.
     * @return Returns {@code true} if the platform is a known platform. Returns {@code false} otherwise.
     */
    public static boolean isKnownPlatform(final String platformName) {
        return getValue(platformName) != null;
    }

    /**
     * Java enum compatibility
     *
     * @param platformName Name of the platform we want.
     * @return Returns the known platform with the given name, or {@code null} if there is none.
     * @deprecated Use {@link #getValue(String)} instead.
     */
    @Deprecated
    public static APIePlatform valueOf(final String platformName) {
        return getValue(platformName);
    }

    /**
     * <p>
     * Gets the platform associated with the given platformName. <i>!!IMPORTANT!!</i> This search is case insensitive and any excess whitespace will be trimmed.
     * </p>
     *
     * @param platformName Name of the platform to retrieve. May be {@code null}.
     * @return Returns the associated {@link APIePlatform} instance if it is a known platform. Returns {@code null} otherwise.
     */
    public static APIePlatform getValue(final String platformName) {
        if (platformName != null) {
            // Input is upper-cased and then trimmed, so " dev " matches DEV. The constructor does
            // not trim, so new APIePlatform(" dev ") does not equal DEV.
            final String trimmedString = platformName.toUpperCase().trim();

            for (final APIePlatform platform : ALL_KNOWN_PLATFORMS) {
                if (platform.getName().equals(trimmedString)) {
                    return platform;
                }
            }
        }

        return null;
    }

    @Override
    public String toString() {
        return "APIePlatform{" + "name='" + name + '\'' + '}';
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof APIePlatform)) {
            return false;
        }

        final APIePlatform that = (APIePlatform) o;

        // Equality depends on the name alone, which matches hashCode.
        return name != null ? name.equals(that.name) : that.name == null;

    }

    @Override
    public int hashCode() {
        // Equal names give equal hashes, so a separately built instance finds the same hash-map
        // entry as the constant.
        return name != null ? name.hashCode() : 0;
    }


}
