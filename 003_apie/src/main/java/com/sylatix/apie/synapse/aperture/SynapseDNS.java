package com.sylatix.apie.synapse.aperture;

import com.sylatix.apie.synapse.aperture.exception.DNSInitializationException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton holding the loaded FQDN properties, keyed as "platform.region.zone" in lower case,
 * e.g. "dev.us.ksc".
 */
public final class SynapseDNS {

    private static final Logger LOGGER = LoggerFactory.getLogger(SynapseDNS.class);

    private static final String FQDN_FILE_VAR = "synapse.fqdn";
    /**
     * Built eagerly when the class loads. An exception from init surfaces as
     * ExceptionInInitializerError on first use of the class.
     */
    private static final SynapseDNS INSTANCE = new SynapseDNS();

    private final Map<String, String> fqdns;

    /**
     * Singleton private constructor. Initialises from specified or default conf file.
     */
    private SynapseDNS() {
        // The map must exist before init fills it.
        this.fqdns = new HashMap<>();
        init();
    }

    private void init() {

        Properties fqdnProperties = new Properties();

        InputStream inStream;
        // The synapse.fqdn system property takes precedence over the classpath resource. A missing
        // file at that path fails rather than falling back to the resource.
        if (System.getProperties().containsKey(FQDN_FILE_VAR)) {
            String filePath = System.getProperty(FQDN_FILE_VAR);

            try {
                inStream = new FileInputStream(filePath);
            } catch (FileNotFoundException e) {
                LOGGER.error("File '" + filePath + "' could not be found.");
                throw new DNSInitializationException("No file found at the given path: " + filePath, e);
            }
        } else {
            inStream = getClass().getClassLoader().getResourceAsStream("fqdn.properties");
        }

        try {
            fqdnProperties.load(inStream);
            // Keys are copied as written. Lookups always use lower-case keys, so upper-case keys
            // in the file are never found.
            for (String name : fqdnProperties.stringPropertyNames()) {
                fqdns.put(name, fqdnProperties.getProperty(name));
            }
        } catch (IOException e) {
            LOGGER.error("Could not initialise FQDN properties.");
            throw new DNSInitializationException("Exception while loading the FQDN properties.", e);
        } finally {
            // The stream is closed whether or not loading succeeded. A failure to close is only
            // logged.
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                    LOGGER.error("Could not close FQDN properties.", e);
                }
            }
        }

    }

    /**
     * Singleton instance getter.
     *
     * @return Returns a {@link SynapseDNS} object representing the contents of the loaded FQDN properties.
     */
    public static SynapseDNS getInstance() {
        return INSTANCE;
    }

    /**
     * <p>
     * Retrieves the FQDN of the API repository based on the given platform and region.
     * </p>
     *
     * <p>
     * This method assumes that only one zone exists. If multiple zones are found for a given Platform/Region combination then an {@link IllegalArgumentException} is thrown.
     * </p>
     *
     * @param apiePlatform {@link APIePlatform} object to get the FQDN of. May not be {@code null}.
     * @param apieRegion   {@link Region} object to get the FQDN of. May not be {@code null}.
     * @return Returns a {@link String} containing the FQDN of the API repository for the given platform and region, or {@code null} if no zone is available.
     * @throws IllegalArgumentException Thrown if there are multiple Zones found for the given Platform/Region combination.
     */
    public String getFQDN(final APIePlatform apiePlatform, final Region apieRegion) {
        return getFQDN(apiePlatform, apieRegion, null);
    }

    /**
     * Retrieves the FQDN of the API repository based on the given Platform, Region and Zone.
     *
     * @param apiePlatform {@link APIePlatform} object to get the FQDN of. May not be {@code null}.
     * @param apieRegion   {@link Region} object to get the FQDN of. May not be {@code null}.
     * @param apieZone     {@link Zone} object to get the FQDN of. If {@code null} is given then this method performs a lookup on the only zone for the given Platform/Region combination. If multiple
     *                     zones are found for the given combination, an exception is thrown.
     * @return Returns a {@link String} containing the FQDN of the API repository for the given Platform, Region and Zone values, or {@code null} if none is found.
     * @throws IllegalArgumentException Thrown if Zone is {@code null} and there is more than one Zone for the given Platform/Region combination.
     */
    public String getFQDN(final APIePlatform apiePlatform, final Region apieRegion, final Zone apieZone) {
        final String fqdnName;

        if (apieZone == null) {
            List<Zone> zonelist = getZoneList(apiePlatform, apieRegion);

            if (zonelist.size() == 1) {
                // Key example: DEV, US and a single zone KSC give "dev.us.ksc".
                fqdnName = (apiePlatform.getName() + '.' + apieRegion.getName() + '.' + zonelist.get(0).getName()).toLowerCase();
            } else if (zonelist.size() > 1) {
                String message = "Select APIePlatform [" + apiePlatform.getName() + "] and Region [" + apieRegion.getName() + "] has multiple zones: " + zonelist;
                LOGGER.error(message);
                throw new IllegalArgumentException(message);
            } else {
                // No zone for the platform and region means no FQDN. This case returns null and
                // does not throw.
                String message = "No zone found for APIePlatform [" + apiePlatform.getName() + "] and Region [" + apieRegion.getName() + ']';
                LOGGER.error(message);
                return null;
            }
        } else {
            fqdnName = (apiePlatform.getName() + '.' + apieRegion.getName() + '.' + apieZone.getName()).toLowerCase();
        }

        // Null when no property has this key.
        return getProperty(fqdnName);
    }

    /**
     * Gets a property with the given name from the loaded properties.
     *
     * @param name Name of the property whose value you are interested in.
     * @return Returns a {@link String} containing the value of the property with the given name. Returns {@code null} if there is no property with that name.
     */
    public String getProperty(final String name) {
        return fqdns.get(name);
    }

    /**
     * Gets a list of all {@link Region} objects available in the SynapseDNS instance for the given {@link APIePlatform}
     *
     * @param apiePlatform An {@link APIePlatform} representing the Platform whose regions you're interested in.
     * @return Returns a {@link List} of {@link Region} objects.
     */
    public List<Region> getRegionList(final APIePlatform apiePlatform) {

        List<Region> regionList = new ArrayList<>();

        // The prefix includes the dot, e.g. "dev.", so a platform named "de" does not match "dev."
        // keys.
        final String propPrefix = apiePlatform.getName().toLowerCase() + '.';

        for (String propertyKey : fqdns.keySet()) {

            if (propertyKey.startsWith(propPrefix)) {
                // The second dot-separated segment is the region, e.g. "dev.us.ksc" gives "us".
                // One entry is added per matching key.
                String regionName = propertyKey.split("\\.")[1];

                final Region region = Region.getValue(regionName.toUpperCase());

                if (region != null) {
                    regionList.add(region);
                } else {
                    // Unknown names become new instances, which the constructor upper-cases.
                    regionList.add(new Region(regionName));
                }
            }

        }

        return regionList;

    }

    /**
     * Gets a list of all {@link Zone} objects available inside the SynapseDNS instance for the given {@link APIePlatform} and {@link Region}
     *
     * @param apiePlatform An {@link APIePlatform} object that represents the platform whose zones you're interested in.
     * @param apieRegion   An {@link Region} object that represents the Region whose zones you're interested in.
     * @return Returns a {@link List} of {@link Zone} objects.
     */
    public List<Zone> getZoneList(final APIePlatform apiePlatform, final Region apieRegion) {

        List<Zone> zoneList = new ArrayList<>();

        // Example: DEV and US give the prefix "dev.us.".
        final String propPrefix = (apiePlatform.getName() + '.' + apieRegion.getName()).toLowerCase() + '.';

        for (String propertyKey : fqdns.keySet()) {

            if (propertyKey.startsWith(propPrefix)) {

                // The text after the prefix is the zone name, e.g. "dev.us.ksc" gives "ksc".
                String zoneName = propertyKey.replace(propPrefix, "");

                final Zone enteredZone = Zone.getValue(zoneName.toUpperCase());

                if (enteredZone != null) {
                    zoneList.add(enteredZone);
                } else {
                    // Unknown names become new instances, which the constructor upper-cases.
                    zoneList.add(new Zone(zoneName));
                }
            }

        }

        return zoneList;

    }

}
