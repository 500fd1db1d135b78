/*
 * Starts a small Spring Boot application in a test and checks it end to end through MockMvc. A
 * request with a PDP-signed bearer token reaches the endpoint, which reads the subject and
 * consumer from SecurityContext, and a request without one gets 401. A second test checks that an
 * SSLContext bean from the application becomes the default Synapse SSL context. The PDP truststore
 * properties are set in static init, before the Spring context starts.
 */
package com.sylatix.apie.aaa.interceptor;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.sylatix.apie.aaa.common.SecurityContext;
import com.sylatix.apie.synapse.nucleus.ssl.SynapseSsl;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.Date;

import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Bean;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;

@SpringBootTest(classes = SpringBootInboundInterceptorTest.Application.class)
@AutoConfigureMockMvc
class SpringBootInboundInterceptorTest {

    static {
        // Points PDP key loading at the "signer" certificate in the test keystore, the same key
        // the token below is signed with.
        System.setProperty("synapse.pdp.validation.truststore", "../keys/apie.p12");
        System.setProperty("synapse.pdp.validation.truststore.alias", "signer");
        System.setProperty("synapse.pdp.validation.truststore.password", "changeit");
        System.setProperty("synapse.pdp.validation.truststore.type", "PKCS12");
    }

    /**
     * No filter is declared in this class; the 401 in the guard test shows one is applied to its
     * endpoints.
     */
    @SpringBootApplication
    @RestController
    static class Application {

        /**
         * A TLS context initialized with null managers uses the platform's default key and trust
         * managers.
         */
        @Bean
        SSLContext sslContext() throws Exception {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, null);
            return sslContext;
        }

        /**
         * Echoes the path id together with the user id and consumer the interceptor put in the
         * context.
         */
        @GetMapping("/hello/{id}")
        String hello(@PathVariable String id) {
            return id + " " + SecurityContext.getSubject().getUserid() + " " + SecurityContext.getConsumer();
        }
    }

    @Autowired
    private MockMvc mvc;

    @Autowired
    private SSLContext sslContext;

    /**
     * Signs with the Nimbus RSASSASigner directly, with GET as the action, "/hello/{id}" as the
     * endpoint and a one-minute expiry.
     */
    private static String token() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("../keys/apie.p12")) {
            keys.load(in, "changeit".toCharArray());
        }
        SignedJWT jwt = new SignedJWT(new JWSHeader(JWSAlgorithm.RS256), new JWTClaimsSet.Builder().subject("user1")
                .claim("tid", "tenant1").claim("cid", "{com.example}client").claim("act", "GET").claim("ept", "/hello/{id}")
                .expirationTime(new Date(System.currentTimeMillis() + 60000)).build());
        jwt.sign(new RSASSASigner((PrivateKey) keys.getKey("signer", "changeit".toCharArray())));
        return jwt.serialize();
    }

    @Test
    void theInterceptorGuardsTheApplication() throws Exception {
        // "/hello/7" matches "/hello/{id}", so the response carries the id, the token's subject
        // and its consumer claim.
        mvc.perform(get("/hello/7").header("Authorization", "Bearer " + token()))
                .andExpect(status().isOk()).andExpect(content().string("7 user1 {com.example}client"));
        // Without the header the same path is refused with 401.
        mvc.perform(get("/hello/7")).andExpect(status().isUnauthorized());
    }

    @Test
    void anSslContextBeanBecomesTheDefaultSynapseContext() {
        // assertSame requires the very bean instance, not an equal context.
        assertSame(sslContext, SynapseSsl.getInstance().getDefaultSynapseSslContext());
    }
}
