package com.sylatix.apie.synapse.nucleus.exception;

/**
 * MetricLoggerProxyException.
 * <p>
 * Defines a metric handler proxy exception.
 */
public class MetricLoggerProxyException extends RuntimeException {

	private static final long serialVersionUID = -4336444163073847197L;

	/**
	 * Constructor.
	 *
	 * @param message The exception message.
	 * @param e The exception itself.
	 */
	public MetricLoggerProxyException(String message, Exception e) {
		// Unchecked, so it can leave proxy methods whose interfaces declare no checked exceptions.
		super(message, e);
	}
}
