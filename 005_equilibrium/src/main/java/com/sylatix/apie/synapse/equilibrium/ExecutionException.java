/*
 * Checked failure that carries, besides message and cause, a list of ExecutionExceptionDetail
 * records, one per failed attempt. Either constructor seeds the list, addExceptionDetail appends,
 * and getExceptionDetails returns the live list, which callers may merge into a larger one.
 */
package com.sylatix.apie.synapse.equilibrium;

import com.sylatix.apie.synapse.equilibrium.exception.ExecutionExceptionDetail;

import java.util.ArrayList;
import java.util.List;

public class ExecutionException extends Exception {
	
	private final List<ExecutionExceptionDetail> exceptionDetails = new ArrayList<>();

	public ExecutionException(String msg, Throwable cause, ExecutionExceptionDetail executionExceptionDetail) {
		super(msg, cause);
		exceptionDetails.add(executionExceptionDetail);
	}
	
	public ExecutionException(String msg, Throwable cause, List<ExecutionExceptionDetail> executionExceptionDetails) {
		super(msg, cause);
		exceptionDetails.addAll(executionExceptionDetails);
	}
	
	public void addExceptionDetail(ExecutionExceptionDetail executionExceptionDetail) {
		exceptionDetails.add(executionExceptionDetail);
	}

	public List<ExecutionExceptionDetail> getExceptionDetails() {
		return exceptionDetails;
	}

}
