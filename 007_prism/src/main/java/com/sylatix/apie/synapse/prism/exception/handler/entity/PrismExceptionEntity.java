package com.sylatix.apie.synapse.prism.exception.handler.entity;

import com.sylatix.apie.synapse.equilibrium.exception.ExecutionExceptionDetail;
import com.sylatix.apie.synapse.equilibrium.exception.NoServerException;
import com.sylatix.apie.synapse.prism.PrismRequest;
import com.sylatix.apie.synapse.prism.exception.PrismResponseException;
import com.sylatix.apie.synapse.prism.exception.ServiceCallException;
import com.sylatix.apie.synapse.prism.exception.handler.ExceptionReason;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

import org.apache.http.NoHttpResponseException;

/**
 * The class represents the Prism Exception Errors. The errors can be 0 or more
 */
public class PrismExceptionEntity {

    private PrismExceptionErrors errors = new PrismExceptionErrors();

    /**
     * Default Constructor
     */
    public PrismExceptionEntity() {
    }

    /**
     * Constructor used for a single captured exception
     * @param prismRequest The PrismRequest instance of the current processing request
     * @param reasonCode The reason code for the exception
     * @param exceptionMessage the message that will be displayed in the interaction exception elements
     * @param timestamp The time that the exception was captured in ms
     */
    public PrismExceptionEntity(PrismRequest prismRequest, String reasonCode, String exceptionMessage, long timestamp) {
        // The service QName becomes the error source; a null request or a request without a QName
        // throws NullPointerException here.
        this.errors.getError().add(new PrismExceptionError(
                exceptionMessage, prismRequest.getServiceQName().toString(), reasonCode, timestamp));
    }

    /**
     * Takes an Execution Exception and enriches the execution exception to the errors entity
     * @param prismRequest The PrismRequest instance of the current processing request
     * @param exceptionDetails The execution exception
     */
    public PrismExceptionEntity(PrismRequest prismRequest, List<ExecutionExceptionDetail> exceptionDetails) {
        // Adds one error per execution detail, in list order; an empty list leaves the entity with
        // no errors, and a null list throws.
        for (ExecutionExceptionDetail details : exceptionDetails) {
            this.errors.getError().add(new PrismExceptionError(
                    prismRequest, prismRequest.getServiceQName().toString(), getReasonFromCause(details.getCause()), details));
        }
    }

    /**
     * Creates a reason from the cause of the exception
     * @param cause The exception thrown
     * @return The reason code for the cause
     */
    private String getReasonFromCause(Throwable cause) {
        // Any cause not matched below, including null, is reported as UNKNOWN.
        String exceptionReason = ExceptionReason.UNKNOWN;

        if(cause instanceof SocketTimeoutException) {
            exceptionReason = ExceptionReason.TIMEOUT;
        } else if(cause instanceof SocketException) {
            exceptionReason = ExceptionReason.SOCKET_ERROR;
        } else if(cause instanceof NoHttpResponseException) {
            exceptionReason = ExceptionReason.NO_RESPONSE_ERROR;
        } else if(cause instanceof NoServerException) {
            exceptionReason = ExceptionReason.NO_SERVER;
        } else if(cause instanceof PrismResponseException) {
            // A PrismResponseException is classified by what it wraps, so one wrapping a
            // SocketTimeoutException reports TIMEOUT. The recursion ends at the first cause that
            // is not a PrismResponseException, or at one with no cause.
            if(cause.getCause() != null) {
                exceptionReason = getReasonFromCause(cause.getCause());
            } else {
                exceptionReason = ExceptionReason.PRISM_EXCEPTION;
            }
        } else if(cause instanceof ServiceCallException) {
            exceptionReason = ExceptionReason.SERVICE_CALL_ERROR;
        }

        return exceptionReason;
    }

    /**
     * Gets the PrismExceptionErrors instance
     * @return PrismExceptionErrors instance
     */
    public PrismExceptionErrors getErrors() {
        return this.errors;
    }

    /**
     * The method sets  the PrismExceptionErrors Instance
     * @param errors Instance of PRISM Exception Errors
     */
    @XmlElement(name = "Errors")
    public void setErrors(PrismExceptionErrors errors) {
        this.errors = errors;
    }

}
