/*
 * Checked exception holding just a message; no constructor accepts a cause.
 */
package com.sylatix.apie.aaa.pdp.authz.exception;

public class InvalidRequest extends Exception {

	private static final long serialVersionUID = 1948397603101823595L;
	
	public InvalidRequest(String message){
		super(message);
	}

}
