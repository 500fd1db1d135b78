package com.sylatix.apie.synapse.prism.exception.handler.entity;

import com.sylatix.apie.synapse.equilibrium.exception.ExecutionExceptionDetail;
import com.sylatix.apie.synapse.equilibrium.exception.NoServerException;
import com.sylatix.apie.synapse.prism.PrismRequest;
import com.sylatix.apie.synapse.prism.exception.ServiceCallException;

import java.net.SocketTimeoutException;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The class represents the Prism error. These can be 0 or more for each exception captured in the synapse
 */
@XmlRootElement(name = "Error")
@XmlType(propOrder = { "description", "reasonCode", "recoverable", "source", "details" })
public class PrismExceptionError {

    // Marshalled in propOrder sequence, not field order: Description, ReasonCode, Recoverable,
    // Source, Details.
    private String source;

    private String reasonCode;

    private String description;

    // No constructor sets this, so it stays false unless setRecoverable is called.
    private boolean recoverable = false;

    // Each error starts with an empty Details wrapper, and both constructors add a Timestamp entry
    // to it.
    private PrismExceptionDetails details = new PrismExceptionDetails();

    /**
     * Default Constructor
     */
    public PrismExceptionError() {

    }

    /**
     * Constructor used for a single captured exception
     * @param exceptionMessage the message illustrating the exception that will be displayed in the interaction exception elements
     * @param source The source of the error
     * @param reasonCode The reason code for the exception
     * @param timestamp The time that the exception was captured in ms
     */
    public PrismExceptionError(String exceptionMessage, String source, String reasonCode, long timestamp) {
        this.description = exceptionMessage;
        this.source = source;
        this.reasonCode = reasonCode;
        // The timestamp is written as decimal milliseconds, e.g. 1500 becomes "1500".
        this.details.addDetail("Timestamp", String.valueOf(timestamp));
    }

    /**
     * Constructor used for a captured execution exception
     * @param prismRequest The PrismRequest instance of the current processing request
     * @param source The source of the error
     * @param reasonCode The reason code for the exception
     * @param executionExceptionDetail The execution exception
     */
    public PrismExceptionError(PrismRequest prismRequest, String source, String reasonCode, ExecutionExceptionDetail executionExceptionDetail) {
        // The description is one of a fixed set of messages or a ServiceCallException's own
        // message, never arbitrary exception text.
        this.description = sanitizeExceptionCause(prismRequest, executionExceptionDetail.getCause());
        this.source = source;
        this.reasonCode = reasonCode;
        this.details.addDetail("Timestamp", String.valueOf(executionExceptionDetail.getTimestamp()));
    }

    /**
     * Sanitizes an exception's cause to transform common exceptions thrown by the synapse into readable messages that can be
     * added to the PRISM error.
     *
     * @param prismRequest The current Prism request instance.
     * @param exception The exception to process.
     *
     * @return The sanitized description.
     */
    private String sanitizeExceptionCause(PrismRequest prismRequest, Exception exception) {
        // A null exception throws here; only the direct cause is inspected, not deeper levels.
        Throwable cause = exception.getCause();

        // A ServiceCallException's message passes through unchanged; this is checked before any
        // cause, so its cause is ignored.
        if(exception instanceof ServiceCallException) {
            return exception.getMessage();
        }

        //Run through approved common failure paths.
        if(cause instanceof SocketTimeoutException) {
            // Matches only when the direct cause is a SocketTimeoutException, not the exception
            // itself. The timeout comes from the request, e.g. 5000 gives "timeout of 5000ms was
            // exceeded."
            return "Request failed as timeout of " + prismRequest.getPerRequestTimeout() + "ms was exceeded.";
        } else if (exception instanceof NoServerException || cause instanceof NoServerException) {
            // NoServerException matches either as the exception itself or as its direct cause.
            return "No active instances were found for the service.";
        } else {
            //Unknown message -- fall back to the generic PRISM message.
            return "An unknown exception occurred while processing this request.";
        }
    }

    /**
     * Get the PRISM Error Source
     * @return The source of the error
     */
    public String getSource() {
        return this.source;
    }

    /**
     * The setter will set the source
     * @param source The source of the error
     */
    @XmlElement(name = "Source")
    public void setSource(String source) {
        this.source = source;
    }

    /**
     * Gets the PRISM error code
     * @return The PRISM error code
     */
    public String getReasonCode() {
        return this.reasonCode;
    }

    /**
     * The setter will set the reason code
     * @param reasonCode The reason code for the exception
     */
    @XmlElement(name = "ReasonCode")
    public void setReasonCode(String reasonCode) {
        this.reasonCode = reasonCode;
    }

    /**
     * Gets the human readable PRISM error description
     * @return The human readable PRISM error description
     */
    public String getDescription() {
        return this.description;
    }

    /**
     * The setter will set the description of the PRISM error
     * @param description the human readable string providing additional information on the error
     */
    @XmlElement(name = "Description")
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Gets the PRISM Error details
     * @return The PRISM Error details
     */
    public PrismExceptionDetails getDetails() {
        return this.details;
    }

    /**
     * The setter will set the details instance
     * @param details The PrismExceptionDetails wrapper
     */
    @XmlElement(name = "Details")
    public void setDetails(PrismExceptionDetails details) {
        this.details = details;
    }

    /**
     * This method represents the recoverable attribute of the PRISM error
     * @return true or false if recoverable
     */
    public boolean isRecoverable() {
        return this.recoverable;
    }

    /**
     * The setter will set the recoverable attribute
     * @param recoverable the recoverable attribute
     */
    @XmlElement(name = "Recoverable")
    public void setRecoverable(boolean recoverable) {
        this.recoverable = recoverable;
    }
}
