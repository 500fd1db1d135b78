/*
 * Wraps another X509ExtendedKeyManager so that JSSE alias selection can be pinned. The four choose
 * methods return the fixed server or client alias whenever one was given, and ask the delegate
 * only when that alias is null. Listing aliases and fetching chains and private keys always go to
 * the delegate. The handshake then asks this wrapper for the chain and key under the returned
 * alias, so the delegate must hold an entry under any fixed alias.
 */
package com.sylatix.apie.synapse.nucleus.ssl;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;

/**
 * Wraps a key manager so that the configured server and client aliases are chosen when set. All
 * else is handed to the delegate.
 */
public class SynapseKeyManager extends X509ExtendedKeyManager {

    private final X509ExtendedKeyManager delegate;
    private final String serverAlias;
    private final String clientAlias;

    public SynapseKeyManager(X509ExtendedKeyManager delegate, String serverAlias, String clientAlias) {
        this.delegate = delegate;
        this.serverAlias = serverAlias;
        this.clientAlias = clientAlias;
    }

    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        // A non-null serverAlias is returned without looking at keyType or issuers, so an RSA
        // alias is offered even when the peer asks for EC.
        return serverAlias != null ? serverAlias : delegate.chooseServerAlias(keyType, issuers, socket);
    }

    @Override
    public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) {
        return serverAlias != null ? serverAlias : delegate.chooseEngineServerAlias(keyType, issuers, engine);
    }

    @Override
    public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
        // Same rule on the client side: keyType and issuers are ignored while clientAlias is set.
        return clientAlias != null ? clientAlias : delegate.chooseClientAlias(keyType, issuers, socket);
    }

    @Override
    public String chooseEngineClientAlias(String[] keyType, Principal[] issuers, SSLEngine engine) {
        return clientAlias != null ? clientAlias : delegate.chooseEngineClientAlias(keyType, issuers, engine);
    }

    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers) {
        return delegate.getClientAliases(keyType, issuers);
    }

    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return delegate.getServerAliases(keyType, issuers);
    }

    @Override
    public X509Certificate[] getCertificateChain(String alias) {
        return delegate.getCertificateChain(alias);
    }

    @Override
    public PrivateKey getPrivateKey(String alias) {
        return delegate.getPrivateKey(alias);
    }
}
