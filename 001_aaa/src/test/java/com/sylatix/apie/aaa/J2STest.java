/*
 * Tests the building blocks of signed access: J2S messages built over a token and a body, the key
 * and digest read back from them, token signing and verification, the audit helpers, and the rules
 * of Subject. Keys and certificates come from a PKCS12 keystore on a relative path, so the tests
 * expect to run from the module directory. roundTrip is shared by the algorithm tests and checks
 * that a J2S reads back to the same token, digest, date and key, and that its signature verifies
 * and rejects tampering. One test sets a system property, and clearCarrier removes it after every
 * test so it cannot leak.
 */
package com.sylatix.apie.aaa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.util.Base64;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.sylatix.apie.aaa.algorithm.JWTSupportedAlgorithm;
import com.sylatix.apie.aaa.common.Subject;
import com.sylatix.apie.aaa.common.audit.CheckSumUtil;
import com.sylatix.apie.aaa.common.audit.JWSDecoder;
import com.sylatix.apie.aaa.jose.J2S;
import com.sylatix.apie.aaa.jose.JOSEFactory;
import com.sylatix.apie.aaa.jose.TokenTransformer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class J2STest {

    /**
     * A fixed JSON body, so the expected digest can be computed independently in each check.
     */
    private static final byte[] BODY = "{\"hello\":\"world\"}".getBytes(StandardCharsets.UTF_8);

    /**
     * Reloads the keystore on every call, so each helper stands alone at the cost of repeated file
     * reads.
     */
    static KeyStore keys() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("../keys/apie.p12")) {
            keyStore.load(in, "changeit".toCharArray());
        }
        return keyStore;
    }

    static PrivateKey privateKey(String alias) throws Exception {
        return (PrivateKey) keys().getKey(alias, "changeit".toCharArray());
    }

    static Certificate certificate(String alias) throws Exception {
        return keys().getCertificate(alias);
    }

    /**
     * Builds a minimal RS256 token with only a subject and an action claim, with no expiry, signed
     * by the "signer" key.
     */
    static String accessToken() throws Exception {
        SignedJWT jwt = new SignedJWT(new JWSHeader(JWTSupportedAlgorithm.parseJWSAlgorithm("RS256")),
                new JWTClaimsSet.Builder().subject("user1").claim("act", "POST").build());
        jwt.sign(JOSEFactory.getJWSSigner(JWTSupportedAlgorithm.RS256, privateKey("signer")));
        return jwt.serialize();
    }

    /**
     * The carrier property is global to the JVM, so it is cleared after every test.
     */
    @AfterEach
    void clearCarrier() {
        System.clearProperty("synapse.prism.message.signer.key.carrier");
    }

    private void roundTrip(JWTSupportedAlgorithm algorithm, String alias) throws Exception {
        String jwt = accessToken();
        J2S j2s = J2S.getBuilder(algorithm).withKey(privateKey(alias), certificate(alias)).buildJ2S(jwt, BODY);

        // The J2S is serialized with Gson, the same JSON form the Authorization header carries,
        // before it is read back.
        TokenTransformer transformer = new TokenTransformer(new Gson().toJson(j2s));
        assertEquals(jwt, transformer.getAccessTokenFromJ2S());
        // The expected digest is computed here with the algorithm's digest name and
        // Base64-encoded, then compared as a string.
        String digest = Base64.encode(MessageDigest.getInstance(algorithm.getHmacAlgorithmName()).digest(BODY)).toString();
        assertEquals(digest, transformer.getMessageSignatureDigest());
        // The signature date is a deadline in the future, in epoch milliseconds.
        assertTrue(Long.parseLong(transformer.getMessageSignatureDate()) > System.currentTimeMillis());

        PublicKey publicKey = transformer.getMessageSignaturePublicKey(algorithm);
        assertEquals(certificate(alias).getPublicKey(), publicKey);
        Signature signature = Signature.getInstance(algorithm.getJavaSignature());
        signature.initVerify(publicKey);
        // Rebuilds the signing input as the encoded protected header, a dot and the J2S payload,
        // the same shape the interceptor verifies.
        signature.update((transformer.getEncodedMessageProtectedHeader() + "." + j2s.getPayload()).getBytes());
        assertTrue(signature.verify(new Base64(transformer.getMessageSignature()).decode()));

        signature.initVerify(publicKey);
        // Replacing the payload with other text must make the same signature fail.
        signature.update((transformer.getEncodedMessageProtectedHeader() + ".tampered").getBytes());
        assertFalse(signature.verify(new Base64(transformer.getMessageSignature()).decode()));
    }

    @Test
    void aJ2SReadsBackAndItsMessageSignatureVerifies() throws Exception {
        roundTrip(JWTSupportedAlgorithm.RS256, "signer");
    }

    @Test
    void aMessageSignatureIsValidForFifteenMinutes() throws Exception {
        long before = System.currentTimeMillis();
        J2S j2s = J2S.getBuilder(JWTSupportedAlgorithm.RS256).withKey(privateKey("signer"), certificate("signer")).buildJ2S(accessToken(), BODY);
        long after = System.currentTimeMillis();
        long date = Long.parseLong(new TokenTransformer(new Gson().toJson(j2s)).getMessageSignatureDate());
        // The deadline must lie fifteen minutes (15 * 60 * 1000 = 900000 ms) after a time between
        // before and after; the message reports the real gap.
        assertTrue(date >= before + 15 * 60 * 1000 && date <= after + 15 * 60 * 1000, String.valueOf(date - before));
    }

    @Test
    void theCertificateCarrierSendsTheCertificateChain() throws Exception {
        // With the carrier set to "CERTIFICATE", the key must be readable from the certificate
        // chain in the message.
        System.setProperty("synapse.prism.message.signer.key.carrier", "CERTIFICATE");
        roundTrip(JWTSupportedAlgorithm.RS256, "signer");
        TokenTransformer transformer = new TokenTransformer(new Gson().toJson(
                J2S.getBuilder(JWTSupportedAlgorithm.RS256).withKey(privateKey("signer"), certificate("signer")).buildJ2S(accessToken(), null)));
        assertEquals(certificate("signer").getPublicKey(), transformer.getMessageSignaturePublicKeyFromCertificate());
        assertNull(transformer.getMessageSignatureDigest());
    }

    @Test
    void ellipticCurveKeysSignToo() throws Exception {
        // Runs the same round trip with ES256 and an elliptic-curve key under the "ec" alias.
        roundTrip(JWTSupportedAlgorithm.ES256, "ec");
    }

    @Test
    void aVerifierAcceptsOnlyTheSignersToken() throws Exception {
        SignedJWT jwt = SignedJWT.parse(accessToken());
        // Verification passes with the signer's certificate key and fails with another
        // certificate's key.
        assertTrue(jwt.verify(JOSEFactory.getJWSVerifier(JWTSupportedAlgorithm.RS256, certificate("signer").getPublicKey())));
        assertFalse(jwt.verify(JOSEFactory.getJWSVerifier(JWTSupportedAlgorithm.RS256, certificate("other").getPublicKey())));
    }

    @Test
    void auditHelpersReadARealToken() throws Exception {
        String token = accessToken();
        // decode returns the decoded header and claims JSON joined by a dot, with the claims in
        // the order they were added.
        assertEquals("{\"alg\":\"RS256\"}.{\"sub\":\"user1\",\"act\":\"POST\"}", JWSDecoder.decode(token));
        // A string that is not a token decodes to null rather than throwing.
        assertNull(JWSDecoder.decode("not a token"));
        assertFalse(CheckSumUtil.computeChecksum(token) == CheckSumUtil.computeChecksum(token + "x"));
    }

    @Test
    void aSubjectIsAUserOrSamlNotBoth() throws Exception {
        // withUser takes a user id, a tenant and an optional scope; the type becomes USER.
        Subject user = new Subject.SubjectBuilder().withUser("user1", "tenant1", "read").build();
        assertEquals(Subject.SubjectType.USER, user.getType());
        assertEquals("read", user.getScope());
        // A null user id is replaced by Subject.NOT_AVAILABLE rather than rejected.
        assertEquals(Subject.NOT_AVAILABLE, new Subject.SubjectBuilder().withUser(null, "t").build().getUserid());
        assertEquals("assertion", new Subject.SubjectBuilder().withSaml("assertion").build().getSaml());

        // User and SAML are exclusive in either order, and the builder throws as soon as the
        // second is added.
        assertThrows(Subject.SubjectConstructionException.class,
                () -> new Subject.SubjectBuilder().withUser("user1", "tenant1").withSaml("assertion"));
        assertThrows(Subject.SubjectConstructionException.class,
                () -> new Subject.SubjectBuilder().withSaml("assertion").withUser("user1", "tenant1"));
        // An empty builder and a SAML subject with a null assertion both fail at build time.
        assertThrows(Subject.SubjectConstructionException.class, () -> new Subject.SubjectBuilder().build());
        assertThrows(Subject.SubjectConstructionException.class, () -> new Subject.SubjectBuilder().withSaml(null).build());
    }
}
