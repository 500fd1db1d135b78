/*
 * Supplies what the event classes share: one static MetricLogger that all subclasses log through,
 * and getTags, which builds the tag map sent with each metric.
 */
package com.sylatix.apie.synapse.aperture.events;

import com.sylatix.apie.synapse.nucleus.constant.PropertyNames;
import com.sylatix.apie.synapse.nucleus.metrics.MetricLogger;
import com.sylatix.apie.synapse.nucleus.metrics.SynapseMetricLogger;
import com.sylatix.apie.synapse.nucleus.properties.SynapseProperties;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base superclass for service event trackers
 */
public abstract class BaseEvent
{
    private static final String TAG_SYNAPSE_MODULE = "synapse.module.name";
    private static final String TAG_SYNAPSE_EVENT_LEVEL = "synapse.event.level";

    /**
     * Static, so one instance is created at class load and shared by every subclass.
     */
    protected static final MetricLogger METRIC_LOGGER = new SynapseMetricLogger();

    protected BaseEvent()
    {
    }

    public static Map<String, String> getTags(final String moduleName, final EventLevel eventLevel)
    {
        // A fresh map is built on each call, and insertion order is kept. Tags therefore come out
        // as namespace, service name, module and level, for example module APERTURE with level
        // ERROR. The two properties are read again on every call, and a null eventLevel throws on
        // name().
        final Map<String, String> tags = new LinkedHashMap<>();
        tags.put(PropertyNames.SYNAPSE_SERVICE_NAMESPACE, SynapseProperties.INSTANCE.getProperty(PropertyNames.SYNAPSE_SERVICE_NAMESPACE));
        tags.put(PropertyNames.SYNAPSE_SERVICE_NAME, SynapseProperties.INSTANCE.getProperty(PropertyNames.SYNAPSE_SERVICE_NAME));
        tags.put(TAG_SYNAPSE_MODULE, moduleName);
        tags.put(TAG_SYNAPSE_EVENT_LEVEL, eventLevel.name());

        return tags;
    }

    protected enum EventLevel
    {
        ERROR, WARN, INFO, DEBUG, TRACE
    }
}
