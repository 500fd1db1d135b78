/*
 * Spring-managed inbound interceptor, ordered ahead of other components, that puts any injected
 * SSLContext into the shared SynapseSsl registry as the default.
 */
package com.sylatix.apie.aaa.interceptor;

import com.sylatix.apie.aaa.pep.inbound.PEPInboundInterceptor;
import com.sylatix.apie.synapse.nucleus.constant.SslConstants;
import com.sylatix.apie.synapse.nucleus.ssl.SynapseSsl;

import javax.net.ssl.SSLContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Component
@Order(Ordered.HIGHEST_PRECEDENCE)
public final class SpringBootInboundInterceptor extends PEPInboundInterceptor {
    public SpringBootInboundInterceptor() {
        super();
    }

    /**
     * Spring uses this constructor only when an SSLContext bean can be injected; otherwise it
     * falls back to the no-argument constructor and registers nothing.
     */
    @Autowired(required = false)
    public SpringBootInboundInterceptor(SSLContext sc) {
        SynapseSsl.getInstance().addSslContextFor(SslConstants.DEFAULT_SSL_NAME, sc);
    }
}
