/*
 * Checked exception for a rejected subject, built from either a message or a wrapped cause
 * exception.
 */
package com.sylatix.apie.aaa.common;

public class InvalidSubjectException extends Exception {

    private static final long serialVersionUID = -5879794472771340401L;

    public InvalidSubjectException(String message) {
        super(message);
    }
    public InvalidSubjectException(Exception exp) {
        super(exp);
    }
}
