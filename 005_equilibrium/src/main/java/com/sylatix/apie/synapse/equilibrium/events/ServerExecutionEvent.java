package com.sylatix.apie.synapse.equilibrium.events;

/**
 * Event for one attempt on a single server, identified by the server's hostname and port on top
 * of the common fields.
 */
public class ServerExecutionEvent extends AbstractEvent {
    private final String hostname;
    private final int port;

    public ServerExecutionEvent(String correlationId, long executionStartTime, long executionEndTime,
            boolean success, String exceptionMessage, String hostname, int port) {
        super(correlationId, executionStartTime, executionEndTime, success, exceptionMessage);
        this.hostname = hostname;
        this.port = port;
    }

    public String getHostname() {
        return hostname;
    }

    public int getPort() {
        return port;
    }

}
