/*
 * Turns a failure raised while executing a Prism request into an HTTP-style PrismResponse.
 * handleException picks a private handler by the throwable's type, and ExecutionException is
 * routed further by its cause. Each handler builds a PrismExceptionEntity with a reason code,
 * serializes it as XML or JSON according to the request's accepted type, and wraps the bytes with
 * Date, Content-Type and optional correlation-id headers. When no response results, the request's
 * fallback runs if one is configured; otherwise UnhandledPrismException is thrown. Apart from one
 * shared Gson, no state survives between calls.
 */
package com.sylatix.apie.synapse.prism.exception.handler;

import com.google.gson.Gson;
import com.sylatix.apie.aaa.common.Subject;
import com.sylatix.apie.aaa.jose.exception.J2SConstructionException;
import com.sylatix.apie.synapse.equilibrium.ExecutionException;
import com.sylatix.apie.synapse.equilibrium.exception.ExecutionExceptionDetail;
import com.sylatix.apie.synapse.equilibrium.exception.NoServerException;
import com.sylatix.apie.synapse.nucleus.constant.HeaderConstants;
import com.sylatix.apie.synapse.prism.Header;
import com.sylatix.apie.synapse.prism.PrismRequest;
import com.sylatix.apie.synapse.prism.PrismResponse;
import com.sylatix.apie.synapse.prism.exception.AccessTokenRetrievalException;
import com.sylatix.apie.synapse.prism.exception.PrismResponseException;
import com.sylatix.apie.synapse.prism.exception.ServiceCallException;
import com.sylatix.apie.synapse.prism.exception.UnhandledPrismException;
import com.sylatix.apie.synapse.prism.exception.handler.entity.PrismExceptionEntity;
import com.sylatix.apie.synapse.prism.util.PrismExceptionUtil;

import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeoutException;

import javax.xml.bind.JAXBException;

import org.apache.http.HttpHeaders;
import org.apache.http.HttpStatus;
import org.apache.http.entity.ContentType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handle exceptions and convert into appropriate responses.
 */
public class DefaultPrismExceptionHandler implements PrismExceptionHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultPrismExceptionHandler.class);

    /**
     * One instance serializes the error entity to JSON for every request that does not accept XML.
     */
    private static final Gson GSON = new Gson();

    /**
     * The instanceof checks run in order and the first match wins; a type matching none of them
     * leaves prismResponse null. A handler may also return null, for example when an
     * ExecutionException has an unrecognised cause, and both cases continue to the fallback step
     * below.
     */
    @Override
    public PrismResponse handleException(final PrismRequest prismRequest, Throwable throwable) {

        PrismResponse prismResponse = null;

        try {
            if (throwable instanceof ExecutionException) {
                prismResponse = handleExecutionException(prismRequest, (ExecutionException) throwable);
            } else if (throwable instanceof J2SConstructionException) {
                prismResponse = handleJ2SConstructionException(prismRequest, (J2SConstructionException) throwable);
            } else if (throwable instanceof Subject.SubjectConstructionException) {
                prismResponse = handleSubjectConstructionException(prismRequest, (Subject.SubjectConstructionException) throwable);
            } else if (throwable instanceof TimeoutException) {
                prismResponse = handleTimeoutException(prismRequest);
            } else if (throwable instanceof InterruptedException) {
                prismResponse = handleInterruptedException(prismRequest);
            } else if (throwable instanceof RejectedExecutionException) {
                prismResponse = handleRejectedExecutionException(prismRequest);
            } else if (throwable instanceof AccessTokenRetrievalException) {
                prismResponse = handleAccessTokenRetrievalException(prismRequest, throwable);
            }
        } catch (JAXBException e) {
            // The failure is logged and not rethrown, so prismResponse stays null and the fallback
            // or the unhandled exception decides the outcome.
            LOGGER.error("Exception while serializing XML response entity.", e);
        }

        if (prismResponse != null) {
            return prismResponse;
        }

        // Reached only when no response was produced, whether because the type was unmatched, a
        // handler returned null, or XML serialization failed.
        if (prismRequest.getFallback() != null) {
            return prismRequest.executeFallback();
        }

        // The original throwable is kept as the cause, so its stack trace survives into the
        // unhandled exception.
        throw new UnhandledPrismException(
                "Failed to handle Prism exception '" + throwable.getClass().getSimpleName() + "' in '" + getClass().getSimpleName()
                        + "' and there was no fallback configured.", throwable);
    }

    /**
     * Logs the failure details first, then maps by cause. A PrismResponseException yields 408 only
     * when it wraps a socket timeout, NoServerException is decided from the detail list, and
     * ServiceCallException yields 500. An absent or other cause returns null, which sends
     * handleException on to the fallback.
     */
    private PrismResponse handleExecutionException(PrismRequest prismRequest, ExecutionException e) throws JAXBException {

        LOGGER.error("Request to " + prismRequest.getServiceQName().toString() + " failed with the following details: "
                + e.getExceptionDetails());

        Throwable cause = e.getCause();
        if (cause != null) {

            if (cause instanceof PrismResponseException) {
                return handlePrismResponseException(prismRequest, (PrismResponseException) cause,
                        new PrismExceptionEntity(prismRequest, e.getExceptionDetails()));

            } else if (cause instanceof NoServerException) {
                return handleNoServerException(prismRequest, e);

            } else if (cause instanceof ServiceCallException) {
                return handleServiceCallException(prismRequest, e, (ServiceCallException) cause);
            }
        }

        return null;
    }

    /**
     * A non-null upstream body is passed through unchanged with the upstream content type, or as
     * text/plain in the platform charset it was read in when the upstream gave none. Otherwise a
     * generated error entity is sent. The status is 500 either way, whatever status code the
     * exception holds.
     */
    private PrismResponse handleServiceCallException(PrismRequest prismRequest, ExecutionException e, ServiceCallException cause)
            throws JAXBException {
        String entityBody = cause.getEntityBody();
        if (entityBody != null) {
            ContentType contentType = cause.getContentType() != null ? cause.getContentType()
                    : ContentType.TEXT_PLAIN.withCharset(Charset.defaultCharset());
            return getPrismResponse(prismRequest, HttpStatus.SC_INTERNAL_SERVER_ERROR, cause.getMessage(), contentType,
                    entityBody);
        }

        // No upstream body was captured, so the entity is built from the execution details
        // instead.
        PrismExceptionEntity responseEntity = new PrismExceptionEntity(prismRequest, e.getExceptionDetails());
        return getFailedPrismResponse(prismRequest, HttpStatus.SC_INTERNAL_SERVER_ERROR, cause.getMessage(), responseEntity);
    }

    /**
     * The exception message serves as both the entity text and the response message; the entity is
     * stamped with the current time in milliseconds.
     */
    private PrismResponse handleAccessTokenRetrievalException(PrismRequest prismRequest, Throwable e) throws JAXBException {
        PrismExceptionEntity responseEntity = new PrismExceptionEntity(prismRequest, ExceptionReason.TOKEN_ERROR, e.getMessage(),
                System.currentTimeMillis());
        return getFailedPrismResponse(prismRequest, HttpStatus.SC_FORBIDDEN, e.getMessage(), responseEntity);
    }

    /**
     * Answered with 503 and reason REJECTED, using a fixed message rather than the exception's own
     * text.
     */
    private PrismResponse handleRejectedExecutionException(PrismRequest prismRequest) throws JAXBException {
        final String message = "The request was rejected due to resource constraints.";
        PrismExceptionEntity responseEntity = new PrismExceptionEntity(prismRequest, ExceptionReason.REJECTED, message,
                System.currentTimeMillis());
        return getFailedPrismResponse(prismRequest, HttpStatus.SC_SERVICE_UNAVAILABLE, message, responseEntity);
    }

    /**
     * Answered with 500 and reason INTERRUPTED, using a fixed message.
     */
    private PrismResponse handleInterruptedException(PrismRequest prismRequest) throws JAXBException {
        final String message = "The request was interrupted.";
        PrismExceptionEntity responseEntity = new PrismExceptionEntity(prismRequest, ExceptionReason.INTERRUPTED, message,
                System.currentTimeMillis());
        return getFailedPrismResponse(prismRequest, HttpStatus.SC_INTERNAL_SERVER_ERROR, message, responseEntity);
    }

    /**
     * Answered with 408 and reason TIMEOUT, naming the overall timeout; for example,
     * getOverallTimeout() of 5000 gives "Request failed as timeout of 5000ms was exceeded."
     */
    private PrismResponse handleTimeoutException(PrismRequest prismRequest) throws JAXBException {
        final String message = "Request failed as timeout of " + prismRequest.getOverallTimeout() + "ms was exceeded.";
        PrismExceptionEntity responseEntity = new PrismExceptionEntity(prismRequest, ExceptionReason.TIMEOUT, message,
                System.currentTimeMillis());
        return getFailedPrismResponse(prismRequest, HttpStatus.SC_REQUEST_TIMEOUT, message, responseEntity);
    }

    /**
     * Answered with 400 and reason TOKEN_ERROR, the same reason the access-token case uses with
     * 403.
     */
    private PrismResponse handleJ2SConstructionException(PrismRequest prismRequest, J2SConstructionException e) throws JAXBException {
        PrismExceptionEntity responseEntity = new PrismExceptionEntity(prismRequest, ExceptionReason.TOKEN_ERROR, e.getMessage(),
                System.currentTimeMillis());
        return getFailedPrismResponse(prismRequest, HttpStatus.SC_BAD_REQUEST, e.getMessage(), responseEntity);
    }

    /**
     * Answered with 400 and reason SUBJECT_ERROR, carrying the exception's message.
     */
    private PrismResponse handleSubjectConstructionException(PrismRequest prismRequest, Subject.SubjectConstructionException e)
            throws JAXBException {
        PrismExceptionEntity responseEntity = new PrismExceptionEntity(prismRequest, ExceptionReason.SUBJECT_ERROR, e.getMessage(),
                System.currentTimeMillis());
        return getFailedPrismResponse(prismRequest, HttpStatus.SC_BAD_REQUEST, e.getMessage(), responseEntity);
    }

    /**
     * Only a wrapped SocketTimeoutException is mapped, to 408 naming the per-request timeout
     * rather than the overall one. The caller supplies the entity, and any other cause returns
     * null so handleException falls back.
     */
    private PrismResponse handlePrismResponseException(PrismRequest prismRequest, PrismResponseException prismResponseException,
            PrismExceptionEntity prismExceptionEntity) throws JAXBException {
        if (prismResponseException.getCause() instanceof SocketTimeoutException) {
            final String message = "Request failed as timeout of " + prismRequest.getPerRequestTimeout() + "ms was exceeded.";
            return getFailedPrismResponse(prismRequest, HttpStatus.SC_REQUEST_TIMEOUT, message, prismExceptionEntity);
        }
        return null;
    }

    /**
     * With one detail or none, the request is answered 404 for the service name. With more than
     * one, the second-last detail decides; with three details, for example, the one at index 1 is
     * checked. Only a PrismResponseException there is passed on, and it still maps only when it
     * wraps a socket timeout; anything else returns null.
     */
    private PrismResponse handleNoServerException(PrismRequest prismRequest, ExecutionException executionException) throws JAXBException {
        List<ExecutionExceptionDetail> exceptionDetails = executionException.getExceptionDetails();
        PrismExceptionEntity responseEntity = new PrismExceptionEntity(prismRequest, exceptionDetails);
        if (exceptionDetails.size() > 1) {
            // Get the second last exception entry, as this may indicate the cause of the deeper exception, for
            // example a socket timeout.
            ExecutionExceptionDetail detail = exceptionDetails.get(exceptionDetails.size() - 2);
            if (detail.getCause() instanceof PrismResponseException) {
                return handlePrismResponseException(prismRequest, (PrismResponseException) detail.getCause(), responseEntity);
            }
            return null;
        } else {
            return getFailedPrismResponse(prismRequest, HttpStatus.SC_NOT_FOUND,
                    "No service instances found for: " + prismRequest.getServiceQName(), responseEntity);
        }
    }

    /**
     * XML is produced only when the accepted type equals ContentType.APPLICATION_XML, and then
     * only the entity's errors are written. Any other accepted type gets the whole entity as JSON,
     * sent under that same content type. JAXBException from the XML step propagates to
     * handleException.
     */
    protected PrismResponse getFailedPrismResponse(PrismRequest prismRequest, int code, String message,
            PrismExceptionEntity exceptionEntity) throws JAXBException {
        ContentType responseContent = PrismExceptionUtil.getAcceptsContentType(prismRequest);
        String responseEntity = null;
        if (ContentType.APPLICATION_XML.equals(responseContent)) {
            responseEntity = PrismExceptionUtil.getXmlContent(exceptionEntity.getErrors());
        } else {
            responseEntity = GSON.toJson(exceptionEntity);
        }

        return getPrismResponse(prismRequest, code, message, responseContent, responseEntity);
    }

    /**
     * Encodes the entity in the content type's charset, or in the platform default when it names
     * none, so the bytes agree with the Content-Type header built from the same value.
     */
    private PrismResponse getPrismResponse(PrismRequest prismRequest, int code, String message, ContentType contentType, String responseEntity) {
        Charset charset = contentType.getCharset() != null ? contentType.getCharset() : Charset.defaultCharset();
        byte[] responseEntityBytes = responseEntity.getBytes(charset);
        return PrismResponse.builder() //
                .serviceQName(prismRequest.getServiceQName()) //
                .uri(prismRequest.getUri()) //
                .responseHeaders(fillHeaders(contentType, prismRequest)) //
                .responseCode(code) //
                .responseMessage(message) //
                .responseEntity(responseEntityBytes) //
                .build();
    }

    /**
     * Date and Content-Type are always added. The correlation-id header is added only when the
     * request carries one. Being protected, the method can be overridden to change the header
     * list.
     */
    protected List<Header> fillHeaders(ContentType contentType, PrismRequest prismRequest) {
        List<Header> headers = new ArrayList<Header>();
        headers.add(new Header("Date", getServerTime()));
        headers.add(new Header(HttpHeaders.CONTENT_TYPE, contentType.toString()));
        if (prismRequest.getCorrelationId() != null) {
            headers.add(new Header(HeaderConstants.CORRELATION_ID_HEADER_NAME, prismRequest.getCorrelationId()));
        }
        return headers;
    }

    /**
     * Day and month names are three letters, the day is zero-padded to two digits, and the hour
     * uses the 24-hour clock.
     */
    private String getServerTime() {
        // A new formatter is created per call because SimpleDateFormat keeps mutable state and is
        // not thread-safe. English names and GMT, as HTTP dates require.
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        return dateFormat.format(Calendar.getInstance().getTime());
    }
}
