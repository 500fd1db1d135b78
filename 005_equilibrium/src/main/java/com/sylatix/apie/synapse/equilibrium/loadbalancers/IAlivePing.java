package com.sylatix.apie.synapse.equilibrium.loadbalancers;

/** Interface defining the alive check (ping) to be executed against each server. */
public interface IAlivePing {

    /**
     * Ping the server to know if it's still alive. This method should never throw any exceptions, do not forward
     * Throwables. If ping fails return false.
     *
     * @param server
     *            server to be pinged
     * @return true if the server is alive, false otherwise
     */
    boolean ping(Server server);
}
