/*
 * Identifies one cached load balancer by service name, platform and rule class together, so one
 * service on one platform gets a separate entry for each rule type. equals and hashCode both use
 * all three fields and both tolerate nulls, which keeps them consistent when the key is used in a
 * hash map.
 */
package com.sylatix.apie.synapse.prism.loadbalancer;

import com.sylatix.apie.synapse.aperture.APIePlatform;

import javax.xml.namespace.QName;

/**
 * This POJO acts as the key for the LoadBalancerFactory.
 */
public class LoadBalancerFactoryKey {
	private final QName serviceQname;  
	private final APIePlatform platform; 
	/**
	 * The rule's class is stored, not the rule instance, so two separately created rules of the
	 * same class produce equal keys and share one load balancer.
	 */
	private final Class ruleClass;
	
	/**
	 * Constructor for LoadBalancerFactoryKey
	 * @param serviceQName service
	 * @param platform the APIe platform to register services for.
	 * @param ruleClass the rule class
	 */
	public LoadBalancerFactoryKey(QName serviceQName, APIePlatform platform, Class ruleClass) {
		this.serviceQname = serviceQName;
		this.platform = platform;
		this.ruleClass = ruleClass;
	}
	
	public QName getServiceQname() {
		return this.serviceQname;
	}
	
	public APIePlatform getPlatform() {
		return this.platform;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		LoadBalancerFactoryKey that = (LoadBalancerFactoryKey) o;

		if (serviceQname != null ? !serviceQname.equals(that.serviceQname) : that.serviceQname != null) return false;
		if (ruleClass != null ? !ruleClass.equals(that.ruleClass) : that.ruleClass != null) return false;

		return platform != null ? platform.equals(that.platform) : that.platform == null;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode() {
		// Standard 31-based combination over the same three fields that equals compares; a null
		// field adds 0, so a key with all fields null hashes to 0.
		int result = serviceQname != null ? serviceQname.hashCode() : 0;
		result = 31 * result + (platform != null ? platform.hashCode() : 0);
		result = 31 * result + (ruleClass != null ? ruleClass.hashCode() : 0);
		return result;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		return "LoadBalancerFactoryKey{" +
				"serviceQname=" + serviceQname +
				", platform=" + platform +
				", ruleClass=" + ruleClass +
				'}';
	}
}
