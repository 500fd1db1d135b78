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

        Checksum adleryCheckSum = new Adler32();
        adleryCheckSum.update(receivedToken.getBytes(), 0, receivedToken.getBytes().length);

        return adleryCheckSum.getValue();
    }
}
