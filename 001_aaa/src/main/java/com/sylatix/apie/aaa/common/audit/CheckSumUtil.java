package com.sylatix.apie.aaa.common.audit;

import java.util.zip.Adler32;
import java.util.zip.Checksum;

public final class CheckSumUtil {

    private CheckSumUtil() {
        // hide constructor.
    }

    /**
     * Calculates the checksum of the interaction token using the Adler 32 checksum.
     * 
     * @param receivedToken received token from the requester
     * @return the checksum
     */
    public static long computeChecksum(String receivedToken) {

        Checksum adlerChecksum = new Adler32();
        adlerChecksum.update(receivedToken.getBytes(), 0, receivedToken.getBytes().length);

        return adlerChecksum.getValue();
    }
}
