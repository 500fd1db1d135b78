/*
 * Builds named SSL configurations from the flat property map of SynapseProperties and keeps them
 * in a map keyed by upper-cased zone name. The constructor and reloadSslConfigs both run
 * initSslConfigs. That method first builds a default config from the base SSL property names,
 * filling gaps with JVM or constant defaults. It then groups every other property under the SSL
 * prefix by the first segment after the prefix. Each group becomes a config that starts from the
 * default and overrides only the keys present. Lookups for an unknown zone return the default
 * config.
 */
package com.sylatix.apie.synapse.nucleus.ssl;

import com.sylatix.apie.synapse.nucleus.constant.PropertyNames;
import com.sylatix.apie.synapse.nucleus.constant.SslConstants;
import com.sylatix.apie.synapse.nucleus.properties.SynapseProperties;
import com.sylatix.apie.synapse.nucleus.util.StringUtils;

import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SynapseSslPropertyLoader {
    private static final Logger LOGGER = LoggerFactory.getLogger(SynapseSslPropertyLoader.class);
    private static final SynapseProperties PROPERTIES = SynapseProperties.INSTANCE;
    /**
     * PROPERTIES is declared above this line, so static initialization sets it first; the
     * constructor reads it through initSslConfigs, and reversing the two declarations would leave
     * it null during that call.
     */
    public static final SynapseSslPropertyLoader INSTANCE = new SynapseSslPropertyLoader();

    /**
     * Keys are always upper-case; the default config sits under the upper-cased DEFAULT_SSL_NAME,
     * next to one entry per custom zone.
     */
    private final Map<String, SynapseSslConfig> sslConfigs;

    private SynapseSslPropertyLoader() {
        sslConfigs = new HashMap<>();
        initSslConfigs();
    }

    /**
     * Returns the live map itself, so a caller's changes affect later lookups.
     */
    public Map<String, SynapseSslConfig> getSslConfigs() {
        return sslConfigs;
    }

    /**
     * Names are upper-cased before lookup, so "zonea" and "ZONEA" hit the same entry. A miss, or a
     * stored null, falls back through getDefaultSslConfig, which relies on initSslConfigs having
     * stored the default entry.
     */
    public SynapseSslConfig getSslConfig(String configName) {
        String upperCaseName = StringUtils.toUpperCase(configName);
        SynapseSslConfig sslConfig = sslConfigs.get(upperCaseName);

        if (sslConfig == null) {
            LOGGER.warn("No SSL configuration found for Security Zone '{}'. Returning default configuration.", upperCaseName);
            return getDefaultSslConfig();
        }

        return sslConfig;
    }

    /**
     * Replaces any config already stored under the same upper-cased name.
     */
    public void addSslConfig(String configName, SynapseSslConfig config) {
        if (StringUtils.isEmpty(configName)) {
            throw new IllegalArgumentException("The config name cannot be null or empty.");
        }
        sslConfigs.put(configName.toUpperCase(), config);
    }

    public SynapseSslConfig getDefaultSslConfig() {
        return getSslConfig(SslConstants.DEFAULT_SSL_NAME);
    }

    /**
     * Clearing also drops entries added through addSslConfig; only what the current properties
     * describe comes back.
     */
    public void reloadSslConfigs() {
        LOGGER.info("Clearing {} SSL Configurations and reloading.", sslConfigs.size());
        sslConfigs.clear();
        initSslConfigs();
    }

    private void initSslConfigs() {
        Map<String, String> allProperties = PROPERTIES.getProperties();
        Map<String, Map<String, String>> customSslParameters = new HashMap<>();
        // Full names of the default properties. They serve twice: they keep default keys out of
        // the custom groups, and they are the match list for custom suffixes in
        // createCustomConfig.
        List<String> defaultSslParameters = Arrays.asList(PropertyNames.SYNAPSE_SSL_PARAMETERS);

        // The default must be built before the custom configs, because each custom builder is
        // seeded from it.
        SynapseSslConfig defaultConfig = constructDefaultConfig(allProperties);
        addSslConfig(SslConstants.DEFAULT_SSL_NAME, defaultConfig);

        for (Map.Entry<String, String> entry : allProperties.entrySet()) {
            String key = entry.getKey();
            // Example: "synapse.ssl.zonea.keystore.location" is not a default name, so it is
            // grouped under zone "ZONEA".
            if (key.startsWith(PropertyNames.SSL_PROPERTY_PREFIX) && !defaultSslParameters.contains(key)) {
                addCustomParameters(entry, customSslParameters);
            }
        }

        addCustomConfigs(defaultConfig, customSslParameters, defaultSslParameters);
        LOGGER.info("Finished populating {} SSL configurations.", getSslConfigs().size());
    }

    /**
     * The full original key is stored, not the shortened one; createCustomConfig strips the prefix
     * again and drops the zone segment to find the suffix.
     */
    private void addCustomParameters(Map.Entry<String, String> entry, Map<String, Map<String, String>> customSslParameters) {
        String key = entry.getKey();
        String shortenedProperty = stripPrefix(key);
        String[] split = shortenedProperty.split("\\.");

        // At least a zone and one more segment are needed. String.split drops trailing empty
        // parts, so a key ending in "zonea." splits to one element and is ignored.
        if (split.length > 1) {
            String customZoneName = split[0].toUpperCase();
            if (customSslParameters.containsKey(customZoneName)) {
                customSslParameters.get(customZoneName).put(key, entry.getValue());
            } else {
                Map<String, String> newPropertyMap = new HashMap<>();
                newPropertyMap.put(key, entry.getValue());
                customSslParameters.put(customZoneName, newPropertyMap);
            }
        } else {
            LOGGER.warn("Ignoring unknown ssl property '{}'.", key);
        }
    }

    /**
     * Protocol, managers, store types and providers fall back to defaults when absent. Locations,
     * passwords, labels and aliases stay null.
     */
    private SynapseSslConfig constructDefaultConfig(Map<String, String> allProperties) {
        LOGGER.info("Building default SSL config.");
        return SynapseSslConfig.builder()
            .protocol(getValueOrDefault(allProperties, PropertyNames.SYNAPSE_SSL_PROTOCOL, getDefaultProtocol()))
            .keyManager(getValueOrDefault(allProperties, PropertyNames.SYNAPSE_SSL_KEYMANAGER, getDefaultKeyManager()))
            .trustManager(getValueOrDefault(allProperties, PropertyNames.SYNAPSE_SSL_TRUSTMANAGER, getDefaultTrustManager()))
            .keystoreType(getValueOrDefault(allProperties, PropertyNames.SYNAPSE_SSL_KEYSTORE_TYPE, getDefaultKeystoreType()))
            .keystoreProvider(getValueOrDefault(allProperties, PropertyNames.SYNAPSE_SSL_KEYSTORE_PROVIDER, getDefaultKeystoreProvider()))
            .keystoreLocation(allProperties.get(PropertyNames.SYNAPSE_SSL_KEYSTORE_LOCATION))
            .keystorePassword(allProperties.get(PropertyNames.SYNAPSE_SSL_KEYSTORE_PASSWORD))
            .keystoreLabel(allProperties.get(PropertyNames.SYNAPSE_SSL_KEYSTORE_CRYPTOVAULT_LABEL))
            .keystoreServerAlias(allProperties.get(PropertyNames.SYNAPSE_SSL_KEYSTORE_SERVER_ALIAS))
            .keystoreClientAlias(allProperties.get(PropertyNames.SYNAPSE_SSL_KEYSTORE_CLIENT_ALIAS))
            .truststoreType(getValueOrDefault(allProperties, PropertyNames.SYNAPSE_SSL_TRUSTSTORE_TYPE, getDefaultTruststoreType()))
            .truststoreProvider(getValueOrDefault(allProperties, PropertyNames.SYNAPSE_SSL_TRUSTSTORE_PROVIDER, getDefaultTruststoreProvider()))
            .truststoreLocation(allProperties.get(PropertyNames.SYNAPSE_SSL_TRUSTSTORE_LOCATION))
            .truststorePassword(allProperties.get(PropertyNames.SYNAPSE_SSL_TRUSTSTORE_PASSWORD))
            .truststoreLabel(allProperties.get(PropertyNames.SYNAPSE_SSL_TRUSTSTORE_CRYPTOVAULT_LABEL))
            .build();
    }

    /**
     * Only a missing key or a null value uses the default; an empty string is returned as is.
     */
    private String getValueOrDefault(Map<String, String> allProperties, String propertyName, String defaultValue) {
        String value = allProperties.get(propertyName);
        return value != null ? value : defaultValue;
    }

    private void addCustomConfigs(SynapseSslConfig defaultConfig, Map<String, Map<String, String>> customProperties, List<String> defaultSslParameters) {
        for (Map.Entry<String, Map<String, String>> configTypeEntry : customProperties.entrySet()) {
            addCustomConfig(defaultConfig, defaultSslParameters, configTypeEntry);
        }
    }

    /**
     * The zone key is already upper-cased by addCustomParameters, so it is put directly rather
     * than through addSslConfig.
     */
    private void addCustomConfig(SynapseSslConfig defaultConfig, List<String> defaultSslParameters, Map.Entry<String, Map<String, String>> configTypeEntry) {
        String configTypeKey = configTypeEntry.getKey();
        LOGGER.info("Building custom SSL config for Security Zone '{}'.", configTypeKey);
        SynapseSslConfig.Builder builder = SynapseSslConfig.builder(defaultConfig);
        createCustomConfig(defaultSslParameters, configTypeEntry, builder);

        sslConfigs.put(configTypeKey, builder.build());
    }

    private void createCustomConfig(List<String> defaultSslParameters, Map.Entry<String, Map<String, String>> configTypeEntry, SynapseSslConfig.Builder builder) {
        // Password and label are alternatives for the same store. The first of either seen in this
        // zone clears the other value inherited from the default; a second one does not. Example:
        // a zone that sets only keystore.password gets keystoreLabel null, while one that sets
        // both password and label keeps both.
        boolean newKeystorePassword = false;
        boolean newTruststorePassword = false;

        for (Map.Entry<String, String> propertyEntry : configTypeEntry.getValue().entrySet()) {
            String propertyKey = propertyEntry.getKey();
            // Example: "synapse.ssl.zonea.truststore.type" in zone "ZONEA" becomes
            // "truststore.type": the zone segment is removed whatever its case.
            String propertySuffix = stripPrefix(propertyKey).split("\\.", 2)[1];
            String value = propertyEntry.getValue();

            // getPropertyMatch returns the full default name whose suffix matches, or "" when none
            // does, so the switch never sees null. An unmatched suffix reaches the default branch.
            switch (getPropertyMatch(propertySuffix, defaultSslParameters)) {
                case PropertyNames.SYNAPSE_SSL_PROTOCOL:
                    builder.protocol(value != null ? value : getDefaultProtocol());
                    break;
                case PropertyNames.SYNAPSE_SSL_KEYMANAGER:
                    builder.keyManager(value != null ? value : getDefaultKeyManager());
                    break;

                case PropertyNames.SYNAPSE_SSL_TRUSTMANAGER:
                    builder.trustManager(value != null ? value : getDefaultTrustManager());
                    break;

                case PropertyNames.SYNAPSE_SSL_KEYSTORE_TYPE:
                    builder.keystoreType(value != null ? value : getDefaultKeystoreType());
                    break;

                case PropertyNames.SYNAPSE_SSL_KEYSTORE_PROVIDER:
                    builder.keystoreProvider(value != null ? value : getDefaultKeystoreProvider());
                    break;

                case PropertyNames.SYNAPSE_SSL_KEYSTORE_LOCATION:
                    builder.keystoreLocation(value);
                    break;

                case PropertyNames.SYNAPSE_SSL_KEYSTORE_SERVER_ALIAS:
                    builder.keystoreServerAlias(value);
                    break;

                case PropertyNames.SYNAPSE_SSL_KEYSTORE_CLIENT_ALIAS:
                    builder.keystoreClientAlias(value);
                    break;

                case PropertyNames.SYNAPSE_SSL_TRUSTSTORE_TYPE:
                    builder.truststoreType(value != null ? value : getDefaultTruststoreType());
                    break;

                case PropertyNames.SYNAPSE_SSL_TRUSTSTORE_PROVIDER:
                    builder.truststoreProvider(value != null ? value : getDefaultTruststoreProvider());
                    break;

                case PropertyNames.SYNAPSE_SSL_TRUSTSTORE_LOCATION:
                    builder.truststoreLocation(value);
                    break;

                // Passwords, labels, locations and aliases take the value as given, with no
                // fallback, since the default config has none of its own to fall back to.
                case PropertyNames.SYNAPSE_SSL_KEYSTORE_PASSWORD:
                    if (!newKeystorePassword) {
                        builder.keystoreLabel(null);
                        newKeystorePassword = true;
                    }
                    builder.keystorePassword(value);
                    break;

                case PropertyNames.SYNAPSE_SSL_KEYSTORE_CRYPTOVAULT_LABEL:
                    if (!newKeystorePassword) {
                        builder.keystorePassword(null);
                        newKeystorePassword = true;
                    }
                    builder.keystoreLabel(value);
                    break;

                case PropertyNames.SYNAPSE_SSL_TRUSTSTORE_PASSWORD:
                    if (!newTruststorePassword) {
                        builder.truststoreLabel(null);
                        newTruststorePassword = true;
                    }
                    builder.truststorePassword(value);
                    break;

                case PropertyNames.SYNAPSE_SSL_TRUSTSTORE_CRYPTOVAULT_LABEL:
                    if (!newTruststorePassword) {
                        builder.truststorePassword(null);
                        newTruststorePassword = true;
                    }
                    builder.truststoreLabel(value);
                    break;

                default:
                    LOGGER.warn("Unknown property '{}'.", propertyKey);
            }
        }
    }

    private String stripPrefix(String propertyName) {
        return propertyName.replace(PropertyNames.SSL_PROPERTY_PREFIX, "");
    }

    /**
     * Linear search; the first name whose prefix-stripped form equals the suffix wins. Example:
     * suffix "keystore.type" matches the full keystore type property name.
     */
    private String getPropertyMatch(String propertySuffix, List<String> propertiesToMatch) {
        for (String property : propertiesToMatch) {
            if (propertySuffix.equals(stripPrefix(property))) {
                return property;
            }
        }
        return "";
    }

    //region Defaults
    protected String getDefaultProtocol() {
        // Fallbacks used when a property is missing. Manager algorithms and store types come from
        // the JVM's configured defaults through KeyManagerFactory, TrustManagerFactory and
        // KeyStore; protocol and provider come from SslConstants.
        return SslConstants.DEFAULT_PROTOCOL;
    }

    protected String getDefaultKeyManager() {
        return KeyManagerFactory.getDefaultAlgorithm();
    }

    protected String getDefaultTrustManager() {
        return TrustManagerFactory.getDefaultAlgorithm();
    }

    protected String getDefaultKeystoreType() {
        return KeyStore.getDefaultType();
    }

    protected String getDefaultKeystoreProvider() {
        return SslConstants.DEFAULT_PROVIDER;
    }

    protected String getDefaultTruststoreType() {
        return KeyStore.getDefaultType();
    }

    protected String getDefaultTruststoreProvider() {
        return SslConstants.DEFAULT_PROVIDER;
    }
    //endregion
}
