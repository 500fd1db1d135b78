/*
 * Reports problems seen while searching for or reading service instances, logging each with this
 * node's address. Two of the three methods also send a metric tagged with the module name from
 * ApertureConstants. A missing service is only logged at warn, with no metric.
 */
package com.sylatix.apie.synapse.aperture.events;

import static com.sylatix.apie.synapse.aperture.contants.ApertureConstants.MODULE_NAME;

import com.sylatix.apie.synapse.aperture.util.InstanceAddressResolver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is responsible for emitting events to STDOUT and the metric logger relating to a search attempt on a service.
 */
public class SearchEvent extends BaseEvent
{
    private static final Logger LOGGER = LoggerFactory.getLogger(SearchEvent.class);
    /**
     * Unlike the registration templates, these put the address first and the service name second.
     */
    private static final String SEARCH_FOR_NON_EXISTENT_SERVICE = "Node with ADDRESS=[%s] performed a search for a service that does not exist [%s]";
    private static final String SERVICE_INSTANCE_DETAIL_ERROR = "Node with ADDRESS=[%s] could not deserialize ServiceInstanceDetail for service [%s]";
    private static final String DESERIALISATION_ERROR = "Node with ADDRESS=[%s] could not deserialize ServiceInstanceDetail";


    public static void serviceDoesNotExist(final String serviceName)
    {
        final String message = String.format(SEARCH_FOR_NON_EXISTENT_SERVICE, InstanceAddressResolver.getInstance().getHostAddressToRegister(), serviceName);
        LOGGER.warn(message);
    }

    public static void deserialisationError()
    {
        final String message = String.format(DESERIALISATION_ERROR, InstanceAddressResolver.getInstance().getHostAddressToRegister());
        LOGGER.error(message);
        // Same metric name as serviceInstanceDetailError; the two are told apart only by the ERROR
        // versus TRACE level tag.
        METRIC_LOGGER.logEvent("synapse.service.instance.detail.deserializer.failure", 1, getTags(MODULE_NAME, EventLevel.ERROR));
    }

    public static void serviceInstanceDetailError(final String serviceName)
    {
        final String message = String.format(SERVICE_INSTANCE_DETAIL_ERROR, InstanceAddressResolver.getInstance().getHostAddressToRegister(), serviceName);
        // Logged at trace, so it appears only when trace is enabled for this logger, while the
        // metric below is sent regardless.
        LOGGER.trace(message);
        METRIC_LOGGER.logEvent("synapse.service.instance.detail.deserializer.failure", 1, getTags(MODULE_NAME, EventLevel.TRACE));
    }

}
