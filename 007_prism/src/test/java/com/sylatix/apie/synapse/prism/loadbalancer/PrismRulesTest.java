/*
 * Checks the Prism load-balancing pieces against three fixed servers in a LOCAL environment: one
 * in the same zone, one in the same region but another zone, and one tagged BLUE in another
 * region. The prefer-local rule is called directly with growing sets of tried servers. The tag
 * filter and the retry handler are checked on the same list. A last test runs a failing operation
 * through a full LoadBalancerExecution and counts the attempts.
 */
package com.sylatix.apie.synapse.prism.loadbalancer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sylatix.apie.synapse.equilibrium.ExecutionException;
import com.sylatix.apie.synapse.equilibrium.IOperation;
import com.sylatix.apie.synapse.equilibrium.LoadBalancerExecution;
import com.sylatix.apie.synapse.equilibrium.loadbalancers.AbstractLoadBalancer;
import com.sylatix.apie.synapse.equilibrium.loadbalancers.LoadBalancerBuilder;
import com.sylatix.apie.synapse.equilibrium.loadbalancers.Server;
import com.sylatix.apie.synapse.equilibrium.loadbalancers.retry.RetryType;
import com.sylatix.apie.synapse.prism.loadbalancer.filter.TagFilter;
import com.sylatix.apie.synapse.prism.loadbalancer.rules.PreferLocalRule;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

/**
 * The environment here is platform, region and zone LOCAL.
 */
class PrismRulesTest {

    private final Server sameZone = new Server("zone", 1, "LOCAL", "LOCAL", "LOCAL", "DEFAULT");
    private final Server sameRegion = new Server("region", 2, "LOCAL", "LOCAL", "KSC", "DEFAULT");
    /**
     * The only server with a tag set, so it alone passes a BLUE filter and is the one dropped by a
     * filter with no tags.
     */
    private final Server otherRegion = new Server("far", 3, "LOCAL", "EU", "BEL", "DEFAULT", "", new HashSet<>(Arrays.asList("BLUE")));
    /**
     * Listed farthest first, so the rule picking the same-zone server first shows that it ranks by
     * locality, not by list order.
     */
    private final List<Server> servers = Arrays.asList(otherRegion, sameRegion, sameZone);

    private AbstractLoadBalancer balancer(String name, PreferLocalRule rule) {
        // Every server passes the alive ping, so which server is chosen rests on the rule alone.
        return LoadBalancerBuilder.newBuilder(name, rule).withAlivePing(server -> true).withInitialPingDelay(600000)
                .buildFixedListLoadBalancer(servers);
    }

    @Test
    void preferLocalChoosesTheClosestUntriedServer() {
        AbstractLoadBalancer lb = balancer("local", new PreferLocalRule(1000));
        // A second rule bound to the balancer is called directly with the set of servers already
        // tried. Each expected result is the nearest server left: with none tried it is the zone
        // server, then the region server, then the far one.
        PreferLocalRule rule = new PreferLocalRule(lb, 1000);
        assertEquals(sameZone, rule.choose(Collections.<Server>emptySet()));
        assertEquals(sameRegion, rule.choose(Collections.singleton(sameZone)));
        assertEquals(otherRegion, rule.choose(new HashSet<>(Arrays.asList(sameZone, sameRegion))));
    }

    @Test
    void theTagFilterKeepsServersCarryingEveryRequestedTag() {
        assertEquals(Collections.singletonList(otherRegion), new TagFilter("BLUE").filter(servers));
        assertEquals(Arrays.asList(sameRegion, sameZone), new TagFilter(null).filter(servers));
        // Comma-separated tags must all be present: the far server has BLUE but not GREEN, so
        // nothing is kept.
        assertTrue(new TagFilter("BLUE,GREEN").filter(servers).isEmpty());
    }

    @Test
    void retryTiersRunFromTheSameZoneOutwards() {
        // The assertions below tie 2 to the same-server retry count and 503 to the retriable
        // status codes.
        PrismRetryHandler handler = new PrismRetryHandler(2, true, Collections.singleton(503));
        assertEquals(Arrays.asList(RetryType.SAME_SERVER, RetryType.SAME_ZONE, RetryType.SAME_REGION, RetryType.OTHER_REGION),
                Arrays.asList(handler.getRetryOrder()));
        assertEquals(Collections.singletonList(sameZone), handler.filterList(RetryType.SAME_ZONE, servers));
        assertEquals(Collections.singletonList(sameRegion), handler.filterList(RetryType.SAME_REGION, servers));
        assertEquals(Collections.singletonList(otherRegion), handler.filterList(RetryType.OTHER_REGION, servers));
        assertEquals(2, handler.getMaxRetries(RetryType.SAME_SERVER, servers));
        // The other-region tier holds one server in this list and is expected to allow one retry,
        // unlike the fixed 2 for the same server.
        assertEquals(1, handler.getMaxRetries(RetryType.OTHER_REGION, servers));
        assertTrue(handler.isRetriable(new IOException(), RetryType.SAME_SERVER));
        assertTrue(handler.getRetriableHttpCodes().contains(503));
        assertFalse(new PrismRetryHandler(false).isRetriable(new IOException(), RetryType.OTHER_REGION));
    }

    @Test
    void aNonRetriableRequestIsTriedOnce() {
        // The two servers are in different regions, so a retry would have somewhere to go; a count
        // of one shows that none was made.
        AbstractLoadBalancer lb = LoadBalancerBuilder.newBuilder("once", new PreferLocalRule(1000)).withAlivePing(server -> true)
                .withInitialPingDelay(600000).buildFixedListLoadBalancer(Arrays.asList(sameZone, otherRegion));
        AtomicInteger attempts = new AtomicInteger();
        IOperation<String> failing = new IOperation<String>() {
            public String call(Server server) throws Exception {
                attempts.incrementAndGet();
                throw new IOException("refused");
            }

            public String signature() {
                return "op";
            }

            public String correlationId() {
                return "cid";
            }
        };
        // The IOException thrown by the call surfaces from submit as an ExecutionException.
        assertThrows(ExecutionException.class, () -> LoadBalancerExecution.<String>builder().withLoadBalancer(lb)
                .withRetryHandler(new PrismRetryHandler(false)).build().submit(failing));
        assertEquals(1, attempts.get());
    }
}
