/*
 * Decides whether signing headers carry the signer's key as a JWK or as an X.509 certificate
 * chain. The choice comes from a configuration property read on each call.
 */
package com.sylatix.apie.aaa.jose;

import com.sylatix.apie.synapse.nucleus.constant.PropertyNames;
import com.sylatix.apie.synapse.nucleus.properties.SynapseProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum SignerKeyCarrier {
    JWK,
    CERTIFICATE;

    private static final Logger LOGGER = LoggerFactory.getLogger(SignerKeyCarrier.class);

    public static SignerKeyCarrier getCarrier() {
        final String signerCarrier = SynapseProperties.INSTANCE.getProperty(PropertyNames.SYNAPSE_PRISM_MESSAGE_KEY_CARRIER);
        LOGGER.debug("Signer key carrier {}", signerCarrier);

        // An absent property gives JWK, and so does any value other than "JWK" or "CERTIFICATE"
        // compared ignoring case. So "certificate" selects CERTIFICATE, while "x5c" falls back to
        // JWK.
        if (signerCarrier == null) {
            LOGGER.debug("Default is JWK");
            return JWK;
        }

        if (signerCarrier.equalsIgnoreCase("JWK")) {
            return JWK;
        } else if (signerCarrier.equalsIgnoreCase("CERTIFICATE")) {
            return CERTIFICATE;
        } else {
            return JWK;
        }
    }
}
