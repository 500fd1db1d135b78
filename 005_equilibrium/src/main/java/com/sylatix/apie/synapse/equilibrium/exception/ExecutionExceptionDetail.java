/*
 * Immutable record of one failed server execution: the exception thrown, the server it was thrown
 * against and a timestamp. A toString method renders all three for logging.
 */
package com.sylatix.apie.synapse.equilibrium.exception;

import com.sylatix.apie.synapse.equilibrium.loadbalancers.Server;

import java.io.Serializable;

/**
 * Provides details about the server execution exception.
 */
public final class ExecutionExceptionDetail implements Serializable {

    private final Exception cause;
    private final Server server;
    private final long timestamp;

    public ExecutionExceptionDetail(Exception cause, Server server, long timestamp) {
        this.cause = cause;
        this.server = server;
        this.timestamp = timestamp;
    }

    public Exception getCause() {
        return cause;
    }

    public Server getServer() {
        return server;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        // Builds the text from the cause's and the server's own toString, so a null field prints
        // as "null".
        return "ExecutionExceptionDetail{" +
                "cause=" + cause +
                ", server=" + server +
                ", timestamp=" + timestamp +
                '}';
    }
}
