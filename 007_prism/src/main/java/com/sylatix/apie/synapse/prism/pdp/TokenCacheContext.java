package com.sylatix.apie.synapse.prism.pdp;

import com.sylatix.apie.aaa.common.Subject;
import com.sylatix.apie.synapse.aperture.APIePlatform;
import com.sylatix.apie.synapse.prism.Method;

import java.net.URI;

import javax.xml.namespace.QName;

/**
 * POJO used to wrap up the details necessary to fetch a token from the PDP.
 */
public class TokenCacheContext {

    /**
     * All fields are final and assigned once in the constructor. None is checked for null, and the
     * objects they refer to are not copied.
     */
    private final QName sourceQName;
    private final QName targetQName;
    private final Method method;
    private final URI actualUri;
    private final Subject subject;
    private final APIePlatform platform;
    private final String correlationId;

    /**
     * Constructor for POJO.
     *
     * @param sourceQName  the source QName.
     * @param targetQName  the target QName.
     * @param method       the HTTP verb.
     * @param actualUri    the uri to which the end user performed the request.
     * @param subject      the subject calling the service.
     * @param platform     the APIe platform the token is to be used on.
     * @param correlationId the correlation id.
     */
    public TokenCacheContext(QName sourceQName, QName targetQName, Method method, URI actualUri, Subject subject, 
            APIePlatform platform, String correlationId) {
        this.sourceQName = sourceQName;
        this.targetQName = targetQName;
        this.method = method;
        this.actualUri = actualUri;
        this.subject = subject;
        this.platform = platform;
        this.correlationId = correlationId;
    }

    /**
     * @return the correlation id.
     */
    public String getCorrelationId() {
        return correlationId;
    }

    /**
     * 
     * @return the APIePlatform the accessToken is being requested for.
     */
    public APIePlatform getPlatform() {
        return platform;
    }

    /**
     * Get the source qname.
     *
     * @return the source qname.
     */
    public QName getSourceQName() {
        return sourceQName;
    }

    /**
     * Get the target qname.
     *
     * @return the target qname.
     */
    public QName getTargetQName() {
        return targetQName;
    }

    /**
     * Get the method for the request.
     *
     * @return the method.
     */
    public Method getMethod() {
        return method;
    }

    /**
     * Get the actual uri of the request. 
     *
     * @return the actual uri.
     */
    public URI getActualUri() {
        return actualUri;
    }


    /**
     * Get the subject making the request.
     *
     * @return the subject making the request.
     */
    public Subject getSubject() {
        return subject;
    }

    /**
     * No equals or hashCode is defined, so two contexts holding the same values are not equal as
     * map keys. This string includes the subject and correlation id, so logging the context writes
     * them out.
     */
    @Override
    public String toString() {
        return "TokenCacheContext{" +
                "sourceQName=" + sourceQName +
                ", targetQName=" + targetQName +
                ", method=" + method +
                ", actualUri=" + actualUri +
                ", subject=" + subject +
                ", platform=" + platform +
                ", correlationId='" + correlationId + '\'' +
                '}';
    }
}
