/*
 * Writes one log line per ZooKeeper connection state change, naming this node's address, the
 * ensemble address and the current ZooKeeper node. Each static method formats its own template
 * with the address from InstanceAddressResolver, followed by the two caller arguments. Each method
 * also picks a log level by severity: info for connect and clean disconnect, warn for suspend,
 * reconnect and read-only, and error for loss. No metric is emitted here, only log lines.
 */
package com.sylatix.apie.synapse.aperture.events;

import com.sylatix.apie.synapse.aperture.util.InstanceAddressResolver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is responsible for emitting events to STDOUT relating to the ZooKeeper connection state.
 */
public class ConnectionEvent extends BaseEvent
{
    private static final Logger LOGGER = LoggerFactory.getLogger(ConnectionEvent.class);
    /**
     * Each template takes three %s values in the order node address, zkDns,
     * currentZkConnectionStr, and the methods below pass them in that order.
     */
    private static final String CONNECTION_STR = "Node with ADDRESS=[%s] successfully connected to ZooKeeper ensemble @ [%s] - ZooKeeper Node: [%s]";
    private static final String SUSPENDED_STR = "Node with ADDRESS=[%s] connection suspended to ZooKeeper ensemble @ [%s] - ZooKeeper Node: [%s]";
    private static final String RECONNECTED_STR = "Node with ADDRESS=[%s] reconnected to ZooKeeper ensemble @ [%s] - ZooKeeper Node: [%s]";
    private static final String LOST_STR = "Node with ADDRESS=[%s] lost connection to ZooKeeper ensemble @ [%s] - ZooKeeper Node: [%s]";
    private static final String READ_ONLY_STR = "Node with ADDRESS=[%s] entered READ_ONLY mode with ZooKeeper ensemble @ [%s] - ZooKeeper Node: [%s]";
    private static final String DISCONNECT_STR = "Node with ADDRESS=[%s] cleanly disconnected from ZooKeeper ensemble @ [%s] - ZooKeeper Node: [%s]";



    public static void connected(final String zkDns,
                                 final String currentZkConnectionStr)
    {
        // The address is asked of InstanceAddressResolver on each call rather than stored, so
        // every message shows whatever it returns at that moment.
        final String message = String.format(CONNECTION_STR, InstanceAddressResolver.getInstance().getHostAddressToRegister(), zkDns, currentZkConnectionStr);
        LOGGER.info(message);
    }

    public static void suspended(final String zkDns,
                                 final String currentZkConnectionStr)
    {
        final String message = String.format(SUSPENDED_STR, InstanceAddressResolver.getInstance().getHostAddressToRegister(), zkDns, currentZkConnectionStr);
        LOGGER.warn(message);
    }

    /**
     * Logged at warn, the same level as suspended and readOnly.
     */
    public static void reconnect(final String zkDns,
                                 final String currentZkConnectionStr)
    {
        final String message = String.format(RECONNECTED_STR, InstanceAddressResolver.getInstance().getHostAddressToRegister(), zkDns, currentZkConnectionStr);
        LOGGER.warn(message);
    }

    /**
     * The only method here that logs at error level.
     */
    public static void lost (final String zkDns,
                             final String currentZkConnectionStr)
    {
        final String message = String.format(LOST_STR, InstanceAddressResolver.getInstance().getHostAddressToRegister(), zkDns, currentZkConnectionStr);
        LOGGER.error(message);
    }

    public static void readOnly(final String zkDns,
                                final String currentZkConnectionStr)
    {
        final String message = String.format(READ_ONLY_STR, InstanceAddressResolver.getInstance().getHostAddressToRegister(), zkDns, currentZkConnectionStr);
        LOGGER.warn(message);
    }

    public static void disconnect (final String zkDns,
                                   final String currentZkConnectionStr)
    {
        final String message = String.format(DISCONNECT_STR, InstanceAddressResolver.getInstance().getHostAddressToRegister(), zkDns, currentZkConnectionStr);
        LOGGER.info(message);
    }
}
