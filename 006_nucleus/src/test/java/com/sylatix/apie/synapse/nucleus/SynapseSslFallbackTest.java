/*
 * With only a keystore location set, SynapseSsl is expected to build no context of its own. Both
 * the default lookup and a named-zone lookup must return the very SSLContext.getDefault()
 * instance.
 */
package com.sylatix.apie.synapse.nucleus;

import static org.junit.jupiter.api.Assertions.assertSame;

import com.sylatix.apie.synapse.nucleus.ssl.SynapseSsl;

import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.Test;

class SynapseSslFallbackTest {

    static {
        // A keystore without a password or CryptoVault label is incomplete.
        System.setProperty("synapse.ssl.keystore.location", "../keys/apie.p12");
    }

    @Test
    void incompletePropertiesFallBackToTheJvmDefault() throws Exception {
        assertSame(SSLContext.getDefault(), SynapseSsl.getInstance().getDefaultSynapseSslContext());
        assertSame(SSLContext.getDefault(), SynapseSsl.getInstance().getSslContextFor("auth"));
    }
}
