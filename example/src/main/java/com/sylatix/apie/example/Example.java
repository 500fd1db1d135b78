/*
 * Starts an in-process ZooKeeper, a token-signing authorization server and a Spring Boot web app,
 * all on loopback, and registers each one in ZooKeeper by port. It then sends three PrismRequests
 * through discovery: a plain GET, a signed POST and a GET to a service name that was never
 * registered. All configuration is set as system properties at the top of main, before any of
 * these objects are built. One PKCS12 keystore supplies both the token-signing key and the
 * truststore properties. Each result is printed as status code and body, and then the process
 * shuts down.
 */
package com.sylatix.apie.example;

import com.sylatix.apie.aaa.common.SecurityContext;
import com.sylatix.apie.synapse.aperture.APIePlatform;
import com.sylatix.apie.synapse.aperture.Protocol;
import com.sylatix.apie.synapse.aperture.Region;
import com.sylatix.apie.synapse.aperture.Zone;
import com.sylatix.apie.synapse.aperture.detail.ServiceInstanceDetail;
import com.sylatix.apie.synapse.aperture.repository.ZookeeperRepository;
import com.sylatix.apie.synapse.authorization.AuthorizationService;
import com.sylatix.apie.synapse.prism.Method;
import com.sylatix.apie.synapse.prism.PrismRequest;
import com.sylatix.apie.synapse.prism.PrismResponse;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.Collections;

import org.apache.curator.test.InstanceSpec;
import org.apache.curator.test.TestingServer;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.servlet.context.ServletWebServerApplicationContext;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * Hosts a Spring Boot service guarded by SpringBootInboundInterceptor, registers it in a local
 * ZooKeeper and calls it with PrismRequest, with tokens from the PDP/PAP stand-in. Run it from the
 * repository root.
 */
public final class Example {

    private static final String KEYSTORE = "keys/apie.p12";
    /**
     * This one password opens the keystore, the signing key inside it and, through the properties,
     * the validation truststore.
     */
    private static final String PASSWORD = "changeit";

    /**
     * Scanning the interceptor package lets Spring pick up its components along with this
     * controller.
     */
    @SpringBootApplication(scanBasePackages = {"com.sylatix.apie.example", "com.sylatix.apie.aaa.interceptor"})
    @RestController
    public static class Hello {

        @GetMapping("/hello/{id}")
        public String hello(@PathVariable String id) {
            // Echoes the path id with the caller identity from SecurityContext, so the printed
            // output shows which subject and consumer reached the service.
            return id + " for " + SecurityContext.getSubject().getUserid() + " from " + SecurityContext.getConsumer();
        }

        @PostMapping("/hello")
        public String hello(@RequestBody byte[] body) {
            return new String(body) + " for " + SecurityContext.getSubject().getUserid() + " from " + SecurityContext.getConsumer();
        }
    }

    private Example() {
    }

    public static void main(String[] args) throws Exception {
        // The port is chosen first because the repository property and the test ZooKeeper server
        // must use the same one.
        int zookeeperPort = InstanceSpec.getRandomPort();
        System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "warn");
        System.setProperty("synapse.service.namespace", "com.example");
        System.setProperty("synapse.service.name", "example");
        System.setProperty("synapse.repository.port", String.valueOf(zookeeperPort));
        System.setProperty("synapse.ssl.keystore.location", KEYSTORE);
        System.setProperty("synapse.ssl.keystore.type", "PKCS12");
        System.setProperty("synapse.ssl.keystore.password", PASSWORD);
        // The same signer entry later yields the key that signs the tokens, so issued tokens and
        // the validation truststore both point at one entry.
        System.setProperty("synapse.ssl.keystore.client.alias", "signer");
        System.setProperty("synapse.pdp.validation.truststore", KEYSTORE);
        System.setProperty("synapse.pdp.validation.truststore.alias", "signer");
        System.setProperty("synapse.pdp.validation.truststore.password", PASSWORD);
        System.setProperty("synapse.pdp.validation.truststore.type", "PKCS12");

        // This is an in-process ZooKeeper on the chosen port, bound to loopback, with its data
        // directory deleted on close and the -1 values left to Curator's defaults. The final true
        // starts it at once, before the repository is built.
        new TestingServer(new InstanceSpec(null, zookeeperPort, -1, -1, true, -1, -1, -1,
                Collections.<String, Object>singletonMap("clientPortAddress", "127.0.0.1"), "127.0.0.1"), true);
        ZookeeperRepository repository = new ZookeeperRepository();

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        // With these expressions, a token for GET /hello/1 carries the endpoint /hello/{id}: both
        // paths split into the same number of segments, and the {id} segment matches 1.
        AuthorizationService authorization = new AuthorizationService((PrivateKey) keys.getKey("signer", PASSWORD.toCharArray()))
                .expression("com.example", "hello", "GET", "/hello/{id}")
                .expression("com.example", "hello", "POST", "/hello");
        int authorizationPort = authorization.start();
        // One HTTP server serves both the PAP and PDP paths, so it is registered under both names.
        register(repository, "com.sylatix.apie.synapse", "pdp", authorizationPort);
        register(repository, "com.sylatix.apie.synapse", "pap", authorizationPort);

        // Port 0 lets the web server take a free port, which is read back from the context for
        // registration.
        ServletWebServerApplicationContext application = (ServletWebServerApplicationContext) new SpringApplicationBuilder(Hello.class)
                .properties("server.address=127.0.0.1", "server.port=0", "spring.main.banner-mode=off").run();
        register(repository, "com.example", "hello", application.getWebServer().getPort());

        // When the PDP issues the token, this subject becomes its sub and tid claims.
        print("GET /hello/1", PrismRequest.builder().namespaceUri("com.example").serviceName("hello").uri("/hello/1")
                .subject("user1", "tenant1").build().execute());
        print("signed POST /hello", PrismRequest.builder().namespaceUri("com.example").serviceName("hello").uri("/hello")
                .requestMethod(Method.POST).header("Content-Type", "text/plain").entity("hi").messageSigningRequired(true)
                .subject("user1", "tenant1").build().execute());
        // No instance is registered under this name and no token is asked for, so the printed
        // status shows what a call with nowhere to go returns.
        print("GET an unregistered service", PrismRequest.builder().namespaceUri("com.example").serviceName("missing")
                .uri("/hello/1").tokenRequired(false).build().execute());

        application.close();
        authorization.stop();
        // Exits explicitly, since the ZooKeeper test server and the repository are never closed.
        System.exit(0);
    }

    /**
     * Every instance is placed on loopback in the LOCAL platform, region and zone, with only an
     * HTTP endpoint on the given port. The id is the name plus -1, so there is one instance per
     * name.
     */
    private static void register(ZookeeperRepository repository, String namespace, String name, int port) {
        ServiceInstanceDetail detail = new ServiceInstanceDetail();
        detail.setId(name + "-1");
        detail.setNamespace(namespace);
        detail.setName(name);
        detail.setAddress("127.0.0.1");
        detail.setPlatform(APIePlatform.LOCAL);
        detail.setRegion(Region.LOCAL);
        detail.setZone(Zone.LOCAL);
        detail.addEndpointPort(Protocol.HTTP, port);
        repository.registerService(detail, false);
    }

    private static void print(String call, PrismResponse response) {
        System.out.println(call + ": " + response.getResponseCode() + " " + response.getResponseEntityAsString());
    }
}
