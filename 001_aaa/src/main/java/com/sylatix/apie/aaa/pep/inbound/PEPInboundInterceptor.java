/*
 * Guards a servlet application by admitting only requests that carry a PDP-signed token. doFilter
 * picks the token from the Authorization header, either plain after "Bearer " or wrapped in a J2S
 * after "J2SBearer ". For a J2S, BodyKeepingRequest first buffers the body so verifyMessage can
 * check the message signature and body digest while the application can still read it. verifyToken
 * then checks the PDP signature, the expiry, the method and the path through pathMatches. The PDP
 * key is loaded lazily once per instance, and the subject and consumer are placed in
 * SecurityContext only while the chain runs.
 */
package com.sylatix.apie.aaa.pep.inbound;

import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.sylatix.apie.aaa.algorithm.JWTSupportedAlgorithm;
import com.sylatix.apie.aaa.common.InvalidSubjectException;
import com.sylatix.apie.aaa.common.SecurityContext;
import com.sylatix.apie.aaa.common.Subject;
import com.sylatix.apie.aaa.common.audit.CheckSumUtil;
import com.sylatix.apie.aaa.common.audit.Decision;
import com.sylatix.apie.aaa.common.audit.JWSDecoder;
import com.sylatix.apie.aaa.jose.JOSEFactory;
import com.sylatix.apie.aaa.jose.TokenSpecification;
import com.sylatix.apie.aaa.jose.TokenTransformer;
import com.sylatix.apie.aaa.token.JWTCustomClaimSetAttribute;
import com.sylatix.apie.synapse.nucleus.constant.PropertyNames;
import com.sylatix.apie.synapse.nucleus.properties.SynapseProperties;
import com.sylatix.apie.synapse.nucleus.ssl.key.SynapseLocalKeyManager;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ReadListener;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The inbound policy enforcement point. A request passes only with a PDP token, as "Bearer <jwt>"
 * or inside "J2SBearer <j2s>", that is signed by the PDP, unexpired and issued for the request's
 * method and path. The token's subject and consumer are then held in the SecurityContext while the
 * chain runs. Any other request is answered 401.
 */
public class PEPInboundInterceptor implements Filter {

    private static final Logger LOGGER = LoggerFactory.getLogger(PEPInboundInterceptor.class);

    /**
     * The PDP's certificate key, loaded on first use.
     */
    private PublicKey pdpPublicKey;

    /**
     * Needs no arguments, so a container or framework can build the filter; the PDP key is not
     * read until the first token check.
     */
    public PEPInboundInterceptor() {
    }

    /**
     * Every failure while reading or checking the token ends in the same way: claims stay null,
     * the decision is DECLINED and the response is 401 without running the chain.
     */
    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        String authorization = request.getHeader("Authorization");
        String token = null;
        JWTClaimsSet claims = null;
        try {
            // The J2S branch wraps the request before anything else, because the body stream can
            // be read only once and both the digest check and the application need it.
            if (authorization != null && authorization.startsWith(TokenSpecification.J2S + " ")) {
                BodyKeepingRequest bodyKeepingRequest = new BodyKeepingRequest(request);
                // From here on the wrapper replaces the original, so the chain receives the kept
                // body and the parameters rebuilt from it.
                request = bodyKeepingRequest;
                // Drops the prefix and the single space after it; what remains is the J2S JSON.
                TokenTransformer transformer = new TokenTransformer(authorization.substring(TokenSpecification.J2S.toString().length() + 1));
                token = transformer.getAccessTokenFromJ2S();
                // The message signature is checked before the token itself, so a bad signature,
                // digest or date refuses the request even if the token is valid.
                verifyMessage(transformer, token, bodyKeepingRequest.body);
            } else if (authorization != null && authorization.startsWith(TokenSpecification.JWS + " ")) {
                token = authorization.substring(TokenSpecification.JWS.toString().length() + 1);
            } else {
                // Throwing here routes a missing or unknown scheme through the same catch, so it
                // is logged and refused like any other failure.
                throw new InvalidSubjectException("No token in the Authorization header.");
            }
            claims = verifyToken(token, request);
        } catch (Exception e) {
            LOGGER.warn("Token refused: {}", e.getMessage());
        }

        Decision decision = claims != null ? Decision.APPROVED : Decision.DECLINED;
        // Logs a checksum of the token rather than the token, so requests can be matched in the
        // logs without exposing the token.
        LOGGER.info("{} {} {} with token checksum {}.", decision, request.getMethod(), request.getRequestURI(),
                token != null ? CheckSumUtil.computeChecksum(token) : null);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Token: {}", JWSDecoder.decode(token));
        }
        // The 401 is set with no body, and returning here means the chain never sees the request.
        if (claims == null) {
            ((HttpServletResponse) servletResponse).setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }

        try {
            // The subject and consumer come from the token's claims, and they are in place only
            // for the chain call below.
            SecurityContext.setSubject(subjectOf(claims));
            SecurityContext.setConsumer(claims.getStringClaim(JWTCustomClaimSetAttribute.CONSUMER_ID_CLAIM));
            chain.doFilter(request, servletResponse);
        } catch (Subject.SubjectConstructionException | ParseException e) {
            throw new ServletException(e);
        } finally {
            // Runs even when the chain throws, so a pooled thread does not carry this request's
            // identity into the next request.
            SecurityContext.unset();
        }
    }

    /**
     * Builds a user subject from the standard subject claim plus the tenant and scope claims,
     * which may be null if absent.
     */
    private static Subject subjectOf(JWTClaimsSet claims) throws Subject.SubjectConstructionException, ParseException {
        return new Subject.SubjectBuilder().withUser(claims.getSubject(),
                claims.getStringClaim(JWTCustomClaimSetAttribute.TENANT_ID_CLAIM),
                claims.getStringClaim(JWTCustomClaimSetAttribute.SCOPE_CLAIM)).build();
    }

    /**
     * Checks the PDP's signature, the expiry, the action against the method, and the endpoint
     * expression against the path.
     */
    private JWTClaimsSet verifyToken(String token, HttpServletRequest request) throws Exception {
        SignedJWT jwt = SignedJWT.parse(token);
        // The header's algorithm name picks the enum constant; a name not in the enum throws
        // IllegalArgumentException and the request is refused.
        JWTSupportedAlgorithm algorithm = JWTSupportedAlgorithm.valueOf(jwt.getHeader().getAlgorithm().getName());
        // Only the PDP's certificate key is used, whatever key the token claims to come from.
        if (!jwt.verify(JOSEFactory.getJWSVerifier(algorithm, getPdpPublicKey()))) {
            throw new InvalidSubjectException("The token was not signed by the PDP.");
        }
        JWTClaimsSet claims = jwt.getJWTClaimsSet();
        // A token without an expiry is refused like an expired one.
        if (claims.getExpirationTime() == null || claims.getExpirationTime().before(new Date())) {
            throw new InvalidSubjectException("The token has expired.");
        }
        // The comparison is exact and case-sensitive, so a token issued for "GET" does not admit a
        // "get" or "DELETE" request.
        if (!request.getMethod().equals(claims.getStringClaim(JWTCustomClaimSetAttribute.ACTION_CLAIM))) {
            throw new InvalidSubjectException("The token was not issued for the method " + request.getMethod() + ".");
        }
        String endpoint = claims.getStringClaim(JWTCustomClaimSetAttribute.ENDPOINT_CLAIM);
        // getRequestURI carries no query string, so any query part of the endpoint expression is
        // cut off before matching, and a token with no endpoint claim is refused.
        if (endpoint == null || !pathMatches(request.getRequestURI(), endpoint.split("\\?")[0])) {
            throw new InvalidSubjectException("The token was not issued for the path " + request.getRequestURI() + ".");
        }
        return claims;
    }

    /**
     * A "{x}" segment of the expression matches any one segment of the path.
     */
    private static boolean pathMatches(String path, String expression) {
        // Both strings are split on "/" and compared segment by segment. For "/hello/1" and
        // "/hello/{id}" the splits are ["", "hello", "1"] and ["", "hello", "{id}"]: same length,
        // "hello" equal, "{id}" a placeholder, so it matches. "/hello/1/more" gives four segments
        // against three and fails at once.
        String[] pathSegments = path.split("/");
        String[] expressionSegments = expression.split("/");
        if (pathSegments.length != expressionSegments.length) {
            return false;
        }
        for (int i = 0; i < pathSegments.length; i++) {
            String segment = expressionSegments[i];
            if (!segment.equals(pathSegments[i]) && !(segment.startsWith("{") && segment.endsWith("}"))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks the J2S message signature over the protected header and the token's payload, the
     * body's digest and the signature date.
     */
    private static void verifyMessage(TokenTransformer transformer, String token, byte[] body) throws Exception {
        // The algorithm comes from the J2S message signature header, not from the token's header,
        // so the two may differ.
        JWTSupportedAlgorithm algorithm = JWTSupportedAlgorithm.valueOf(transformer.getMessageSignatureAlgorithm().getName());
        Signature signature = Signature.getInstance(algorithm.getJavaSignature());
        signature.initVerify(transformer.getMessageSignaturePublicKey(algorithm));
        // The signing input is the encoded protected header, a dot, and the token's payload part
        // (the second dot-separated part), so the signature binds the message to this token's
        // claims.
        signature.update((transformer.getEncodedMessageProtectedHeader() + "." + token.split("\\.")[1]).getBytes(StandardCharsets.UTF_8));
        if (!signature.verify(Base64.getDecoder().decode(transformer.getMessageSignature()))) {
            throw new InvalidSubjectException("The message signature does not verify.");
        }
        // An empty body expects no digest at all, and Objects.equals then needs the J2S digest to
        // be null too. A body needs a Base64 digest under the algorithm's digest name that matches
        // exactly.
        String digest = body.length == 0 ? null
                : Base64.getEncoder().encodeToString(MessageDigest.getInstance(algorithm.getHmacAlgorithmName()).digest(body));
        if (!Objects.equals(digest, transformer.getMessageSignatureDigest())) {
            throw new InvalidSubjectException("The body does not match the signed digest.");
        }
        // The signature date is a deadline in epoch milliseconds; a date earlier than now refuses
        // the request.
        if (Long.parseLong(transformer.getMessageSignatureDate()) < System.currentTimeMillis()) {
            throw new InvalidSubjectException("The message signature date has passed.");
        }
    }

    /**
     * Synchronized so concurrent first requests load the key once; after that the cached key is
     * returned. A failed load leaves the field null, so the next request tries again.
     */
    private synchronized PublicKey getPdpPublicKey() throws Exception {
        if (pdpPublicKey == null) {
            SynapseProperties properties = SynapseProperties.INSTANCE;
            // The truststore location, alias, password and key type all come from
            // SynapseProperties.
            pdpPublicKey = SynapseLocalKeyManager.getPublicKey(
                    properties.getProperty(PropertyNames.SYNAPSE_PDP_VALIDATION_TRUSTSTORE_LOCATION),
                    properties.getProperty(PropertyNames.SYNAPSE_PDP_VALIDATION_TRUSTSTORE_ALIAS),
                    properties.getProperty(PropertyNames.SYNAPSE_PDP_VALIDATION_TRUSTSTORE_PASSWORD),
                    properties.getProperty(PropertyNames.SYNAPSE_PDP_VALIDATION_TRUSTSTORE_KEYTYPE));
        }
        return pdpPublicKey;
    }

    /**
     * Reads the body once, for the digest, and hands the same bytes to the application. Once the
     * body is read the container no longer parses a form's fields, so the parameters are taken
     * from the query string and, for a form, from the kept body.
     */
    private static final class BodyKeepingRequest extends HttpServletRequestWrapper {

        /**
         * Holds the whole body in memory, read once in the constructor; an empty array means there
         * was no body.
         */
        private final byte[] body;

        /**
         * LinkedHashMap keeps names in first-seen order, so getParameterNames lists query names
         * before form names.
         */
        private final Map<String, String[]> parameters = new LinkedHashMap<>();

        /**
         * Reads the stream to its end before anything else, so the body must be fully readable
         * here.
         */
        BodyKeepingRequest(HttpServletRequest request) throws IOException {
            super(request);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = request.getInputStream();
            byte[] buffer = new byte[4096];
            for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
                out.write(buffer, 0, read);
            }
            this.body = out.toByteArray();
            // The query string is parsed first, so for a name used in both places the query values
            // come first in the array.
            addParameters(request.getQueryString());
            String contentType = request.getContentType();
            // startsWith lets a content type with a charset parameter still count as a form.
            if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
                // ISO-8859-1 maps each byte to one char, so the percent-encoded text reaches
                // URLDecoder unchanged.
                addParameters(new String(body, StandardCharsets.ISO_8859_1));
            }
        }

        /**
         * Appends each name=value pair to the map, decoding both parts with the request's
         * character encoding, or ISO-8859-1 when none is set.
         */
        private void addParameters(String encoded) throws IOException {
            String encoding = getCharacterEncoding() != null ? getCharacterEncoding() : StandardCharsets.ISO_8859_1.name();
            // A null string, such as a missing query string, adds nothing.
            for (String pair : encoded != null ? encoded.split("&") : new String[0]) {
                // Empty pairs, as between the two ampersands in "a=1&&b=2", are skipped.
                if (!pair.isEmpty()) {
                    // The limit of 2 keeps any further "=" inside the value.
                    String[] nameValue = pair.split("=", 2);
                    String name = URLDecoder.decode(nameValue[0], encoding);
                    // A repeated name grows its array by one. For "name=alice&name=b%26b" the
                    // first pair stores ["alice"], the second copies it to length two and stores
                    // "b&b" in the last slot.
                    String[] values = parameters.containsKey(name)
                            ? Arrays.copyOf(parameters.get(name), parameters.get(name).length + 1) : new String[1];
                    // A pair with no "=" is stored with an empty string as its value.
                    values[values.length - 1] = nameValue.length > 1 ? URLDecoder.decode(nameValue[1], encoding) : "";
                    parameters.put(name, values);
                }
            }
        }

        @Override
        public String getParameter(String name) {
            // Returns the first value when a name has several.
            return parameters.containsKey(name) ? parameters.get(name)[0] : null;
        }

        @Override
        public Map<String, String[]> getParameterMap() {
            return Collections.unmodifiableMap(parameters);
        }

        @Override
        public Enumeration<String> getParameterNames() {
            return Collections.enumeration(parameters.keySet());
        }

        @Override
        public String[] getParameterValues(String name) {
            // Returns null for a name that was never seen.
            return parameters.get(name);
        }

        @Override
        public ServletInputStream getInputStream() {
            // Each call gives a fresh stream over the same bytes, so the body can be read more
            // than once.
            final ByteArrayInputStream in = new ByteArrayInputStream(body);
            return new ServletInputStream() {
                @Override
                public int read() {
                    return in.read();
                }

                @Override
                public boolean isFinished() {
                    return in.available() == 0;
                }

                @Override
                public boolean isReady() {
                    // The bytes are already in memory, so reading never blocks.
                    return true;
                }

                @Override
                public void setReadListener(ReadListener readListener) {
                    throw new UnsupportedOperationException();
                }
            };
        }

        @Override
        public BufferedReader getReader() {
            // Uses the request's declared encoding, falling back to ISO-8859-1 like the parameter
            // parsing.
            String encoding = getCharacterEncoding();
            Charset charset = encoding != null ? Charset.forName(encoding) : StandardCharsets.ISO_8859_1;
            return new BufferedReader(new InputStreamReader(getInputStream(), charset));
        }
    }
}
