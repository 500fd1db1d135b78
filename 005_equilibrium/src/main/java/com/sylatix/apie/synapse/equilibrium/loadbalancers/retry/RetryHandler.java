package com.sylatix.apie.synapse.equilibrium.loadbalancers.retry;

import com.sylatix.apie.synapse.equilibrium.loadbalancers.Server;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Decides how a failed request is retried. Retry types are attempted in getRetryOrder sequence,
 * each with its own budget from getMaxRetries, and filterList narrows the candidate servers for
 * that type. isFatalError and isRetriable decide whether a failure may be retried at all, and
 * getRetriableHttpCodes lists response statuses treated as retriable.
 */
public interface RetryHandler {
    /**
     * max times operations of the given retry type should be retried for a request
     */
    int getMaxRetries(RetryType retryType, List<Server> serverList);

    /**
     * max times to retry for this retry handler.
     * @param retryType the retry we are adding, e.g. SAME_SERVER
     * @param retries max number of retries we will send to the service for this retry type
     */
    void addRetryType(RetryType retryType, int retries);

    /**
     * Get all retry types this handler supports, with their retry counts.
     */
    Map<RetryType, Integer> getRetryTypes();

    /**
     * Get the order in which retries should be attempted by the load balancer.
     */
    RetryType[] getRetryOrder();

    /**
     * Set the order in which retries should be attempted by the load balancer.
     * @param retryOrder An array listing the ordering of the retry types.
     */
    void setRetryOrder(RetryType... retryOrder);

    /**
     * Gets an iterator of the retry types the load balancer should attempt, in the correct order.
     * @return An iterator of the retry types the load balancer should attempt, in the correct order.
     */
    Iterator<RetryType> getRetryOrderIterator();

    /**
     * Is this the kind of {@link Throwable} that should be retried for the given retry type.
     */
    boolean isRetriable(Throwable e, RetryType retryType);

    /**
     * Is this a fatal error that ALWAYS should be re-thrown up the call stack immediately.
     */
    boolean isFatalError(Throwable e);

    /**
     * Filter the server list based on the retry type, e.g. sifting out the set of servers in the same zone/region when a
     * zonal/regional failure occurred.
     */
    List<Server> filterList(RetryType retryType, List<Server> serverList);

    /**
     * Updates the set of retriable exceptions with additional Throwables attributable
     * to a specific LoadBalancer.
     */
    void addRetriableExceptions(List<Class<? extends Throwable>> retriableExceptions);

    /**
     * Get a list of HTTP status codes that are retriable for this retry handler
     */
    Set<Integer> getRetriableHttpCodes();
}
