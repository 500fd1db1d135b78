package com.sylatix.apie.synapse.prism.events;

import com.sylatix.apie.synapse.aperture.events.BaseEvent;
import com.sylatix.apie.synapse.aperture.util.InstanceAddressResolver;
import com.sylatix.apie.synapse.prism.constants.PrismConstants;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BaseEvent class to publish service health metrics.
 *
 */

public class ServiceCallEvent extends BaseEvent {
    private static final Logger LOGGER = LoggerFactory.getLogger(ServiceCallEvent.class);
    /**
     * These are two separate counters, both tagged per consumed service, so fallbacks and failed
     * calls can be tracked apart for each service.
     */
    private static final String SYNAPSE_FALLBACK_INITIATED = "synapse.health.fallback.initiated";
    private static final String SYNAPSE_SERVICE_CALL_FAILED = "synapse.health.service.call.failed";
    private static final String FALLBACK_INITIATED = "Node with ADDRESS=[%s] initiated fallback logic for call to service [%s] on URI [%s]";
    private static final String SERVICE_CALL_FAILED = "Node with ADDRESS=[%s] failed to call service [%s] because [%s]";

    /**
     * Logs the instantiation of fallback logic and increments the total count of fallbacks.
     * @param   targetServiceName   name of the service which is failing
     * @param   uri URI to which the Prism was sending the request
     */
    public static void fallbackInitiated(String targetServiceName, String uri) {
        // This is logged at WARN, not ERROR. The URI appears only in the message, not in the
        // metric tags, which keeps the tag set limited to the service name.
        String message = String.format(FALLBACK_INITIATED, InstanceAddressResolver.getInstance().getHostAddressToRegister(), targetServiceName, uri);
        LOGGER.warn(message);

        METRIC_LOGGER.logEvent(SYNAPSE_FALLBACK_INITIATED, 1L, getServiceNameTags(PrismConstants.MODULE_NAME, EventLevel.WARN, targetServiceName));
    }


    /**
     * Logs the failure of a service call and increments the total count of failed service calls.
     * @param   targetServiceName name of the service that is failing
     * @param   failureReason     reason that the service failed e.g. connection refused or auth
     */
    public static void serviceCallFailed(final String targetServiceName, final String failureReason) {
        // failureReason goes into the message text only. The metric carries no reason tag, so
        // failures of every kind share one count per service.
        String message = String.format(SERVICE_CALL_FAILED, InstanceAddressResolver.getInstance().getHostAddressToRegister(), targetServiceName, failureReason);
        LOGGER.warn(message);

        METRIC_LOGGER.logEvent(SYNAPSE_SERVICE_CALL_FAILED, 1L, getServiceNameTags(PrismConstants.MODULE_NAME, EventLevel.WARN, targetServiceName));
    }

    /**
     * Retrieves a map of tags which have a service name added so that metrics can be captured per service called.
     * @param moduleName        name of the module for which the event is being logged
     * @param eventLevel        one of the levels defined in the enum
     * @param targetServiceName name of the service that is failing
     */
    private static Map<String, String> getServiceNameTags(final String moduleName, EventLevel eventLevel, String targetServiceName) {
        Map<String, String> tags = getTags(moduleName, eventLevel);
        // This uses the same key as LoadBalancerEvent so metrics from both group under one service
        // tag.
        tags.put("synapse.consumed.service", targetServiceName);
        return tags;
    }
}
