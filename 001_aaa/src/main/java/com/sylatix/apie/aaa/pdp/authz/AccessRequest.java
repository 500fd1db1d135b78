package com.sylatix.apie.aaa.pdp.authz;

/**
 * This interface represents an access request.
 */
public interface AccessRequest {
	
}
