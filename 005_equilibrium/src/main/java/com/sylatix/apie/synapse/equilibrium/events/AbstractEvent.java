/*
 * Immutable base for execution events: a correlation id, start and end times, a success flag and
 * an exception message, all set once in the constructor and read back through getters.
 */
package com.sylatix.apie.synapse.equilibrium.events;

public abstract class AbstractEvent {

    private final String correlationId;
    private final long executionStartTime;
    private final long executionEndTime;
    private final boolean successful;
    private final String exceptionMessage;

    public AbstractEvent(String correlationId, long executionStartTime, long executionEndTime, boolean successful, String exceptionMessage) {
        this.correlationId = correlationId;
        this.executionStartTime = executionStartTime;
        this.executionEndTime = executionEndTime;
        this.successful = successful;
        // A successful event always stores an empty message, whatever was passed in, while a
        // failed one keeps the given message unchanged, including null.
        if (successful) {
            this.exceptionMessage = "";
        } else {
            this.exceptionMessage = exceptionMessage;
        }
    }

    public String getCorrelationId() {
        return correlationId;
    }

    public long getExecutionStartTime() {
        return executionStartTime;
    }

    public long getExecutionEndTime() {
        return executionEndTime;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public String getExceptionMessage() {
        return exceptionMessage;
    }
}
