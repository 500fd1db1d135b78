/*
 * Decides whether a server is reachable by opening a plain or TLS socket to its host and port
 * within a fixed timeout. Plain or TLS is chosen on every ping from a per-service system property,
 * which DynamicServerList sets to "true" or "false" each time it picks HTTPS or HTTP servers from
 * the registry. Any IOException while creating or connecting the socket counts as the server being
 * down.
 */
package com.sylatix.apie.synapse.prism.loadbalancer;

import com.sylatix.apie.synapse.equilibrium.loadbalancers.IAlivePing;
import com.sylatix.apie.synapse.equilibrium.loadbalancers.Server;
import com.sylatix.apie.synapse.nucleus.ssl.SynapseSsl;
import com.sylatix.apie.synapse.prism.constants.PrismConstants;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link IAlivePing} implementation that checks whether a socket connection to the server can be established.
 */
public class ServerAliveSocketPing implements IAlivePing {
	private static final Logger LOGGER = LoggerFactory.getLogger(ServerAliveSocketPing.class); 
	private QName serviceQName;
	/**
	 * Null until the first secure ping, then reused, so every later server of this service uses
	 * the context chosen for the first server's security zone.
	 */
	private SSLContext sslContext;
	

    /**
     * Constructor for ServerAliveSocketPing
     * 
     * @param serviceQName the service name
     */
	public ServerAliveSocketPing(QName serviceQName) {
		this.serviceQName = serviceQName;
	}
	
	/**
	 * Supposed to return true if server is alive, false otherwise.
     *
     * @param server the server to ping
	 * 
	 * @return true if the server is alive, false otherwise.
	 */
	public boolean ping(Server server) {
		final String httpsPropertyName = String.format(PrismConstants.LOADBALANCER_HTTPS_ENABLED_PROPERTY_NAME, serviceQName.toString());
		// A missing property, or any value other than "true" ignoring case, gives a plain socket.
		final boolean httpsEnabled = Boolean.parseBoolean(System.getProperty(httpsPropertyName, "false"));
		try (Socket socket = getSocket(httpsEnabled, server)) {
			// Blocks for at most the ping timeout; a timeout surfaces as an IOException and is
			// handled below as a down server.
			socket.connect(new InetSocketAddress(server.getHostname(), server.getPort()), PrismConstants.ALIVE_PING_TIMEOUT_MILLISECONDS);
			if (socket.isConnected()) {
				LOGGER.debug("Successfully established a socket connection to server [" + server.getHostname() + ":" + server.getPort() + "]");
				LOGGER.debug("Marking server UP in load balancing pool");
				return true;
			} else {
				LOGGER.warn("Unable to established a socket connection to server [" + server.getHostname() + ":" + server.getPort() + "]. This may mean that the backend server is down or we do not have the correct SSL configuration to communicate with the server.");
				LOGGER.warn("Marking server DOWN in load balancing pool");
				return false;
			}
		} catch (IOException ioe) {
			// The full stack trace is logged only when debug logging is on; otherwise only the
			// exception message is logged.
			if (LOGGER.isDebugEnabled()) {
				LOGGER.error("Error while executing prism request to server [" + server.getHostname() + ":" + server.getPort() + "] for " + serviceQName + ".", ioe);
			} else {
				LOGGER.error("Received '" + ioe.getMessage() + "' exception while executing the prism request to server [" + server.getHostname() + ":" + server.getPort() + "] for " + serviceQName + ". Enable DEBUG to view stacktrace.");
			}
			return false;
		} 
	}

	private Socket getSocket(boolean secure, Server server) throws IOException {
		if (secure) {
			LOGGER.debug("Getting secure socket connection to host: [" + server.getHostname() + ":" + server.getPort() + "]");
			if (sslContext == null) {
				// lazy instantiation
				sslContext = getSslContext(server.getSecurityZone());
			}
			// The factory returns an unconnected socket so ping applies its own connect timeout;
			// connecting completes the TCP connection, while the TLS handshake would begin only on
			// first I/O, which ping never performs.
			return sslContext.getSocketFactory().createSocket();
		} else {
			LOGGER.debug("Getting unsecure socket connection to host: [" + server.getHostname() + ":" + server.getPort() + "]");
			return new Socket();
		}
	}


	private SSLContext getSslContext(String securityZoneName) {
		return securityZoneName != null ? SynapseSsl.getInstance().getSslContextFor(securityZoneName) : SynapseSsl.getInstance().getDefaultSynapseSslContext();
	}
}
