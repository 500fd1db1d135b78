package com.sylatix.apie.synapse.prism.constants;

/**
 * Class containing string constants which indicate the location where time is being logged
 * within Prism
 */
public final class LogTimingConstants {

    /**
     * Each value equals its constant name and is the label written into timing logs, so renaming a
     * value changes what appears in those logs.
     */
    public static final String SET_CORRELATION_ID = "SET_CORRELATION_ID";      // location where correlation ID is getting set
    public static final String SET_TAG_HEADER_TIME = "SET_TAG_HEADER_TIME";    // location where tag header time is getting set (before calls to token management)
    public static final String GET_TOKEN_TIME = "GET_TOKEN_TIME";              // location where the time taken for token management execution is getting logged
    public static final String LOADBALANCER_EXECUTION_TIME = "LOADBALANCER_EXECUTION_TIME"; // time taken for execution in Loadbalancer
    public static final String TOTAL_PRISM_RESPONSE_TIME = "TOTAL_PRISM_RESPONSE_TIME"; // total time for Prism Execution
    public static final String MESSAGE_SIGNING_TIME = "MESSAGE_SIGNING_TIME";  // time taken for mutual auth and/or message signing inside LoadBAlancer.
    public static final String SERVICE_CALL_TIME = "SERVICE_CALL_TIME";  // time taken for LoadBalancer's execution() to call the prism
    public static final String GET_HTTP_CLIENT_TIME = "GET_HTTP_CLIENT_TIME"; // time taken to get an HTTP Client from the pool
    /**
     * The constant name and its logged value differ, so anything searching the timing logs must
     * look for BACKEND_RESPONSE_TIME, not HTTP_CLIENT_EXECUTE_TIME.
     */
    public static final String HTTP_CLIENT_EXECUTE_TIME = "BACKEND_RESPONSE_TIME"; // time taken to get a response for Prism call from the target server

    private LogTimingConstants() {}
}
