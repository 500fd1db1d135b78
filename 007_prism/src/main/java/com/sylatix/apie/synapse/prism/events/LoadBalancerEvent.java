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

public class LoadBalancerEvent extends BaseEvent {
    private static final Logger LOGGER = LoggerFactory.getLogger(LoadBalancerEvent.class);
    /**
     * This is counted once per loadBalancerInit call and tagged with the consumed service, unlike
     * the failure metric in DynamicServerListEvent.
     */
    private static final String SYNAPSE_CONSUMING_SERVICE_SUCCESS = "synapse.health.prism.consuming.service";
    private static final String LOAD_BALANCER_INSTANTIATED = "Node with ADDRESS=[%s] started consuming service [%s]";

    /**
     * Logs that a Load-Balancer was initially instantiated for a particular service.
     * @param   targetServiceName   name of the service for which the load-balancer was instantiated
     */
    public static void loadBalancerInit(final String targetServiceName) {
        // The local node's registered address is included so log lines from different nodes can be
        // told apart.
        String message = String.format(LOAD_BALANCER_INSTANTIATED, InstanceAddressResolver.getInstance().getHostAddressToRegister(), targetServiceName);
        LOGGER.info(message);

        METRIC_LOGGER.logEvent(SYNAPSE_CONSUMING_SERVICE_SUCCESS, 1L, getServiceNameTags(PrismConstants.MODULE_NAME, EventLevel.INFO, targetServiceName));
    }

    /**
     * Retrieves a map of tags which have a service name added so that metrics can be captured per service called.
     * @param moduleName        name of the module for which the event is being logged
     * @param eventLevel        one of the levels defined in the enum
     * @param targetServiceName name of the consumed service
     */
    private static Map<String, String> getServiceNameTags(final String moduleName, EventLevel eventLevel, String targetServiceName) {
        Map<String, String> tags = getTags(moduleName, eventLevel);
        // This uses the same tag key as ServiceCallEvent, so metrics from both classes can be
        // grouped by consumed service. The map from getTags is modified in place and returned.
        tags.put("synapse.consumed.service", targetServiceName);
        return tags;
    }
}
