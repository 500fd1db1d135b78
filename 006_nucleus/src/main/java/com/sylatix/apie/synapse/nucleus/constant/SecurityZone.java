package com.sylatix.apie.synapse.nucleus.constant;

import com.sylatix.apie.synapse.nucleus.util.StringUtils;

/**
 * The SecurityZone class defines the possible security zones.
 */
public class SecurityZone {

	/** The security zone name. */
	private final String name;

	/**
	 * The base constructor.
	 *
	 * @param securityZoneName
	 *            The security zone name.
	 */
	public SecurityZone(String securityZoneName) {
		if (StringUtils.isEmpty(securityZoneName)) {
			throw new IllegalArgumentException("The security zone name cannot be null or empty.");
		}

		// Names are stored upper-cased with the default locale, so "auth" and "AUTH" give the same
		// name; equality of instances is still by reference.
		this.name = securityZoneName.toUpperCase();
	}

	/**
	 * The AUTH security zone.
	 */
	public static final SecurityZone AUTH = new SecurityZone("AUTH");

	/**
	 * Get the name of the security zone.
	 *
	 * @return the name of the security zone.
	 */
	public String getName() {
		return this.name;
	}

}
