/*
 * Holds fifteen string settings for building a TLS context. They are the protocol, the key and
 * trust manager names, the type, provider, location, password and label of both the keystore and
 * the truststore, and the keystore's server and client aliases. Data flows one way: setters fill
 * the mutable Builder, build() hands the Builder to the private constructor, which copies every
 * field, and readers then use the getters. builder(copyFrom) seeds a Builder with another config's
 * values, so a caller can change a few settings and keep the rest.
 */
package com.sylatix.apie.synapse.nucleus.ssl;

/**
 * The SSL settings of one Security Zone, built by SynapseSslPropertyLoader. Immutable; a Builder
 * can start as a copy of another config.
 */
public final class SynapseSslConfig {
    /**
     * Any field may be null: neither the Builder nor build() validates, trims or defaults a value.
     */
    private final String protocol;
    private final String keyManager;
    private final String trustManager;
    private final String keystoreType;
    private final String keystoreProvider;
    private final String keystoreLocation;
    private final String keystorePassword;
    private final String keystoreLabel;
    /**
     * Two aliases let one keystore present one entry when acting as a server and another when
     * acting as a client.
     */
    private final String keystoreServerAlias;
    private final String keystoreClientAlias;
    private final String truststoreType;
    private final String truststoreProvider;
    private final String truststoreLocation;
    private final String truststorePassword;
    private final String truststoreLabel;

    /**
     * Copies field by field, so setter calls made on the Builder after build() never change a
     * config already built.
     */
    private SynapseSslConfig(Builder builder) {
        this.protocol = builder.protocol;
        this.keyManager = builder.keyManager;
        this.trustManager = builder.trustManager;
        this.keystoreType = builder.keystoreType;
        this.keystoreProvider = builder.keystoreProvider;
        this.keystoreLocation = builder.keystoreLocation;
        this.keystorePassword = builder.keystorePassword;
        this.keystoreLabel = builder.keystoreLabel;
        this.keystoreServerAlias = builder.keystoreServerAlias;
        this.keystoreClientAlias = builder.keystoreClientAlias;
        this.truststoreType = builder.truststoreType;
        this.truststoreProvider = builder.truststoreProvider;
        this.truststoreLocation = builder.truststoreLocation;
        this.truststorePassword = builder.truststorePassword;
        this.truststoreLabel = builder.truststoreLabel;
    }

    /**
     * Every field of the new Builder starts null.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Copies all fifteen fields, both passwords included. For example,
     * builder(base).keystoreClientAlias("ec").build() keeps base's location, type and password and
     * changes only the client alias. A null copyFrom throws NullPointerException on the first
     * read.
     */
    public static Builder builder(SynapseSslConfig copyFrom) {
        Builder builder = new Builder();
        builder.protocol = copyFrom.protocol;
        builder.keyManager = copyFrom.keyManager;
        builder.trustManager = copyFrom.trustManager;
        builder.keystoreType = copyFrom.keystoreType;
        builder.keystoreProvider = copyFrom.keystoreProvider;
        builder.keystoreLocation = copyFrom.keystoreLocation;
        builder.keystorePassword = copyFrom.keystorePassword;
        builder.keystoreLabel = copyFrom.keystoreLabel;
        builder.keystoreServerAlias = copyFrom.keystoreServerAlias;
        builder.keystoreClientAlias = copyFrom.keystoreClientAlias;
        builder.truststoreType = copyFrom.truststoreType;
        builder.truststoreProvider = copyFrom.truststoreProvider;
        builder.truststoreLocation = copyFrom.truststoreLocation;
        builder.truststorePassword = copyFrom.truststorePassword;
        builder.truststoreLabel = copyFrom.truststoreLabel;
        return builder;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getKeyManager() {
        return keyManager;
    }

    public String getTrustManager() {
        return trustManager;
    }

    public String getKeystoreType() {
        return keystoreType;
    }

    public String getKeystoreProvider() {
        return keystoreProvider;
    }

    public String getKeystoreLocation() {
        return keystoreLocation;
    }

    public String getKeystorePassword() {
        return keystorePassword;
    }

    public String getKeystoreLabel() {
        return keystoreLabel;
    }

    public String getKeystoreServerAlias() {
        return keystoreServerAlias;
    }

    public String getKeystoreClientAlias() {
        return keystoreClientAlias;
    }

    public String getTruststoreType() {
        return truststoreType;
    }

    public String getTruststoreProvider() {
        return truststoreProvider;
    }

    public String getTruststoreLocation() {
        return truststoreLocation;
    }

    public String getTruststorePassword() {
        return truststorePassword;
    }

    public String getTruststoreLabel() {
        return truststoreLabel;
    }

    /**
     * Logged at INFO, so passwords are left out.
     */
    @Override
    public String toString() {
        // Nulls print as the word null. The fields appear in declaration order, with the two
        // passwords skipped.
        return "SynapseSslConfig{protocol=" + protocol + ", keyManager=" + keyManager + ", trustManager=" + trustManager
            + ", keystoreType=" + keystoreType + ", keystoreProvider=" + keystoreProvider + ", keystoreLocation=" + keystoreLocation
            + ", keystoreLabel=" + keystoreLabel + ", keystoreServerAlias=" + keystoreServerAlias + ", keystoreClientAlias=" + keystoreClientAlias
            + ", truststoreType=" + truststoreType + ", truststoreProvider=" + truststoreProvider + ", truststoreLocation=" + truststoreLocation
            + ", truststoreLabel=" + truststoreLabel + "}";
    }

    /**
     * Mutable and unsynchronized, so one Builder belongs to one thread. Each setter returns this
     * for chaining, and passing null clears a value that was copied from another config.
     */
    public static final class Builder {
        private String protocol;
        private String keyManager;
        private String trustManager;
        private String keystoreType;
        private String keystoreProvider;
        private String keystoreLocation;
        private String keystorePassword;
        private String keystoreLabel;
        private String keystoreServerAlias;
        private String keystoreClientAlias;
        private String truststoreType;
        private String truststoreProvider;
        private String truststoreLocation;
        private String truststorePassword;
        private String truststoreLabel;

        /**
         * Private, so Builders come only from the two static builder methods.
         */
        private Builder() {
        }

        public Builder protocol(String protocol) {
            this.protocol = protocol;
            return this;
        }

        public Builder keyManager(String keyManager) {
            this.keyManager = keyManager;
            return this;
        }

        public Builder trustManager(String trustManager) {
            this.trustManager = trustManager;
            return this;
        }

        public Builder keystoreType(String keystoreType) {
            this.keystoreType = keystoreType;
            return this;
        }

        public Builder keystoreProvider(String keystoreProvider) {
            this.keystoreProvider = keystoreProvider;
            return this;
        }

        public Builder keystoreLocation(String keystoreLocation) {
            this.keystoreLocation = keystoreLocation;
            return this;
        }

        public Builder keystorePassword(String keystorePassword) {
            this.keystorePassword = keystorePassword;
            return this;
        }

        public Builder keystoreLabel(String keystoreLabel) {
            this.keystoreLabel = keystoreLabel;
            return this;
        }

        public Builder keystoreServerAlias(String keystoreServerAlias) {
            this.keystoreServerAlias = keystoreServerAlias;
            return this;
        }

        public Builder keystoreClientAlias(String keystoreClientAlias) {
            this.keystoreClientAlias = keystoreClientAlias;
            return this;
        }

        public Builder truststoreType(String truststoreType) {
            this.truststoreType = truststoreType;
            return this;
        }

        public Builder truststoreProvider(String truststoreProvider) {
            this.truststoreProvider = truststoreProvider;
            return this;
        }

        public Builder truststoreLocation(String truststoreLocation) {
            this.truststoreLocation = truststoreLocation;
            return this;
        }

        public Builder truststorePassword(String truststorePassword) {
            this.truststorePassword = truststorePassword;
            return this;
        }

        public Builder truststoreLabel(String truststoreLabel) {
            this.truststoreLabel = truststoreLabel;
            return this;
        }

        /**
         * Builds a new object on each call. The Builder keeps its values, so two calls give
         * distinct configs with the same getter results.
         */
        public SynapseSslConfig build() {
            return new SynapseSslConfig(this);
        }
    }
}
