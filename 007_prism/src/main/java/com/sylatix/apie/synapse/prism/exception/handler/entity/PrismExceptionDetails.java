package com.sylatix.apie.synapse.prism.exception.handler.entity;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The class acts as a wrapper for generating the details section of a PRISM error or a fault message
 */
@XmlRootElement(name = "Details")
public class PrismExceptionDetails {

    /**
     * Starts as an empty list so addDetail works without calling setDetail first.
     */
    private List<PrismExceptionDetail> detail = new ArrayList<>();

    /**
     * The method get the error detail entity
     * @return returns instance of error detail entity
     */
    public List<PrismExceptionDetail> getDetail() {
        return this.detail;
    }

    /**
     * The method sets the error detail entity
     * @param detail PrismExceptionDetail entity
     */
    @XmlElement(name = "Detail")
    public void setDetail(List<PrismExceptionDetail> detail) {
        // The given list becomes the backing list, so later addDetail calls append to the caller's
        // list; passing null makes addDetail throw.
        this.detail = detail;
    }

    /**
     * The method wraps the details of a PRISM error or fault message
     * @param name The name of the detail to add
     * @param value The value of the detail item to add
     */
    public void addDetail(String name, String value) {
        this.detail.add(new PrismExceptionDetail(name, value));
    }
}
