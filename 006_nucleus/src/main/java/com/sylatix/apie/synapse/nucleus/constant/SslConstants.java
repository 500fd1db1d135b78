/*
 * Holds default values for SSL setup: a configuration name, the TLS protocol name and the SUN
 * provider name.
 */
package com.sylatix.apie.synapse.nucleus.constant;

/**
 * SSL related constants.
 */
public final class SslConstants {

	/** Private constructor. */
	private SslConstants() {
	}

	public static final String DEFAULT_SSL_NAME = "DEFAULT";
	public static final String DEFAULT_PROTOCOL = "TLS";
	public static final String DEFAULT_PROVIDER = "SUN";
}
