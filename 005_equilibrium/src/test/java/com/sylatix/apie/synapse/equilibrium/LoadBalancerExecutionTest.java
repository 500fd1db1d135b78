/*
 * Drives LoadBalancerExecution over fixed-list balancers built by balancer(). Their always-true
 * ping, with a 60-second delay and interval, keeps every server alive, and their event reporter
 * appends to the events list. operation() records each server it runs on in the caller's attempts
 * list and throws ConnectException on "bad". Tests cover round-robin turns, same-server and
 * next-server retries, meters in the shared StatsRegistry, reported events, failure details and
 * rule choices.
 */
package com.sylatix.apie.synapse.equilibrium;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.codahale.metrics.MetricRegistry;
import com.sylatix.apie.synapse.equilibrium.events.AbstractEvent;
import com.sylatix.apie.synapse.equilibrium.events.LoadBalancerExecutionEvent;
import com.sylatix.apie.synapse.equilibrium.events.ServerExecutionEvent;
import com.sylatix.apie.synapse.equilibrium.exception.ExecutionExceptionDetail;
import com.sylatix.apie.synapse.equilibrium.exception.NoServerException;
import com.sylatix.apie.synapse.equilibrium.loadbalancers.AbstractLoadBalancer;
import com.sylatix.apie.synapse.equilibrium.loadbalancers.LoadBalancerBuilder;
import com.sylatix.apie.synapse.equilibrium.loadbalancers.Server;
import com.sylatix.apie.synapse.equilibrium.loadbalancers.retry.DefaultRetryHandler;
import com.sylatix.apie.synapse.equilibrium.loadbalancers.retry.RetryHandler;
import com.sylatix.apie.synapse.equilibrium.loadbalancers.retry.RetryType;
import com.sylatix.apie.synapse.equilibrium.rules.IRule;
import com.sylatix.apie.synapse.equilibrium.rules.ResponseTimeWeightedRule;
import com.sylatix.apie.synapse.equilibrium.rules.RoundRobinRule;
import com.sylatix.apie.synapse.equilibrium.stats.StatsRegistry;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class LoadBalancerExecutionTest {

    private final Server good = new Server("good", 1, "LOCAL", "local", "local", "DEFAULT");
    private final Server bad = new Server("bad", 2, "LOCAL", "other", "local", "DEFAULT");

    /**
     * JUnit creates a new instance for each test, so each test starts with an empty event list.
     */
    private final List<AbstractEvent> events = new ArrayList<>();

    private AbstractLoadBalancer balancer(String name, IRule rule, List<Server> servers) {
        return LoadBalancerBuilder.newBuilder(name, rule).withAlivePing(server -> true)
                .withInitialPingDelay(60000).withPingInterval(60000).withEventReporter(events::add)
                .buildFixedListLoadBalancer(servers);
    }

    /** Answers with the server's hostname, failing with ConnectException on "bad" and, if asked, on the first call. */
    private static IOperation<String> operation(List<Server> attempts, boolean failFirstCall) {
        return new IOperation<String>() {
            public String call(Server server) throws Exception {
                attempts.add(server);
                // attempts.size() is 1 only on the first recorded call, so with failFirstCall the
                // first attempt fails whatever server it hits.
                if (server.getHostname().equals("bad") || (failFirstCall && attempts.size() == 1)) {
                    throw new ConnectException("refused");
                }
                return server.getHostname();
            }

            public String signature() {
                return "op";
            }

            public String correlationId() {
                return "cid-1";
            }
        };
    }

    private static String submit(AbstractLoadBalancer lb, RetryHandler handler, List<Server> attempts) throws ExecutionException {
        // A new execution is built for each submit, but the balancer, and with it the round-robin
        // position, is shared across calls.
        return LoadBalancerExecution.<String>builder().withLoadBalancer(lb).withRetryHandler(handler).build().submit(operation(attempts, false));
    }

    @Test
    void roundRobinRunsTheOperationOnEachServerInTurn() throws Exception {
        Server other = new Server("other", 3, "LOCAL", "local", "local", "DEFAULT");
        AbstractLoadBalancer lb = balancer("rr", new RoundRobinRule(), Arrays.asList(good, other));
        Set<String> answers = new HashSet<>();
        List<Server> attempts = new ArrayList<>();
        // With (0, 1), a failure gets one retry on another server and none on the same one, as the
        // two attempts in allFailingGivesOneDetailPerAttempt show.
        answers.add(submit(lb, new DefaultRetryHandler(0, 1), attempts));
        answers.add(submit(lb, new DefaultRetryHandler(0, 1), attempts));
        // Two submits over two servers answer from both. The answers are compared as a set, so the
        // starting server does not matter.
        assertEquals(new HashSet<>(Arrays.asList("good", "other")), answers);
    }

    @Test
    void aConnectFailureIsRetriedOnTheSameServerWhichStaysUp() throws Exception {
        AbstractLoadBalancer lb = balancer("same", new RoundRobinRule(), Arrays.asList(good));
        List<Server> attempts = new ArrayList<>();
        LoadBalancerExecution<String> execution = LoadBalancerExecution.<String>builder().withLoadBalancer(lb)
                .withRetryHandler(new DefaultRetryHandler(2, 0)).build();
        assertEquals("good", execution.submit(operation(attempts, true)));
        // The first call's ConnectException is retried on good, which gives exactly two attempts.
        // The second submit then succeeds, so the failure did not remove good from the list.
        assertEquals(Arrays.asList(good, good), attempts);
        assertEquals("good", execution.submit(operation(new ArrayList<>(), false)));
    }

    @Test
    void aSameServerRetryGoesBackToTheServerThatFailed() throws Exception {
        Server other = new Server("other", 3, "LOCAL", "local", "local", "DEFAULT");
        AbstractLoadBalancer lb = balancer("back", new RoundRobinRule(), Arrays.asList(good, other));
        List<Server> attempts = new ArrayList<>();
        LoadBalancerExecution.<String>builder().withLoadBalancer(lb).withRetryHandler(new DefaultRetryHandler(1, 0)).build()
                .submit(operation(attempts, true));
        // The failed attempt and its retry hit the same server, although the list offers another
        // one.
        assertEquals(2, attempts.size());
        assertEquals(attempts.get(0), attempts.get(1));
    }

    @Test
    void roundRobinLeavesOutTheServersAlreadyTried() {
        Server other = new Server("other", 3, "LOCAL", "local", "local", "DEFAULT");
        AbstractLoadBalancer lb = balancer("tried", new RoundRobinRule(), Arrays.asList(good, other));
        RoundRobinRule rule = new RoundRobinRule(lb);
        // Two picks in a row, so a rule that only takes turns returns the tried server once.
        for (int i = 0; i < 2; i++) {
            assertEquals(other, rule.choose(Collections.singleton(good)));
        }
        for (int i = 0; i < 2; i++) {
            // The two-argument form picks from the given list and again skips the server already
            // tried.
            assertEquals(good, rule.choose(Arrays.asList(good, other), Collections.singleton(other)));
        }
    }

    @Test
    void serversOnOneHostWithDifferentTagsSortOneWay() {
        Server a = new Server("host", 1, "LOCAL", "local", "local", "DEFAULT", null, Collections.singleton("a"));
        Server b = new Server("host", 1, "LOCAL", "local", "local", "DEFAULT", null, Collections.singleton("b"));
        // The servers differ only in tags, so compareTo must be antisymmetric and non-zero, which
        // means tags take part in the ordering.
        assertEquals(-Integer.signum(a.compareTo(b)), Integer.signum(b.compareTo(a)));
        assertTrue(a.compareTo(b) != 0);
    }

    @Test
    void aFailureIsRetriedOnAnotherServerAndCounted() throws Exception {
        AbstractLoadBalancer lb = balancer("retry", new RoundRobinRule(), Arrays.asList(good, bad));
        List<Server> attempts = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            // A submit that starts on bad fails and is retried on good, so both answers are "good"
            // and bad is tried at least once over the two turns.
            assertEquals("good", submit(lb, new DefaultRetryHandler(0, 1), attempts));
        }
        assertTrue(attempts.contains(bad));

        MetricRegistry registry = StatsRegistry.getInstance().getMetricsRegistry();
        // The meter name carries hostname and port (bad, 2), and it must count one failure for
        // each attempt on bad. A failed attempt must also leave bad with no active requests.
        assertEquals(2, registry.meter("synapse.equilibrium.loadbalancer.retry.successfulRequests").getCount());
        assertEquals(Collections.frequency(attempts, bad), registry.meter("synapse.equilibrium.loadbalancer.retry.bad.2.failedRequests").getCount());
        assertEquals(0, lb.getLoadBalancerStats().getServerStats(bad).getActiveRequestCount());

        ServerExecutionEvent failed = null;
        // Keeps the last failing ServerExecutionEvent, which must carry bad's host and port and
        // the operation's correlation id. The first reported event is the balancer-level one.
        for (AbstractEvent event : events) {
            if (event instanceof ServerExecutionEvent && !event.isSuccessful()) {
                failed = (ServerExecutionEvent) event;
            }
        }
        assertNotNull(failed);
        assertEquals("bad", failed.getHostname());
        assertEquals(2, failed.getPort());
        assertEquals("cid-1", failed.getCorrelationId());
        assertTrue(events.get(0) instanceof LoadBalancerExecutionEvent);
    }

    @Test
    void allFailingGivesOneDetailPerAttempt() {
        Server bad2 = new Server("bad", 4, "LOCAL", "local", "other", "DEFAULT");
        AbstractLoadBalancer lb = balancer("allbad", new RoundRobinRule(), Arrays.asList(bad, bad2));
        List<Server> attempts = new ArrayList<>();
        // Both servers fail, so one first attempt plus one next-server retry give two details,
        // with a ConnectException as the cause.
        ExecutionException e = assertThrows(ExecutionException.class, () -> submit(lb, new DefaultRetryHandler(0, 1), attempts));
        assertEquals(2, attempts.size());
        assertEquals(2, e.getExceptionDetails().size());
        assertTrue(e.getCause() instanceof ConnectException);
    }

    @Test
    void noServerGivesNoServerExceptionDetails() {
        AbstractLoadBalancer lb = balancer("empty", new RoundRobinRule(), Collections.<Server>emptyList());
        // With an empty list no operation runs, yet at least one detail is recorded, and every
        // detail's cause is NoServerException.
        ExecutionException e = assertThrows(ExecutionException.class, () -> submit(lb, new DefaultRetryHandler(0, 3), new ArrayList<>()));
        assertTrue(e.getExceptionDetails().size() > 0);
        for (ExecutionExceptionDetail detail : e.getExceptionDetails()) {
            assertTrue(detail.getCause() instanceof NoServerException);
        }
    }

    @Test
    void aNonRetriableHandlerMakesExactlyOneAttempt() {
        AbstractLoadBalancer lb = balancer("once", new RoundRobinRule(), Arrays.asList(bad, good));
        // Refusing every retry leaves one attempt per submit: two submits over bad and good make
        // two attempts in total, and a failing submit reports a single detail.
        DefaultRetryHandler handler = new DefaultRetryHandler(0, 1) {
            @Override
            public boolean isRetriable(Throwable throwable, RetryType retryType) {
                return false;
            }
        };
        List<Server> attempts = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            try {
                submit(lb, handler, attempts);
            } catch (ExecutionException e) {
                assertEquals(1, e.getExceptionDetails().size());
            }
        }
        assertEquals(2, attempts.size());
    }

    @Test
    void responseTimeWeightedRuleBindsToABalancer() {
        AbstractLoadBalancer lb = balancer("weighted", new ResponseTimeWeightedRule(), Arrays.asList(good));
        ResponseTimeWeightedRule rule = new ResponseTimeWeightedRule(lb);
        // With an empty exclusion set, the weighted rule bound to a one-server balancer returns
        // that server.
        assertEquals(good, rule.choose(Collections.<Server>emptySet()));
    }
}
