/*
 * Reports the outcomes of service registration, unregistration, update, unregister-all and schema
 * validation, each as one log line plus one metric event. Every method formats a message with the
 * address from InstanceAddressResolver and logs it at info on success or error on failure. It then
 * sends the shared METRIC_LOGGER an event of value 1, tagged through getTags with module APERTURE
 * and the matching EventLevel. Metric names pair up as .success and .failure for each operation,
 * except schema validation, which has only a failure name. Both successfulRegistration overloads
 * record the same metric name and differ only in message detail.
 */
package com.sylatix.apie.synapse.aperture.events;

import com.sylatix.apie.synapse.aperture.APIePlatform;
import com.sylatix.apie.synapse.aperture.Region;
import com.sylatix.apie.synapse.aperture.Zone;
import com.sylatix.apie.synapse.aperture.detail.ServiceInstanceDetail;
import com.sylatix.apie.synapse.aperture.util.InstanceAddressResolver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is responsible for emitting events to STDOUT and the metric logger relating to a service registration attempt.
 */
public class RegistrationEvent extends BaseEvent
{
    private static final Logger LOGGER = LoggerFactory.getLogger(RegistrationEvent.class);
    /**
     * Every registration metric is tagged with this module name.
     */
    private static final String MODULE_NAME = "APERTURE";
    /**
     * Templates whose first %s is the service name take the address second, and those without a
     * service name take only the address.
     */
    private static final String SUCCESSFUL_REGISTRATION = "Service [%s] successfully registered from node with ADDRESS=[%s]";
    private static final String SUCCESSFUL_UNREGISTRATION = "Service [%s] successfully unregistered from node with ADDRESS=[%s]";
    private static final String SUCCESSFUL_UPDATE = "Service [%s] successfully updated from node with ADDRESS=[%s]";
    private static final String SUCCESSFUL_UNREGISTER_ALL = "All services registered by node with ADDRESS=[%s] successfully unregistered";
    private static final String FAILED_REGISTRATION = "Service [%s] failed to register from node with ADDRESS=[%s]";
    private static final String FAILED_UNREGISTRATION = "Service [%s] failed to unregister from node with ADDRESS=[%s]";
    private static final String FAILED_UPDATE = "Service [%s] failed to update from node with ADDRESS=[%s]";
    private static final String FAILED_UNREGISTER_ALL = "All service unregistration failed from node with ADDRESS=[%s]";
    private static final String FAILED_SCHEMA_VALIDATION = "Node with ADDRESS=[%s] attempted to register service metadata that violated the schema definition for ServiceInstanceDetail";
    /**
     * Used only by the detailed successfulRegistration overload; its five values are service name,
     * platform, region, zone and address.
     */
    private static final String REGISTRATION_SUCCESS = "Service [%s] successfully registered in Environment [%s], Region [%s] and Zone [%s] from node with ADDRESS=[%s]";


    public static void successfulRegistration(final String serviceName)
    {
        final String message = String.format(SUCCESSFUL_REGISTRATION, serviceName, InstanceAddressResolver.getInstance().getHostAddressToRegister());
        LOGGER.info(message);
        // Value 1 counts one occurrence; the INFO level goes into the tags, not into the metric
        // name.
        METRIC_LOGGER.logEvent("synapse.health.curator.registration.success", 1, getTags(MODULE_NAME, EventLevel.INFO));
    }

    /**
     * Builds the richer message from the detail's qualified name plus platform, region and zone,
     * which %s renders through their toString. A null serviceInstanceDetail throws before anything
     * is logged.
     */
    public static void successfulRegistration(final ServiceInstanceDetail serviceInstanceDetail, final APIePlatform platform, final Region region, final Zone zone)
    {
        final String address = InstanceAddressResolver.getInstance().getHostAddressToRegister();
        final String serviceName = serviceInstanceDetail.getQName().toString();
        final String message = String.format(REGISTRATION_SUCCESS, serviceName, platform, region, zone, address);
        LOGGER.info(message);
        METRIC_LOGGER.logEvent("synapse.health.curator.registration.success", 1, getTags(MODULE_NAME, EventLevel.INFO));
    }

    public static void successfulUnregistration(final String serviceName)
    {
        final String message = String.format(SUCCESSFUL_UNREGISTRATION, serviceName, InstanceAddressResolver.getInstance().getHostAddressToRegister());
        LOGGER.info(message);
        METRIC_LOGGER.logEvent("synapse.health.curator.unregistration.success", 1, getTags(MODULE_NAME, EventLevel.INFO));
    }

    /**
     * Update events follow the same log-then-metric pattern, with their own update.success and
     * update.failure names.
     */
    public static void successfulUpdate(final String serviceName)
    {
        final String message = String.format(SUCCESSFUL_UPDATE, serviceName, InstanceAddressResolver.getInstance().getHostAddressToRegister());
        LOGGER.info(message);
        METRIC_LOGGER.logEvent("synapse.health.curator.update.success", 1, getTags(MODULE_NAME, EventLevel.INFO));
    }

    /**
     * Takes no service name because it covers every service this node registered; its metric name
     * uses fullunregistration.
     */
    public static void successfulUnregistrationAll()
    {
        final String message = String.format(SUCCESSFUL_UNREGISTER_ALL, InstanceAddressResolver.getInstance().getHostAddressToRegister());
        LOGGER.info(message);
        METRIC_LOGGER.logEvent("synapse.health.curator.fullunregistration.success", 1, getTags(MODULE_NAME, EventLevel.INFO));
    }

    public static void failedRegistration(final String serviceName)
    {
        final String message = String.format(FAILED_REGISTRATION, serviceName, InstanceAddressResolver.getInstance().getHostAddressToRegister());
        LOGGER.error(message);
        // Failures put EventLevel.ERROR in the tags, matching the error log level. Success and
        // failure therefore differ both in metric name and in the level tag.
        METRIC_LOGGER.logEvent("synapse.health.curator.registration.failure", 1, getTags(MODULE_NAME, EventLevel.ERROR));
    }

    public static void failedUnregistration(final String serviceName)
    {
        final String message = String.format(FAILED_UNREGISTRATION, serviceName, InstanceAddressResolver.getInstance().getHostAddressToRegister());
        LOGGER.error(message);
        METRIC_LOGGER.logEvent("synapse.health.curator.unregistration.failure", 1, getTags(MODULE_NAME, EventLevel.ERROR));
    }

    public static void failedUpdate(final String serviceName)
    {
        final String message = String.format(FAILED_UPDATE, serviceName, InstanceAddressResolver.getInstance().getHostAddressToRegister());
        LOGGER.error(message);
        METRIC_LOGGER.logEvent("synapse.health.curator.update.failure", 1, getTags(MODULE_NAME, EventLevel.ERROR));
    }

    /**
     * Named failedUnregisterAll, unlike successfulUnregistrationAll, but records the matching
     * fullunregistration.failure metric.
     */
    public static void failedUnregisterAll()
    {
        final String message = String.format(FAILED_UNREGISTER_ALL, InstanceAddressResolver.getInstance().getHostAddressToRegister());
        LOGGER.error(message);
        METRIC_LOGGER.logEvent("synapse.health.curator.fullunregistration.failure", 1, getTags(MODULE_NAME, EventLevel.ERROR));
    }

    /**
     * Has no success counterpart here; the message reports only the node address, not the
     * offending metadata.
     */
    public static void failedSchemaValidation()
    {
        final String message = String.format(FAILED_SCHEMA_VALIDATION, InstanceAddressResolver.getInstance().getHostAddressToRegister());
        LOGGER.error(message);
        METRIC_LOGGER.logEvent("synapse.health.curator.schemavalidation.failure", 1, getTags(MODULE_NAME, EventLevel.ERROR));
    }
}
