package com.sylatix.apie.aaa.common.audit;

import com.nimbusds.jose.JOSEObject;
import com.nimbusds.jose.util.Base64URL;

import java.text.ParseException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JWSDecoder {

    private static final Logger LOGGER = LoggerFactory.getLogger(JWSDecoder.class);

    private JWSDecoder() {
        // hide constructor.
    }

    /**
     * Decodes and joins the first two segments of the JWS and returns it.
     * 
     * @param token token to be decoded
     * @return decoded string
     */
    public static String decode(String token) {

        if (null != token) {
            try {
                Base64URL[] jwsElements = JOSEObject.split(token);

                return jwsElements[0].decodeToString() + "." + jwsElements[1].decodeToString();
            } catch (ParseException e) {
                LOGGER.error("Couldn't decode token", e);
            }
        }

        return null;
    }
}
