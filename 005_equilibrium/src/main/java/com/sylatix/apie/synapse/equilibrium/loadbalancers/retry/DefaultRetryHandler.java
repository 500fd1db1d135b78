/*
 * Configures retries for a load balancer: a retry count for each RetryType, the order in which
 * retry types are tried, the exception classes that allow a same-server retry, and retriable HTTP
 * codes. A caller walks getRetryOrderIterator, for instance through RetryState, and asks
 * getMaxRetries for each type's budget. It then uses isRetriable and isFatalError to decide
 * whether to repeat a failed request. A type with no configured count gets zero retries.
 */
package com.sylatix.apie.synapse.equilibrium.loadbalancers.retry;

import com.sylatix.apie.synapse.equilibrium.loadbalancers.Server;
import com.sylatix.apie.synapse.equilibrium.utils.Utils;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DefaultRetryHandler implements RetryHandler {

    protected final Map<RetryType, Integer> retryCounts = new EnumMap<>(RetryType.class);
    protected final Set<Integer> retriableHttpCodes = new HashSet<>();
    /**
     * Default order runs from the narrowest scope out to ANY; setRetryOrder replaces the whole
     * array.
     */
    private RetryType[] retryOrder = { RetryType.SAME_SERVER, RetryType.SAME_ZONE, RetryType.SAME_REGION, RetryType.OTHER_REGION, RetryType.ANY };
    /**
     * Starts with connection and socket-timeout failures; addRetriableExceptions appends to this
     * list, so the defaults stay in it.
     */
    private List<Class<? extends Throwable>> retriableExceptions = new ArrayList<>(Arrays.asList(ConnectException.class, SocketTimeoutException.class));

    public DefaultRetryHandler() {
    }

    /**
     * Only SAME_SERVER and ANY get counts; the other types in the default order get 0 from
     * getMaxRetries.
     */
    public DefaultRetryHandler(int retryOnSameServer, int retryOnNextServer){
        addRetryType(RetryType.SAME_SERVER, retryOnSameServer);
        addRetryType(RetryType.ANY, retryOnNextServer);
    }

    public DefaultRetryHandler(int retryOnSameServer, int retryOnNextServer, List<Class<? extends Throwable>> retriableExceptions){
        addRetryType(RetryType.SAME_SERVER, retryOnSameServer);
        addRetryType(RetryType.ANY, retryOnNextServer);
        addRetriableExceptions(retriableExceptions);
    }

    public void addRetryType(RetryType retryType, int retries) {
        retryCounts.put(retryType, retries);
    }

    public Map<RetryType, Integer> getRetryTypes() { return retryCounts; }

    public RetryType[] getRetryOrder() {
        return retryOrder;
    }

    public void setRetryOrder(RetryType... retryOrder) {
        this.retryOrder = retryOrder;
    }

    public Iterator<RetryType> getRetryOrderIterator() {
        // Each call returns a fresh iterator over the current array, so each RetryState built from
        // it walks the order on its own.
        return Arrays.asList(retryOrder).iterator();
    }


    /**
     * The server list is not consulted: the count depends only on the type, and an unset type
     * yields 0.
     */
    public int getMaxRetries(RetryType retryType, List<Server> serverList) {
        Integer retries = retryCounts.get(retryType);

        return retries != null ? retries : 0;
    }

    public boolean isRetriable(Throwable throwable, RetryType retryType) {
        // A same-server retry needs a retriable exception in the failure's cause chain; every
        // other retry type accepts any throwable.
        if (RetryType.SAME_SERVER == retryType){
            return !isFatalError(throwable) && Utils.isPresentAsCause(throwable, getRetriableExceptions());
        }

        return true;
    }

    /**
     * Fatal unless a retriable exception, or a subclass of one, is in the cause chain.
     */
    public boolean isFatalError(Throwable e) {
        return !Utils.isPresentAsCause(e, retriableExceptions);
    }


    public List<Server> filterList(RetryType retryType, List<Server> serverList) {
        // A same-server retry has no list to narrow; every other type gets the list back
        // unchanged.
        if(RetryType.SAME_SERVER == retryType) {
            throw new UnsupportedOperationException("Cannot filter the server list based on the retry type: " + retryType);
        }

        return serverList;
    }

    public void addRetriableExceptions(List<Class<? extends Throwable>> throwable) {
        this.retriableExceptions.addAll(throwable);
    }

    protected List<Class<? extends Throwable>> getRetriableExceptions() { return this.retriableExceptions; }

    protected void addRetriableHttpCodes(Set<Integer> statuses) {
        this.retriableHttpCodes.addAll(statuses);
    }

    public Set<Integer> getRetriableHttpCodes() {
        return this.retriableHttpCodes;
    }
}
