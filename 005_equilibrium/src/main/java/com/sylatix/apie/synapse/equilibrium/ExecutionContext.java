/*
 * Records one load-balanced execution: its signature and correlation id, its overall start and
 * stop times in milliseconds, and a record for each attempt on each server. The caller marks the
 * overall start and asks newServerExecution for a fresh ServerExecution before each attempt. It
 * marks that attempt's own start, end and error. Finally it calls markExecutionEnd, which stamps
 * the stop time and passes the whole context to the events registry.
 */
package com.sylatix.apie.synapse.equilibrium;

import com.sylatix.apie.synapse.equilibrium.events.EventsRegistry;
import com.sylatix.apie.synapse.equilibrium.loadbalancers.Server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExecutionContext {

	private String loadBalancerName;
	private String signature;
	private String correlationId;
	private long executionStartTime;
	private long executionStopTime;
	private final static Logger LOGGER = LoggerFactory.getLogger(ExecutionContext.class);
	/**
	 * Keyed through Server's equals and hashCode; each list keeps one server's attempts in
	 * creation order. The getter hands out this same map.
	 */
	private Map<Server, List<ServerExecution>> serverExecutions = new HashMap<>();

	public ExecutionContext(String loadBalancerName) {
		this.loadBalancerName = loadBalancerName;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public String getSignature() {
		return signature;
	}
	
	public String getCorrelationId() {
		return correlationId;
	}
	
	public void setCorrelationId(String correlationId) {
		this.correlationId = correlationId;
	}

	public String getLoadBalancerName() {
		return loadBalancerName;
	}

	public long getExecutionStartTime() {
		return executionStartTime;
	}

	public long getExecutionStopTime() {
		return executionStopTime;
	}

	/**
	 * Until markExecutionEnd runs the stop time is 0, so the difference is negative.
	 */
	public long getExecutionDuration() {
		return executionStopTime - executionStartTime;
	}

	public Map<Server, List<ServerExecution>> getServerExecutions() {
		return serverExecutions;
	}

	public void markExecutionStart() {
		executionStartTime = System.currentTimeMillis();
	}

	public void markExecutionEnd(EventsRegistry eventsRegistry) {
		// The stop time is set first so the registry sees the final duration.
		executionStopTime = System.currentTimeMillis();
		eventsRegistry.logExecutionEvent(this);
	}

	public ServerExecution newServerExecution(Server server) {
		// A repeat server gets its new record appended: two attempts on server A leave a list of
		// two.
		if (serverExecutions.containsKey(server)) {
			// already tried this server
			ServerExecution newExecution = new ServerExecution();
			serverExecutions.get(server).add(newExecution);
			return newExecution;
		}
		// new server
		List<ServerExecution> executions = new ArrayList<>();
		ServerExecution newExecution = new ServerExecution();
		executions.add(newExecution);
		serverExecutions.put(server, executions);
		return newExecution;
	}

	public static class ServerExecution {

		private long executionStartTime;
		private long executionEndTime;
		private Throwable error;

		public long getExecutionStartTime() {
			return executionStartTime;
		}

		public long getExecutionEndTime() {
			return executionEndTime;
		}

		public void markExecutionStart() {
			executionStartTime = System.currentTimeMillis();
		}

		public void markExecutionEnd() {
			executionEndTime = System.currentTimeMillis();
		}

		public long getExecutionDuration() {
			return executionEndTime - executionStartTime;
		}

		public Throwable getError() {
			return error;
		}

		public void setError(Throwable ex) {
			this.error = ex;
		}

	}
}
