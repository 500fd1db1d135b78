package com.sylatix.apie.aaa.pdp.authz;

import com.sylatix.apie.aaa.common.audit.Decision;

/**
 * The PDP's answer to a PDPRequest, read by Gson: the decision and, when approved, the token.
 */
public class PDPResponse {

    private Decision decision;
    private String token;

    public Decision getDecision() {
        return decision;
    }

    public String getToken() {
        return token;
    }
}
