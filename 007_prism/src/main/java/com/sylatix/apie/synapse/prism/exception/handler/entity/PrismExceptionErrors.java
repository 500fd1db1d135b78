package com.sylatix.apie.synapse.prism.exception.handler.entity;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Type represents the PRISM error list.
 */
@XmlRootElement(name = "Errors")
public class PrismExceptionErrors {

    /**
     * Starts empty so callers can add to getError() directly; setError replaces the list by
     * reference.
     */
    private List<PrismExceptionError> error = new ArrayList<>();

    /**
     * Gets the List of errors
     * @return List<PrismExceptionError> entity representing the errors
     */
    public List<PrismExceptionError> getError() {
        return this.error;
    }

    /**
     * sets the list of errors in the entity
     * @param error List<PrismExceptionError> entity representing the errors
     */
    @XmlElement(name = "Error")
    public void setError(List<PrismExceptionError> error) {
        this.error = error;
    }

}
