package com.sylatix.apie.synapse.aperture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sylatix.apie.synapse.aperture.detail.ServiceInstanceDetail;
import com.sylatix.apie.synapse.aperture.repository.ZookeeperRepository;
import com.sylatix.apie.synapse.aperture.repository.registration.RegistrationDetail;
import com.sylatix.apie.synapse.aperture.traces.SynapseSpanNameProvider;

import com.github.kristofa.brave.http.HttpRequest;

import java.net.URI;
import java.util.Collections;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.curator.test.InstanceSpec;
import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The registry's operations on a real in-process ZooKeeper, reached through the bundled fqdn.properties.
 */
class ZookeeperRepositoryTest {

    static TestingServer zookeeper;
    static ZookeeperRepository repository;

    /** A ZooKeeper on 127.0.0.1 that the registry settings point at. */
    static TestingServer startZookeeper() throws Exception {
        TestingServer server = new TestingServer(new InstanceSpec(null, -1, -1, -1, true, -1, -1, -1,
                Collections.<String, Object>singletonMap("clientPortAddress", "127.0.0.1"), "127.0.0.1"), true);
        // Set before any repository is constructed, so the repository connects to this server's
        // port.
        System.setProperty("synapse.repository.port", String.valueOf(server.getPort()));
        return server;
    }

    /**
     * A detail that passes the schema: a lower-case namespace, an address, the name "hello" and
     * one HTTP port 8080. Its QName is therefore (namespace, "hello").
     */
    static ServiceInstanceDetail detail(String id, String namespace, APIePlatform platform) {
        ServiceInstanceDetail detail = new ServiceInstanceDetail();
        detail.setId(id);
        detail.setNamespace(namespace);
        detail.setName("hello");
        detail.setAddress("127.0.0.1");
        detail.setPlatform(platform);
        detail.setRegion(Region.LOCAL);
        detail.setZone(Zone.LOCAL);
        detail.addEndpointPort(Protocol.HTTP, 8080);
        return detail;
    }

    @BeforeAll
    static void start() throws Exception {
        zookeeper = startZookeeper();
        repository = new ZookeeperRepository();
    }

    @AfterAll
    static void stop() throws Exception {
        zookeeper.close();
    }

    @Test
    void aServiceIsRegisteredFoundUpdatedAndRemoved() {
        QName qName = new QName("com.example", "hello");
        ServiceInstanceDetail detail = detail("one", "com.example", APIePlatform.LOCAL);
        // false creates an ordinary entry; true, used further down, creates a permanent one that
        // deletePermanentEntry removes.
        List<RegistrationDetail> registrations = repository.registerService(detail, false);
        assertEquals(1, registrations.size());
        assertTrue(registrations.get(0).isRegistered());
        assertEquals(detail, registrations.get(0).getServiceInstanceDetail());

        assertEquals(Collections.singletonList(detail), repository.findServices(qName));
        assertEquals(detail, repository.findServiceById("one"));
        assertTrue(repository.getAllServices().contains(detail));
        assertNotNull(repository.findServiceInstanceId(qName));
        assertTrue(repository.isRegistered(detail));
        assertTrue(repository.getRegistrationDetails(detail).get(0).isRegistered());
        // Checked again after the update, so the wrapped view follows the changed entry and keeps
        // its address.
        assertEquals("127.0.0.1", repository.getAllServiceWithZookeeperWrapping().iterator().next().getAddress());

        ServiceInstanceDetail changed = detail("one", "com.example", APIePlatform.LOCAL);
        changed.setVersion("2");
        assertTrue(repository.update(changed));
        assertEquals("2", repository.findServices(qName).iterator().next().getVersion());
        assertEquals("127.0.0.1", repository.getAllServiceWithZookeeperWrapping().iterator().next().getAddress());

        assertTrue(repository.unregister(changed));
        assertTrue(repository.findServices(qName).isEmpty());
        // Once the entry is unregistered, the lookup gives null rather than throwing.
        assertNull(repository.findServiceInstanceId(qName));

        repository.registerService(detail("two", "com.example", APIePlatform.LOCAL), false);
        assertTrue(repository.unregisterAll());
        assertTrue(repository.findServices(qName).isEmpty());

        ServiceInstanceDetail permanent = detail("three", "com.example", APIePlatform.LOCAL);
        assertTrue(repository.registerService(permanent, true).get(0).isRegistered());
        assertTrue(repository.deletePermanentEntry(permanent));
        assertTrue(repository.findServices(qName).isEmpty());
    }

    @Test
    void aDeletedPermanentEntryIsNotRecreatedAfterAReconnect() throws Exception {
        ServiceInstanceDetail byId = detail("four", "com.example.permanent", APIePlatform.LOCAL);
        ServiceInstanceDetail byDetail = detail("five", "com.example.permanent", APIePlatform.LOCAL);
        // Both overloads are tested, deleting one entry by id and the other by detail. They sit
        // under their own namespace so entries from other tests cannot affect the lookup.
        repository.registerService(byId, true);
        repository.registerService(byDetail, true);
        assertTrue(repository.deletePermanentEntry("four"));
        assertTrue(repository.deletePermanentEntry(byDetail));

        // The restart drops the session. The loop then polls every 100 ms for up to 5 seconds, so
        // a deleted entry that came back would be seen before the final check.
        zookeeper.stop();
        zookeeper.restart();
        // This process's discovery re-registers what it holds once the connection is back.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end && repository.findServices(byId.getQName()).isEmpty()) {
            Thread.sleep(100);
        }
        assertTrue(repository.findServices(byId.getQName()).isEmpty());
    }

    @Test
    void theRepositoryIsConnectedToTheConfiguredServer() {
        assertTrue(repository.isConnected());
        // Exactly one host:port pair is expected: the in-process server.
        assertEquals(Collections.singletonList("127.0.0.1:" + zookeeper.getPort()), repository.getServers());
    }

    @Test
    void aDetailFailingTheSchemaIsNotRegistered() {
        // An upper-case namespace or a null address makes registration return an empty list
        // instead of throwing, and no entry is stored.
        assertTrue(repository.registerService(detail("bad", "com.Example", APIePlatform.LOCAL), false).isEmpty());
        ServiceInstanceDetail noAddress = detail("bad", "com.example", APIePlatform.LOCAL);
        noAddress.setAddress(null);
        assertTrue(repository.registerService(noAddress, false).isEmpty());
        assertTrue(repository.findServices(new QName("com.example", "hello")).isEmpty());
    }

    @Test
    void theSpanNameIsTheMethodAndUri() {
        HttpRequest request = new HttpRequest() {
            public URI getUri() {
                return URI.create("/orders?id=7");
            }

            public String getHttpMethod() {
                return "GET";
            }
        };
        // The span name is the HTTP method and the full URI joined by a colon, with the query
        // string included.
        assertEquals("GET:/orders?id=7", new SynapseSpanNameProvider().spanName(request));
    }
}
