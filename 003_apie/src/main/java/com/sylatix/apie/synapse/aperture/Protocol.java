/*
 * Ties each protocol constant to a fixed lowercase name, which getProtocol returns unchanged.
 */
package com.sylatix.apie.synapse.aperture;

public enum Protocol{

    HTTP("http"),
    HTTPS("https"),
    BINARY("binary");

    final String protocolType;

    Protocol(String type){
        protocolType = type;
    }

    public String getProtocol(){

        return protocolType;

    }

}
