/*
 * Runs an operation through a load balancer, retrying on other servers or the same one as a
 * RetryHandler directs. Each pass of submit filters the balancer's server list, picks a server and
 * hands it to tryOnServer, which updates that server's stats and the execution context and records
 * the server as tried on failure. After a failure, attemptRetryLogic and updateRetryState step a
 * RetryState through the handler's retry types. They stop at a retriable type with retries left,
 * or when none remain, and then every collected exception detail is thrown in one
 * ExecutionException. Balancer-level stats count each submit once, not each attempt.
 */
package com.sylatix.apie.synapse.equilibrium;

import com.sylatix.apie.synapse.equilibrium.exception.ExecutionExceptionDetail;
import com.sylatix.apie.synapse.equilibrium.exception.NoServerException;
import com.sylatix.apie.synapse.equilibrium.loadbalancers.AbstractLoadBalancer;
import com.sylatix.apie.synapse.equilibrium.loadbalancers.Server;
import com.sylatix.apie.synapse.equilibrium.loadbalancers.filter.ServerListFilter;
import com.sylatix.apie.synapse.equilibrium.loadbalancers.retry.DefaultRetryHandler;
import com.sylatix.apie.synapse.equilibrium.loadbalancers.retry.RetryHandler;
import com.sylatix.apie.synapse.equilibrium.loadbalancers.retry.RetryState;
import com.sylatix.apie.synapse.equilibrium.loadbalancers.retry.RetryType;
import com.sylatix.apie.synapse.equilibrium.stats.LoadBalancerStats;
import com.sylatix.apie.synapse.equilibrium.stats.ServerStats;
import com.sylatix.apie.synapse.equilibrium.utils.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * executionContext and serversAlreadyTried are fields, not locals. Each submit starts with no
 * server tried.
 */
public final class LoadBalancerExecution<T> {

	private final static Logger LOGGER = LoggerFactory.getLogger(LoadBalancerExecution.class);

	private final AbstractLoadBalancer loadBalancer;
	private final RetryHandler retryHandler;
	private final List<ServerListFilter> serverFilters;

	/**
	 * Only the load balancer is required; filters accumulate across calls in the order added.
	 */
	public static final class Builder<T> {

		private AbstractLoadBalancer loadBalancer;
		private RetryHandler retryHandler;
		private final List<ServerListFilter> serverFilters = new ArrayList<>();

		private Builder() {
		}

		

		/**
		 * Sets the load balancer
		 */
		public Builder<T> withLoadBalancer(AbstractLoadBalancer loadBalancer) {
			this.loadBalancer = loadBalancer;
			return this;
		}

		/**
		 * Sets the retry handler
		 */
		public Builder<T> withRetryHandler(RetryHandler retryHandler) {
			this.retryHandler = retryHandler;
			return this;
		}

		/**
		 * Adds an extra filter for the list of servers
		 */
		public Builder<T> withServerListFilter(ServerListFilter filter) {
			serverFilters.add(filter);
			return this;
		}
		
		/**
		 * Adds a list of extra filters for the list of servers
		 */
		public Builder<T> withServerListFilters(List<ServerListFilter> filters) {
			serverFilters.addAll(filters);
			return this;
		}

		/**
		 * Builds the LoadBalancerExecution instance
		 */
		public LoadBalancerExecution<T> build() {
			if (loadBalancer == null) {
				throw new IllegalArgumentException("A load balancer must be set");
			}

			// The default is stored on the builder itself, so a later build from the same builder
			// reuses that handler.
			if (retryHandler == null) {
				retryHandler = new DefaultRetryHandler(0, 3);
			}

			return new LoadBalancerExecution<T>(this);
		}
	}

	public static <T> Builder<T> builder() {
		return new Builder<T>();
	}

	private ExecutionContext executionContext;

	private LoadBalancerExecution(final Builder<T> builder) {
		loadBalancer = builder.loadBalancer;
		retryHandler = builder.retryHandler;
		// Copied so filters added to the builder after build do not reach this instance.
		serverFilters = new ArrayList<>();
		serverFilters.addAll(builder.serverFilters);
		// One context per instance, reused by every submit, which overwrites its start time,
		// signature and correlation id.
		executionContext = new ExecutionContext(loadBalancer.getLoadBalancerName());
	}

	private Set<Server> serversAlreadyTried = new HashSet<>();

	/**
	 * Logic to submit an operation to the load balancer It will attempt to use the
	 * retryHandler if it gets an exception from the list of expected exceptions
	 * from the {@link RetryHandler#getRetryTypes()} Once there are no more retry
	 * types an {@code ExecutionException} will be thrown either way
	 * 
	 * @param operation the operation that the submitter will execute
	 * @return T or throws exception
	 * @throws ExecutionException containing the stacktrace of all the attempts made by the submitter
	 */
	public T submit(final IOperation<T> operation) throws ExecutionException{
		// The start time is stamped before any server work so the recorded duration covers every
		// attempt and retry.
		executionContext.markExecutionStart();
		serversAlreadyTried.clear();
		executionContext.setSignature(operation.signature());
		executionContext.setCorrelationId(operation.correlationId());
		
		final LoadBalancerStats loadBalancerStats = loadBalancer.getLoadBalancerStats();
		final List<ExecutionExceptionDetail> exceptionDetails = new ArrayList<>();

		// Counted once per submit; the active count is undone either on success below or when
		// attemptRetryLogic gives up.
		loadBalancerStats.markRequest();
		loadBalancerStats.incrementActiveRequestCount();
		final RetryState retryState = new RetryState(retryHandler.getRetryOrderIterator());
		// Holds the server picked on the previous pass for SAME_SERVER retries; it stays null
		// while no pick has succeeded.
		Server lastServer = null;

		do {
			retryState.decrementNumRetries();
			// The list is fetched and filtered again on every pass, so each attempt sees the
			// balancer's current servers.
			List<Server> serverList = applyFilters(loadBalancer.getServerList());
			Server server = null;
			try {
				// A SAME_SERVER retry goes back to the server that just failed. The first attempt,
				// or a SAME_SERVER retry before any server was chosen, chooses from the full
				// filtered list. Other retry types narrow it through the handler first.
				if (retryState.isRetrying() && retryState.getRetryType() == RetryType.SAME_SERVER && lastServer != null) {

					server = lastServer;

				} else if (!retryState.isRetrying() || retryState.getRetryType() == RetryType.SAME_SERVER) {

					server = chooseServer(serverList, serversAlreadyTried);

				} else {

					List<Server> filteredServers = retryHandler.filterList(retryState.getRetryType(), serverList);
					server = chooseServer(filteredServers, serversAlreadyTried);

				}
				// Stored before the call so that a failing server is the one a SAME_SERVER retry
				// returns to.
				lastServer = server;

				final T response = tryOnServer(executionContext, operation, server, loadBalancerStats);
				loadBalancerStats.decrementActiveRequestCount();
				loadBalancerStats.markSuccessfulRequest();
				executionContext.markExecutionEnd(loadBalancer.getEventsRegistry());
				loadBalancerStats.updateResponseTimeHistogram(executionContext.getExecutionDuration());
				return response;

			} catch (final Exception e) {
				// Call failures arrive wrapped by tryOnServer, so their details are unwrapped into
				// one flat list. Anything else, such as NoServerException from chooseServer, gets
				// its own detail, with a null server when the pick itself failed.
				if (e instanceof ExecutionException) {
					exceptionDetails.addAll(((ExecutionException) e).getExceptionDetails());
				} else {
					exceptionDetails.add(new ExecutionExceptionDetail(e, server, System.currentTimeMillis()));
				} 
				// The handler's checks see e as thrown here, which for call failures is the
				// wrapping ExecutionException rather than the operation's own exception.
				boolean hasRetries = attemptRetryLogic(e, server, serverList, retryState, loadBalancerStats);
				if (!hasRetries) {
					// The cause is the latest detail by timestamp, and all details of every
					// attempt travel with it.
					throw new ExecutionException(
							executionContext.getCorrelationId() + " - Execution failed after attempting all retries: " + retryHandler.getRetryTypes(),
							getLastException(exceptionDetails), exceptionDetails);
				}
			}
		} while (true);
	}

	/**
	 * Returns the input unchanged when it is null, empty, or there are no filters; otherwise each
	 * filter gets the previous one's output, in the order they were added.
	 */
	private List<Server> applyFilters(List<Server> serverList) {
		if (serverList == null || serverList.isEmpty() || serverFilters.isEmpty()) {
			return serverList;
		} else {
			List<Server> filtered = serverList;
			for (ServerListFilter serverFilter : serverFilters) {
				filtered = serverFilter.filter(filtered);
			}
			return filtered;
		}
	}

	private boolean attemptRetryLogic(Exception e, Server server, final List<Server> serverList,
			final RetryState retryState, final LoadBalancerStats loadBalancerStats) {
		// With no server to pick, the current type's remaining retries are dropped, so
		// updateRetryState moves on to the next type.
		if (e instanceof NoServerException) {
			if (retryState.getRetryType() != null) {
				LOGGER.warn("{} was thrown. Setting retries to 0 from {} for RetryType {}.",
						NoServerException.class.getSimpleName(), retryState.getNumRetries(), retryState.getRetryType());
			}
			retryState.setNumRetries(0);
		}

		LOGGER.warn(executionContext.getCorrelationId() + " - Exception thrown by server [" + server + "].");
		// A fatal error marks the server down and also ends SAME_SERVER retries, which would only
		// hit that server again.
		if (retryHandler.isFatalError(e)) {
			LOGGER.error(
					executionContext.getCorrelationId() + " - Fatal exception received from server [" + server
					+ "] it will be marked down until the next ping",
					e);
			loadBalancer.markServerDown(server);
			if (retryState.getRetryType() == RetryType.SAME_SERVER) {
				retryState.setNumRetries(0);
			}
		}

		updateRetryState(e, serverList, retryState);

		// Gives up only when no types remain and the current one has no retries left; the failure
		// bookkeeping then runs once for the whole submit.
		if (!retryState.hasNextRetryType() && retryState.getNumRetries() <= 0) {
			loadBalancerStats.decrementActiveRequestCount();
			loadBalancerStats.markFailedRequest();
			executionContext.markExecutionEnd(loadBalancer.getEventsRegistry());
			loadBalancerStats.updateResponseTimeHistogram(executionContext.getExecutionDuration());
			return false;
		}
		// From now on each pass chooses by retry type instead of from the plain list.
		retryState.setRetrying(true);
		return true;
	}

	private void updateRetryState(final Exception e, final List<Server> serverList, final RetryState retryState) {

		// A new type is sought only on the first failure, when no type is set, or once the current
		// type's retries are used up; otherwise the current type keeps its remaining count.
		if (retryState.getRetryType() == null || retryState.getNumRetries() <= 0) {

			while (true) {
				if (!retryState.nextRetryType()) {
					retryState.setNumRetries(0);
					return;
				}
				
				// Each type's retry count is asked of the handler against the list
				// Utils.filterOutServers builds from the full list and the tried set.
				List<Server> filteredServers = Utils.filterOutServers(serverList, serversAlreadyTried);
				retryState.setNumRetries(retryHandler.getMaxRetries(retryState.getRetryType(), filteredServers));

				if (retryState.getNumRetries() == 0) {
					continue;
				}

				// Stops at the first type with retries left for which e is retriable. Otherwise it
				// returns with no retries left when the types run out.
				if (retryHandler.isRetriable(e, retryState.getRetryType())) {
					break;
				}
			}
		}
	}

	/**
	 * A null pick is turned into NoServerException, which attemptRetryLogic answers by zeroing the
	 * current type's retries.
	 */
	private Server chooseServer(List<Server> serverList, Set<Server> serversAlreadyTried) {
		
		final Server server = loadBalancer.chooseServer(serverList, serversAlreadyTried);
		if (server == null) {
			LOGGER.error("Failed to pick a server! Server list was: {}", serverList);
			throw new NoServerException("Failed to pick a server from " + serverList + " after trying " + serversAlreadyTried);

		} 
		LOGGER.debug("Chose server: {}", server);
		return server;
		
	}

	private T tryOnServer(final ExecutionContext executionContext, final IOperation<T> operation,
			final Server server, final LoadBalancerStats lbStats) throws Exception {

		LOGGER.debug("{} attempting on {}.", executionContext.getCorrelationId(), server);
		// Server stats count every attempt, while the balancer stats in submit count each submit
		// once.
		final ServerStats serverStats = lbStats.getServerStats(server);
		final List<ExecutionExceptionDetail> exceptionDetails = new ArrayList<>();
		final ExecutionContext.ServerExecution serverExecution = executionContext.newServerExecution(server);
		serverExecution.markExecutionStart();
		serverStats.markRequest();
		serverStats.incrementActiveRequestCount();

		try {
			final T response = operation.call(server);
			serverStats.decrementActiveRequestCount();
			serverStats.markSuccessfulRequest();
			serverExecution.markExecutionEnd();
			serverStats.updateResponseTimeHistogram(serverExecution.getExecutionDuration());
			return response;

		} catch (final Exception e) {
			// This list only ever holds this attempt's detail, so the cause passed below is e
			// itself.
			exceptionDetails.add(new ExecutionExceptionDetail(e, server, System.currentTimeMillis()));
			final String errorMessage = executionContext.getCorrelationId() + " - Exception thrown by server [" + server + "].";
			LOGGER.debug(errorMessage, e);
			serverStats.decrementActiveRequestCount();
			serverStats.markFailedRequest();
			serverExecution.markExecutionEnd();
			serverStats.updateResponseTimeHistogram(serverExecution.getExecutionDuration());
			serverExecution.setError(e);
			// A server joins the tried set only on failure; the set is passed to later picks and
			// retry sizing for the rest of this submit.
			serversAlreadyTried.add(server);

			throw new ExecutionException(executionContext.getCorrelationId() + " - " + "Execution failed on the server: " + server,
					getLastException(exceptionDetails), exceptionDetails);
		}
	}

	/**
	 * Returns the cause of the detail with the greatest timestamp, or null for a null or empty
	 * list. Because of the <= test, ties go to the later entry: timestamps 100, 250, 250 pick the
	 * third.
	 */
	private Throwable getLastException(List<ExecutionExceptionDetail> exceptionDetails) {

		Throwable lastException = null;
		long lastTime = 0;

		if (exceptionDetails != null && !exceptionDetails.isEmpty()) {
			for (final ExecutionExceptionDetail detail : exceptionDetails) {
				if (lastTime <= detail.getTimestamp()) {
					lastException = detail.getCause();
					lastTime = detail.getTimestamp();
				}
			}
		}
		return lastException;
	}
}
