package com.sylatix.apie.synapse.prism.pdp;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sylatix.apie.aaa.algorithm.JWTSupportedAlgorithm;
import com.sylatix.apie.aaa.jose.J2S;
import com.sylatix.apie.aaa.jose.TokenTransformer;
import com.sylatix.apie.aaa.jose.exception.J2SConstructionException;
import com.sylatix.apie.aaa.jose.exception.TokenTransformerException;
import com.sylatix.apie.synapse.nucleus.ssl.SynapseSsl;
import com.sylatix.apie.synapse.nucleus.ssl.key.SignerVault;
import com.sylatix.apie.synapse.nucleus.ssl.key.exception.KeyRetrievalException;
import com.sylatix.apie.synapse.prism.exception.PrismMessageSignerException;

import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used to sign the PRISM message.
 */
public class PrismMessageSigner {

    private static final Logger LOGGER = LoggerFactory.getLogger(PrismMessageSigner.class);

    /**
     * Built once from the signer vault's private key and certificate. Every call shares it, so a
     * key change needs a new class load.
     */
    private static final J2S.SignatureBuilder J2S_BUILDER;

    private static final Gson GSON = new GsonBuilder().registerTypeAdapter(QName.class, new PDPQNameSerializer())
            .create();

    /**
     * INSTANCE is created before the static block below assigns J2S_BUILDER, so the constructor
     * must not touch the builder.
     */
    private static final PrismMessageSigner INSTANCE = new PrismMessageSigner();

    static {
        try {
            // A failure here is rethrown as an unchecked PrismMessageSignerException. That fails
            // class initialization, and any later use of this class then gets NoClassDefFoundError
            // instead of retrying.
            SignerVault vault = SynapseSsl.getInstance().getSignerVault();
            J2S_BUILDER = J2S.getBuilder(JWTSupportedAlgorithm.RS256).withKey(vault.getKeyPair().getPrivate(), vault.getCertificate());
        } catch (KeyRetrievalException e) {
            LOGGER.error(
                "Failed loading signer key",
                e
            );
            throw new PrismMessageSignerException(e);
        } catch (J2SConstructionException e) {
            LOGGER.error("Error initializing J2S builder.", e);
            throw new PrismMessageSignerException(e);
        }
    }

    /**
     * Private constructor.
     */
    private PrismMessageSigner() {

    }

    /**
     * Get the instance that is used to sign the message.
     *
     * @return an instance of the signer.
     */
    public static PrismMessageSigner getInstance() {
        return INSTANCE;
    }

    /**
     * Sign serialized value.
     *
     * @param accessToken the access token.
     * @param payload     the payload to sign.
     * @return the J2S signed value.
     * @throws J2SConstructionException if the J2S value cannot be built.
     */
    public String signSerializedMessage(String accessToken, byte[] payload)
        throws J2SConstructionException {

        // This signs the message.
        J2S j2s = J2S_BUILDER.buildJ2S(accessToken, payload);

        // A null payload is logged as length 0. It is still passed to buildJ2S as null.
        int payloadLength = (payload != null) ? payload.length : 0;

        printJ2SDetails(j2s, payloadLength);

        // Written with GSON, so any QName values go through PDPQNameSerializer.
        return GSON.toJson(j2s);
    }

    /**
     * Print log details for the signed value.
     *
     * @param j2s           the signed value.
     * @param payloadLength the length of the payload.
     */
    private void printJ2SDetails(J2S j2s, int payloadLength) {
        // Guarded so the TokenTransformer and the digest are only computed when debug logging is
        // on.
        if (LOGGER.isDebugEnabled()) {
            try {
                TokenTransformer transformer = new TokenTransformer(j2s);
                LOGGER.debug(
                    "Message payload length was '{}' digest was '{}'.",
                    payloadLength,
                    transformer.getMessageSignatureDigest()
                );
            } catch (TokenTransformerException e) {
                // A digest failure is only logged; the signed value is still returned to the
                // caller.
                LOGGER.error("Error while attempting to construct token transformer.", e);
            }
        }
    }
}
