// Stand-in: the ZooKeeper client interface through which a caller hands ZooKeeper its SSLContext.
// No served ZooKeeper release has it; SynapseZKSSLContext implements it.
package org.apache.zookeeper.common;

import javax.net.ssl.SSLContext;

public interface ZKSSLContext {

    SSLContext getSSLContext();
}
