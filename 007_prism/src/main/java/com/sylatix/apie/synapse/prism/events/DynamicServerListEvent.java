package com.sylatix.apie.synapse.prism.events;

import com.sylatix.apie.synapse.aperture.events.BaseEvent;
import com.sylatix.apie.synapse.aperture.util.InstanceAddressResolver;
import com.sylatix.apie.synapse.prism.constants.PrismConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class which publishes metrics for errors which occur while attempting to dynamically retrieve a list of instances of a service
 * so that one can be selected for load-balancing.
 *
 */

public class DynamicServerListEvent extends BaseEvent {

    private static final Logger LOGGER = LoggerFactory.getLogger(DynamicServerListEvent.class);
    /**
     * The counter is tagged only with module and level, so the metric does not split by service;
     * the service name appears only in the logged message.
     */
    private static final String SYNAPSE_SERVER_LIST_FAILED_EVENT = "synapse.health.prism.get.server.list.failed";
    private static final String FAILED_GET_SERVER_LIST = "Node with ADDRESS=[%s] failed to retrieve a list of servers for service [%s]";

    /**
     * Logs and increments a metric which represents a failure to retrieve a list of servers for a particular service.
     * @param serviceName name of the service for which a list of servers could not be retrieved
     */
    public static void failedGetServerList(final String serviceName) {

        String message = String.format(FAILED_GET_SERVER_LIST, InstanceAddressResolver.getInstance().getHostAddressToRegister(), serviceName);
        LOGGER.error(message);
        // This adds 1 per failed lookup. METRIC_LOGGER and getTags come from BaseEvent.
        METRIC_LOGGER.logEvent(SYNAPSE_SERVER_LIST_FAILED_EVENT, 1L, getTags(PrismConstants.MODULE_NAME, EventLevel.ERROR));
    }
}
