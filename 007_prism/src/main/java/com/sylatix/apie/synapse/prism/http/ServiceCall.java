/*
 * Sends one outbound HTTP call described by a PrismRequest and turns the outcome into a
 * PrismResponse. execute wraps run, which builds an Apache HttpClient request (method, URI, query,
 * headers, body), executes it with per-request timeouts, and maps the reply into a response. On
 * PCF a JWS Authorization header is re-signed as a J2S token before sending. A status of 500 or
 * more becomes a ServiceCallException, which run either rethrows (retriable codes) or turns into
 * an error response. The httpClient field is written by executeRequest and read by closeClient in
 * the same run, and each step's duration in milliseconds goes into prismTimings.
 */
package com.sylatix.apie.synapse.prism.http;

import com.sylatix.apie.aaa.jose.TokenSpecification;
import com.sylatix.apie.aaa.jose.exception.J2SConstructionException;
import com.sylatix.apie.synapse.clouddetection.CloudProvider;
import com.sylatix.apie.synapse.nucleus.constant.HeaderConstants;
import com.sylatix.apie.synapse.nucleus.constant.SslConstants;
import com.sylatix.apie.synapse.nucleus.ssl.SynapseSsl;
import com.sylatix.apie.synapse.nucleus.util.StringUtils;
import com.sylatix.apie.synapse.prism.Header;
import com.sylatix.apie.synapse.prism.PrismRequest;
import com.sylatix.apie.synapse.prism.PrismResponse;
import com.sylatix.apie.synapse.prism.QueryParam;
import com.sylatix.apie.synapse.prism.constants.LogTimingConstants;
import com.sylatix.apie.synapse.prism.events.ServiceCallEvent;
import com.sylatix.apie.synapse.prism.exception.PrismResponseException;
import com.sylatix.apie.synapse.prism.exception.ServiceCallException;
import com.sylatix.apie.synapse.prism.pdp.PrismMessageSigner;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.http.Consts;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpTrace;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings({"PMD.GodClass"})
public class ServiceCall {
    private static final Logger LOGGER = LoggerFactory.getLogger(ServiceCall.class);

    protected final String protocol;
    protected final String hostname;
    protected final int port;
    protected final String securityZone;
    protected final String hostEnvironment;
    protected final PrismRequest request;
    // Read from a system property once per instance, defaulting to false. When false, clients come
    // from the shared pool and are not closed here.
    protected final boolean connectionPoolingDisabled =
            Boolean.parseBoolean(System.getProperty("com.sylatix.apie.synapse-prism.connectionPoolingDisabled", "false"));
    // Null until executeRequest assigns it; closeClient checks it so a failure before execution
    // does not close anything.
    private CloseableHttpClient httpClient = null;
    // Maps a step name to its elapsed milliseconds. The three-argument constructor stores the
    // caller's map itself, so the caller sees the timings after run.
    private Map<String, Long> prismTimings;

    public ServiceCall(String protocol, String hostname, int port, String securityZone, PrismRequest request) {
        this.protocol = protocol;
        this.hostname = hostname;
        this.port = port;
        this.request = request;
        this.securityZone = securityZone;
        this.hostEnvironment = "";
        prismTimings = new HashMap<String, Long>();
    }

    public ServiceCall(String protocol, String hostname, int port, String securityZone, String hostEnvironment,
                       PrismRequest request) {
        this.protocol = protocol;
        this.hostname = hostname;
        this.port = port;
        this.request = request;
        this.securityZone = securityZone;
        this.hostEnvironment = hostEnvironment;
        prismTimings = new HashMap<String, Long>();
    }
    
    public ServiceCall(String protocol, String hostname, int port, String securityZone, String hostEnvironment,
            PrismRequest request , Map<String, Long> prismTimings) {
        this.protocol = protocol;
        this.hostname = hostname;
        this.port = port;
        this.request = request;
        this.securityZone = securityZone;
        this.hostEnvironment = hostEnvironment;
        // A null map here makes run fail with a NullPointerException at its first timing put.
        this.prismTimings = prismTimings;
    }

    // A charset already present is kept. JSON without one becomes ContentType.APPLICATION_JSON,
    // which carries UTF-8 and drops any other parameters. Any other type gets ISO-8859-1, so
    // "text/html" becomes "text/html; charset=ISO-8859-1".
    protected static ContentType updateCharset(ContentType contentType) {
        if (contentType.getCharset() != null) {
            return contentType;
        } else {
            if (ContentType.APPLICATION_JSON.getMimeType().equalsIgnoreCase(contentType.getMimeType())) {
                return ContentType.APPLICATION_JSON;
            } else {
                return contentType.withCharset(Consts.ISO_8859_1);
            }
        }
    }

    // Only the two checked exceptions are wrapped. Unchecked ones, such as a retriable
    // ServiceCallException or the IllegalArgumentException from building the request, reach the
    // caller unchanged.
    public PrismResponse execute() {
        try {
            return this.run();
        } catch (IOException | J2SConstructionException e) {
            throw new PrismResponseException(e);
        }
    }

    // Steps run in a fixed order: create, fill, execute, check for 5xx, read body. The finally
    // block releases the connection, drains the entity and closes a single-use client on every
    // exit path.
    @SuppressWarnings("PMD.ExcessiveMethodLength")
    protected PrismResponse run() throws IOException, J2SConstructionException {
        CloseableHttpResponse httpResponse = null;
        long startTime = System.currentTimeMillis();
        // This runs outside the try, so a bad method or URI throws before any cleanup is needed.
        HttpRequestBase httpRequest = createHttpRequest();
        prismTimings.put("CREATE_HTTP_REQUEST", System.currentTimeMillis() - startTime);
        try {
            startTime = System.currentTimeMillis();
            fillHttpRequest(httpRequest);
            long endFill = System.currentTimeMillis();
            prismTimings.put("FILL_HTTP_REQUEST", endFill - startTime);

            httpResponse = executeRequest(httpRequest);
            prismTimings.put("EXECUTE_HTTP_REQUEST", System.currentTimeMillis() - endFill);
            int statusCode = httpResponse.getStatusLine().getStatusCode();

            // This must come before the body is read below, because on a 5xx it consumes the
            // entity stream into the exception.
            handle5XXError(httpResponse, statusCode);
            byte[] responseEntity = null;
            long contentLength = 0;
            if (httpResponse.getEntity() != null) {
                // The whole body is buffered in memory. contentLength is the number of bytes
                // actually read, not the Content-Length header, and stays 0 with a null entity
                // when the response has none.
                responseEntity = IOUtils.toByteArray(httpResponse.getEntity().getContent());
                contentLength = responseEntity.length;
            }
            return PrismResponse.builder().serviceQName(request.getServiceQName())
                    .uri(request.getUri())
                    .responseHeaders(this.fillResponseHeaders(httpResponse, request))
                    .responseCode(statusCode)
                    .responseMessage(httpResponse.getStatusLine().getReasonPhrase())
                    .responseContentLength(contentLength)
                    .responder((port == 443 || port == 80) ? hostname : hostname + ":" + port)
                    .responseEntity(responseEntity)
                    .build();
        } catch (IOException | J2SConstructionException e) {
            // Logged at error level either way; the stack trace is included only when DEBUG is on.
            if (LOGGER.isDebugEnabled()) {
                LOGGER.error("Error while executing prism request.", e);
            } else {
                LOGGER.error("Received '" + e.getMessage()
                        + "' exception while executing the prism request. Enable DEBUG to view stacktrace.");
            }
            // A failure event is published, then the original exception is rethrown for execute to
            // wrap.
            ServiceCallEvent.serviceCallFailed(request.getServiceQName().toString(), e.getMessage());
            throw e;
        } catch (ServiceCallException sce) {
            // Retriable status codes are rethrown so the caller can handle them
            for (Integer code : request.getRetriableHttpCodes()) {
                if (code == sce.getStatusCode()) {
                    throw sce;
                }
            }
            // Non-retriable 5xx codes fall through to here and are returned as a normal response
            // carrying the error status, not thrown.
            LOGGER.error(sce.getMessage());
            ContentType contentType = sce.getContentType();
            Charset charset;
            //Priority: ContentType CharSet > Default CharSet
            if (contentType != null && contentType.getCharset() != null) {
                charset = contentType.getCharset();
            } else {
                charset = Charset.defaultCharset();
            }
            //If String messageBody from response body exists use that text, else use sce.message
            byte[] responseEntityBytes;
            // With no body, the message is used instead, for example "Received 503 error from
            // server. Reason: Service Unavailable.", encoded in the chosen charset.
            if (!StringUtils.isEmpty(sce.getEntityBody())) {
                responseEntityBytes = sce.getEntityBody().getBytes(charset);
            } else {
                responseEntityBytes = sce.getMessage().getBytes(charset);
            }
            return PrismResponse.builder()
                    .serviceQName(request.getServiceQName())
                    .uri(request.getUri())
                    .responseHeaders(this.fillResponseHeaders(httpResponse, request))
                    .responseCode(sce.getStatusCode())
                    .responseMessage(sce.getMessage())
                    .responseEntity(responseEntityBytes)
                    .build();
        } finally {
            if (httpRequest != null) {
                // Frees the connection held by this request so a pooled client can reuse it.
                httpRequest.releaseConnection();
            }
            if (httpResponse != null) {
                try {
                    // Drains any unread entity so the connection can go back to the pool; if that
                    // fails, closing the response drops the connection instead.
                    EntityUtils.consume(httpResponse.getEntity());
                } catch (IOException e) {
                    LOGGER.error("Exception consuming HttpResponse entity. Closing the connection instead.", e);
                    httpResponse.close();
                }
            }
            try {
                // Close failures are only logged, so they never replace the result or the
                // exception already on its way out.
                this.closeClient();
            } catch (IOException e) {
                LOGGER.error("Exception closing HttpClient", e);
            }
        }
    }

    // The same millisecond value is used for the connect, pool-lease and socket-read limits. With
    // 5000, each phase may take up to 5 s, so the whole call can take longer than that.
    protected CloseableHttpResponse executeRequest(HttpRequestBase httpRequest) throws IOException {
        int requestTimeout = request.getPerRequestTimeout();
        boolean isRedirectable = request.isRedirectable();
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(requestTimeout)
                .setConnectionRequestTimeout(requestTimeout)
                .setSocketTimeout(requestTimeout)
                .setRedirectsEnabled(isRedirectable)
                .build();
        httpRequest.setConfig(requestConfig);
        long startTime = System.currentTimeMillis();
        // Stored in the field so closeClient in run's finally can find and close a single-use
        // client.
        httpClient = getHttpClient(requestTimeout, isRedirectable);
        long endClientGet = System.currentTimeMillis();
        prismTimings.put(LogTimingConstants.GET_HTTP_CLIENT_TIME, endClientGet - startTime);
        CloseableHttpResponse resp = httpClient.execute(httpRequest);
        prismTimings.put(LogTimingConstants.HTTP_CLIENT_EXECUTE_TIME, System.currentTimeMillis() - endClientGet);
        return resp;
    }

    // Returns either a new client built for this call or the shared pooled client for the security
    // zone, depending on connectionPoolingDisabled.
    protected CloseableHttpClient getHttpClient(int requestTimeout, boolean isRedirectable) {
        CloseableHttpClient httpClient;
        if (connectionPoolingDisabled) {
            RequestConfig requestConfig = RequestConfig.custom()
                    .setConnectTimeout(requestTimeout)
                    .setConnectionRequestTimeout(requestTimeout)
                    .setSocketTimeout(requestTimeout)
                    .setRedirectsEnabled(isRedirectable).build();
            // The SSL context is chosen by security zone, and DefaultHostnameVerifier checks that
            // the server certificate matches the host name.
            httpClient = HttpClients.custom()
                    .setSSLContext(SynapseSsl.getInstance().getSslContextFor(getSecurityZone()))
                    .setDefaultRequestConfig(requestConfig)
                    .setSSLHostnameVerifier(new DefaultHostnameVerifier())
                    .build(); //Single-use client, closed in closeClient()
        } else {
            // Shared instance keyed by zone; it must not be closed by this class.
            httpClient = PoolingHttpClientFactory.getClientInstance(this.getSecurityZone());
        }
        return httpClient;
    }

    // Only a client built by getHttpClient with pooling disabled is closed, since the pooled one
    // is shared.
    protected void closeClient() throws IOException {
        // don't close the client unless we explicitly opened it
        if (connectionPoolingDisabled && httpClient != null) {
            httpClient.close();
        }
    }

    // A null response gives an empty list, with no correlation header either. Otherwise the
    // correlation id is appended after all server headers, even if the server also sent one.
    private List<Header> fillResponseHeaders(HttpResponse httpResponse, PrismRequest prismRequest) {
        List<Header> headers = new ArrayList<Header>();
        if (httpResponse != null) {
            for (org.apache.http.Header httpHeader : httpResponse.getAllHeaders()) {
                headers.add(new Header(httpHeader.getName(), httpHeader.getValue()));
            }
            if (null != prismRequest.getCorrelationId()) {
                headers.add(new Header(HeaderConstants.CORRELATION_ID_HEADER_NAME, prismRequest.getCorrelationId()));
            }
        }
        return headers;
    }

    // Headers are copied in request order with addHeader, so repeated names are all sent. The body
    // is attached after the headers.
    private void fillHttpRequest(HttpRequestBase httpRequest) throws J2SConstructionException {
        for (Header header : request.getHeaders()) {
            // On PCF, a JWS Authorization header is replaced by a signed J2S token
            if (HttpHeaders.AUTHORIZATION.equalsIgnoreCase(header.getName())
                    && CloudProvider.PCF.getCloudProvider().equals(hostEnvironment)
                    && header.getValue().startsWith(TokenSpecification.JWS.toString())) {
                // Strips the JWS prefix and surrounding whitespace, so "<JWS prefix> abc" yields
                // "abc".
                String jwtToken = header.getValue().substring(TokenSpecification.JWS.toString().length()).trim(); // Removing the JWS prefix from incoming Token
                TokenSpecification bearerHeader = TokenSpecification.J2S; // Creating new Authorization Bearer header type

                // The token is signed together with the request body bytes, tying the signature to
                // that exact payload.
                String finalToken = PrismMessageSigner.getInstance()
                    .signSerializedMessage(jwtToken, request.getEntityAsByteArray());
                httpRequest.addHeader(HttpHeaders.AUTHORIZATION, bearerHeader + " " + finalToken);
                LOGGER.debug("Adding authorization header {}.", bearerHeader);
            } else {
                httpRequest.addHeader(header.getName(), header.getValue());
            }
        }

        if (request.getEntityAsByteArray() != null) {
            addEntityContent(httpRequest, request.getEntityAsByteArray());
        }
    }

    // A null zone falls back to the default SSL name, which is then used both for the SSL context
    // and for the pooled client lookup.
    protected String getSecurityZone() {
        if (securityZone != null) return securityZone;
        return SslConstants.DEFAULT_SSL_NAME;
    }

    // Each supported method gets its own request object with the URI from buildURI. DELETE uses
    // HttpDeleteWithBody so a body can still be attached. Any other method throws an unchecked
    // IllegalArgumentException, which execute does not wrap.
    @SuppressWarnings("PMD.AvoidDuplicateLiterals")
    private HttpRequestBase createHttpRequest() {
        HttpRequestBase httpRequest;
        switch (request.getMethod()) {
            case GET:
                httpRequest = new HttpGet(this.buildURI());
                break;
            case PUT:
                httpRequest = new HttpPut(this.buildURI());
                break;
            case POST:
                httpRequest = new HttpPost(this.buildURI());
                break;
            case DELETE:
                httpRequest = new HttpDeleteWithBody(this.buildURI());
                break;
            case PATCH:
                httpRequest = new HttpPatch(this.buildURI());
                break;
            case HEAD:
                httpRequest = new HttpHead(this.buildURI());
                break;
            case OPTIONS:
                httpRequest = new HttpOptions(this.buildURI());
                break;
            case TRACE:
                httpRequest = new HttpTrace(this.buildURI());
                break;
            default:
                throw new IllegalArgumentException(request.getMethod()
                        + " HTTP method is not permitted.  Permitted HTTP methods are: GET, PUT, POST, DELETE, PATCH, HEAD, OPTIONS, TRACE");
        }
        return httpRequest;
    }

    // Only statuses of 500 or more throw; 4xx responses go back through the normal path. The body
    // is read fully here, so the caller must not read the entity again after a throw.
    protected void handle5XXError(HttpResponse httpResponse, int statusCode) throws IOException {
        if (statusCode >= 500) {
            String message = "Received " + statusCode + " error from server.";
            String entityBody = null;
            ContentType contentType = null;
            if (!StringUtils.isEmpty(httpResponse.getStatusLine().getReasonPhrase())) {
                message += " Reason: " + httpResponse.getStatusLine().getReasonPhrase() + ".";
            }
            if (httpResponse.getEntity() != null) {
                if (httpResponse.getEntity().getContentType() != null) {
                    contentType = ContentType.parse(httpResponse.getEntity().getContentType().getValue());
                    contentType = updateCharset(contentType);
                }
                // After updateCharset a parsed content type always has a charset. With no
                // Content-Type header, the JVM default charset is used.
                Charset charset = contentType != null ? contentType.getCharset() : Charset.defaultCharset();
                entityBody = IOUtils.toString(httpResponse.getEntity().getContent(), charset);
            }
            // A non-empty body is kept in the exception together with its content type, so run can
            // re-encode it in the same charset.
            if (entityBody != null && !entityBody.isEmpty()) {
                throw new ServiceCallException(statusCode, message, entityBody, contentType);
            } else {
                throw new ServiceCallException(statusCode, message);
            }
        }
    }

    // The Content-Type is taken from the request's own header, defaulting to text/plain. Only PUT,
    // POST, PATCH and DELETE accept the entity; for GET, HEAD, OPTIONS and TRACE the body is
    // silently left off.
    private void addEntityContent(HttpRequestBase httpRequest, byte[] requestBody) {
        if (requestBody != null) {
            Header contentTypeHeader = request.getHeader(HttpHeaders.CONTENT_TYPE);
            String contentType = (contentTypeHeader != null ? contentTypeHeader.getValue() : ContentType.TEXT_PLAIN.getMimeType());
            ByteArrayEntity byteArrayEntity = new ByteArrayEntity(requestBody, ContentType.parse(contentType));
            if (httpRequest instanceof HttpPut) {
                ((HttpPut) httpRequest).setEntity(byteArrayEntity);
            }
            if (httpRequest instanceof HttpPost) {
                ((HttpPost) httpRequest).setEntity(byteArrayEntity);
            }
            if (httpRequest instanceof HttpPatch) {
                ((HttpPatch) httpRequest).setEntity(byteArrayEntity);
            }
            if (httpRequest instanceof HttpDeleteWithBody) {
                ((HttpDeleteWithBody) httpRequest).setEntity(byteArrayEntity);
            }
        }
    }

    // The scheme and host come from this call's fields and replace any in the request URI.
    private URI buildURI() {
        try {
            // The request URI gives the path and its own query, if any.
            URIBuilder uriBuilder = new URIBuilder(request.getUri());
            uriBuilder.setScheme(this.protocol);
            uriBuilder.setHost(hostname);
            // The port is left out only for the default pairs: HTTP on 80 or HTTPS on 443. So
            // https with 443 gives no port, but http with 443 keeps ":443".
            if ((port != 80 || !"HTTP".equalsIgnoreCase(this.protocol)) && (port != 443 || !"HTTPS".equalsIgnoreCase(this.protocol))) {
                uriBuilder.setPort(port);
            }
            // The query parameters are added after the URI's own query. URIBuilder applies the
            // encoding.
            uriBuilder.addParameters(this.buildQuery());
            // A malformed URI surfaces as IllegalArgumentException, which execute does not wrap.
            URI uri = uriBuilder.build();
            LOGGER.debug("Generated URI: {}", uri.toString());
            return uri;
        } catch (URISyntaxException e) {
            LOGGER.error("URL error: ", e);
            throw new IllegalArgumentException("Cannot build service URL", e);
        }
    }

    // Keeps the request's order, and duplicate names become repeated parameters in the query.
    private List<NameValuePair> buildQuery() {
        List<NameValuePair> builtParams = new ArrayList<>();
        for (QueryParam param : request.getQueryParams()) {
            builtParams.add(new BasicNameValuePair(param.getName(), param.getValue()));
        }
        return builtParams;
    }

}
