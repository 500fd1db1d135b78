/*
 * Pairs each token format with the authorization scheme name that toString returns, so J2S prints
 * as J2SBearer.
 */
package com.sylatix.apie.aaa.jose;

public enum TokenSpecification {
    JWS("Bearer"),
    J2S("J2SBearer"),
    SAML("MCHTTPSAML"),
    LOCUS("Locus");

    private String tokenSpecificationName;

    TokenSpecification(String tokenSpecificationName) {
        this.tokenSpecificationName = tokenSpecificationName;
    }

    @Override
    public String toString(){
        return this.tokenSpecificationName;
    }
}
