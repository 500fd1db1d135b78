package com.sylatix.apie.synapse.prism.exception.handler.entity;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * One name and value pair in the details section of a PRISM error.
 */
@XmlType(propOrder = { "name", "value" })
public class PrismExceptionDetail {

    private String name;

    private String value;

    /**
     * Default Constructor, for JAXB.
     */
    public PrismExceptionDetail() {

    }

    public PrismExceptionDetail(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return this.name;
    }

    @XmlElement(name = "Name")
    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return this.value;
    }

    @XmlElement(name = "Value")
    public void setValue(String value) {
        this.value = value;
    }
}
