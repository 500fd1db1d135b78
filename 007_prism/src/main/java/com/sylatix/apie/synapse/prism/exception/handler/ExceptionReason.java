/*
 * Holds string reason codes that the default handler passes to PrismExceptionEntity to label each
 * generated error.
 */
package com.sylatix.apie.synapse.prism.exception.handler;

public final class ExceptionReason {

    /**
     * The private constructor prevents instances, since the class holds only constants.
     */
    private ExceptionReason() {

    }
    
    public static final String PRISM_EXCEPTION = "PRISM_EXCEPTION";

    public static final String SERVICE_CALL_ERROR = "SERVICE_CALL_ERROR";

    public static final String TOKEN_ERROR = "TOKEN_ERROR";

    public static final String SOCKET_ERROR = "SOCKET_ERROR";

    public static final String NO_RESPONSE_ERROR = "NO_RESPONSE_ERROR";

    public static final String INTERRUPTED = "INTERRUPTED";

    public static final String REJECTED = "REJECTED";

    public static final String TIMEOUT = "TIMEOUT";

    public static final String SUBJECT_ERROR = "SUBJECT_ERROR";

    public static final String NO_SERVER = "NO_SERVER";

    public static final String UNKNOWN = "UNKNOWN";
}
