/*
 * Immutable value pairing a Protocol with a port number. Jackson builds it through the annotated
 * constructor, and equality, hashing and the "PROTOCOL:port" text are all derived from both
 * fields.
 */
package com.sylatix.apie.synapse.aperture;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A port on which a service instance serves, with its protocol. Stored by Jackson as
 * {"protocol":"HTTP","port":8080}.
 */
public class EndpointPort {

    private final Protocol protocol;
    private final int port;

    @JsonCreator
    public EndpointPort(@JsonProperty("protocol") Protocol protocol, @JsonProperty("port") int port) {
        this.protocol = protocol;
        this.port = port;
    }

    public Protocol getProtocol() {
        return protocol;
    }

    public int getPort() {
        return port;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        EndpointPort other = (EndpointPort) obj;
        // The protocol is compared by reference, so two ports are equal only when they hold the
        // same Protocol instance and the same number.
        return port == other.port && protocol == other.protocol;
    }

    @Override
    public int hashCode() {
        // A null protocol hashes as 0, so a null protocol with port 8080 gives 8080; otherwise the
        // result is 31 times the protocol's hash plus the port.
        return 31 * (protocol == null ? 0 : protocol.hashCode()) + port;
    }

    @Override
    public String toString() {
        return protocol + ":" + port;
    }
}
