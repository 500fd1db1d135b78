package com.sylatix.apie.synapse.nucleus.util;

import com.sylatix.apie.synapse.nucleus.constant.PropertyNames;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton class allowing to retrieve Synapse artifacts versions.
 */
public final class SynapseVersionUtil {
	private static final Logger LOGGER = LoggerFactory.getLogger(SynapseVersionUtil.class);


	private static final String PROPERTIES_SUFFIX = ".properties";

	private static final SynapseVersionUtil INSTANCE = new SynapseVersionUtil();

	private static final String[] COMPONENTS = new String[] { "pep", "prism", "locus" };

	private SynapseVersionUtil() {
		// NOOP
	}

	/**
	 * Retrieves the singleton instance.
	 * @return unique instance of {@link SynapseVersionUtil}.
	 */
	public static SynapseVersionUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * Get the versions of the Synapse components.
	 * @return map of component identifier to version, containing only components whose version was found.
	 */
	public Map<String, String> getSynapseVersions() {
		// A new map on each call; it is empty when no component version is found.
		Map<String, String> synapseVersions = new HashMap<>();
		for(String component : COMPONENTS ) {
			String componentVersion = getComponentVersion(component);
			if(componentVersion != null) {
				synapseVersions.put(component, componentVersion);
			}
		}

		return synapseVersions;
	}

	/**
	 * Reads the version of the given component from its version properties file.
	 * @param synapseComponent component identifier
	 * @return the version, or null if it could not be read
	 */
	private String getComponentVersion(String synapseComponent) {
		String version=null;
		// An IOException is logged, not thrown, so one unreadable file does not stop the other
		// components.
		try {
			// For "pep" this loads "version/pep.properties" through the context class loader.
			version=readVersionFromFile("version/" + synapseComponent + SynapseVersionUtil.PROPERTIES_SUFFIX);
        } catch (IOException e) {
            LOGGER.error("Failed to read version from component: " + synapseComponent, e);
        }
        return version;
	}

	/**
 	 * Read the version from the given property file version entry, if no version found we return null.
     * @param filename classpath resource path of the property file
     * @return the version, or null if none found
     * @throws IOException if the file cannot be read
     */
    private String readVersionFromFile(final String filename) throws IOException {

        final Properties props = new Properties();
        try (InputStream is = Thread
                .currentThread()
                .getContextClassLoader()
                .getResourceAsStream(filename)) {
            // A missing resource yields a null stream; the result stays null and the component is
            // left out of the map.
            if (is != null) {
                props.load(is);
            } else {
            	LOGGER.debug("No file corresponding to '{}' found on classpath.", filename);
            }
        }

        String version = null;
        // Only the first key matching synapse.*.version is used; the key set has no fixed order,
        // so with several matches the chosen one is not defined.
        for(String key : props.stringPropertyNames()) {
        	if(key.startsWith(PropertyNames.PROPERTY_PREFIX) && key.endsWith(".version")) {
        		version = props.getProperty(key);
        		break;
        	}
        }
        return version;
    }

}
