/*
 * Work run against one chosen server, plus ids recorded on the execution.
 */
package com.sylatix.apie.synapse.equilibrium;

import com.sylatix.apie.synapse.equilibrium.loadbalancers.Server;

public interface IOperation<T> {

	T call(Server server) throws Exception;

	String signature();
	
	String correlationId();
}
