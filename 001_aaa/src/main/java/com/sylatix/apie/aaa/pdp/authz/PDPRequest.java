/*
 * Holds one access request as a mutable bean. Every property has a plain getter and setter with no
 * checks, so any object field may stay null until set. The boolean refresh is false until set.
 * Nothing here enforces an order of calls or links fields to each other.
 */
package com.sylatix.apie.aaa.pdp.authz;

import com.sylatix.apie.aaa.common.Subject;

import javax.xml.namespace.QName;

/**
 * The access request sent to the PDP for a token. Gson writes it as JSON, so the field names are
 * the property names.
 */
public class PDPRequest implements AccessRequest {

    /**
     * The service is named by a namespace and a local part, which Gson writes as a nested object.
     */
    private QName service;
    private Subject subject;
    /**
     * The HTTP method name.
     */
    private String action;
    private String resource;
    /**
     * The consumer is kept as two separate strings, a namespace and a name, rather than one
     * qualified name.
     */
    private String consumerNamespace;
    private String consumerName;
    private boolean refresh;

    public QName getService() {
        return service;
    }

    public void setService(QName service) {
        this.service = service;
    }

    public Subject getSubject() {
        return subject;
    }

    public void setSubject(Subject subject) {
        this.subject = subject;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public String getConsumerNamespace() {
        return consumerNamespace;
    }

    public void setConsumerNamespace(String consumerNamespace) {
        this.consumerNamespace = consumerNamespace;
    }

    public String getConsumerName() {
        return consumerName;
    }

    public void setConsumerName(String consumerName) {
        this.consumerName = consumerName;
    }

    public boolean isRefresh() {
        return refresh;
    }

    public void setRefresh(boolean refresh) {
        this.refresh = refresh;
    }

    @Override
    public String toString() {
        // Lists every field, with the subject shown through its own toString, so log lines show
        // the whole request.
        return "PDPRequest [service=" + service + ", subject=" + subject + ", action=" + action + ", resource=" + resource
                + ", consumerNamespace=" + consumerNamespace + ", consumerName=" + consumerName + ", refresh=" + refresh + "]";
    }
}
