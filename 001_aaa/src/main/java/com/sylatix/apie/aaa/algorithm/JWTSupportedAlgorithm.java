/*
 * Lists the signing algorithms accepted for PDP tokens and J2S message signatures, each bound to a
 * JOSE name, a digest name and a java.security.Signature name. Each constant's name equals its
 * JOSE name, so callers turn a parsed header's algorithm name into a constant with valueOf, and an
 * unlisted name such as "HS256" throws IllegalArgumentException.
 */
package com.sylatix.apie.aaa.algorithm;

import com.nimbusds.jose.JWSAlgorithm;

/**
 * The signing algorithms supported for tokens and J2S message signatures, each with its JOSE name,
 * its digest name and its java.security.Signature name.
 */
public enum JWTSupportedAlgorithm {
    RS1("RS1", "SHA-1", "SHA1withRSA"),
    RS256("RS256", "SHA-256", "SHA256withRSA"),
    RS384("RS384", "SHA-384", "SHA384withRSA"),
    RS512("RS512", "SHA-512", "SHA512withRSA"),
    ES256("ES256", "SHA-256", "SHA256withECDSA"),
    ES512("ES512", "SHA-512", "SHA512withECDSA");

    private final String algorithmName;
    /**
     * Holds a MessageDigest algorithm name such as "SHA-256", which the interceptor uses to hash a
     * signed request body.
     */
    private final String hmacAlgorithmName;
    private final String javaSignature;

    JWTSupportedAlgorithm(String algorithmName, String hmacAlgorithmName, String javaSignature) {
        this.algorithmName = algorithmName;
        this.hmacAlgorithmName = hmacAlgorithmName;
        this.javaSignature = javaSignature;
    }

    public String getAlgorithmName() {
        return algorithmName;
    }

    public String getHmacAlgorithmName() {
        return hmacAlgorithmName;
    }

    public String getJavaSignature() {
        return javaSignature;
    }

    /**
     * Delegates to the Nimbus parser, which gives back a JWSAlgorithm for the name.
     */
    public static JWSAlgorithm parseJWSAlgorithm(String algorithmName) {
        return JWSAlgorithm.parse(algorithmName);
    }
}
