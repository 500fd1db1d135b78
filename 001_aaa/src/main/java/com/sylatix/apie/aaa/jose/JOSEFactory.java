/*
 * Maps each algorithm to the key and crypto objects of its family. RS1 to RS512 use RSA keys and
 * RSASSA signers and verifiers, while ES256 and ES512 use EC keys on curves P-256 and P-521. Every
 * switch lists the same six algorithms, and any other value makes the factory methods return null
 * rather than throw. Callers must pass keys whose type matches the family, because the methods
 * cast to the RSA or EC key interfaces.
 */
package com.sylatix.apie.aaa.jose;

import com.sylatix.apie.aaa.algorithm.JWTSupportedAlgorithm;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.crypto.ECDSASigner;
import com.nimbusds.jose.crypto.ECDSAVerifier;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.RSAKey;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.text.ParseException;

public class JOSEFactory {

    private JOSEFactory() {
        // hide constructor.
    }

    /**
     * Covers exactly the six algorithms the other methods build objects for. Checking here first
     * avoids their null results.
     */
    public static boolean isAlgorithmSupported(JWTSupportedAlgorithm algorithm) {
        switch (algorithm) {
            case RS1:
            case RS256:
            case RS384:
            case RS512:
            case ES256:
            case ES512:
                return true;
            default:
                return false;
        }
    }

    /**
     * The JWK is tagged with the algorithm parsed from its name. A key of the wrong family fails
     * with ClassCastException at the cast.
     */
    public static JWK getJWK(JWTSupportedAlgorithm algorithm, PublicKey publicKey) {
        JWK jwk = null;

        switch (algorithm) {
            case RS1:
            case RS256:
            case RS384:
            case RS512:
                jwk = new RSAKey.Builder((RSAPublicKey) publicKey).algorithm(JWTSupportedAlgorithm.parseJWSAlgorithm(algorithm.getAlgorithmName())).build();
                break;
            case ES256:
                // ES256 pairs with P-256, while ES512 pairs with P-521, the curve that ES512 uses,
                // not a 512-bit curve.
                jwk = new ECKey.Builder(Curve.P_256, (ECPublicKey) publicKey).algorithm(JWTSupportedAlgorithm.parseJWSAlgorithm(algorithm.getAlgorithmName())).build();
                break;
            case ES512:
                jwk = new ECKey.Builder(Curve.P_521, (ECPublicKey) publicKey).algorithm(JWTSupportedAlgorithm.parseJWSAlgorithm(algorithm.getAlgorithmName())).build();
                break;
        }
        return jwk;
    }

    /**
     * Uses the same mapping as getJWK but returns the JWK as JSON text, for callers that store or
     * send it as a string.
     */
    public static String getJWKString(JWTSupportedAlgorithm algorithm, PublicKey publicKey) {
        String jwk = null;

        switch (algorithm) {
            case RS1:
            case RS256:
            case RS384:
            case RS512:
                jwk = new RSAKey.Builder((RSAPublicKey) publicKey).algorithm(JWTSupportedAlgorithm.parseJWSAlgorithm(algorithm.getAlgorithmName())).build().toJSONString();
                break;
            case ES256:
                jwk = new ECKey.Builder(Curve.P_256, (ECPublicKey) publicKey).algorithm(JWTSupportedAlgorithm.parseJWSAlgorithm(algorithm.getAlgorithmName())).build().toString();
                break;
            case ES512:
                jwk = new ECKey.Builder(Curve.P_521, (ECPublicKey) publicKey).algorithm(JWTSupportedAlgorithm.parseJWSAlgorithm(algorithm.getAlgorithmName())).build().toString();
                break;
        }
        return jwk;
    }

    public static JWSSigner getJWSSigner(JWTSupportedAlgorithm algorithm, PrivateKey privateKey) throws JOSEException {

        JWSSigner jwsSigner = null;
        switch (algorithm) {
            case RS1:
            case RS256:
            case RS384:
            case RS512:
                // The RSA signer accepts the generic PrivateKey, while the EC signer needs an
                // ECPrivateKey and casts to it.
                jwsSigner = new RSASSASigner(privateKey);
                break;
            case ES256:
            case ES512:
                jwsSigner = new ECDSASigner((ECPrivateKey) privateKey);
                break;
        }
        return jwsSigner;
    }

    /**
     * publicKeyString must be JWK JSON of the algorithm's family. A parse failure is rethrown as
     * JOSEException with the cause attached.
     */
    public static PublicKey getPublicKeyFromString(JWTSupportedAlgorithm algorithm, String publicKeyString) throws JOSEException {
        PublicKey publicKey = null;

        try {
            switch (algorithm) {
                case RS1:
                case RS256:
                case RS384:
                case RS512:
                    publicKey = RSAKey.parse(publicKeyString).toPublicKey();
                    break;
                case ES256:
                case ES512:
                    publicKey = ECKey.parse(publicKeyString).toPublicKey();
                    break;
            }
        } catch (ParseException e) {
            throw new JOSEException("Exception while parsing public key.", e);
        }
        return publicKey;
    }

    /**
     * Mirrors getJWSSigner for verification, casting the public key to the RSA or EC interface.
     */
    public static JWSVerifier getJWSVerifier(JWTSupportedAlgorithm algorithm, PublicKey publicKey) throws JOSEException {
        JWSVerifier jwsVerifier = null;

        switch (algorithm) {
            case RS1:
            case RS256:
            case RS384:
            case RS512:
                jwsVerifier = new RSASSAVerifier((RSAPublicKey) publicKey);
                break;
            case ES256:
            case ES512:
                jwsVerifier = new ECDSAVerifier((ECPublicKey) publicKey);
                break;
        }
        return jwsVerifier;
    }
}
