/*
 * Retry scopes, from the same server out to any server.
 */
package com.sylatix.apie.synapse.equilibrium.loadbalancers.retry;

public enum RetryType {
    SAME_SERVER,
    SAME_ZONE,
    SAME_REGION,
    OTHER_REGION,
    ANY
}
