/*
 * Enumerates the environments that cloud detection can report, each carrying a string label equal
 * to its constant name.
 */
package com.sylatix.apie.synapse.clouddetection;

public enum CloudProvider {
	AWS("AWS"),AZURE("AZURE"),DOCKER("DOCKER"),GCP("GCP"),NONE("NONE"),PCF("PCF");
	
	String cloudProviderType;
	
	private CloudProvider(String cloudProviderType) {
		this.cloudProviderType = cloudProviderType;
	}
	
	public String getCloudProvider(){
		return this.cloudProviderType;
	}
}
