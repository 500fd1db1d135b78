/*
 * Tracks one request's progress through a retry order: the iterator of retry types, the type now
 * being tried, a retry counter and a retrying flag. Callers advance with nextRetryType and manage
 * the counter through setNumRetries and decrementNumRetries.
 */
package com.sylatix.apie.synapse.equilibrium.loadbalancers.retry;

import java.util.Iterator;

public class RetryState {

    private final Iterator<RetryType> retryOrderIterator;
    /**
     * Stays null until the first nextRetryType call that returns true.
     */
    private RetryType retryType = null;
    private int numRetries = 0;
    private boolean retrying = false;

    public RetryState(Iterator<RetryType> retryOrderIterator) {
        this.retryOrderIterator = retryOrderIterator;
    }

    public int getNumRetries() {
        return numRetries;
    }

    public void setNumRetries(int numRetries) {
        this.numRetries = numRetries;
    }

    public void decrementNumRetries() {
        --this.numRetries;
    }

    public boolean isRetrying() {
        return retrying;
    }

    public void setRetrying(boolean retrying) {
        this.retrying = retrying;
    }

    public RetryType getRetryType() {
        return retryType;
    }

    public boolean hasNextRetryType(){
        return retryOrderIterator.hasNext();
    }

    public boolean nextRetryType(){
        if(this.hasNextRetryType()){
            retryType = retryOrderIterator.next();
            return true;
        }

        return false;
    }
}
