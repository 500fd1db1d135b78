/*
 * Supplies the ZooKeeper client with an SSL context by returning the default context held by the
 * SynapseSsl singleton, and logs each time one is requested.
 */
package com.sylatix.apie.synapse.aperture.ssl;

import com.sylatix.apie.synapse.nucleus.ssl.SynapseSsl;

import javax.net.ssl.SSLContext;

import org.apache.zookeeper.common.ZKSSLContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SynapseZKSSLContext implements ZKSSLContext {

    private static final Logger LOG = LoggerFactory.getLogger(SynapseZKSSLContext.class);

    public SSLContext getSSLContext() {
        LOG.info("Passing SSLContext onto Zookeeper Client connection");
        return SynapseSsl.getInstance().getDefaultSynapseSslContext();
    }
}
