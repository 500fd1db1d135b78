/*
 * Checks whether a server is alive by opening a TCP connection to its hostname and port and
 * closing it at once. A completed connect means alive. An unresolvable host or any I/O failure
 * means down, so the method returns false instead of throwing, as the ping contract requires.
 */
package com.sylatix.apie.synapse.equilibrium.loadbalancers;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The default implementation will try to open a socket connection to the server. */
public class DefaultSocketConnectionPing implements IAlivePing {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultSocketConnectionPing.class);

    @Override
    public boolean ping(Server server) {
        // try-with-resources closes the socket as soon as the connect succeeds, so the check
        // leaves no connection open.
        try (Socket socket = new Socket(server.getHostname(), server.getPort())) {
            LOGGER.debug("Server [" + server.getHostname() + ":" + server.getPort() + "] is alive.");
            return true;
        } catch (UnknownHostException e) {
            LOGGER.debug("Server [" + server.getHostname() + ":" + server.getPort() + "] is unknown.", e);
            return false;
        } catch (IOException e) {
            LOGGER.debug("Server [" + server.getHostname() + ":" + server.getPort() + "] is down.", e);
            return false;
        }
    }

}
