/*
 * Drives PEPInboundInterceptor with Spring's mock servlet request and response, and signs tokens
 * and J2S messages with keys from the test keystore. The chain lambda records what the application
 * would see: the subject and consumer from SecurityContext and the body as read. An empty record
 * means the chain never ran. Each check builds a new interceptor, so the PDP key is loaded afresh
 * every time. The tests cover acceptance by bearer and by J2S, form parameters through the
 * body-keeping wrapper, and one refusal per kind of failed check.
 */
package com.sylatix.apie.aaa.pep.inbound;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.gson.Gson;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.sylatix.apie.aaa.algorithm.JWTSupportedAlgorithm;
import com.sylatix.apie.aaa.common.SecurityContext;
import com.sylatix.apie.aaa.jose.J2S;
import com.sylatix.apie.aaa.jose.JOSEFactory;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.FilterChain;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.util.StreamUtils;

class PEPInboundInterceptorTest {

    static {
        // Set in static init so the truststore location, alias, password and type exist before any
        // token check loads the PDP key; the alias points at the same "signer" key that signs
        // valid tokens.
        System.setProperty("synapse.pdp.validation.truststore", "../keys/apie.p12");
        System.setProperty("synapse.pdp.validation.truststore.alias", "signer");
        System.setProperty("synapse.pdp.validation.truststore.password", "changeit");
        System.setProperty("synapse.pdp.validation.truststore.type", "PKCS12");
    }

    private final List<String> seen = new ArrayList<>();
    /**
     * Runs only when the interceptor admits the request, and it reads the body through
     * getInputStream to show the kept body reaches the application.
     */
    private final FilterChain chain = (request, response) -> seen.add(SecurityContext.getSubject().getUserid() + " "
            + SecurityContext.getSubject().getTenantid() + " " + SecurityContext.getConsumer() + " "
            + StreamUtils.copyToString(request.getInputStream(), StandardCharsets.UTF_8));

    private static KeyStore keys() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("../keys/apie.p12")) {
            keyStore.load(in, "changeit".toCharArray());
        }
        return keyStore;
    }

    /** A PDP token, as the PDP issues it, signed with the key under the alias. */
    private static String token(String alias, String action, String endpoint, long expiresIn) throws Exception {
        JWTClaimsSet claims = new JWTClaimsSet.Builder().subject("user1").claim("tid", "tenant1").claim("scp", "read")
                .claim("cid", "{com.example}client").claim("act", action).claim("ept", endpoint)
                .expirationTime(new Date(System.currentTimeMillis() + expiresIn)).build();
        SignedJWT jwt = new SignedJWT(new JWSHeader(JWTSupportedAlgorithm.parseJWSAlgorithm("RS256")), claims);
        jwt.sign(JOSEFactory.getJWSSigner(JWTSupportedAlgorithm.RS256, (PrivateKey) keys().getKey(alias, "changeit".toCharArray())));
        return jwt.serialize();
    }

    /**
     * The message is always signed with the "signer" key, whatever key signed the token, and the
     * "J2SBearer " prefix selects the J2S branch.
     */
    private static String j2s(String token, byte[] body) throws Exception {
        KeyStore keys = keys();
        J2S j2s = new J2S.SignatureBuilder(JWTSupportedAlgorithm.RS256)
                .withKey((PrivateKey) keys.getKey("signer", "changeit".toCharArray()), keys.getCertificate("signer"))
                .buildJ2S(token, body);
        return "J2SBearer " + new Gson().toJson(j2s);
    }

    /**
     * A mock response starts at 200, so 200 means the chain ran and nothing set another status.
     */
    private int filter(String method, String path, String authorization, byte[] body) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest(method, path);
        if (authorization != null) {
            request.addHeader("Authorization", authorization);
        }
        request.setContent(body);
        MockHttpServletResponse response = new MockHttpServletResponse();
        new PEPInboundInterceptor().doFilter(request, response, chain);
        return response.getStatus();
    }

    @Test
    void aBearerTokenSetsTheSubjectAndConsumerForTheChainOnly() throws Exception {
        // "/hello/1" matches the endpoint "/hello/{id}" because "{id}" stands for any one segment.
        assertEquals(200, filter("GET", "/hello/1", "Bearer " + token("signer", "GET", "/hello/{id}", 60000), null));
        // The trailing space is the empty body, since no content was set.
        assertEquals("user1 tenant1 {com.example}client ", seen.get(0));
        // After the filter returns, the context is cleared again.
        assertNull(SecurityContext.getSubject());
        assertNull(SecurityContext.getConsumer());
    }

    @Test
    void aSignedMessageIsAcceptedAndItsBodyStaysReadable() throws Exception {
        byte[] body = "{\"a\":1}".getBytes(StandardCharsets.UTF_8);
        // The recorded body shows the application read the same bytes that were digested.
        assertEquals(200, filter("POST", "/hello", j2s(token("signer", "POST", "/hello", 60000), body), body));
        assertEquals("user1 tenant1 {com.example}client {\"a\":1}", seen.get(0));
        // With no body on either side, both the expected and the signed digest are null, so the
        // message still verifies.
        assertEquals(200, filter("GET", "/hello/1", j2s(token("signer", "GET", "/hello/{id}", 60000), null), null));
    }

    @Test
    void aSignedFormPostHandsItsFieldsAndTheQueryOnAsParameters() throws Exception {
        // Two values for one name, the second percent-encoded, test that repeated fields are kept
        // in order and decoded.
        byte[] body = "name=alice&name=b%26b".getBytes(StandardCharsets.UTF_8);
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/hello");
        request.addHeader("Authorization", j2s(token("signer", "POST", "/hello", 60000), body));
        request.setContentType("application/x-www-form-urlencoded");
        request.setQueryString("lang=en");
        request.setContent(body);
        new PEPInboundInterceptor().doFilter(request, new MockHttpServletResponse(),
                (req, response) -> seen.add(String.join(",", req.getParameterValues("name")) + " " + req.getParameter("lang")));
        // "b%26b" decodes to "b&b", and the query's "lang" is available next to the form fields.
        assertEquals("alice,b&b en", seen.get(0));
    }

    @Test
    void everyFailedCheckAnswers401WithoutRunningTheChain() throws Exception {
        byte[] body = "{\"a\":1}".getBytes(StandardCharsets.UTF_8);
        String valid = token("signer", "GET", "/hello/{id}", 60000);
        // The body differs from the one signed, so the digest check fails.
        assertEquals(401, filter("POST", "/hello", j2s(token("signer", "POST", "/hello", 60000), body), "{\"a\":2}".getBytes()));
        // Signed by a key other than the PDP's.
        assertEquals(401, filter("GET", "/hello/1", "Bearer " + token("other", "GET", "/hello/{id}", 60000), null));
        // Expired a second before the check.
        assertEquals(401, filter("GET", "/hello/1", "Bearer " + token("signer", "GET", "/hello/{id}", -1000), null));
        // The token was issued for GET, not DELETE.
        assertEquals(401, filter("DELETE", "/hello/1", "Bearer " + valid, null));
        // Four path segments against the three of "/hello/{id}".
        assertEquals(401, filter("GET", "/hello/1/more", "Bearer " + valid, null));
        // No Authorization header at all.
        assertEquals(401, filter("GET", "/hello/1", null, null));
        // The bearer value cannot be parsed as a signed token.
        assertEquals(401, filter("GET", "/hello/1", "Bearer not-a-token", null));
        // None of the refused requests reached the chain.
        assertArrayEquals(new Object[0], seen.toArray());
    }
}
