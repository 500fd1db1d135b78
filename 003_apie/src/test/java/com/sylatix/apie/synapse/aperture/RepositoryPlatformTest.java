/*
 * One in-process ZooKeeper, started once for the class, is shared by a repository built with no
 * arguments and a DEV repository. The static block points synapse.fqdn at a file with hosts for
 * both platforms. Tests register entries with the same id on both platforms and check that
 * updating or removing one leaves the other in place. The server and its entries persist across
 * tests, so each test uses its own id.
 */
package com.sylatix.apie.synapse.aperture;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sylatix.apie.synapse.aperture.detail.ServiceInstanceDetail;
import com.sylatix.apie.synapse.aperture.repository.ZookeeperRepository;

import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * One ZooKeeper holding entries of the LOCAL and DEV platforms, each reached through its own
 * repository.
 */
class RepositoryPlatformTest {

    static {
        System.setProperty("synapse.fqdn", "src/test/resources/fqdn-local-dev.properties");
    }

    static TestingServer zookeeper;
    static ZookeeperRepository localRepository;
    static ZookeeperRepository devRepository;

    @BeforeAll
    static void start() throws Exception {
        zookeeper = ZookeeperRepositoryTest.startZookeeper();
        localRepository = new ZookeeperRepository();
        devRepository = new ZookeeperRepository(APIePlatform.DEV, Region.LOCAL, Zone.LOCAL);
    }

    @AfterAll
    static void stop() throws Exception {
        zookeeper.close();
    }

    @Test
    void updateAndUnregisterLeaveTheSameIdOnAnotherPlatformAlone() {
        ServiceInstanceDetail dev = ZookeeperRepositoryTest.detail("cart-1", "com.example.cart", APIePlatform.DEV);
        localRepository.registerService(ZookeeperRepositoryTest.detail("cart-1", "com.example.cart", APIePlatform.LOCAL), false);
        // The DEV detail goes through the no-argument repository and is later read back with
        // getAllServices(DEV), so both cart-1 entries coexist.
        localRepository.registerService(dev, false);
        ServiceInstanceDetail changed = ZookeeperRepositoryTest.detail("cart-1", "com.example.cart", APIePlatform.LOCAL);
        changed.setVersion("2");
        assertTrue(localRepository.update(changed));
        assertTrue(localRepository.getAllServices(APIePlatform.DEV).contains(dev));
        assertTrue(localRepository.unregister(changed));
        assertTrue(localRepository.getAllServices(APIePlatform.DEV).contains(dev));
    }

    @Test
    void anUpdateReportsWhetherItTook() {
        assertTrue(devRepository.registerService(ZookeeperRepositoryTest.detail("ledger-1", "com.example.ledger", APIePlatform.DEV), false).get(0).isRegistered());
        ServiceInstanceDetail changed = ZookeeperRepositoryTest.detail("ledger-1", "com.example.ledger", APIePlatform.DEV);
        changed.setVersion("3.0");
        // ledger-1 exists only on DEV, so the no-argument repository reports false while the DEV
        // repository reports true.
        assertFalse(localRepository.update(changed));
        assertTrue(devRepository.update(changed));
    }
}
