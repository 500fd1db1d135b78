package com.sylatix.apie.synapse.nucleus.constant;

/**
 * This class defines constants that can be used with any Synapse messaging
 * carrier.
 */
public final class HeaderConstants {

	/** Private constructor. */
	private HeaderConstants() {
	}

	/**
	 * The name of the HTTP header that contains the correlation-id.
	 */
	public static final String CORRELATION_ID_HEADER_NAME = "correlation-id";

	/**
	 * The name of the HTTP header that contains the target synapse tag.
	 */
	public static final String TAG_HEADER_NAME = "synapse-target-tag";

	/**
	 * The name of the HTTP header that contains the AKER saml token.
	 */
	public static final String AKER_SAML_TOKEN_HEADER = "SynapseSAML";
}
