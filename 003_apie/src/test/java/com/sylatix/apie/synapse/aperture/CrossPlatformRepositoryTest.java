/*
 * Exercises a repository and the DNS lookups when the settings file named by synapse.fqdn lists
 * registry hosts for DEV only. The static block sets that path when the class loads, and the tests
 * then read it through SynapseDNS and EnvVars. The repository test reuses
 * ZookeeperRepositoryTest's in-process server and detail builder.
 */
package com.sylatix.apie.synapse.aperture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sylatix.apie.synapse.aperture.detail.ServiceInstanceDetail;
import com.sylatix.apie.synapse.aperture.repository.ZookeeperRepository;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import javax.xml.namespace.QName;

import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.Test;

/**
 * Only the DEV platform has registry hosts here, while the environment's platform stays LOCAL.
 */
class CrossPlatformRepositoryTest {

    static {
        // Set in the static initializer so the path is in place before any test in this class
        // touches the repository or SynapseDNS.
        System.setProperty("synapse.fqdn", "src/test/resources/fqdn-dev.properties");
    }

    @Test
    void aRepositoryForAnotherPlatformUsesThatPlatform() throws Exception {
        try (TestingServer zookeeper = ZookeeperRepositoryTest.startZookeeper()) {
            // DEV is passed explicitly, so registering a DEV detail and then finding it by QName
            // and by id shows that every lookup goes to DEV entries.
            ZookeeperRepository repository = new ZookeeperRepository(APIePlatform.DEV, Region.LOCAL, Zone.LOCAL);
            ServiceInstanceDetail detail = ZookeeperRepositoryTest.detail("dev-one", "com.example", APIePlatform.DEV);
            assertTrue(repository.registerService(detail, false).get(0).isRegistered());

            QName qName = new QName("com.example", "hello");
            assertEquals(Collections.singletonList(detail), repository.findServices(qName));
            assertNotNull(repository.findServiceInstanceId(qName));
            assertEquals(detail, repository.findServiceById("dev-one"));
        }
    }

    @Test
    void fqdnsRegionsAndZonesComeFromTheFile() {
        SynapseDNS dns = SynapseDNS.getInstance();
        assertEquals("127.0.0.1", dns.getFQDN(APIePlatform.DEV, Region.LOCAL));
        assertEquals("stl.example", dns.getFQDN(APIePlatform.DEV, Region.US, Zone.STL));
        // US under DEV has two zones, KSC and STL, so a lookup without a zone throws instead of
        // picking one; PROD has no entry and gives null.
        assertThrows(IllegalArgumentException.class, () -> dns.getFQDN(APIePlatform.DEV, Region.US));
        assertNull(dns.getFQDN(APIePlatform.PROD, Region.US));
        assertEquals(new HashSet<>(Arrays.asList(Region.LOCAL, Region.US, Region.EU)), new HashSet<>(dns.getRegionList(APIePlatform.DEV)));
        assertEquals(new HashSet<>(Arrays.asList(Zone.KSC, Zone.STL)), new HashSet<>(dns.getZoneList(APIePlatform.DEV, Region.US)));
    }

    @Test
    void theZoneIsAutoResolvedOnlyWhenItIsTheOnlyOne() {
        System.setProperty("apie.platform", "DEV");
        try {
            System.setProperty("apie.region", "EU");
            // EU resolves to BEL without apie.zone. US has two zones and gives null until
            // apie.zone names one, and the lower-case "stl" still maps to STL.
            assertEquals(Zone.BEL, EnvVars.getApieZone());
            System.setProperty("apie.region", "US");
            assertNull(EnvVars.getApieZone());
            System.setProperty("apie.zone", "stl");
            assertEquals(Zone.STL, EnvVars.getApieZone());
        } finally {
            // Cleared in finally so these properties do not leak into other tests running in the
            // same JVM.
            System.clearProperty("apie.platform");
            System.clearProperty("apie.region");
            System.clearProperty("apie.zone");
        }
    }
}
