package com.brisania.assistant;

import java.security.MessageDigest;

public final class Drm {

    static final char[] HEX = "0123456789ABCDEF".toCharArray();

    static String hexUpper(byte[] b) {
        char[] out = new char[b.length * 2];
        for (int i = 0; i < b.length; i++) {
            out[2 * i] = HEX[(b[i] >> 4) & 15];
            out[2 * i + 1] = HEX[b[i] & 15];
        }
        return new String(out);
    }

    /**
     * Sec-MS-GEC for the Edge read-aloud service: the Windows file time in 100 ns ticks, rounded
     * down to 5 minutes, followed by the trusted client token, SHA-256, upper-case hex.
     */
    static String secMsGec(String trustedClientToken) throws Exception {
        long ticks = (System.currentTimeMillis() / 1000 + 11644473600L) * 10000000L;
        ticks -= ticks % 3000000000L;
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        return hexUpper(sha.digest((ticks + trustedClientToken).getBytes("US-ASCII")));
    }
}
