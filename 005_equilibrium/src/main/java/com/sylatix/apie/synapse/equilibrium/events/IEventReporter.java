package com.sylatix.apie.synapse.equilibrium.events;

/**
 * Interface used internally by ApiE to post Execution events for a load balancer.
 *
 */
public interface IEventReporter {

    /**
     * Called once per event. DefaultEventReporter logs it as JSON.
     */
    void reportEvent(AbstractEvent event);

}
