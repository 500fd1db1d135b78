/*
 * Sets synapse.ssl.* properties in a static block before SynapseSsl is first created, then checks
 * the per-zone contexts, the fallback for a zone that cannot be built, and the signer key each
 * zone exposes. Zones other than DEFAULT name only a client alias or a location, so the tests also
 * show which settings a zone takes over from the default.
 */
package com.sylatix.apie.synapse.nucleus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sylatix.apie.synapse.nucleus.ssl.SynapseSsl;
import com.sylatix.apie.synapse.nucleus.ssl.key.SignerVault;
import com.sylatix.apie.synapse.nucleus.ssl.key.SynapseLocalKeyManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;
import java.util.Collections;

import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.Test;

/**
 * DEFAULT and AUTH zones from synapse.ssl.*, with the keystore password read through the CryptoVault
 * stand-in.
 */
class SynapseSslTest {

    static {
        try {
            Path vault = Files.createTempFile("vault", ".properties");
            // The key keystore.label maps to the keystore password.
            // synapse.ssl.keystore.cryptovault.label below names that key instead of giving the
            // password directly.
            Files.write(vault, Collections.singletonList("keystore.label=changeit"));
            System.setProperty("cryptovault.file", vault.toString());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("synapse.ssl.keystore.location", "../keys/apie.p12");
        System.setProperty("synapse.ssl.keystore.type", "PKCS12");
        System.setProperty("synapse.ssl.keystore.cryptovault.label", "keystore.label");
        // Properties without a zone segment form DEFAULT. A segment such as auth, Store or zoner
        // adds a zone, and the tests expect auth to reach the same keystore although it names only
        // its alias.
        System.setProperty("synapse.ssl.keystore.client.alias", "signer");
        System.setProperty("synapse.ssl.auth.keystore.client.alias", "ec");
        // Store is capitalized on purpose: a later test looks it up as "store".
        System.setProperty("synapse.ssl.Store.keystore.client.alias", "ec");
        // zoner gets a location the tests expect to fail, so its context cannot be built.
        System.setProperty("synapse.ssl.zoner.keystore.location", "missing.p12");
    }

    @Test
    void contextsAreBuiltForDefaultAndAnExtraZone() throws Exception {
        SynapseSsl ssl = SynapseSsl.getInstance();
        assertTrue(ssl.getSslContextKeys().containsAll(java.util.Arrays.asList("DEFAULT", "AUTH")));
        assertNotSame(SSLContext.getDefault(), ssl.getDefaultSynapseSslContext());
        assertNotSame(ssl.getDefaultSynapseSslContext(), ssl.getSslContextFor("auth"));
        // An unknown zone gets the same default object, compared by reference.
        assertTrue(ssl.getSslContextFor("unknown") == ssl.getDefaultSynapseSslContext());
    }

    @Test
    void aZoneThatFailsFallsBackToTheConfiguredDefault() throws Exception {
        SynapseSsl ssl = SynapseSsl.getInstance();
        assertNotSame(SSLContext.getDefault(), ssl.getDefaultSynapseSslContext());
        // The failing zoner zone maps to the configured default context, not to the JVM's.
        assertSame(ssl.getDefaultSynapseSslContext(), ssl.getSslContextFor("zoner"));
    }

    @Test
    void aZoneNamedInAnyCaseKeepsItsOwnParameters() throws Exception {
        // The zone was declared as Store and is found by the lowercase name, with its own EC
        // alias.
        assertEquals("EC", SynapseSsl.getInstance().getSignerVault("store").getKeyPair().getPrivate().getAlgorithm());
    }

    @Test
    void theSignerVaultHoldsTheZonesClientKey() throws Exception {
        SignerVault vault = SynapseSsl.getInstance().getSignerVault();
        // DEFAULT's client alias signer holds an RSA key with subject CN=signer, while AUTH's
        // alias ec holds an EC key in the same keystore.
        assertEquals("RSA", vault.getKeyPair().getPrivate().getAlgorithm());
        assertEquals("CN=signer", ((X509Certificate) vault.getCertificate()).getSubjectX500Principal().getName());
        assertEquals("EC", SynapseSsl.getInstance().getSignerVault("AUTH").getKeyPair().getPrivate().getAlgorithm());
    }

    @Test
    void aPublicKeyUnderAnUnknownAliasIsAKeyStoreError() {
        // An alias absent from the keystore throws KeyStoreException rather than returning null.
        assertThrows(KeyStoreException.class, () -> SynapseLocalKeyManager.getPublicKey("../keys/apie.p12", "nobody", "changeit", "PKCS12"));
    }
}
