/*
 * Checked exception made from either a message or a caught exception kept as its cause.
 */
package com.sylatix.apie.aaa.jose.exception;

public class J2SConstructionException extends Exception {

	private static final long serialVersionUID = 3570683188711908346L;
	
	public J2SConstructionException(String msg) {
       super(msg);
	}
	
	public J2SConstructionException(Exception e) {
       super(e);
	}

}
