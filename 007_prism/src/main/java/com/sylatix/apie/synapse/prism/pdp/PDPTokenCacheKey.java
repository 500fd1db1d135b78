package com.sylatix.apie.synapse.prism.pdp;

import com.sylatix.apie.aaa.common.Subject;
import com.sylatix.apie.synapse.aperture.APIePlatform;

import java.net.URI;
import java.util.Objects;

import javax.xml.namespace.QName;

/**
 * The key of a cached PDP token. Equality covers source, target, method, URI expression, subject
 * and platform. It leaves out the correlation id and the actual URI, so that URIs matching one PAP
 * expression share a token.
 */
public class PDPTokenCacheKey {

    private final TokenCacheContext context;
    private final String uriExpression;

    public PDPTokenCacheKey(TokenCacheContext context, String uriExpression) {
        this.context = context;
        this.uriExpression = uriExpression;
    }

    public QName getSource() {
        return context.getSourceQName();
    }

    public QName getTarget() {
        return context.getTargetQName();
    }

    /**
     * The method name, for PDPRequest.setAction.
     */
    public String getMethod() {
        return context.getMethod().name();
    }

    public URI getActualUri() {
        return context.getActualUri();
    }

    public Subject getSubject() {
        return context.getSubject();
    }

    /**
     * The context's subject when it is a SAML subject, else null.
     */
    public Subject getSamlTokenSubject() {
        Subject subject = context.getSubject();
        return subject != null && subject.getType() == Subject.SubjectType.SAML ? subject : null;
    }

    public APIePlatform getPlatform() {
        return context.getPlatform();
    }

    public String getCorrelationId() {
        return context.getCorrelationId();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        PDPTokenCacheKey other = (PDPTokenCacheKey) obj;
        return Objects.equals(getSource(), other.getSource()) && Objects.equals(getTarget(), other.getTarget())
                && context.getMethod() == other.context.getMethod() && Objects.equals(uriExpression, other.uriExpression)
                && Objects.equals(getSubject(), other.getSubject()) && Objects.equals(getPlatform(), other.getPlatform());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getSource(), getTarget(), context.getMethod(), uriExpression, getSubject(), getPlatform());
    }

    @Override
    public String toString() {
        return "PDPTokenCacheKey{source=" + getSource() + ", target=" + getTarget() + ", method=" + context.getMethod()
                + ", uriExpression=" + uriExpression + ", subject=" + getSubject() + ", platform=" + getPlatform() + "}";
    }
}
