package com.sylatix.apie.synapse.prism;

import com.sylatix.apie.aaa.common.Subject;
import com.sylatix.apie.aaa.common.audit.Decision;
import com.sylatix.apie.aaa.jose.TokenSpecification;
import com.sylatix.apie.aaa.jose.exception.J2SConstructionException;
import com.sylatix.apie.aaa.pdp.authz.PDPResponse;
import com.sylatix.apie.synapse.aperture.APIePlatform;
import com.sylatix.apie.synapse.aperture.EnvVars;
import com.sylatix.apie.synapse.aperture.util.InstanceAddressResolver;
import com.sylatix.apie.synapse.equilibrium.LoadBalancerExecution;
import com.sylatix.apie.synapse.equilibrium.loadbalancers.AbstractLoadBalancer;
import com.sylatix.apie.synapse.equilibrium.loadbalancers.retry.RetryHandler;
import com.sylatix.apie.synapse.equilibrium.rules.IRule;
import com.sylatix.apie.synapse.nucleus.constant.HeaderConstants;
import com.sylatix.apie.synapse.nucleus.properties.SynapseProperties;
import com.sylatix.apie.synapse.nucleus.util.StringUtils;
import com.sylatix.apie.synapse.prism.constants.LogTimingConstants;
import com.sylatix.apie.synapse.prism.constants.PrismConstants;
import com.sylatix.apie.synapse.prism.events.ServiceCallEvent;
import com.sylatix.apie.synapse.prism.exception.AccessTokenRetrievalException;
import com.sylatix.apie.synapse.prism.exception.handler.DefaultPrismExceptionHandler;
import com.sylatix.apie.synapse.prism.exception.handler.PrismExceptionHandler;
import com.sylatix.apie.synapse.prism.loadbalancer.LoadBalancerFactory;
import com.sylatix.apie.synapse.prism.loadbalancer.PrismResponseServerOperation;
import com.sylatix.apie.synapse.prism.loadbalancer.PrismRetryHandler;
import com.sylatix.apie.synapse.prism.loadbalancer.filter.TagFilter;
import com.sylatix.apie.synapse.prism.pdp.PDPTokenCache;
import com.sylatix.apie.synapse.prism.pdp.PrismMessageSigner;
import com.sylatix.apie.synapse.prism.pdp.TokenCacheContext;
import com.sylatix.apie.synapse.prism.util.PrismHeaderUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.xml.namespace.QName;

import org.apache.http.HttpHeaders;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * <p>
 * This class represents a request to an API service, created using a builder.
 * </p>
 */
public final class PrismRequest {

    private static final Logger LOGGER = LoggerFactory.getLogger(PrismRequest.class);

    /**
     * An {@link ExecutorService} used to execute requests.
     */
    private static ExecutorService EXECUTOR_SERVICE;

    static {
        // This runs before the constants are used to build CONSUMER_Q_NAME below.
        SynapseProperties
                .validateNamespaceAndName(PrismConstants.SERVICE_NAMESPACE, PrismConstants.SERVICE_NAME);

        // The choice is made once per class load. With the fixed pool, the thread count comes from
        // this constant. Executors.newFixedThreadPool queues extra tasks without bound, and that
        // waiting counts against each request's overall timeout.
        if (PrismConstants.PRISM_CACHED_THREADPOOL_ENABLED) {
            EXECUTOR_SERVICE = Executors.newCachedThreadPool();
            LOGGER.info("Using cached threadpool for Prism requests");
        } else {
            EXECUTOR_SERVICE =
                    Executors.newFixedThreadPool(PrismConstants.PRISM_THREAD_POOL_MAX_QUEUE_SIZE);
        }
    }

    private static final QName CONSUMER_Q_NAME = new QName(PrismConstants.SERVICE_NAMESPACE, PrismConstants.SERVICE_NAME);

    /**
     * The header value is the QName's string form, "{namespace}local".
     */
    private static final Header CONSUMER_Q_NAME_HEADER = new Header("Prism-Consumer-QName", CONSUMER_Q_NAME.toString());

    private APIePlatform platform;

    private String namespaceUri;

    private String serviceName;

    private QName serviceQName;

    private Method method;

    private List<Header> headers;

    private List<QueryParam> queryParams;

    private URI uri;

    private byte[] entity;

    private boolean isRetriable;

    private boolean isTokenRequired;

    private boolean isSigningMessageRequired;

    private boolean isRedirectable;

    private boolean isTaggable;

    private PrismRequestFallback requestFallback;

    private int perRequestTimeout;

    private int overallTimeout;

    private PrismExceptionHandler exceptionHandler;

    private RetryHandler retryHandler;

    private Subject subject;

    private IRule loadBalancerRule;

    private ExecutorService customExecutorService;

    private Map<String, Long> prismTimings;


    /**
     * Constructs a {@link PrismRequest} from the builder.
     *
     * @param builder The builder.
     */
    private PrismRequest(Builder builder) {
        this.platform = builder.platform;
        this.namespaceUri = builder.namespaceUri;
        this.serviceName = builder.serviceName;
        this.serviceQName = builder.serviceQName;
        // Missing values get defaults here: GET as the method, empty header and query lists, and a
        // default exception handler.
        this.method = builder.method == null ? Method.GET : builder.method;
        this.headers = builder.headers == null ? new ArrayList<Header>() : new ArrayList<>(builder.headers);
        // The consumer header is appended to this request's own copy of the builder's list, so
        // each request built from one builder has it once.
        this.headers.add(CONSUMER_Q_NAME_HEADER);
        this.queryParams = builder.queryParams == null ? new ArrayList<QueryParam>() : builder.queryParams;
        this.uri = builder.uri;
        this.entity = builder.entity;
        this.isRetriable = builder.isRetriable;
        this.isTokenRequired = builder.isTokenRequired;
        this.isSigningMessageRequired = builder.isSigningMessage;
        this.isRedirectable = builder.isRedirectable;
        this.isTaggable = builder.isTaggable;
        this.requestFallback = builder.requestFallback;
        this.subject = builder.subject;
        this.perRequestTimeout = builder.perRequestTimeout;
        this.overallTimeout = builder.overallTimeout;
        this.exceptionHandler =
                builder.exceptionHandler == null ? new DefaultPrismExceptionHandler() : builder.exceptionHandler;
        this.retryHandler =
                builder.retryHandler == null ? new PrismRetryHandler(0, this.isRetriable) : builder.retryHandler;
        this.loadBalancerRule = builder.loadBalancerRule;
        this.customExecutorService = builder.customExecutorService;
        // Timings are keyed by step name and filled both on the calling thread and inside the
        // submitted task.
        this.prismTimings = new HashMap<>();
    }


    /**
     * Returns a builder for the {@link PrismRequest}.
     *
     * @return The builder.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Returns a builder pre-populated with the provided request.
     *
     * @param requestToCopy The request to pre-populate the builder with.
     * @return The builder
     */
    public static Builder builder(PrismRequest requestToCopy) {
        return new Builder(requestToCopy);
    }


    /**
     * Submits the request and handles any response generated by the remote service.
     * <p>
     * If credentials are required, the {@link PDPTokenCache} is used to obtain credentials for the
     * intended subject (if provided).
     * </p>
     *
     * @return The {@link PrismResponse}.
     */
    public PrismResponse execute() {
        long startTime = System.currentTimeMillis();
        // The correlation ID and tag headers are set here on the calling thread, before the task
        // is submitted. MDC values belong to a thread and are not visible on the executor's worker
        // thread. Token lookup there also reads the correlation ID back from the headers.
        this.setCorrelationIdHeader();
        long correlationIDEndTime = System.currentTimeMillis();
        this.prismTimings.put(LogTimingConstants.SET_CORRELATION_ID, (correlationIDEndTime - startTime));
        this.setTagHeader();
        this.prismTimings.put(LogTimingConstants.SET_TAG_HEADER_TIME, (System.currentTimeMillis() - correlationIDEndTime));

        final PrismRequest prismRequest = this;

        // A custom executor belongs to the caller. Otherwise the shared static pool is used by
        // every request.
        ExecutorService executorServiceToUse =
                (this.customExecutorService != null ? this.customExecutorService : EXECUTOR_SERVICE);
        Callable<PrismResponse> task = new Callable<PrismResponse>() {
            @Override
            public PrismResponse call() throws Exception {

                if (isTokenRequired) {
                    long startTime = System.currentTimeMillis();
                    PDPResponse pdpResponse = getToken();
                    prismTimings.put(LogTimingConstants.GET_TOKEN_TIME, (System.currentTimeMillis() - startTime));

                    // A null or DECLINED response throws inside the task, so it reaches the
                    // exception handler through ExecutionException. NOT_APPLICABLE carries on with
                    // no Authorization header.
                    if (pdpResponse == null || pdpResponse.getDecision() == Decision.DECLINED) {
                        LOGGER.info("No token found. Not adding authorization header.");
                        throw new AccessTokenRetrievalException("Access was not granted. No token received.");
                    } else if (pdpResponse.getDecision() == Decision.NOT_APPLICABLE) {
                        LOGGER.info("PUBLIC resource access. Not adding authorization header.");
                    } else {
                        // A token from an earlier execute() of this request is replaced.
                        headers.removeAll(getHeaders(HttpHeaders.AUTHORIZATION));
                        headers.add(new Header(HttpHeaders.AUTHORIZATION,
                                buildFinalToken(pdpResponse.getToken())));
                    }
                }

                // A non-taggable request passes null so that no tag filtering applies. The tag is
                // read after setTagHeader(), so a tag copied in from the MDC counts.
                TagFilter tagFilter = new TagFilter(isTaggable ? getTagHeader() : null);

                AbstractLoadBalancer loadBalancer;
                if (loadBalancerRule != null) {
                    loadBalancer = (AbstractLoadBalancer) LoadBalancerFactory.getLoadBalancer(serviceQName, platform,
                            loadBalancerRule);
                } else {
                    loadBalancer = (AbstractLoadBalancer) LoadBalancerFactory.getLoadBalancer(serviceQName, platform);
                }

                long lbStartTime = System.currentTimeMillis();
                PrismResponse resp = LoadBalancerExecution.<PrismResponse>builder().withLoadBalancer(loadBalancer)
                        .withRetryHandler(retryHandler).withServerListFilter(tagFilter).build()
                        .submit(new PrismResponseServerOperation(prismRequest, prismTimings));
                prismTimings.put(LogTimingConstants.LOADBALANCER_EXECUTION_TIME, (System.currentTimeMillis() - lbStartTime));

                return resp;
            }
        };

        try {
            Future<PrismResponse> prismResponse = executorServiceToUse.submit(task);
            // The start time is reset, so TOTAL_PRISM_RESPONSE_TIME measures only the wait on the
            // future, not the header setup above.
            startTime = System.currentTimeMillis();
            // This limit in milliseconds covers queueing in the executor, the token lookup,
            // signing and every load balancer attempt including retries. On timeout the handler's
            // result is returned without cancelling the future, so the task may still be running
            // and adding headers or timings.
            PrismResponse resp = prismResponse.get(this.overallTimeout, TimeUnit.MILLISECONDS);
            this.prismTimings.put(LogTimingConstants.TOTAL_PRISM_RESPONSE_TIME, (System.currentTimeMillis() - startTime));
            if (PrismConstants.PRISM_LOG_TIMINGS_ENABLED) {
                // The "{{}}{}" pattern prints literal braces around the namespace, giving
                // "{namespace}service" like QName.toString().
                LOGGER.info("Prism timings for service call to '{{}}{}' for endpoint '{}' with method '{}': {}",
                        this.namespaceUri, this.serviceName, this.uri.toString(), this.method.name(),
                        this.prismTimings.toString());
            }
            return resp;
        } catch (InterruptedException e) {
            LOGGER.error("Prism request execution for " + prismRequest.getServiceQName() + " was interrupted.");
            Thread.currentThread().interrupt();
            return this.exceptionHandler.handleException(prismRequest, e);
        } catch (RejectedExecutionException e) {
            LOGGER.error(
                    "Prism request execution for " + prismRequest.getServiceQName() + " was rejected due to resource constraints.");
            return this.exceptionHandler.handleException(prismRequest, e);
        } catch (TimeoutException e) {
            LOGGER.error(
                    "Prism request execution for " + prismRequest.getServiceQName() + " timed out after " + this.overallTimeout + "ms.");
            return this.exceptionHandler.handleException(prismRequest, e);
        } catch (ExecutionException e) {
            LOGGER.error("Prism request execution for " + prismRequest.getServiceQName() + " encountered an exception.");
            // The cause is unwrapped so the handler sees the task's own exception, for example
            // AccessTokenRetrievalException, rather than the ExecutionException wrapper.
            return this.exceptionHandler.handleException(prismRequest, e.getCause());
        }
    }

    private PDPResponse getToken() throws Subject.SubjectConstructionException {
        PDPResponse token;
        // A SynapseSAML header takes precedence over the builder's subject. Only the first
        // matching header is used, and it is removed only after the token lookup returns, so it is
        // not forwarded downstream. If the lookup throws, the header stays in the list.
        Header samlHeader = getHeader(HeaderConstants.AKER_SAML_TOKEN_HEADER);

        if (samlHeader != null) {
            Subject samlSubject = new Subject.SubjectBuilder().withSaml(samlHeader.getValue()).build();
            token = PDPTokenCache.getInstance().getToken(getCacheContext(samlSubject));
            headers.remove(samlHeader);
        } else {
            token = PDPTokenCache.getInstance().getToken(getCacheContext(subject));
        }

        return token;
    }

    private TokenCacheContext getCacheContext(Subject subject) {
        return new TokenCacheContext(getConsumerQName(), getServiceQName(), getMethod(), getUri(), subject, platform,
                getCorrelationId());
    }

    private String buildFinalToken(String jwtToken) throws J2SConstructionException {
        TokenSpecification bearerHeader = TokenSpecification.JWS;
        String finalToken = jwtToken;

        // Signing is forced whenever the instance runs in the cloud, even if the request did not
        // ask for it. The token is signed together with the entity bytes, which may be null. The
        // result is "JWS <jwt>" or "J2S <signed>", using the enum's string form as the prefix.
        if (isSigningMessageRequired || InstanceAddressResolver.getInstance().runningInCloud()) {
            bearerHeader = TokenSpecification.J2S;
            long startTime = System.currentTimeMillis();
            finalToken = PrismMessageSigner.getInstance().signSerializedMessage(jwtToken, entity);
            prismTimings.put(LogTimingConstants.MESSAGE_SIGNING_TIME, (System.currentTimeMillis() - startTime));
        }

        LOGGER.debug("Adding authorization header {}.", bearerHeader);
        return bearerHeader + " " + finalToken;
    }

    public PrismRequestFallback getFallback() {
        return this.requestFallback;
    }

    public PrismResponse executeFallback() {
        // The fallback event is recorded before the null check, so it fires even when the call
        // then ends in UnsupportedOperationException.
        ServiceCallEvent.fallbackInitiated(getServiceQName().toString(), getUri().toString());
        if (this.requestFallback != null) {
            LOGGER.info("Executing fallback: {}", this.requestFallback.getClass().getSimpleName());
            return this.requestFallback.executeFallback(this);
        }
        throw new UnsupportedOperationException("No fallback available.");
    }

    private void setTagHeader() {
        String tagHeader = this.getTagHeader();
        // An explicit non-empty header wins. The MDC tag is copied into the headers only when the
        // request has none.
        if (tagHeader != null) {
            LOGGER.debug("Using supplied tag header '{}' on PrismRequest for service '{{}}{}'.",
                    tagHeader, this.namespaceUri, this.serviceName);
        } else {
            // propagate the tag via MDC if one is present
            if (MDC.get(HeaderConstants.TAG_HEADER_NAME) != null) {
                this.getHeaders().add(new Header(HeaderConstants.TAG_HEADER_NAME,
                        MDC.get(HeaderConstants.TAG_HEADER_NAME)));
            }
        }
    }

    private void setCorrelationIdHeader() {
        String correlationId = this.getCorrelationId();
        // A correlation ID supplied as a header overwrites the caller thread's MDC value. That
        // value is left in place after this request completes.
        if (correlationId != null) {
            LOGGER.debug("Using supplied correlation ID on PrismRequest: " + correlationId);
            MDC.put(HeaderConstants.CORRELATION_ID_HEADER_NAME, correlationId);
        } else {
            // An empty MDC value counts as missing and gets replaced by a new random UUID.
            if (StringUtils.isEmpty(MDC.get(HeaderConstants.CORRELATION_ID_HEADER_NAME))) {
                // ensure that correlation id exist if not set in MDC either
                correlationId = UUID.randomUUID().toString();
                LOGGER.debug(
                        "Creating a new correlation ID as there was none set on the request or in the MDC context: "
                                + correlationId);
                MDC.put(HeaderConstants.CORRELATION_ID_HEADER_NAME, correlationId);
            }

            // We want to ensure that the correlation ID makes it to the consumer even on failure
            // Therefore, we will propagate it via header if possible.
            if (MDC.get(HeaderConstants.CORRELATION_ID_HEADER_NAME) != null) {
                this.getHeaders().add(new Header(HeaderConstants.CORRELATION_ID_HEADER_NAME,
                        MDC.get(HeaderConstants.CORRELATION_ID_HEADER_NAME)));
            } else if (correlationId != null) {
                this.getHeaders().add(new Header(HeaderConstants.CORRELATION_ID_HEADER_NAME, correlationId));
            } else {
                LOGGER.warn("Could not set correlation-id header.");
            }
        }
    }

    /**
     * @return The subject.
     */
    public Subject getSubject() {
        return this.subject;
    }

    /**
     * @return The consumer qualified name.
     */
    public QName getConsumerQName() {
        return CONSUMER_Q_NAME;
    }

    /**
     * @return The namespace URI
     */
    public String getNamespaceUri() {
        return this.namespaceUri;
    }

    /**
     * @return The target consumer.
     */
    public String getServiceName() {
        return this.serviceName;
    }

    /**
     * @return the full service qualified name.
     */
    public QName getServiceQName() {
        return this.serviceQName;
    }

    /**
     * @return The HTTP method
     */
    public Method getMethod() {
        return this.method;
    }

    /**
     * @return The headers.
     */
    public List<Header> getHeaders() {
        return this.headers;
    }

    /**
     * @param headerName The header name.
     * @return The header if present or null.
     */
    public Header getHeader(String headerName) {
        // Names are matched ignoring case and the first match wins. A null name returns null.
        if (headerName != null) {
            for (Header header : this.headers) {
                if (headerName.equalsIgnoreCase(header.getName())) {
                    return header;
                }
            }
        }
        return null;
    }

    /**
     * Returns the tag header value from the headers.
     *
     * @return The tag header value if it exists or null.
     */
    public String getTagHeader() {
        Header tagHeader = getHeader(HeaderConstants.TAG_HEADER_NAME);

        // An empty value is treated as absent, the same as a missing header.
        if (tagHeader != null && tagHeader.getValue().length() > 0) {
            return tagHeader.getValue();
        }

        return null;
    }

    /**
     * Returns the correlation ID from the headers.
     *
     * @return The correlation ID if it exists or null.
     */
    public String getCorrelationId() {
        Header correlationHeader = getHeader(HeaderConstants.CORRELATION_ID_HEADER_NAME);

        // An empty value is treated as absent. Only the first matching header is considered.
        if (correlationHeader != null && correlationHeader.getValue().length() > 0) {
            return correlationHeader.getValue();
        }

        return null;
    }

    /**
     * @param headerName The header name.
     * @return A list of the headers matching the provided name.
     */
    public List<Header> getHeaders(String headerName) {
        // The result is never null. It is empty for a null name or when nothing matches.
        List<Header> matchingHeaders = new ArrayList<Header>();
        if (headerName != null) {
            for (Header header : this.headers) {
                if (headerName.equalsIgnoreCase(header.getName())) {
                    matchingHeaders.add(header);
                }
            }
        }
        return matchingHeaders;
    }

    /**
     * Returns the query parameters.
     *
     * @return The query parameters.
     */
    public List<QueryParam> getQueryParams() {
        return this.queryParams;
    }

    /**
     * @return The URI.
     */
    public URI getUri() {
        return this.uri;
    }

    /**
     * Returns the entity in the appropriate charset as a String. If the charset is not provided in
     * the headers then the default charset is used to convert the bytes in the entity to a String.
     *
     * @return The entity as a string or null.
     */
    public String getEntityAsString() {
        if (this.entity != null) {
            // This must use the same header-based charset as Builder.entity(String) so the bytes
            // decode back to the original text. Without one, the platform default is used.
            Charset charset = PrismHeaderUtil.getCharsetFromHeaders(this.headers);
            if (charset != null) {
                return new String(this.entity, charset);
            }
            return new String(this.entity);
        }
        return null;
    }

    /**
     * @return The retriable HTTP codes set on the retry handler.
     */
    public Set<Integer> getRetriableHttpCodes() {
        // This reads from the handler, so with no handler supplied the answer comes from the
        // default PrismRetryHandler.
        return this.retryHandler.getRetriableHttpCodes();
    }

    /**
     * Returns the entity as a byte array.
     *
     * @return The entity as a byte array.
     */
    public byte[] getEntityAsByteArray() {
        return this.entity;
    }

    /**
     * @return {@link Boolean#TRUE} if it is a retriable request.
     */
    public boolean isRetriable() {
        return this.isRetriable;
    }

    /**
     * @return {@link Boolean#TRUE} is the request is redirectable.
     */
    public boolean isRedirectable() {
        return this.isRedirectable;
    }

    /**
     * @return {@link Boolean#TRUE} is message signing is required.
     */
    public boolean isSigningMessageRequired() {
        return isSigningMessageRequired;
    }

    /**
     * @return the per request timeout in milliseconds.
     * @deprecated see {@link #getPerRequestTimeout()}
     */
    @Deprecated
    public int getRequestTimeoutInMilliseconds() {
        return this.perRequestTimeout;
    }

    /**
     * @return the per request timeout in milliseconds.
     */
    public int getPerRequestTimeout() {
        return this.perRequestTimeout;
    }

    /**
     * @return the overall timeout in milliseconds.
     */
    public int getOverallTimeout() {
        return this.overallTimeout;
    }

    /**
     * @return The {@link IRule} configuration if present.
     */
    public IRule getLoadBalancerRule() {
        return this.loadBalancerRule;
    }


    /**
     * Builder for a {@link PrismRequest}.
     */
    public static final class Builder {

        private APIePlatform platform;

        private ExecutorService customExecutorService;

        private String namespaceUri;

        private String serviceName;

        private QName serviceQName;

        private Method method;

        private List<Header> headers = new ArrayList<>();

        private List<QueryParam> queryParams;

        private URI uri;

        private byte[] entity;

        /**
         * Defaults are retriable, token required, no signing, redirectable and taggable, with
         * timeouts taken from the Prism constants.
         */
        private boolean isRetriable = true;

        private boolean isTokenRequired = true;

        private boolean isSigningMessage = false;

        private boolean isRedirectable = true;

        private boolean isTaggable = true;

        private PrismRequestFallback requestFallback;

        private int perRequestTimeout = PrismConstants.PRISM_PER_REQUEST_TIMEOUT_MILLISECONDS;

        private int overallTimeout = PrismConstants.PRISM_OVERALL_REQUEST_TIMEOUT_MILLISECONDS;

        private PrismExceptionHandler exceptionHandler;

        private RetryHandler retryHandler;

        private Subject subject;

        private IRule loadBalancerRule;


        private Builder() {
            // prevents instantiation
        }


        /**
         * Query parameters, the entity array and handlers are taken by reference. The headers are
         * copied without the consumer header, which build() appends again; they keep any
         * correlation, tag or Authorization headers an earlier execute() added.
         */
        private Builder(PrismRequest request) {
            this.platform = request.platform;
            this.namespaceUri = request.namespaceUri;
            this.serviceName = request.serviceName;
            this.serviceQName = request.serviceQName;
            this.method = request.method;
            this.headers = new ArrayList<>(request.headers);
            this.headers.remove(CONSUMER_Q_NAME_HEADER);
            this.queryParams = request.queryParams;
            this.uri = request.uri;
            this.entity = request.entity;
            this.isRetriable = request.isRetriable;
            this.isTokenRequired = request.isTokenRequired;
            this.isSigningMessage = request.isSigningMessageRequired;
            this.isRedirectable = request.isRedirectable;
            this.isTaggable = request.isTaggable;
            this.requestFallback = request.requestFallback;
            this.perRequestTimeout = request.perRequestTimeout;
            this.overallTimeout = request.overallTimeout;
            this.exceptionHandler = request.exceptionHandler;
            this.retryHandler = request.retryHandler;
            this.subject = request.subject;
            this.loadBalancerRule = request.loadBalancerRule;
            this.customExecutorService = request.customExecutorService;
        }


        /**
         * @param platform The platform explicitly defined for the current request.
         * @return The builder.
         */
        public Builder platform(APIePlatform platform) {
            this.platform = platform;
            return this;
        }

        /**
         * @param platform The String representation of the platform for the current request.
         * @return The builder.
         */
        public Builder platform(String platform) {
            this.platform = APIePlatform.getValue(platform);
            return this;
        }

        /**
         * Defines the namespace
         *
         * @param namespaceUri The namespace
         * @return The builder.
         */
        public Builder namespaceUri(String namespaceUri) {
            this.namespaceUri = namespaceUri;
            // The QName is built once both parts are set, in either order. A namespace that is set
            // to empty after the service name still produces a QName. An empty namespace set
            // before the service name does not.
            if (!StringUtils.isEmpty(this.serviceName)) {
                this.serviceQName = new QName(namespaceUri, this.serviceName);
            }
            return this;
        }

        /**
         * Defines the target consumer.
         *
         * @param serviceName The service name.
         * @return The builder
         */
        public Builder serviceName(String serviceName) {
            this.serviceName = serviceName;
            if (!StringUtils.isEmpty(this.namespaceUri)) {
                this.serviceQName = new QName(namespaceUri, serviceName);
            }
            return this;
        }

        /**
         * Defines the subject.
         *
         * @param userName The user name of the subject.
         * @param tenantId The tenant ID for the user.
         * @return The builder.
         * @throws Subject.SubjectConstructionException Thrown for invalid subjects.
         */
        public Builder subject(String userName, String tenantId) throws Subject.SubjectConstructionException {
            this.subject = new Subject.SubjectBuilder().withUser(userName, tenantId).build();
            return this;
        }

        /**
         * Defines the subject.
         *
         * @param subject The subject.
         * @return The builder.
         * @throws Subject.SubjectConstructionException Thrown if the provided subject is invalid.
         */
        public Builder subject(Subject subject) throws Subject.SubjectConstructionException {
            if (subject == null) {
                throw new Subject.SubjectConstructionException("Invalid subject");
            }
            // Null is rejected with a SubjectConstructionException. A non-null subject is stored
            // through Subject's copy constructor rather than by reference.
            this.subject = new Subject(subject);
            return this;
        }

        /**
         * The per request timeout
         *
         * @param requestTimeoutInMilliseconds The request timeout in milliseconds.
         * @return The builder
         * @deprecated see {@link #perRequestTimeout(int)}
         */
        @Deprecated
        public Builder requestTimeoutInMilliseconds(int requestTimeoutInMilliseconds) {
            this.perRequestTimeout = requestTimeoutInMilliseconds;
            return this;
        }

        /**
         * The per request timeout
         *
         * @param perRequestTimeout The request timeout in milliseconds.
         * @return The builder
         */
        public Builder perRequestTimeout(int perRequestTimeout) {
            this.perRequestTimeout = perRequestTimeout;
            return this;
        }

        /**
         * The overall request timeout
         *
         * @param overallTimeout The request timeout in milliseconds.
         * @return The builder
         */
        public Builder overallTimeout(int overallTimeout) {
            this.overallTimeout = overallTimeout;
            return this;
        }

        /**
         * Defines the full service qualified name. This can be used instead of setting the namespace and
         * service name.
         *
         * @param serviceQName The service qualified name.
         * @return The builder.
         */
        public Builder serviceQName(QName serviceQName) {
            // This requires a non-null QName. It overwrites the namespace and service name set by
            // the other two setters.
            this.serviceQName = serviceQName;
            this.namespaceUri = this.serviceQName.getNamespaceURI();
            this.serviceName = this.serviceQName.getLocalPart();
            return this;
        }

        /**
         * Defines the HTTP method.
         *
         * @param method The HTTP method
         * @return The builder.
         */
        public Builder requestMethod(Method method) {
            this.method = method;
            // GET forces retriable back to true, so retriable(false) must be called after
            // requestMethod(GET) to take effect. Other methods leave the flag unchanged.
            if (method == Method.GET) {
                this.isRetriable = true;
            }
            return this;
        }

        /**
         * Defines a header.
         *
         * @param name The header name.
         * @param value The header value.
         * @return The builder.
         */
        public Builder header(String name, String value) {
            headers.add(new Header(name, value));
            return this;
        }

        /**
         * Sets the headers for the HTTP request.
         *
         * @param headers The headers.
         * @return The builder.
         */
        public Builder headers(List<Header> headers) {
            // This appends to the headers already added. It does not replace them.
            this.headers.addAll(headers);
            return this;
        }

        /**
         * Sets a query parameter to pass as part of the URI. If the {@link URI} is already defined it
         * should contain the query parameters.
         *
         * @param name The query parameter name.
         * @param value The query parameter value.
         * @return The builder
         */
        public Builder queryParam(String name, String value) {
            QueryParam queryParam = new QueryParam(name, value);
            if (queryParams == null) {
                queryParams = new ArrayList<QueryParam>();
            }
            queryParams.add(queryParam);
            return this;
        }

        /**
         * Defines the query parameters to pass as part of the URI. If the {@link URI} is already defined
         * it should contain the query parameters.
         *
         * @param queryParams The query parameters to include.
         * @return The builder
         */
        public Builder queryParams(List<QueryParam> queryParams) {
            if (this.queryParams == null) {
                this.queryParams = new ArrayList<QueryParam>();
            }
            // This appends, creating the list on first use. The request substitutes an empty list
            // when none was given.
            this.queryParams.addAll(queryParams);
            return this;
        }

        /**
         * Defines the URI.
         *
         * @param uri The URI.
         * @return The builder.
         */
        public Builder uri(URI uri) {
            this.uri = uri;
            return this;
        }

        /**
         * Defines the URI from a String object.
         *
         * @param uri The URI String.
         * @return The builder
         */
        public Builder uri(String uri) {
            try {
                // An invalid string is rethrown as IllegalArgumentException with the parse error
                // as its cause.
                this.uri = new URI(uri);
                return this;
            } catch (URISyntaxException e) {
                throw new IllegalArgumentException("URI provided to PrismRequest is invalid.", e);
            }
        }

        /**
         * Defines the entity.
         *
         * @param entity The entity to be sent.
         * @return The builder.
         */
        public Builder entity(String entity) {
            // The charset is looked up in the headers at call time, so a header carrying the
            // charset must be added before entity(). Without one, the platform default charset is
            // used. A null entity leaves any earlier entity unchanged.
            if (entity != null) {
                Charset charset = PrismHeaderUtil.getCharsetFromHeaders(this.headers);
                if (charset != null) {
                    this.entity = entity.getBytes(charset);
                } else {
                    this.entity = entity.getBytes();
                }
            }
            return this;
        }

        /**
         * Defines the entity.
         *
         * @param entity The entity to be sent.
         * @return The builder.
         */
        public Builder entityAsByteArray(byte[] entity) {
            this.entity = entity;
            return this;
        }

        /**
         * Defines if the request is retriable. By default the request is retriable.
         *
         * @param retriable Indicates if the request is retriable.
         * @return The builder.
         */
        public Builder retriable(boolean retriable) {
            this.isRetriable = retriable;
            return this;
        }

        /**
         * Indicates whether or not a token should be retrieved for the request.
         *
         * @param isTokenRequired Indicates if a token should be retrieved.
         * @return The builder.
         */
        public Builder tokenRequired(boolean isTokenRequired) {
            this.isTokenRequired = isTokenRequired;
            return this;
        }

        /**
         * Indicates whether message signing is required while constructing the Authorization header
         *
         * @param isSigningMessage Indicates if Message signing is required.
         * @return The builder.
         */
        public Builder messageSigningRequired(boolean isSigningMessage) {
            this.isSigningMessage = isSigningMessage;
            return this;
        }

        /**
         * Sets whether it's possible to redirect with the request.
         *
         * @param redirectable Whether it's possible to redirect with the request.
         * @return The builder.
         */
        public Builder redirectable(boolean redirectable) {
            this.isRedirectable = redirectable;
            return this;
        }

        /**
         * Sets if the request is taggable.
         *
         * @param taggable {@link Boolean#TRUE} if the request is taggable.
         * @return The builder.
         */
        public Builder taggable(boolean taggable) {
            this.isTaggable = taggable;
            return this;
        }

        /**
         * Defines the fallback for the current request.
         *
         * @param requestFallback The fallback
         * @return The builder.
         */
        public Builder requestFallback(PrismRequestFallback requestFallback) {
            this.requestFallback = requestFallback;
            return this;
        }

        /**
         * Sets the exception handler for dealing with errors when executing the request.
         *
         * @param exceptionHandler The exception handler.
         * @return The builder.
         */
        public Builder exceptionHandler(PrismExceptionHandler exceptionHandler) {
            this.exceptionHandler = exceptionHandler;
            return this;
        }

        /**
         * Sets retry handler of the current request.
         *
         * @param retryHandler The retry handler.
         * @return The builder.
         */
        public Builder retryHandler(RetryHandler retryHandler) {
            this.retryHandler = retryHandler;
            return this;
        }

        /**
         * Sets the load balancer {@link IRule} for the current request.
         *
         * @param loadBalancerRule The {@link IRule}
         * @return The builder.
         */
        public Builder loadBalancerRule(IRule loadBalancerRule) {
            this.loadBalancerRule = loadBalancerRule;
            return this;
        }

        /**
         * Sets the {@link ExecutorService} to be used when executing the current request. NOTE: It is the
         * responsibility of the caller to manage the {@link ExecutorService} (if one is set).
         *
         * @param executorService The {@link ExecutorService} to set.
         * @return The builder.
         */
        public Builder executorService(ExecutorService executorService) {
            this.customExecutorService = executorService;
            return this;
        }

        /**
         * Builds a {@link PrismRequest}.
         *
         * @throws IllegalStateException Thrown if the namespace and service name are null.
         * @return The {@link PrismRequest}
         */
        public PrismRequest build() {
            // Only the qualified name is required. Every other field has a default or may stay
            // null.
            if (serviceQName == null) {
                throw new IllegalStateException("Namespace and service name cannot be null.");
            }
            LOGGER.debug("Building Request [ " + this + " ]");

            if (this.platform == null) {
                // A missing platform is filled from the environment and written back into the
                // builder.
                this.platform = EnvVars.getApiePlatform();
            }

            return new PrismRequest(this);
        }

        @Override
        public String toString() {

            // This dereferences serviceQName, so build() must keep its null check ahead of the
            // debug log that calls toString(). The entity is decoded with the default charset
            // whatever the headers say.
            return getClass().getSimpleName() + " {" + "\n\t \"namespaceUri\": " + namespaceUri
                    + ", \n\t \"serviceName\": " + serviceName + ", \n\t \"serviceQName\": " + serviceQName.toString()
                    + ", \n\t \"consumerQName\": " + CONSUMER_Q_NAME.toString() + ", \n\t \"method\": " + method
                    + ", \n\t \"uri\": " + uri + ", \n\t \"entity\": "
                    + (entity != null ? new String(entity) : null) + ", \n\t \"isRetriable\": " + isRetriable
                    + ", \n\t \"isTokenRequired\": " + isTokenRequired + ", \n\t \"isSigningMessage\": "
                    + isSigningMessage + ", \n\t \"isRedirectable\": " + isRedirectable + ", \n\t \"isTaggable\": "
                    + isTaggable + ", \n\t \"perRequestTimeout\": " + perRequestTimeout + ", \n\t \"overallTimeout\": "
                    + overallTimeout + ", \n\t \"loadBalancerRule\": "
                    + (loadBalancerRule != null ? loadBalancerRule.getClass().getCanonicalName() : null)
                    + ", \n\t \"usingCustomExecutorService\": " + String.valueOf(customExecutorService != null) + "\n}";
        }
    }
}
