package com.sylatix.apie.synapse.nucleus.metrics;

import com.sylatix.apie.synapse.nucleus.exception.MetricLoggerProxyException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MetricLoggerProxy.
 * <p>
 * Defines a ready-to-use proxy for recording execution time when metric is
 * configured to be recorded.
 * <p>
 * See the {@link MetricLoggerProxy#newInstance(Object)} method documentation
 * for usage.
 */
public class MetricLoggerProxy implements InvocationHandler {

	/** logger. */
	private static final Logger LOGGER = LoggerFactory.getLogger(MetricLoggerProxy.class);

	/** Original object being wrapped. */
	private Object obj;

	/** The metric logger to invoke. */
	private SynapseMetricLogger metricLogger;

	/**
	 * Constructor
	 *
	 * @param obj the object being wrapped.
	 * @param metricLogger the metric logger to invoke.
	 */
	private MetricLoggerProxy(Object obj, SynapseMetricLogger metricLogger) {
		this.obj = obj;
		this.metricLogger = metricLogger;
	}

	/**
	 * Static factory method to wrap user-defined bean as a metric logger proxy.
	 *
	 * @param obj an implementation of user-defined bean.
	 * @return an implementation of user-defined bean that record execution
	 *         time when metrics are configured to be recorded.
	 */
	public static Object newInstance(Object obj) {
		// Only interfaces declared directly by obj's class are proxied, so callers must cast the
		// result to one of those interfaces, not to the class. Each proxy gets its own
		// SynapseMetricLogger.
		return Proxy.newProxyInstance(
				obj.getClass().getClassLoader(),
				obj.getClass().getInterfaces(),
				new MetricLoggerProxy(obj, new SynapseMetricLogger()));
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		try {
			// Every Exception is wrapped, including the InvocationTargetException that carries the
			// target's own exception, so callers only ever see MetricLoggerProxyException. Errors
			// pass through unwrapped.
			return recordMethodCall(method, args);
		} catch (Exception e) {
			String message = "Unexpected exception while invoking method " + method.getName();
			LOGGER.error(message, e);
			throw new MetricLoggerProxyException(message, e);
		}
	}

	/**
	 * Record the execute time for specified method and log it as a metric.
	 *
	 * @param method the method being proxied.
	 * @param args th method arguments.
	 * @return the proxied method's returned value.
	 * @throws IllegalAccessException if unable to invoke the proxied method.
	 * @throws InvocationTargetException if an error occurred during proxied method  invocation
	 * @throws NoSuchMethodException if the proxied method does not exist.
	 */
	private Object recordMethodCall(Method method, Object[] args) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		LOGGER.debug("Recording execution time for method {}", method.getName());
		long startTime = System.currentTimeMillis();
		// Wall-clock milliseconds around the target call only. If the target throws, no metric is
		// logged.
		Object result = method.invoke(obj, args);
		long stopTime = System.currentTimeMillis();
		// This runs after the target has returned, so a failure here, such as an unset
		// apie.platform, makes the whole call throw even though the target completed.
		logMetric(stopTime - startTime, getAnnotation(method));
		return result;
	}

	/**
	 * Return the {@link LoggableMetric} annotation associated with specified method.
	 *
	 * @param method the method from which {@link LoggableMetric} is returned.
	 * @return the {@link LoggableMetric} associated with specified method.
	 * @throws NoSuchMethodException if the specified method does not exist.
	 */
	private LoggableMetric getAnnotation(Method method) throws NoSuchMethodException {
		// The interface Method passed to invoke does not carry annotations placed on the
		// implementation, so the public method with the same signature is looked up on obj's
		// class.
		Method realMethod = obj.getClass().getMethod(method.getName(), method.getParameterTypes());
		return realMethod.getAnnotation(LoggableMetric.class);
	}

	/**
	 * Log the metric but only if it's enabled for current platform.
	 *
	 * @param elapsedTime the metric value.
	 * @param annotation the {@link LoggableMetric} annotation.
	 */
	private void logMetric(long elapsedTime, LoggableMetric annotation) {
		// Unannotated methods, including equals, hashCode and toString routed through the proxy,
		// are timed but never logged.
		if (null != annotation && MetricLevel.shouldExecute(annotation.metricLevel())) {
			// Tags are null here, so the log line shows "tags=null".
			metricLogger.logEvent(annotation.metricName(), elapsedTime, null);
		}
	}
}
