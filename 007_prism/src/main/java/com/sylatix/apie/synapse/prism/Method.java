package com.sylatix.apie.synapse.prism;

/**
 * The HTTP methods a PrismRequest can use.
 */
public enum Method {
    GET, PUT, POST, DELETE, PATCH, HEAD, OPTIONS, TRACE
}
