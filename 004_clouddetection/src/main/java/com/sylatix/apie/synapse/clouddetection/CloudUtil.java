/*
 * Detects the runtime environment from process environment variables through one shared instance.
 * Cloud Foundry is checked before Docker, and both methods read the variables afresh on every
 * call, so results follow any change in the environment.
 */
package com.sylatix.apie.synapse.clouddetection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.sylatix.apie.synapse.clouddetection.constants.CloudDetectionConstants;

public class CloudUtil {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(CloudUtil.class);
	private static final CloudUtil INSTANCE = new CloudUtil();

	private CloudUtil(){
		
	}
	public static CloudUtil getInstance() {
		return INSTANCE;
	}
	public CloudProvider getCloudProvider(){
		// The Cloud Foundry variable wins even when the Docker flag is also true; any value of it
		// counts, whereas the Docker flag must equal true ignoring case, so TRUE matches but yes
		// does not.
		if(System.getenv(CloudDetectionConstants.CLOUDFOUNDRY_ENVIRONMENT_IDENTIFIER)!=null){
			LOGGER.debug("Running in Cloud Foundry");
			return CloudProvider.PCF;
		}else if(System.getenv(CloudDetectionConstants.DOCKER_ENVIRONMENT_IDENTIFIER)!=null && System.getenv(CloudDetectionConstants.DOCKER_ENVIRONMENT_IDENTIFIER).equalsIgnoreCase("true")){
			LOGGER.debug("Running in Docker container");
			return CloudProvider.DOCKER;
			
		}
		
		return CloudProvider.NONE;
		
	}
	
	/**
	 * Agrees with getCloudProvider: true exactly when that method would return PCF or DOCKER
	 * rather than NONE.
	 */
	public boolean runningInCloud(){
		boolean inCloud= false;
		
		if(System.getenv(CloudDetectionConstants.CLOUDFOUNDRY_ENVIRONMENT_IDENTIFIER)!=null ||( System.getenv(CloudDetectionConstants.DOCKER_ENVIRONMENT_IDENTIFIER)!=null && System.getenv(CloudDetectionConstants.DOCKER_ENVIRONMENT_IDENTIFIER).equalsIgnoreCase("true"))) {
			inCloud = true;
		}
		
		return inCloud;
	}
	
}
