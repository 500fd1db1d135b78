/*
 * Takes a two-signature J2S token, as Gson JSON or as an object, and exposes its parts for
 * verification. The constructor rebuilds the compact access token from the access protected
 * header, the shared payload and the access signature. It also parses the message protected header
 * once, and the getters then read that stored header. The message signer's public key comes from
 * the header's first X.509 certificate when a chain is present, and otherwise from its embedded
 * JWK.
 */
package com.sylatix.apie.aaa.jose;

import com.google.gson.Gson;
import com.sylatix.apie.aaa.algorithm.JWTSupportedAlgorithm;
import com.sylatix.apie.aaa.jose.exception.InvalidPublicKeyInformationException;
import com.sylatix.apie.aaa.jose.exception.TokenTransformerException;
import com.sylatix.apie.aaa.jose.exception.TokenTransformerInitializationException;
import com.sylatix.apie.aaa.token.JWTCustomClaimSetAttribute;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.util.Base64;
import com.nimbusds.jose.util.Base64URL;

import java.io.ByteArrayInputStream;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.text.ParseException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TokenTransformer {
    private static final Logger LOGGER = LoggerFactory.getLogger(TokenTransformer.class);
    private static final String X509 = "X.509";
    private static final CertificateFactory CERTIFICATE_FACTORY;
    private static final Gson GSON = new Gson();
    private final String accessToken;

    private final J2S j2s;
    private final Base64URL encodedMessageProtectedHeader;
    private final JWSHeader messageSignatureHeader;

    static {
        try {
            CERTIFICATE_FACTORY = CertificateFactory.getInstance(X509);
        } catch (CertificateException e) {
            LOGGER.error("Failed to create certificate factory of type {}", X509);
            throw new TokenTransformerInitializationException("Failed to create certificate factory of type " + X509);
        }
    }

    public TokenTransformer(String serializedJ2S) throws TokenTransformerException {
        // The JSON must use the field names of J2S and JWSSignature, with each protected header
        // under "protected".
        this(GSON.fromJson(serializedJ2S, J2S.class));
    }

    public TokenTransformer(J2S j2s) throws TokenTransformerException {
        this.j2s = j2s;
        // Produces "<protected>.<payload>.<signature>", the compact form of the access token.
        this.accessToken = j2s.getAccessSignature().getProtectedHeader() + '.'
                + j2s.getPayload() + '.'
                + j2s.getAccessSignature().getSignature();

        this.encodedMessageProtectedHeader = new Base64URL(j2s.getMessageSignature().getProtectedHeader());

        try {
            // Parsing here rejects a malformed message header when the object is constructed
            // rather than on later calls.
            this.messageSignatureHeader = JWSHeader.parse(this.encodedMessageProtectedHeader.decodeToString());
        } catch (ParseException e) {
            LOGGER.error("Failed to parse protected header {}", e);
            throw new TokenTransformerException(e);
        }
    }

    public String getAccessTokenFromJ2S() {
        return this.accessToken;
    }

    public String getEncodedMessageProtectedHeader() {
        return this.encodedMessageProtectedHeader.toString();
    }

    public String getMessageProtectedHeader() {
        return this.messageSignatureHeader.toString();
    }

    public String getMessageSignature() {
        return this.j2s.getMessageSignature().getSignature();
    }

    /**
     * The certificate chain takes precedence over a JWK. With neither, or when either fails to
     * parse, InvalidPublicKeyInformationException is thrown. The algorithm argument is used only
     * on the JWK path, to pick RSA or EC parsing.
     */
    public PublicKey getMessageSignaturePublicKey(JWTSupportedAlgorithm messageSignatureAlgorithm) throws InvalidPublicKeyInformationException {
        List<Base64> messageSignatureCertificateChain = this.messageSignatureHeader.getX509CertChain();
        try {
            if (messageSignatureCertificateChain != null) {
                return CERTIFICATE_FACTORY.generateCertificate(new ByteArrayInputStream(messageSignatureCertificateChain.get(0).decode())).getPublicKey();
            } else if (this.messageSignatureHeader.getJWK() != null) {
                return JOSEFactory.getPublicKeyFromString(messageSignatureAlgorithm, this.messageSignatureHeader.getJWK().toJSONString());
            } else {
                throw new InvalidPublicKeyInformationException("No public key available");
            }
        } catch (JOSEException | CertificateException e) {
            LOGGER.error("Failure during public key retrieval from token", e);
            throw new InvalidPublicKeyInformationException(e);
        }
    }

    public String getMessageSignatureDigest() {
        // Returns null when the token carries no digest, as happens when buildJ2S got an empty
        // payload.
        return (String) this.messageSignatureHeader.getCustomParam(JWTCustomClaimSetAttribute.DIGEST_CLAIM);
    }

    public String getMessageSignatureDate() {
        // String.valueOf turns an absent value into the text "null". Otherwise it gives the
        // number, e.g. "1000900000".
        return String.valueOf(this.messageSignatureHeader.getCustomParam(JWTCustomClaimSetAttribute.DATE_CLAIM));
    }

    public String getMessageSignatureThumbprint() {
        return this.messageSignatureHeader.getX509CertSHA256Thumbprint().toString();
    }

    /**
     * Unlike getMessageSignaturePublicKey, returns null when no chain is present and does not fall
     * back to a JWK.
     */
    public PublicKey getMessageSignaturePublicKeyFromCertificate() throws CertificateException {
        final List<Base64> cert = this.messageSignatureHeader.getX509CertChain();
        return cert == null ? null : CERTIFICATE_FACTORY.generateCertificate(new ByteArrayInputStream(cert.get(0).decode())).getPublicKey();
    }

    public JWSAlgorithm getMessageSignatureAlgorithm() {
        return this.messageSignatureHeader.getAlgorithm();
    }
}
