/*
 * Runs PrismRequest end to end. start() brings up a ZooKeeper test server, loopback HTTP contexts
 * and an authorization service registered as pdp and pap. Each test then builds a request by
 * namespace and service name, executes it, and checks both the PrismResponse and the exchange the
 * service recorded in SEEN. The static block must set the synapse.* properties before any Prism
 * class reads them, and start() must publish the ZooKeeper port before creating the repository.
 * Registrations, SEEN entries and cached tokens persist across tests, so tests use distinct paths.
 */
package com.sylatix.apie.synapse.prism;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.sylatix.apie.aaa.common.Subject;
import com.sylatix.apie.aaa.jose.TokenTransformer;
import com.sylatix.apie.synapse.aperture.APIePlatform;
import com.sylatix.apie.synapse.aperture.Protocol;
import com.sylatix.apie.synapse.aperture.Region;
import com.sylatix.apie.synapse.aperture.Zone;
import com.sylatix.apie.synapse.aperture.detail.ServiceInstanceDetail;
import com.sylatix.apie.synapse.aperture.repository.ZookeeperRepository;
import com.sylatix.apie.synapse.authorization.AuthorizationService;
import com.sylatix.apie.synapse.clouddetection.CloudProvider;
import com.sylatix.apie.synapse.nucleus.util.SynapseVersionUtil;
import com.sylatix.apie.synapse.prism.loadbalancer.LoadBalancerFactory;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.xml.namespace.QName;

import org.apache.commons.io.IOUtils;
import org.apache.curator.test.InstanceSpec;
import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Prism calls to loopback services found in a real in-process ZooKeeper, with tokens from the
 * PDP/PAP stand-in.
 */
class PrismRequestTest {

    static {
        // These identify the caller. Services see them as the Prism-Consumer-QName header
        // {com.example.consumer}client and in the token's cid claim.
        System.setProperty("synapse.service.namespace", "com.example.consumer");
        System.setProperty("synapse.service.name", "client");
        System.setProperty("synapse.ssl.keystore.location", "../keys/apie.p12");
        System.setProperty("synapse.ssl.keystore.type", "PKCS12");
        // Unlike the SSL tests, the keystore password is given directly rather than through a
        // vault label.
        System.setProperty("synapse.ssl.keystore.password", "changeit");
        System.setProperty("synapse.ssl.keystore.client.alias", "signer");
        // Puts the first load-balancer ping 600000 ms, ten minutes, after start.
        System.setProperty("synapse.prism.loadbalancer.ping.initial.delay.milliseconds", "600000");
        // A second region, for the retry tiers.
        System.setProperty("synapse.fqdn", "src/test/resources/fqdn-regions.properties");
    }

    static TestingServer zookeeper;
    static HttpServer services;
    static AuthorizationService authorization;
    static ZookeeperRepository repository;
    /** The requests each loopback service saw, by path. */
    static final Map<String, HttpExchange> SEEN = new ConcurrentHashMap<>();
    /**
     * Collects the local port of each hit on the flaky server. A CopyOnWriteArrayList is used
     * because the server's handler thread adds entries while the test thread reads the size.
     */
    static final List<Integer> FLAKY_HITS = new CopyOnWriteArrayList<>();

    /**
     * Builds a LOCAL-platform HTTP registration at 127.0.0.1. The id is the name plus the port,
     * for example hello8080, so one name registered on two ports gets two ids. pdp and pap go
     * under com.sylatix.apie.synapse and every other service under com.example.
     */
    static ServiceInstanceDetail detail(String name, int port, Region region, Zone zone) {
        ServiceInstanceDetail detail = new ServiceInstanceDetail();
        detail.setId(name + port);
        detail.setNamespace(name.equals("pdp") || name.equals("pap") ? "com.sylatix.apie.synapse" : "com.example");
        detail.setName(name);
        detail.setAddress("127.0.0.1");
        detail.setPlatform(APIePlatform.LOCAL);
        detail.setRegion(region);
        detail.setZone(zone);
        detail.addEndpointPort(Protocol.HTTP, port);
        return detail;
    }

    static void register(String name, int port, Region region, Zone zone) {
        // Asserts that the first result is registered. A registry problem then fails here, instead
        // of showing up later as the 404 an unregistered service gets.
        assertTrue(repository.registerService(detail(name, port, region, zone), false).get(0).isRegistered());
    }

    /**
     * Sends the status and body with no Content-Type. The X-Served-By header lets tests tell that
     * a response came from these services.
     */
    static void answer(HttpExchange exchange, int status, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("X-Served-By", "test");
        // The Content-Length is the UTF-8 byte count, which differs from body.length() for
        // multibyte text.
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @BeforeAll
    static void start() throws Exception {
        // The -1 values let Curator choose free ports and defaults, and the data directory is
        // deleted on close. The final true starts the server at once.
        zookeeper = new TestingServer(new InstanceSpec(null, -1, -1, -1, true, -1, -1, -1,
                Collections.<String, Object>singletonMap("clientPortAddress", "127.0.0.1"), "127.0.0.1"), true);
        // Set before the repository is constructed, so it can find the port just chosen.
        System.setProperty("synapse.repository.port", String.valueOf(zookeeper.getPort()));
        repository = new ZookeeperRepository();

        // Port 0 binds a free port. All three contexts share this server, so hello and busy
        // register the same address and differ only by path.
        services = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        services.createContext("/hello", exchange -> {
            // A later request to the same path replaces the entry, which is why tests use their
            // own paths.
            SEEN.put(exchange.getRequestURI().getPath(), exchange);
            String body = IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8);
            // Echoes the method, the URI with its query, and the body. For a GET this gives "GET
            // /hello/query?x=1&y=2 " with an empty body after the final space.
            answer(exchange, 200, exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
        });
        services.createContext("/slow", exchange -> {
            try {
                // Sleeps 2000 ms, well past the 300 ms per-request timeout used against it.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            answer(exchange, 200, "late");
        });
        // Always answers 503 with a plain body and no Content-Type.
        services.createContext("/busy", exchange -> answer(exchange, 503, "busy"));
        services.start();
        register("hello", services.getAddress().getPort(), Region.LOCAL, Zone.LOCAL);
        register("busy", services.getAddress().getPort(), Region.LOCAL, Zone.LOCAL);

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("../keys/apie.p12")) {
            keys.load(in, "changeit".toCharArray());
        }
        // Signs tokens with the keystore's signer key. The literal /hello/special expression is
        // listed before /hello/{id}, and the token tests expect /hello/1 to resolve to
        // /hello/{id}.
        authorization = new AuthorizationService((PrivateKey) keys.getKey("signer", "changeit".toCharArray()))
                .expression("com.example", "hello", "GET", "/hello/special")
                .expression("com.example", "hello", "GET", "/hello/{id}");
        // start() returns the bound port. Registering it as both pdp and pap sends both lookups to
        // the same service.
        int authorizationPort = authorization.start();
        register("pdp", authorizationPort, Region.LOCAL, Zone.LOCAL);
        register("pap", authorizationPort, Region.LOCAL, Zone.LOCAL);
    }

    @AfterAll
    static void stop() throws Exception {
        // A delay of 0 stops the server without waiting for open exchanges.
        services.stop(0);
        authorization.stop();
        // ZooKeeper stays up until the JVM exits, so the registry client can unregister at exit.
    }

    static PrismRequest.Builder hello(String uri) {
        // Token fetching is off in this shared starting point; the token tests switch it back on.
        return PrismRequest.builder().namespaceUri("com.example").serviceName("hello").uri(uri).tokenRequired(false);
    }

    @Test
    void aGetReachesTheRegisteredServiceWithQueryHeadersAndCorrelationId() {
        // The query already in uri and the added queryParam are merged, so the service sees
        // ?x=1&y=2.
        PrismResponse response = hello("/hello/query?x=1").queryParam("y", "2").header("X-Custom", "custom").build().execute();
        assertEquals(200, response.getResponseCode());
        assertEquals("GET /hello/query?x=1&y=2 ", response.getResponseEntityAsString());
        assertEquals("test", response.getHeader("X-Served-By").getValue());

        HttpExchange seen = SEEN.get("/hello/query");
        assertEquals("custom", seen.getRequestHeaders().getFirst("X-Custom"));
        // Prism adds the consumer QName, built from synapse.service.namespace and
        // synapse.service.name, plus a correlation id that the response echoes.
        assertEquals("{com.example.consumer}client", seen.getRequestHeaders().getFirst("Prism-Consumer-QName"));
        assertEquals(response.getHeader("correlation-id").getValue(), seen.getRequestHeaders().getFirst("correlation-id"));
    }

    @Test
    void aPostCarriesItsEntity() {
        // The body arrives unchanged and the Content-Type header is forwarded.
        PrismResponse response = hello("/hello").requestMethod(Method.POST).header("Content-Type", "application/json")
                .entity("{\"a\":1}").build().execute();
        assertEquals(200, response.getResponseCode());
        assertEquals("POST /hello {\"a\":1}", response.getResponseEntityAsString());
        assertEquals("application/json", SEEN.get("/hello").getRequestHeaders().getFirst("Content-Type"));
    }

    @Test
    void anUnregisteredServiceGivesA404ErrorEntityInJsonOrXml() {
        PrismResponse json = PrismRequest.builder().namespaceUri("com.example").serviceName("missing").uri("/x")
                .tokenRequired(false).build().execute();
        assertEquals(404, json.getResponseCode());
        // With no Accept header the error entity is JSON, and its details include a Timestamp
        // entry.
        assertTrue(json.getResponseEntityAsString().contains("\"name\":\"Timestamp\""), json.getResponseEntityAsString());

        PrismResponse xml = PrismRequest.builder().namespaceUri("com.example").serviceName("missing").uri("/x")
                .header("Accept", "application/xml").tokenRequired(false).build().execute();
        assertEquals(404, xml.getResponseCode());
        // Accept application/xml switches the same entity to XML with Detail, Name and Value
        // elements.
        assertTrue(xml.getResponseEntityAsString().contains("<Detail><Name>Timestamp</Name><Value>"), xml.getResponseEntityAsString());

        // An empty Accept still gives 404; the format is not inspected here.
        assertEquals(404, PrismRequest.builder().namespaceUri("com.example").serviceName("missing").uri("/x")
                .header("Accept", "").tokenRequired(false).build().execute().getResponseCode());
    }

    @Test
    void thePerRequestTimeoutGives408AndAFallbackAnswersWhatTheHandlerCannot() throws Exception {
        // The 2000 ms handler outlasts the 300 ms timeout, which gives 408.
        assertEquals(408, hello("/slow").perRequestTimeout(300).build().execute().getResponseCode());

        int closedPort;
        // Binding and then closing a socket yields a port that most likely has no listener, so
        // calls to gone fail to connect.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        register("gone", closedPort, Region.LOCAL, Zone.LOCAL);
        // The fallback builds its response from the failed request. 299 is a code no service here
        // sends, so seeing it proves the fallback ran.
        PrismResponse fallback = PrismRequest.builder().namespaceUri("com.example").serviceName("gone").uri("/x")
                .tokenRequired(false).requestFallback(request -> PrismResponse.builder().serviceQName(request.getServiceQName())
                        .uri(request.getUri()).responseCode(299).responseEntity("fallback".getBytes()).build())
                .build().execute();
        assertEquals(299, fallback.getResponseCode());
    }

    @Test
    void aTokenIsFetchedForTheSubjectAndSharedByUrisOfOneExpression() throws Exception {
        // The first call fetches a token. Its claims carry the subject, the tenant in tid, the
        // method in act, the matched expression in ept and the consumer in cid.
        PrismResponse first = hello("/hello/1").tokenRequired(true).subject("user1", "tenant1").build().execute();
        assertEquals(200, first.getResponseCode());
        String authorizationHeader = SEEN.get("/hello/1").getRequestHeaders().getFirst("Authorization");
        assertTrue(authorizationHeader.startsWith("Bearer "), authorizationHeader);
        JWTClaimsSet claims = SignedJWT.parse(authorizationHeader.substring("Bearer ".length())).getJWTClaimsSet();
        assertEquals("user1", claims.getSubject());
        assertEquals("tenant1", claims.getStringClaim("tid"));
        assertEquals("GET", claims.getStringClaim("act"));
        assertEquals("/hello/{id}", claims.getStringClaim("ept"));
        assertEquals("{com.example.consumer}client", claims.getStringClaim("cid"));

        // A different URI under the same /hello/{id} expression and the same subject reuses the
        // cached token, so the header is identical.
        hello("/hello/2").tokenRequired(true).subject("user1", "tenant1").build().execute();
        assertEquals(authorizationHeader, SEEN.get("/hello/2").getRequestHeaders().getFirst("Authorization"));

        // A different subject makes a different cache key, so a new token is sent.
        hello("/hello/3").tokenRequired(true).subject("user2", "tenant1").build().execute();
        assertNotEquals(authorizationHeader, SEEN.get("/hello/3").getRequestHeaders().getFirst("Authorization"));
    }

    @Test
    void aQueryInTheUriDoesNotChangeTheExpressionATokenIsKeptUnder() throws Exception {
        // A query on /hello/special must not move the call under another expression. The following
        // /hello/1 call must still carry a token naming /hello/{id}.
        hello("/hello/special?view=full").tokenRequired(true).subject("user3", "tenant1").build().execute();
        hello("/hello/1").tokenRequired(true).subject("user3", "tenant1").build().execute();
        String authorizationHeader = SEEN.get("/hello/1").getRequestHeaders().getFirst("Authorization");
        JWTClaimsSet claims = SignedJWT.parse(authorizationHeader.substring("Bearer ".length())).getJWTClaimsSet();
        assertEquals("/hello/{id}", claims.getStringClaim("ept"));
    }

    @Test
    void aSubjectsMembershipsAreKeptByTheRequest() throws Exception {
        Subject user = new Subject.SubjectBuilder().withUser("user1", "tenant1").withMemberships(Arrays.asList("admins")).build();
        // The subject given to the builder comes back from the built request with its memberships
        // intact.
        Subject copy = hello("/hello/1").subject(user).build().getSubject();
        assertEquals(Arrays.asList("admins"), copy.getMembership());
        // The returned subject's membership list can be replaced.
        copy.setMembership(Arrays.asList("readers"));
        assertEquals(Arrays.asList("readers"), copy.getMembership());
    }

    @Test
    void aRequestBuiltOrRunTwiceSendsEachHeaderOnce() throws Exception {
        PrismRequest.Builder builder = hello("/hello/twice").tokenRequired(true).subject("user1", "tenant1");
        // The first build is thrown away. Building twice, executing twice and copying through
        // builder(request) must still not duplicate Prism's headers.
        builder.build();
        PrismRequest request = builder.build();
        request.execute();
        request.execute();
        PrismRequest.builder(request).build().execute();
        Map<String, List<String>> seen = SEEN.get("/hello/twice").getRequestHeaders();
        // The lookup casing differs from Prism-Consumer-QName, but the JDK server's Headers map is
        // case-insensitive. SEEN holds the last of the three calls.
        assertEquals(1, seen.get("Prism-consumer-qname").size());
        assertEquals(1, seen.get("Authorization").size());
    }

    @Test
    void aDeclinedTokenGives403() throws Exception {
        // An empty URI matches neither registered expression, so the token is declined and Prism
        // answers 403.
        PrismResponse response = hello("").tokenRequired(true).subject("user1", "tenant1").build().execute();
        assertEquals(403, response.getResponseCode());
    }

    @Test
    void aSignedMessageCarriesAJ2SWithTheToken() throws Exception {
        // Message signing needs an entity. The Authorization header then uses the J2SBearer
        // scheme, which wraps the access token together with a message signature digest.
        PrismResponse response = hello("/hello/signed").requestMethod(Method.POST).entity("signed body")
                .tokenRequired(true).messageSigningRequired(true).subject("user1", "tenant1").build().execute();
        assertEquals(200, response.getResponseCode());
        String authorizationHeader = SEEN.get("/hello/signed").getRequestHeaders().getFirst("Authorization");
        assertTrue(authorizationHeader.startsWith("J2SBearer "), authorizationHeader);
        TokenTransformer transformer = new TokenTransformer(authorizationHeader.substring("J2SBearer ".length()));
        assertEquals("user1", SignedJWT.parse(transformer.getAccessTokenFromJ2S()).getJWTClaimsSet().getSubject());
        assertTrue(transformer.getMessageSignatureDigest() != null);
    }

    @Test
    void onPcfAJwsAuthorizationHeaderInAnyCaseIsReSignedAsJ2S() throws Exception {
        // Uses the same loopback port as hello, but the host environment is marked as PCF.
        ServiceInstanceDetail pcf = detail("pcf", services.getAddress().getPort(), Region.LOCAL, Zone.LOCAL);
        pcf.setHostEnvironment(CloudProvider.PCF.getCloudProvider());
        assertTrue(repository.registerService(pcf, false).get(0).isRegistered());
        PrismRequest.builder().namespaceUri("com.example").serviceName("pcf").uri("/hello/pcf").tokenRequired(false)
                .header("authorization", "Bearer e30.e30.c2lnBearer").build().execute();
        String authorizationHeader = SEEN.get("/hello/pcf").getRequestHeaders().getFirst("Authorization");
        assertTrue(authorizationHeader.startsWith("J2SBearer "), authorizationHeader);
        assertTrue(new TokenTransformer(authorizationHeader.substring("J2SBearer ".length())).getAccessTokenFromJ2S().endsWith(".c2lnBearer"));
    }

    @Test
    void requestsOnAnEqualPlatformShareOneLoadBalancer() {
        QName hello = new QName("com.example", "hello");
        // new APIePlatform("LOCAL") is expected to equal APIePlatform.LOCAL, so the factory must
        // hand back the same load balancer.
        assertSame(LoadBalancerFactory.getLoadBalancer(hello, APIePlatform.LOCAL),
                LoadBalancerFactory.getLoadBalancer(hello, new APIePlatform("LOCAL")));
    }

    @Test
    void aRetriableCodeMovesOnToTheNextTier() throws Exception {
        HttpServer flaky = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        flaky.createContext("/", exchange -> {
            FLAKY_HITS.add(exchange.getLocalAddress().getPort());
            answer(exchange, 503, "busy");
        });
        flaky.start();
        HttpServer steady = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        steady.createContext("/", exchange -> answer(exchange, 200, "steady"));
        steady.start();
        try {
            register("flaky", flaky.getAddress().getPort(), Region.LOCAL, Zone.LOCAL);
            // flaky now has a 503 instance in the local region and zone and a 200 instance in EU
            // and BEL.
            register("flaky", steady.getAddress().getPort(), Region.EU, Zone.BEL);
            // Two runs, each of which must end with the steady answer.
            for (int i = 0; i < 2; i++) {
                PrismResponse response = PrismRequest.builder().namespaceUri("com.example").serviceName("flaky").uri("/x")
                        .tokenRequired(false).retryHandler(new com.sylatix.apie.synapse.prism.loadbalancer.PrismRetryHandler(0, true,
                                Collections.singleton(503))).build().execute();
                assertEquals("steady", response.getResponseEntityAsString());
            }
            // At least one call reached the flaky server before moving on, so the retry path was
            // exercised.
            assertTrue(FLAKY_HITS.size() >= 1);
        } finally {
            // Stopped in finally so a failed assertion does not leave these servers bound.
            flaky.stop(0);
            steady.stop(0);
        }
    }

    @Test
    void aRetriable5xxWithoutContentTypePassesItsBodyThroughAs500() {
        PrismResponse response = PrismRequest.builder().namespaceUri("com.example").serviceName("busy").uri("/busy")
                .tokenRequired(false).retryHandler(new com.sylatix.apie.synapse.prism.loadbalancer.PrismRetryHandler(0, true,
                        Collections.singleton(503))).build().execute();
        // busy has a single registration, so the final 503 comes back as 500 with its body kept.
        assertEquals(500, response.getResponseCode());
        assertEquals("busy", response.getResponseEntityAsString());
        // The service sent no Content-Type, so text/plain with the JVM's default charset is
        // supplied.
        assertEquals("text/plain; charset=" + Charset.defaultCharset(), response.getHeader("Content-Type").getValue());
    }

    @Test
    void aRejectedTaskGivesTheRejectedErrorEntity() {
        // A shut-down executor rejects every task, which Prism answers with 503 and a REJECTED
        // error entity.
        ExecutorService pool = Executors.newSingleThreadExecutor();
        pool.shutdown();
        PrismResponse response = hello("/hello/1").executorService(pool).build().execute();
        assertEquals(503, response.getResponseCode());
        assertTrue(response.getResponseEntityAsString().contains("\"REJECTED\""), response.getResponseEntityAsString());
    }

    @Test
    void prismsVersionIsFound() {
        String version = SynapseVersionUtil.getInstance().getSynapseVersions().get("prism");
        // The version must be present and contain no $, that is, no unreplaced placeholder.
        assertTrue(version != null && !version.contains("$"), String.valueOf(version));
    }
}
