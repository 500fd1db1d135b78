/*
 * Holds the string keys used to look up configuration values. Each key joins a shared prefix to a
 * dotted suffix. The class also holds those prefixes, the property file name, two name-format
 * patterns, the environment-variable keys and a grouped list of the SSL keys. Each String key is a
 * compile-time constant, so the class keeps no state and nothing needs to be called in any order.
 * MetricLevel reads APIE_PLATFORM and SynapseMetricLogger reads SYNAPSE_METRICS_ENABLED through
 * SynapseProperties.
 */
package com.sylatix.apie.synapse.nucleus.constant;

import java.util.Arrays;
import java.util.List;

/**
 * This class defines the list of platform property names recognized by the
 * synapse client.
 */
public final class PropertyNames {

	/**
	 * The private constructor keeps the class from being created, since it only holds static
	 * values.
	 */
	private PropertyNames() {

	}

	/**
	 * Most synapse.* keys below are built from this prefix, so changing it renames them. The keys
	 * under SSL_PROPERTY_PREFIX and HEALTH_CHECK_PROPERTY_PREFIX do not follow, because those
	 * prefixes spell "synapse." out again in their own literals.
	 */
	public static final String PROPERTY_PREFIX = "synapse.";
	/**
	 * The three APIE keys below begin with this same text but are written as literals, so they do
	 * not follow a change made here.
	 */
	public static final String ENV_VAR_PREFIX = "apie.";
	/**
	 * Equals PROPERTY_PREFIX followed by "ssl.", but it is written out, so the two must be kept in
	 * step by hand.
	 */
	public static final String SSL_PROPERTY_PREFIX = "synapse.ssl.";
	public static final String PROPERTY_FILE_NAME = "synapse.properties";
	/**
	 * Like the SSL prefix, it repeats "synapse." as text instead of building on PROPERTY_PREFIX.
	 */
	public static final String HEALTH_CHECK_PROPERTY_PREFIX = "synapse.healthcheck.";
	/**
	 * Matches only lowercase ASCII letters, digits, hyphens, dots and underscores. Because of the
	 * * quantifier, the empty string also matches. So "my-svc.v1" passes, while "My-Svc" fails on
	 * its capitals.
	 */
	public static final String NAME_FORMAT_REGEX = "^[a-z0-9\\-\\._]*$";
	/**
	 * The uppercase counterpart of NAME_FORMAT_REGEX: "TAG_1" matches, "tag_1" does not, and the
	 * empty string again matches.
	 */
	public static final String TAG_FORMAT_REGEX = "^[A-Z0-9\\-\\._]*$";

	// APIE environment variable names for platform properties
	public static final String APIE_PLATFORM = "apie.platform";
	public static final String APIE_REGION = "apie.region";
	public static final String APIE_ZONE = "apie.zone";
	
	/**
	 * Arrays.asList gives a fixed-size list in the order platform, region, zone, and add or remove
	 * throw UnsupportedOperationException. For the first entry, MetricLevel accepts only LOCAL,
	 * DEV, STAGE, MTF or PROD, in any letter case, and throws for anything else.
	 */
	public static final List<String> ENV_VAR_PROPERTIES = Arrays.asList(APIE_PLATFORM, APIE_REGION, APIE_ZONE);

	// configuration properties
	public static final String SYNAPSE_SERVICE_NAMESPACE = PROPERTY_PREFIX + "service.namespace";
	/**
	 * Resolves to "synapse.service.name". SynapseMetricLogger builds the same text on its own, so
	 * renaming this key leaves that class reading the old one.
	 */
	public static final String SYNAPSE_SERVICE_NAME = PROPERTY_PREFIX + "service.name";
	public static final String SYNAPSE_SERVICE_HEALTH_URI = PROPERTY_PREFIX + "service.health.uri";
	public static final String SYNAPSE_SERVICE_VERSION = PROPERTY_PREFIX + "service.version";
	public static final String SYNAPSE_SERVICE_HTTP_PORT = PROPERTY_PREFIX + "service.http.port";
	public static final String SYNAPSE_SERVICE_HTTPS_PORT = PROPERTY_PREFIX + "service.https.port";
	public static final String SYNAPSE_SERVICE_SERVING_REGIONS = PROPERTY_PREFIX + "service.serving.regions";
	public static final String SYNAPSE_SERVICE_DESCRIPTION = PROPERTY_PREFIX + "service.description";
	public static final String SYNAPSE_SERVICE_ADDRESS = PROPERTY_PREFIX + "service.address";
	public static final String SYNAPSE_SERVICE_SECURITY_ZONE = PROPERTY_PREFIX + "service.security.zone";
	public static final String SYNAPSE_SERVICE_TAGS = PROPERTY_PREFIX + "service.tags";

	// *********************************************
	// SSL Settings
	// *********************************************
	public static final String SYNAPSE_SSL_PROTOCOL = SSL_PROPERTY_PREFIX + "protocol";

	public static final String SYNAPSE_SSL_KEYMANAGER = SSL_PROPERTY_PREFIX + "keymanager";

	public static final String SYNAPSE_SSL_TRUSTMANAGER = SSL_PROPERTY_PREFIX + "trustmanager";

	// The SSL Keystore in use for the client in server
	public static final String SYNAPSE_SSL_KEYSTORE_TYPE = SSL_PROPERTY_PREFIX + "keystore.type";
	/**
	 * The keystore keys share the "synapse.ssl.keystore." stem. Each of these seven, and each of
	 * the five truststore keys below, also appears in SYNAPSE_SSL_PARAMETERS, so a new key must be
	 * added there too to be part of that list.
	 */
	public static final String SYNAPSE_SSL_KEYSTORE_PROVIDER = SSL_PROPERTY_PREFIX + "keystore.provider";
	public static final String SYNAPSE_SSL_KEYSTORE_LOCATION = SSL_PROPERTY_PREFIX + "keystore.location";
	public static final String SYNAPSE_SSL_KEYSTORE_PASSWORD = SSL_PROPERTY_PREFIX + "keystore.password";
	public static final String SYNAPSE_SSL_KEYSTORE_SERVER_ALIAS = SSL_PROPERTY_PREFIX + "keystore.server.alias";
	public static final String SYNAPSE_SSL_KEYSTORE_CLIENT_ALIAS = SSL_PROPERTY_PREFIX + "keystore.client.alias";
	public static final String SYNAPSE_SSL_KEYSTORE_CRYPTOVAULT_LABEL = SSL_PROPERTY_PREFIX + "keystore.cryptovault.label";

	// The SSL Truststore
	public static final String SYNAPSE_SSL_TRUSTSTORE_TYPE = SSL_PROPERTY_PREFIX + "truststore.type";
	/**
	 * The truststore keys mirror the keystore ones, except that there are no server or client
	 * alias keys.
	 */
	public static final String SYNAPSE_SSL_TRUSTSTORE_PROVIDER = SSL_PROPERTY_PREFIX + "truststore.provider";
	public static final String SYNAPSE_SSL_TRUSTSTORE_LOCATION = SSL_PROPERTY_PREFIX + "truststore.location";
	public static final String SYNAPSE_SSL_TRUSTSTORE_PASSWORD = SSL_PROPERTY_PREFIX + "truststore.password";
	public static final String SYNAPSE_SSL_TRUSTSTORE_CRYPTOVAULT_LABEL = SSL_PROPERTY_PREFIX + "truststore.cryptovault.label";

	// List of property names associated with SSL
	public final static String[] SYNAPSE_SSL_PARAMETERS = {
		SYNAPSE_SSL_PROTOCOL,
		SYNAPSE_SSL_KEYMANAGER,
		SYNAPSE_SSL_TRUSTMANAGER,
		SYNAPSE_SSL_KEYSTORE_TYPE,
		SYNAPSE_SSL_KEYSTORE_PROVIDER,
		SYNAPSE_SSL_KEYSTORE_LOCATION,
		SYNAPSE_SSL_KEYSTORE_PASSWORD,
		SYNAPSE_SSL_KEYSTORE_SERVER_ALIAS,
		SYNAPSE_SSL_KEYSTORE_CLIENT_ALIAS,
		SYNAPSE_SSL_KEYSTORE_CRYPTOVAULT_LABEL,
		SYNAPSE_SSL_TRUSTSTORE_TYPE,
		SYNAPSE_SSL_TRUSTSTORE_PROVIDER,
		SYNAPSE_SSL_TRUSTSTORE_LOCATION,
		SYNAPSE_SSL_TRUSTSTORE_PASSWORD,
		SYNAPSE_SSL_TRUSTSTORE_CRYPTOVAULT_LABEL
	};

	/**
	 * Not in SYNAPSE_SSL_PARAMETERS, which holds only keys under synapse.ssl.
	 */
	public static final String SYNAPSE_REPOSITORY_CLIENT_SECURE = PROPERTY_PREFIX + "repository.client.secure";
	public static final String SYNAPSE_REPOSITORY_PORT_NUM = PROPERTY_PREFIX + "repository.port";
	/**
	 * SynapseMetricLogger reads this key with a default of "true" and passes it to
	 * Boolean.valueOf. So metrics stay on when the key is unset, and once it is set only a
	 * case-insensitive "true" keeps them on.
	 */
	public static final String SYNAPSE_METRICS_ENABLED = PROPERTY_PREFIX + "metrics.enabled";
	public static final String ZOOKEEPER_FETCH_THREADPOOL_SIZE = PROPERTY_PREFIX + "zk.fetch.threadpool.size";
	public static final String PRISM_TOKEN_RELOAD_THREADPOOL_SIZE = PROPERTY_PREFIX + "prism.token.reload.threadpool.size";

	// *********************************************
	// BrokerCache Settings
	// *********************************************
	public static final String SYNAPSE_PAP_LOCAL_SIGNER_LOCATION = PROPERTY_PREFIX + "pap.signer.location";
	/**
	 * The PAP signer keys sit under synapse.pap.signer, while the encryption certificate keys
	 * below form a separate group under synapse.encryption.certificate.
	 */
	public static final String SYNAPSE_PAP_LOCAL_SIGNER_ALIAS = PROPERTY_PREFIX + "pap.signer.alias";
	public static final String SYNAPSE_PAP_LOCAL_SIGNER_PASSWORD = PROPERTY_PREFIX + "pap.signer.password";
	public static final String SYNAPSE_PAP_LOCAL_SIGNER_TYPE = PROPERTY_PREFIX + "pap.signer.type";
	public static final String SYNAPSE_ENCRYPTION_CERTIFICATE_LOCATION = PROPERTY_PREFIX + "encryption.certificate.location";
	public static final String SYNAPSE_ENCRYPTION_CERTIFICATE_TYPE = PROPERTY_PREFIX + "encryption.certificate.type";
	public static final String SYNAPSE_ENCRYPTION_CERTIFICATE_PASSWORD = PROPERTY_PREFIX + "encryption.certificate.password";
	public static final String SYNAPSE_ENCRYPTION_CERTIFICATE_CRYPTOVAULT_LABEL = PROPERTY_PREFIX + "encryption.certificate.cryptovault.label";
	public static final String SYNAPSE_ENCRYPTION_CERTIFICATE_ALIAS = PROPERTY_PREFIX + "encryption.certificate.alias";
	public static final String SYNAPSE_PEP_CACHE_UPDATE_INTERVAL = PROPERTY_PREFIX + "pep.update.interval";
	public static final String SYNAPSE_PRISM_MESSAGE_KEY_CARRIER = PROPERTY_PREFIX + "prism.message.signer.key.carrier";
	public static final String SYNAPSE_SAML_REVOCATION_STATUS = PROPERTY_PREFIX + "saml.revocation";
	public static final String SYNAPSE_SAML_BUSINESS_MODEL_LOCATION = PROPERTY_PREFIX + "saml.business.model.location";

	/**
	 * The key text is "synapse.pdp.caas.validation.alias" even though the constant name speaks of
	 * signing, and lookups go by the text.
	 */
	public static final String SYNAPSE_CAAS_SIGNING_ALIAS = PROPERTY_PREFIX + "pdp.caas.validation.alias";
	public static final String SYNAPSE_PDP_SIGNING_ENGINE = PROPERTY_PREFIX + "pdp.signing.engine";

	// *********************************************
	// PDP Handler Truststore Signing Certificate
	// *********************************************
	public static final String SYNAPSE_PDP_VALIDATION_TRUSTSTORE_LOCATION = PROPERTY_PREFIX + "pdp.validation.truststore";
	/**
	 * The location key has no ".location" suffix: it is "synapse.pdp.validation.truststore"
	 * itself, and the alias, password and type keys extend it.
	 */
	public static final String SYNAPSE_PDP_VALIDATION_TRUSTSTORE_ALIAS = PROPERTY_PREFIX + "pdp.validation.truststore.alias";
	public static final String SYNAPSE_PDP_VALIDATION_TRUSTSTORE_PASSWORD = PROPERTY_PREFIX + "pdp.validation.truststore.password";
	public static final String SYNAPSE_PDP_VALIDATION_TRUSTSTORE_KEYTYPE = PROPERTY_PREFIX + "pdp.validation.truststore.type";

	// *********************************************
	// PDP Handler Keystore SAML
	// *********************************************
	public static final String SYNAPSE_PDP_VALIDATION_KEYSTORE_LOCATION = PROPERTY_PREFIX + "pdp.signature.keystore";
	/**
	 * These keys live under "synapse.pdp.signature.keystore", not under pdp.validation as the
	 * constant names suggest.
	 */
	public static final String SYNAPSE_PDP_VALIDATION_KEYSTORE_ALIAS = PROPERTY_PREFIX + "pdp.signature.keystore.alias";
	public static final String SYNAPSE_PDP_VALIDATION_KEYSTORE_PASSWORD = PROPERTY_PREFIX + "pdp.signature.keystore.password";
	public static final String SYNAPSE_PDP_VALIDATION_KEYSTORE_KEYTYPE = PROPERTY_PREFIX + "pdp.signature.keystore.type";

	// *********************************************
	// SIR
	// *********************************************
	public static final String SYNAPSE_REFLECT_EMAIL_ADDRESSES = PROPERTY_PREFIX + "reflect.email.addresses";
	public static final String SYNAPSE_ENCRYPTION_HAZELCAST_PASSWORD = PROPERTY_PREFIX + "encryption.hazelcast.password";
	public static final String SYNAPSE_PRISM_CACHED_THREADPOOL_ENABLED = PROPERTY_PREFIX + "prism.cached.threadpool.enabled";
	public static final String SYNAPSE_PRISM_LOG_TIMINGS_ENABLED = PROPERTY_PREFIX + "prism.log.timings.enabled";

	// *********************************************
	// HEALTH CHECK
	// *********************************************
	public static final String SYNAPSE_HEALTH_CHECK_MAX_CALL = HEALTH_CHECK_PROPERTY_PREFIX + "maximum.call";
	/**
	 * Built on HEALTH_CHECK_PROPERTY_PREFIX, which gives for example
	 * "synapse.healthcheck.maximum.call".
	 */
	public static final String SYNAPSE_HEALTH_CHECK_MAX_RESTART = HEALTH_CHECK_PROPERTY_PREFIX + "maximum.restart";
	public static final String SYNAPSE_HEALTH_CHECK_CONTACT = HEALTH_CHECK_PROPERTY_PREFIX + "contact";
}
