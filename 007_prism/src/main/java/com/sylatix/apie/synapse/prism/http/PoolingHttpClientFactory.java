package com.sylatix.apie.synapse.prism.http;

import com.sylatix.apie.synapse.nucleus.ssl.SynapseSsl;
import com.sylatix.apie.synapse.nucleus.util.StringUtils;
import com.sylatix.apie.synapse.prism.constants.PrismConstants;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpResponse;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultConnectionKeepAliveStrategy;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.pool.PoolStats;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory that creates a pooled HttpClient per security zone for PRISM.
 */
final class PoolingHttpClientFactory {
    private static final Logger LOGGER = LoggerFactory.getLogger(PoolingHttpClientFactory.class);

    /**
     * One client per security zone; entries are written only inside the synchronized
     * createHttpClient.
     */
    private static final Map<String, CloseableHttpClient> INSTANCES = new ConcurrentHashMap<>();

    private static final ConnectionKeepAliveStrategy KEEP_ALIVE_STRATEGY = new DefaultConnectionKeepAliveStrategy() {
        @Override
        public long getKeepAliveDuration(HttpResponse response, HttpContext context) {
            //Set the "keep-alive" to the intent of the client and server or don't accept more than the cap.

            long keepAliveDuration = super.getKeepAliveDuration(response, context);
            // A negative value from the parent strategy means the response set no keep-alive
            // timeout, which it would treat as keep forever. This uses PRISM_KEEP_ALIVE_DEFAULT
            // instead.
            if (keepAliveDuration < 0) {
                keepAliveDuration = PrismConstants.PRISM_KEEP_ALIVE_DEFAULT;
            } else if (keepAliveDuration > PrismConstants.PRISM_KEEP_ALIVE_CAP) {
                // A server asking for more than PRISM_KEEP_ALIVE_CAP is held only for the cap.
                LOGGER.debug("Keep-Alive header value of {}ms was above the cap of {}ms. Setting it to the cap.", keepAliveDuration, PrismConstants.PRISM_KEEP_ALIVE_CAP);
                keepAliveDuration = PrismConstants.PRISM_KEEP_ALIVE_CAP;
            }

            return keepAliveDuration;
        }
    };

    /**
     * Built when the class loads, after the fields above, so the known zones get their clients up
     * front.
     */
    private static final PoolingHttpClientFactory INSTANCE = new PoolingHttpClientFactory();

    /**
     * Private constructor.
     */
    private PoolingHttpClientFactory() {
        //Create the clients for all known security zones up front.
        Set<String> securityZones = SynapseSsl.getInstance().getSslContextKeys();
        if(!securityZones.isEmpty()) {
            LOGGER.info("Creating connection pools and clients for '{}'.", securityZones);
            for(String securityZone : securityZones) {
                createHttpClient(securityZone);
            }
        }
    }

    /**
     * Gets or creates a client for the given security zone.
     *
     * @param securityZone The configured security zone.
     *
     * @return The client for the security zone.
     */
    static CloseableHttpClient getClientInstance(String securityZone) {
        // The namespace and name check runs only when the zone has no client yet; zones that
        // already have one return without it.
        if(!INSTANCES.containsKey(securityZone)) {
            //Don't allow a client to be created if the PRISM namespace and service name have not been supplied.
            if(StringUtils.isEmpty(PrismConstants.SERVICE_NAMESPACE) || StringUtils.isEmpty(PrismConstants.SERVICE_NAME)) {
                throw new IllegalStateException("You must supply both of the following synapse properties to identify your service name:" +
                        "\"synapse.service.name\" - the name for your service, \"synapse.service.namespace\" - the namespace for your service.");
            }
            //Instance not found for the security zone.
            createHttpClient(securityZone);
        }

        return INSTANCES.get(securityZone);
    }

    /**
     * Creates an Http client for the given security zone.
     *
     * @param securityZone The security from which the client should be provisioned.
     */
    private static synchronized void createHttpClient(String securityZone) {
        // Re-checked under the lock, so two callers racing for the same zone build only one client
        // and one set of background threads.
        if(!INSTANCES.containsKey(securityZone)) {
            LOGGER.debug("Creating a new HttpClient instance for the security zone '{}'.", securityZone);

            //Get the client details.
            SSLContext sslContext = SynapseSsl.getInstance().getSslContextFor(securityZone);
            // Uses the default hostname verifier, so an HTTPS connection fails when the
            // certificate does not match the host.
            SSLConnectionSocketFactory sslConnectionSocketFactory = new SSLConnectionSocketFactory(sslContext, SSLConnectionSocketFactory.getDefaultHostnameVerifier());

            // Only the http and https schemes are registered; a route using any other scheme
            // cannot get a connection.
            Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
                    .register("http", new PlainConnectionSocketFactory())
                    .register("https", sslConnectionSocketFactory)
                    .build();

            //Set up pooling.
            PoolingHttpClientConnectionManager poolingConnectionManager = new PoolingHttpClientConnectionManager(registry);
            // MaxTotal caps connections across all routes in this zone, and DefaultMaxPerRoute
            // caps each route. A request beyond either limit waits for a connection to be
            // released.
            poolingConnectionManager.setMaxTotal(PrismConstants.PRISM_HTTP_CONNECTION_POOL_SIZE);
            poolingConnectionManager.setDefaultMaxPerRoute(PrismConstants.PRISM_HTTP_CONNECTION_POOL_ROUTE_SIZE);

            //Set a connection pool monitoring thread if enabled.
            if (PrismConstants.PRISM_CONNECTION_POOL_MONITOR_ENABLED) {
                LOGGER.info("Enabling connection pool monitoring for {}.", securityZone);
                createMonitoringThread(securityZone, poolingConnectionManager);
            }

            //Always create a pool cleaning thread to ensure that stale connections are not hanging around.
            createCleanerThread(securityZone, poolingConnectionManager);

            // The client is stored only after its pool and threads exist. A retry count of 0 means
            // a failed request is never resent. Connection state tracking is disabled, so any
            // pooled connection can serve any request, and cookies are neither stored nor sent.
            INSTANCES.put(securityZone, HttpClients.custom()
                    .setSSLContext(sslContext)
                    .setKeepAliveStrategy(KEEP_ALIVE_STRATEGY)
                    .setConnectionManager(poolingConnectionManager)
                    .setRetryHandler(new DefaultHttpRequestRetryHandler(0, false))
                    .disableConnectionState()
                    .disableCookieManagement()
                    .build());

        } else {
            LOGGER.debug("Using the existing HttpClient instance");
        }
    }

    /**
     * Creates a pool monitor thread that logs pool statistics every 30 seconds.
     *
     * @param securityZone The security zone that the manager is to create the monitor for.
     * @param poolingConnectionManager The pooling connection manager to get statistics from.
     */
    private static void createMonitoringThread(final String securityZone, final PoolingHttpClientConnectionManager poolingConnectionManager) {
        // Statistics are first logged 30 seconds after creation, then every 30 seconds.
        ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();
        executorService.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                StringBuilder builder = new StringBuilder("\n\n==================================================================================\n");
                PoolStats totalStats = poolingConnectionManager.getTotalStats();
                builder.append("Total Pool Stats for ").append(securityZone)
                        .append(" - Available: ").append(totalStats.getAvailable())
                        .append(". Leased: ").append(totalStats.getLeased())
                        .append(". ")
                        .append("Pending: ").append(totalStats.getPending())
                        .append(". Max: ").append(totalStats.getMax())
                        .append(".\n");

                Set<HttpRoute> routes = poolingConnectionManager.getRoutes();
                // One line per route the pool has seen, after the totals line.
                for (HttpRoute route : routes) {
                    PoolStats routeStats = poolingConnectionManager.getStats(route);
                    builder.append("Route Pool Stats (").append(route.toString())
                            .append(") - Available: ").append(routeStats.getAvailable())
                            .append(". Leased: ").append(routeStats.getLeased())
                            .append(". ")
                            .append("Pending: ").append(routeStats.getPending())
                            .append(". Max: ").append(routeStats.getMax())
                            .append(".\n");
                }

                builder.append("==================================================================================\n");
                LOGGER.info(builder.toString());
            }
        }, 30, 30, TimeUnit.SECONDS);
    }

    /**
     * Creates a cleaner thread that closes expired connections in the connection pool every five minutes.
     *
     * @param securityZone The security zone that the cleaner is intended to be used with.
     * @param poolingConnectionManager The connection manager to perform clean up on.
     */
    private static void createCleanerThread(final String securityZone, final PoolingHttpClientConnectionManager poolingConnectionManager) {
        ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();

        // The first run is one minute after creation, then every five minutes.
        // closeExpiredConnections removes only connections past their keep-alive expiry.
        executorService.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // The catch keeps the schedule alive, because an exception escaping a
                // scheduleAtFixedRate task cancels all its later runs.
                try {
                    LOGGER.info("Running connection pool cleaner thread for {}.", securityZone);
                    poolingConnectionManager.closeExpiredConnections();
                } catch (Exception e) {
                    LOGGER.error("Exception while cleaning connection pool for " + securityZone + ".", e);
                }
            }
        }, 1, 5, TimeUnit.MINUTES);
    }
}
