/*
 * Turns one ExecutionContext into events for the configured reporter. It first sends a single load
 * balancer event, then one server event for each recorded server execution, grouped by server. All
 * events share the context's correlation id, so a reader can group them back together.
 */
package com.sylatix.apie.synapse.equilibrium.events;

import com.sylatix.apie.synapse.equilibrium.ExecutionContext;
import com.sylatix.apie.synapse.equilibrium.loadbalancers.Server;

import java.util.List;
import java.util.Map;

public class EventsRegistry {

    private final IEventReporter eventReporter;

    public EventsRegistry(IEventReporter eventReporter) {
        this.eventReporter = eventReporter;
    }

    public void logExecutionEvent(ExecutionContext context) {
        // The load balancer event is always marked successful with an empty message, whatever its
        // server executions recorded.
        LoadBalancerExecutionEvent lbEvent = new LoadBalancerExecutionEvent(context.getCorrelationId(),
                context.getExecutionStartTime(), context.getExecutionStopTime(), true, "",
                context.getLoadBalancerName(), context.getSignature());
        eventReporter.reportEvent(lbEvent);
        Map<Server, List<ExecutionContext.ServerExecution>> serverExecutionMap = context.getServerExecutions();
        for (Map.Entry<Server, List<ExecutionContext.ServerExecution>> serverExecutionEntry : serverExecutionMap.entrySet()) {
            Server server = serverExecutionEntry.getKey();
            for (ExecutionContext.ServerExecution serverExecution : serverExecutionEntry.getValue()) {
                boolean success = true;
                String exceptionMessage = "";
                // A non-null error makes the event a failure carrying the error's message. For
                // example, a server with two executions where one failed yields two events, one
                // with success false.
                if (serverExecution.getError() != null) {
                    success = false;
                    exceptionMessage = serverExecution.getError().getMessage();
                }
                // Timing comes from the individual execution rather than the context, and the
                // hostname and port come from the map key the execution was recorded under.
                ServerExecutionEvent serverExecutionEvent = new ServerExecutionEvent(context.getCorrelationId(),
                        serverExecution.getExecutionStartTime(), serverExecution.getExecutionEndTime(), success,
                        exceptionMessage, server.getHostname(), server.getPort());
                eventReporter.reportEvent(serverExecutionEvent);
            }

        }

    }

}
