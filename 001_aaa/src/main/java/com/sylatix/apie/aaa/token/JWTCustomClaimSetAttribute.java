package com.sylatix.apie.aaa.token;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Static reference to the custom JWT claim names used in Mastercard JWT tokens 
 *
 */
public final class JWTCustomClaimSetAttribute {

	/**
	 * Registered JWT claim names, kept out of the custom set.
	 */
	public static final String ISSUER_CLAIM = "iss";
	
	public static final String SUBJECT_CLAIM = "sub";
	
	public static final String AUDIENCE_CLAIM = "aud";
	
	public static final String EXPIRATION_TIME_CLAIM = "exp";
	
	public static final String NOT_BEFORE_CLAIM = "nbf";
	
	public static final String ISSUED_AT_CLAIM = "iat";
	
	public static final String JWT_ID_CLAIM = "jti";
	
	/**
	 * Request Endpoint
	 */
	public static final String ENDPOINT_CLAIM = "ept";
	
	/**
	 * Action
	 */
	public static final String ACTION_CLAIM = "act";
	
	/**
	 * Consumer ID claim in Mastercard JWT tokens 
	 */
	public static final String CONSUMER_ID_CLAIM = "cid";
	
	/**
	 * Client Distinguished Name (DN) claim in Mastercard JWT tokens 
	 */
	public static final String CLIENT_DN_CLAIM = "cdn";
	
	/**
	 * Group Distinguished Name (DN) claim in Mastercard JWT tokens 
	 */
	public static final String GROUP_DN_CLAIM = "gdn";
	
	/**
	 * Tenant ID
	 */
	public static final String TENANT_ID_CLAIM = "tid";
	
	/**
	 * Scope Claim
	 */
	public static final String SCOPE_CLAIM = "scp";
	
	/**
	 * Request Date (time)
	 */
	public static final String DATE_CLAIM = "date";
	
	/**
	 * Payload Digest
	 */
	public static final String DIGEST_CLAIM = "digest";
	
	/**
	 * Holds the seven names added below; the registered claims, DATE_CLAIM and DIGEST_CLAIM are
	 * not members.
	 */
	private static final Set<String> CUSTOM_CLAIM_NAMES;
	
	static {
		Set<String> customClaimNames = new HashSet<String>();
		customClaimNames.add(CONSUMER_ID_CLAIM);
		customClaimNames.add(ENDPOINT_CLAIM);
		customClaimNames.add(ACTION_CLAIM);
		customClaimNames.add(CLIENT_DN_CLAIM);
		customClaimNames.add(GROUP_DN_CLAIM);
		customClaimNames.add(TENANT_ID_CLAIM);
		customClaimNames.add(SCOPE_CLAIM);
		// Wrapped so the shared set cannot change; add or remove throws
		// UnsupportedOperationException.
		CUSTOM_CLAIM_NAMES = Collections.unmodifiableSet(customClaimNames);
	}
	
	
	/**
	 * Private so this constants holder is never instantiated.
	 */
	private JWTCustomClaimSetAttribute(){
		// empty
	}
	
	/**
	 * Returns an immutable Set<String> of the custom JWT claim name
	 * @return An immutable Set<String> of the custom JWT claim name
	 */
	public static Set<String> getCustomClaimNames(){
		// Returns the same shared instance on every call, so no copy is made.
		return CUSTOM_CLAIM_NAMES;
	}
}
