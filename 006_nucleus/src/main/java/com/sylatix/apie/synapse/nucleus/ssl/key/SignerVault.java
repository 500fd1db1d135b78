/*
 * Pairs a key pair with its certificate so both can be returned together from one keystore lookup;
 * the fields are set only in the constructor and exposed through getters.
 */
package com.sylatix.apie.synapse.nucleus.ssl.key;

import java.security.KeyPair;
import java.security.cert.Certificate;

public class SignerVault {
    private KeyPair keyPair;
    private Certificate certificate;

    public SignerVault(KeyPair keyPair, Certificate certificate) {
        this.keyPair = keyPair;
        this.certificate = certificate;
    }

    public KeyPair getKeyPair() {
        return keyPair;
    }

    public Certificate getCertificate() {
        return certificate;
    }
}
