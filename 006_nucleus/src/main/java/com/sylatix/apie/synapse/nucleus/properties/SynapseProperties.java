package com.sylatix.apie.synapse.nucleus.properties;

import com.sylatix.apie.synapse.nucleus.constant.PropertyNames;
import com.sylatix.apie.synapse.nucleus.exception.InvalidPropertyNameException;
import com.sylatix.apie.synapse.nucleus.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum SynapseProperties {
  INSTANCE;

  private static final Logger LOGGER = LoggerFactory.getLogger(SynapseProperties.class);
  /**
   * Declared after LOGGER on purpose: static fields initialise in textual order and
   * loadSynapseProperties logs, so moving this above LOGGER would hit a null logger. Files are
   * read once, at class initialisation, so later edits to them are not seen.
   */
  private static List<Properties> propertySearchList = loadSynapseProperties();

  /**
   * Checks that the requiredPropertyNames are present in the environment variables, system
   * properties or loaded properties files. This method does not allow for a default property value
   * to be set.
   *
   * @param requiredPropertyNames The synapse properties that the plugin requires to function
   * @return True if the properties are all set
   */
  public boolean requiredSynapsePropertiesAreSet(final Set<String> requiredPropertyNames) {
    boolean allRequiredPropertiesArePresent = true;
    final StringBuilder sb = new StringBuilder();
    for (final String key : requiredPropertyNames) {
      try {
        // getProperty treats empty values as unset, so a blank value counts as missing.
        if (getProperty(key) == null) {
          sb.append(key).append(' ');
          allRequiredPropertiesArePresent = false;
        }
      } catch (InvalidPropertyNameException e) {
        // An invalid name fails the check but is not added to the list of missing names in the
        // log.
        LOGGER.warn(key + " is not a synapse property", e);
        allRequiredPropertiesArePresent = false;
      }
    }
    if (!allRequiredPropertiesArePresent) {
      LOGGER.error("The following required properties are missing: {}", sb);
    }
    return allRequiredPropertiesArePresent;

  }

  /**
   * Gets all synapse properties in a map keyed by their full name. The map gives priority to
   * environment variables over properties. However, environment variable keys are converted to the
   * property naming convention in order for this priority to be achieved in a map of the same key
   * with opposing values.
   *
   * @return Map of all the synapse properties
   */
  public Map<String, String> getProperties() {
    final Map<String, String> propertyMap = new HashMap<>();

    // Environment variables take priority
    for (final Map.Entry<String, String> envEntry : System.getenv().entrySet()) {
      // Only synapse ones are added. Because the loops below skip keys already in the map, these
      // entries win.
      final String propertyName = environmentVariableToProperty(envEntry.getKey());
      if (isSynapsePropertyName(propertyName)) {
        propertyMap.put(propertyName, envEntry.getValue());
      }
    }

    // Add all synapse properties defined in the system properties
    final Properties systemProperties = System.getProperties();
    for (final String propertyName : systemProperties.stringPropertyNames()) {
      if (isSynapsePropertyName(propertyName) && !propertyMap.containsKey(propertyName)) {
        propertyMap.put(propertyName, systemProperties.getProperty(propertyName));
      }
    }

    // Finally, add in the property values that are not set through environment variables
    for (final Properties properties : propertySearchList) {
      for (final String propertyName : properties.stringPropertyNames()) {
        // Earlier entries in the search list take priority over later ones.
        if (!propertyMap.containsKey(propertyName)) {
          propertyMap.put(propertyName, properties.getProperty(propertyName));
        }
      }
    }

    return propertyMap;
  }

  /**
   * Gets a synapse property value. This checks environment variables, system properties and then
   * nucleus specific synapse properties in that order to provide the value. If the value cannot be
   * found null is returned.
   *
   * @param key
   *          The full name of the synapse property
   * @return Value of property or null if not found
   * @throws InvalidPropertyNameException
   *           When the key does not start with "synapse."
   */
  public String getProperty(final String key) {
    if (!isSynapsePropertyName(key)) {
      throw new InvalidPropertyNameException("Synapse property names must be prefixed with \"synapse.\"");
    }

    String value = System.getenv(propertyToEnvironmentVariable(key));
    // An empty environment value counts as unset and falls through to the next source. Returned
    // values are always trimmed.
    if (!StringUtils.isEmpty(value)) {
      return value.trim();
    }

    value = System.getProperty(key);
    if (!StringUtils.isEmpty(value)) {
      return value.trim();
    }

    for (final Properties properties : propertySearchList) {
      value = properties.getProperty(key);
      if (!StringUtils.isEmpty(value)) {
        return value.trim();
      }
    }
    return null;
  }

  /**
   * Returns the property with the supplied key. If the value is null uses the default value set.
   *
   * @param key
   *          The key of the property
   * @param defaultValue
   *          The default value to use if no property is set
   * @return Value of property or default
   */
  public String getProperty(final String key, final String defaultValue) {
    final String currentValue = getProperty(key);
    if (currentValue != null) {
      return currentValue.trim();
    } else {
      LOGGER.debug("No explicit value set for property {}. Using provided default of {}", key,
        defaultValue);
      // The default is stored as a system property, so later calls without a default return it.
      // defaultValue must be non-null, because trim is called on it.
      setProperty(key, defaultValue.trim());
      return defaultValue.trim();
    }
  }

  /**
   * Checks to see if the key is a synapse property defined in the environment variables, system
   * properties or loaded properties files.
   *
   * @param key
   *          Key to check
   * @return True if the property exists
   */
  public synchronized boolean containsKey(final String key) {
    // The environment variable is checked before the name rule, so any key whose converted form is
    // set counts as present. For example, "path" maps to PATH. This method returns false rather
    // than throwing for other names.
    if (!StringUtils.isEmpty(System.getenv(propertyToEnvironmentVariable(key)))) {
      return true;
    }

    if (!isSynapsePropertyName(key)) {
      return false;
    }

    // Here a key counts as present even with an empty value. The file check below and getProperty
    // both treat empty values as unset.
    if (System.getProperties().containsKey(key)) {
      return true;
    }

    for (final Properties properties : propertySearchList) {
      final String value = properties.getProperty(key);
      if (!StringUtils.isEmpty(value)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Sets a synapse property through the system properties.
   *
   * @param key
   *          Key of property
   * @param value
   *          Desired value of property
   * @return The previous value of the system property, or null if it had none.
   * @throws InvalidPropertyNameException
   *           When the key does not start with "synapse."
   */
  public String setProperty(final String key, final String value) {
    if (!isSynapsePropertyName(key)) {
      throw new InvalidPropertyNameException(
        "Property names must begin with synapse. or be contained in the list: "
          + PropertyNames.ENV_VAR_PROPERTIES);
    }
    return System.setProperty(key, value);
  }

  /**
   * Loads the synapse properties from the file named by the "synapse.properties" system property,
   * or from the classpath if that system property is not set.
   *
   * @return List of the loaded properties, empty if they could not be loaded
   */
  private static List<Properties> loadSynapseProperties() {
    final List<Properties> searchList = new LinkedList<>();
    // Only one source is used: the file named by this system property or the classpath resource,
    // never both. The list therefore holds at most one entry.
    final String runtimePropertiesFileName = System.getProperty(PropertyNames.PROPERTY_FILE_NAME);
    if (runtimePropertiesFileName != null) {
      // Live properties file supplied
      try (
        final InputStream runtimePropertiesInputStream =
          new FileInputStream(runtimePropertiesFileName)) {
        final Properties runtimeProperties = loadProperties(runtimePropertiesInputStream);
        searchList.add(runtimeProperties);
      } catch (final IOException e) {
        LOGGER.error("The supplied properties file does not exist: {}", runtimePropertiesFileName, e);
      }

    } else {
      // No runtime properties file supplied so use the one bundled with the application artifact
      try (
        final InputStream compiledPropertiesInputStream =
          SynapseProperties.class.getClassLoader().getResourceAsStream(PropertyNames.PROPERTY_FILE_NAME);) {
        // getResourceAsStream returns null when the resource is absent; the list then stays empty
        // and only the environment and system properties are consulted.
        if (compiledPropertiesInputStream != null) {
          final Properties compiledProperties = loadProperties(compiledPropertiesInputStream);
          searchList.add(compiledProperties);
        }
      } catch (final IOException e) {
        LOGGER.error("Could not load synapse.properties from classpath: ", e);
      }
    }
    return searchList;
  }

  /**
   * Loads the provided InputStream into a Properties object
   *
   * @param in
   *          InputStream to load
   */
  private static Properties loadProperties(final InputStream in) {
    Properties props = new Properties();
    try {
      props.load(in);
    } catch (final Exception e) {
      LOGGER.error("Exception reading properties from input stream: " + in.toString(), e);
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (final IOException e) {
          LOGGER.warn("Failed to close InputStream:", e);
        }
      }
    }
    // Filtering here means every Properties in the search list holds only synapse names.
    props = removeNonSynapseProperties(props);
    return props;
  }

  /**
   * Removes any property names from the supplied Properties that are not Synapse properties.
   *
   * @param properties
   *          Properties to remove non-Synapse properties from
   * @return Properties with only Synapse properties in
   */
  private static Properties removeNonSynapseProperties(final Properties properties) {
    // stringPropertyNames returns a snapshot set, so removing entries from properties inside this
    // loop does not disturb the iteration.
    for (final String key : properties.stringPropertyNames()) {
      // Check the nucleus synapse properties and the aliases
      if (!isSynapsePropertyName(key)) {
        properties.remove(key);
        LOGGER.debug("Removing property '{}' as it is not a valid synapse property.", key);
      }
    }
    return properties;
  }

  /**
   * Loads the provided properties file into the system properties
   *
   * @param propertiesFile
   *          Filesystem location of a properties file
   * @throws FileNotFoundException
   *           If the file cannot be opened
   */
  public static void loadProperties(final File propertiesFile) throws FileNotFoundException {
    // loadProperties closes this stream.
    final InputStream in = new FileInputStream(propertiesFile);
    final Properties props = loadProperties(in);
    for (final String key : props.stringPropertyNames()) {
      if (isSynapsePropertyName(key)) {
        // The values become system properties, so they override the loaded files in getProperty
        // but not environment variables.
        System.setProperty(key, props.getProperty(key));
        LOGGER.debug("Set property '{}'.", key);
      }
    }
  }

  /**
   * Checks that the string provided matches the provided regular expression.
   *
   * @param string
   *          String to check
   * @param regex
   *          Regex
   * @return True if the string matches the provided expression or {@code false} otherwise
   */
  public static boolean validateStringFormat(final String string, final String regex) {
    return Pattern.matches(regex, string);
  }

  /**
   * Validates a list of tags. Takes a comma seperated string as input
   *
   * @param tagList
   *          Comma separated string of tags
   * @return A list of tags which are not valid
   */
  public static List<String> validateTags(final String tagList) {
    final List<String> tagsList = new ArrayList<>();
    if (!StringUtils.isEmpty(tagList)) {
      // split drops trailing empty strings but keeps inner ones, and it does not trim. "A,,B"
      // yields an empty tag, and "A, B" yields " B", which fails because a space is not allowed.
      tagsList.addAll(Arrays.asList(tagList.split(",")));
    }
    return validateTags(tagsList);
  }

  /**
   * Validates a list of tags
   *
   * @param tags
   *          List of tags
   * @return A list of tags which are not valid
   */
  public static List<String> validateTags(final List<String> tags) {
    final List<String> invalidTags = new ArrayList<>();
    if (tags != null) {
      for (final String tag : tags) {
        if (!validateTag(tag)) {
          invalidTags.add(tag);
        }
      }
    }
    return invalidTags;
  }

  /**
   * Validates a single tag
   *
   * @param tag
   *          Single tag
   * @return True if the tag is valid
   */
  public static boolean validateTag(final String tag) {
    // An empty tag is rejected explicitly because the pattern's * would match it. Only upper case
    // letters, digits, '-', '.' and '_' are accepted.
    return tag != null && !tag.isEmpty()
      && validateStringFormat(tag, PropertyNames.TAG_FORMAT_REGEX);
  }

  /**
   * Validates the namespace and name for a service. Throws an IllegalStateException if the values
   * do not match the standard.
   *
   * @param namespace
   *          Namespace of the service being built
   * @param serviceName
   *          Name of the service being built
   */
  public static void validateNamespaceAndName(final String namespace, final String serviceName) {
    if (StringUtils.isEmpty(namespace) || StringUtils.isEmpty(serviceName)) {
      throw new IllegalStateException(
        "You must supply both of the following synapse properties to identify your service, or their corresponding environment variables: "
          + "\"synapse.service.name\" - the name for your service, "
          + "\"synapse.service.namespace\" - the namespace for your service.");
    }
    // Only lower case is accepted here, unlike tags. Empty values were already rejected above.
    final boolean namespaceCorrect =
      validateStringFormat(namespace, PropertyNames.NAME_FORMAT_REGEX);
    final boolean nameCorrect =
      validateStringFormat(serviceName, PropertyNames.NAME_FORMAT_REGEX);
    if (!namespaceCorrect || !nameCorrect) {
      throw new IllegalStateException("\"synapse.service.name\" and \"synapse.service.namespace\" must match the format: "
        + "^[a-z0-9\\-\\._]*$");
    }
  }

  /**
   * Determines whether the supplied propertyName starts with "synapse." or is a formal property.
   *
   * @param key
   *          Value to check
   * @return Whether the key has the synapse property prefix or is in the list of formal properties
   */
  private static boolean isSynapsePropertyName(final String key) {
    // A null key throws NullPointerException.
    return key.startsWith(PropertyNames.PROPERTY_PREFIX) || PropertyNames.ENV_VAR_PROPERTIES.contains(key);
  }

  /**
   * Converts a full property name to the style environment variable
   *
   * @param key
   *          Key to convert
   * @return Equivalent environment variable name
   */
  public static String propertyToEnvironmentVariable(final String key) {
    // For example, synapse.service.name becomes SYNAPSE_SERVICE_NAME.
    return key.replace('.', '_').toUpperCase();
  }

  /**
   * Converts an environment variable name to the style of a full property name
   *
   * @param envVar
   *          Key to convert
   * @return Equivalent property name
   */
  public static String environmentVariableToProperty(final String envVar) {
    // This is not an exact inverse of propertyToEnvironmentVariable: synapse.my_prop becomes
    // SYNAPSE_MY_PROP, which converts back to synapse.my.prop.
    return envVar.replace('_', '.').toLowerCase();
  }

}
