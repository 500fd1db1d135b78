/*
 * Builds and holds a token with two signatures over the payload of an existing compact JWS. The
 * access signature is copied from that JWS, and the message signature is made here with the
 * builder's private key. withKey supplies the key and certificate, setting the JWK, x5c chain and
 * thumbprint that buildJ2S later puts in the message protected header. buildJ2S splits the
 * incoming token and signs its payload segment under a new header carrying a digest of the raw
 * payload bytes and a time value. JWSSignature keeps plain strings, with the protected header
 * named "protected" for Gson, the shape TokenTransformer reads back.
 */
package com.sylatix.apie.aaa.jose;

import com.google.gson.annotations.SerializedName;
import com.sylatix.apie.aaa.algorithm.JWTSupportedAlgorithm;
import com.sylatix.apie.aaa.jose.exception.J2SConstructionException;
import com.sylatix.apie.aaa.token.JWTCustomClaimSetAttribute;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JOSEObject;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.util.Base64;
import com.nimbusds.jose.util.Base64URL;
import com.nimbusds.jwt.JWTClaimsSet;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.DatatypeConverter;

import net.minidev.json.JSONArray;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class J2S {

    private static final Logger LOGGER = LoggerFactory.getLogger(J2S.class);

    private final String payload;
    /**
     * Always two entries, created in the constructor so the getters never return null. Slot 0
     * holds the access signature and slot 1 the message signature.
     */
    private final JWSSignature[] signatures;

    private static final int ACCESS_INDEX = 0;
    private static final int MESSAGE_INDEX = 1;

    protected J2S(String payload) {
        this.signatures = new JWSSignature[2];
        this.signatures[ACCESS_INDEX] = new JWSSignature();
        this.signatures[MESSAGE_INDEX] = new JWSSignature();
        this.payload = payload;
    }

    /**
     * Overwrites the three fields of the existing access entry. The caller passes segments that
     * are already encoded; nothing is encoded here.
     */
    protected void addAccessSignature(String encodedProtectedHeader, String header, String encodedSignature) {
        this.signatures[ACCESS_INDEX].setProtectedHeader(encodedProtectedHeader);
        this.signatures[ACCESS_INDEX].setHeader(header);
        this.signatures[ACCESS_INDEX].setSignature(encodedSignature);
    }

    protected void addMessageSignature(String encodedProtectedHeader, String header, String encodedSignature) {
        this.signatures[MESSAGE_INDEX].setProtectedHeader(encodedProtectedHeader);
        this.signatures[MESSAGE_INDEX].setHeader(header);
        this.signatures[MESSAGE_INDEX].setSignature(encodedSignature);
    }

    public JWSSignature getAccessSignature() {
        return this.signatures[ACCESS_INDEX];
    }

    public JWSSignature getMessageSignature() {
        return this.signatures[MESSAGE_INDEX];
    }

    public String getPayload() {
        return this.payload;
    }

    /**
     * Only stores the algorithm. withKey must be called before buildJ2S, because signing and the
     * header both use the key, JWK and thumbprint it sets.
     */
    public static SignatureBuilder getBuilder(JWTSupportedAlgorithm algorithm) {
        return new SignatureBuilder(algorithm);
    }

    public static class SignatureBuilder {
        private final JWTSupportedAlgorithm algorithm;
        private PrivateKey privateKey;
        private Base64URL thumbprint;
        private JWK jwk;
        /**
         * Each withKey call appends to this list rather than replacing it, so a builder reused
         * with a second certificate carries both.
         */
        private final List<Base64> x5c = new ArrayList<>();

        private static final String KID = "kid";
        private static final String CAAS_ID = "caas";
        private static final String JWS_CONTENT_TYPE = "JWS";
        /**
         * A value in milliseconds, added to the current time for the date header: 900000 ms is 15
         * minutes.
         */
        private static final int FIFTEEN_MINUTES = 900000;

        public SignatureBuilder(JWTSupportedAlgorithm algorithm) {
            this.algorithm = algorithm;
        }

        /**
         * Entries are taken as strings already in standard Base64, as withKey produces them, and
         * are wrapped without being decoded.
         */
        private void parseX509CertChain(JSONArray x509CertChain) {
            for (Object value : x509CertChain) {
                this.x5c.add(new Base64((String) value));
            }
        }

        public SignatureBuilder withKey(PrivateKey privateKey, Certificate certificate) throws J2SConstructionException {
            try {
                this.privateKey = privateKey;
                // The certificate's public key must match the algorithm family, because getJWK
                // casts it to an RSA or EC key type.
                this.jwk = JOSEFactory.getJWK(algorithm, certificate.getPublicKey());

                JSONArray x509CertChain = new JSONArray();
                // The chain holds only this one certificate, as its DER encoding in standard
                // Base64.
                x509CertChain.add(DatatypeConverter.printBase64Binary(certificate.getEncoded()));
                parseX509CertChain(x509CertChain);
                // The thumbprint is computed over the JWK with the hash named by the algorithm's
                // HMAC name. It goes into the header slot that TokenTransformer reads back with
                // getX509CertSHA256Thumbprint.
                this.thumbprint = this.jwk.computeThumbprint(algorithm.getHmacAlgorithmName());
            } catch (CertificateException | JOSEException e) {
                J2S.LOGGER.error("Failed during certificate parsing", e);
                throw new J2SConstructionException(e);
            }
            return this;
        }

        /**
         * Returns null for a null or empty payload, so buildJ2S leaves the digest header out.
         * Otherwise it hashes the whole array and returns the digest in standard Base64.
         */
        private String buildMessageDigest(byte[] payload) throws NoSuchAlgorithmException {
            String digest = null;
            if (payload == null || payload.length <= 0) {
                J2S.LOGGER.debug("No payload no digest");
            } else {
                final MessageDigest md = MessageDigest.getInstance(algorithm.getHmacAlgorithmName());
                md.update(payload);
                J2S.LOGGER.debug("Payload size {}", payload.length);
                digest = Base64.encode(md.digest()).toString();
            }

            return digest;
        }

        /**
         * Signs the text "<protected header>.<payload segment>", with the header in standard
         * Base64 and the payload segment as it appeared in the token. Returns the raw signature
         * bytes in standard Base64.
         */
        private String signMessage(Base64 protectedHeader, Base64URL payload) throws SignatureException, NoSuchAlgorithmException, InvalidKeyException {
            final Signature signature = Signature.getInstance(algorithm.getJavaSignature());
            signature.initSign(privateKey);
            signature.update((protectedHeader.toString() + '.' + payload).getBytes());
            return Base64.encode(signature.sign()).toString();
        }

        private String buildMessageProtectedHeader(Map<String, Object> customHeaderMap) {
            // The carrier is read on every call, so a change to the carrier property takes effect
            // for the next token built.
            final SignerKeyCarrier keyCarrier = SignerKeyCarrier.getCarrier();

            // Only one of jwk and x5c is set, chosen by the carrier; the thumbprint and the custom
            // digest and date entries go in either way. The type is JWT and the content type is
            // "JWS".
            JWSHeader header = new JWSHeader(JWTSupportedAlgorithm.parseJWSAlgorithm(algorithm.getAlgorithmName()),
                                             JOSEObjectType.JWT, JWS_CONTENT_TYPE,
                                             null, null,
                                             keyCarrier == SignerKeyCarrier.JWK ? this.jwk : null,
                                             null, null,
                                             this.thumbprint,
                                             keyCarrier == SignerKeyCarrier.CERTIFICATE ? this.x5c : null,
                                             null,
                                             customHeaderMap,
                                             null);

            return header.toJSONObject().toString();
        }

        /**
         * unsignedToken must split into compact JWS segments; otherwise the ParseException is
         * rethrown as J2SConstructionException.
         */
        public J2S buildJ2S(String unsignedToken, byte[] payload) throws J2SConstructionException {
            try {
                final Map<String, Object> customHeaderMap = new HashMap<>();

                final String digest = buildMessageDigest(payload);
                if (null != digest) {
                    customHeaderMap.put(JWTCustomClaimSetAttribute.DIGEST_CLAIM, digest);
                }

                // For example, if the current time is 1,000,000,000 ms, the stored value is
                // 1,000,900,000.
                customHeaderMap.put(JWTCustomClaimSetAttribute.DATE_CLAIM, System.currentTimeMillis() + FIFTEEN_MINUTES);

                final Base64 messageProtectedHeader = Base64.encode(buildMessageProtectedHeader(customHeaderMap));

                // Segment 0 is the token's header, segment 1 its payload and segment 2 its
                // signature. The payload segment is what both signatures cover, and it becomes the
                // J2S payload.
                Base64URL[] jwsElements = JOSEObject.split(unsignedToken);
                final String messageSignature = signMessage(messageProtectedHeader, jwsElements[1]);

                J2S j2sSignature = new J2S(jwsElements[1].toString());
                // The access signature's unprotected header is the JSON of a claims set holding
                // only kid set to "caas".
                JWTClaimsSet claimsSet = new JWTClaimsSet.Builder().claim(KID, CAAS_ID).build();
                j2sSignature.addAccessSignature(jwsElements[0].toString(), claimsSet.toString(), jwsElements[2].toString());
                // The message signature gets no unprotected header.
                j2sSignature.addMessageSignature(messageProtectedHeader.toString(), null, messageSignature);

                return j2sSignature;
            } catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException | ParseException e) {
                J2S.LOGGER.error("Failed constructing message signature segments", e);
                throw new J2SConstructionException(e);
            }
        }
    }

    public static class JWSSignature {

        @SerializedName("protected")
        private String protectedHeader;
        private String header;
        private String signature;

        public String getProtectedHeader() {
            return protectedHeader;
        }

        public void setProtectedHeader(String protectedHeader) {
            this.protectedHeader = protectedHeader;
        }

        public String getHeader() {
            return header;
        }

        public void setHeader(String header) {
            this.header = header;
        }

        public String getSignature() {
            return signature;
        }

        public void setSignature(String signature) {
            this.signature = signature;
        }

        /**
         * Combines all three fields with multiplier 31, counting null as 0, to match equals.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((header == null) ? 0 : header.hashCode());
            result = prime * result + ((protectedHeader == null) ? 0 : protectedHeader.hashCode());
            result = prime * result + ((signature == null) ? 0 : signature.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            JWSSignature other = (JWSSignature) obj;
            if (header == null) {
                if (other.header != null) {
                    return false;
                }
            } else if (!header.equals(other.header)) {
                return false;
            }
            if (protectedHeader == null) {
                if (other.protectedHeader != null) {
                    return false;
                }
            } else if (!protectedHeader.equals(other.protectedHeader)) {
                return false;
            }
            if (signature == null) {
                if (other.signature != null) {
                    return false;
                }
            } else if (!signature.equals(other.signature)) {
                return false;
            }
            return true;
        }

    }

}
