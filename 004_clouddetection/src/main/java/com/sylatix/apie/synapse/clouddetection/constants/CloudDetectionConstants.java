/*
 * Holds the environment variable names that cloud detection reads; the private constructor
 * prevents instantiation.
 */
package com.sylatix.apie.synapse.clouddetection.constants;

public final class CloudDetectionConstants {

	public static final String CLOUDFOUNDRY_ENVIRONMENT_IDENTIFIER = "CF_INSTANCE_IP";
	
	public static final String DOCKER_ENVIRONMENT_IDENTIFIER = "RUNNING_IN_DOCKER";
	
	private CloudDetectionConstants(){
		// Constants only
	}
	
}
