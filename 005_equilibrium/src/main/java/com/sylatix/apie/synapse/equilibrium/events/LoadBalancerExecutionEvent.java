/*
 * Event describing one whole load balancer execution. It adds the balancer's name and an operation
 * signature to the shared base fields.
 */
package com.sylatix.apie.synapse.equilibrium.events;

public class LoadBalancerExecutionEvent extends AbstractEvent {
    private final String loadBalancerName;
    private final String operationSignature;

    public LoadBalancerExecutionEvent(String correlationId, long executionStartTime, long executionEndTime,
            boolean success, String exceptionMessage, String loadBalancerName, String operationSignature) {
        // The superclass replaces the exception message with an empty string whenever success is
        // true.
        super(correlationId, executionStartTime, executionEndTime, success, exceptionMessage);
        this.loadBalancerName = loadBalancerName;
        this.operationSignature = operationSignature;
    }

    public String getLoadBalancerName() {
        return loadBalancerName;
    }

    public String getOperationSignature() {
        return operationSignature;
    }

}
