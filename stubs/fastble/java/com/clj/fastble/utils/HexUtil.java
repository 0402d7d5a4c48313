/*
 * Stand-in for FastBle's HexUtil (com.clj.fastble, not served), written for this app.
 */
package com.clj.fastble.utils;

public class HexUtil {

    /** "0A1B" to {0x0A, 0x1B}; null or "" gives null. */
    public static byte[] hexStringToBytes(String hexString) {
        if (hexString == null || hexString.isEmpty()) {
            return null;
        }
        String hex = hexString.trim();
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) ((Character.digit(hex.charAt(2 * i), 16) << 4)
                    | Character.digit(hex.charAt(2 * i + 1), 16));
        }
        return bytes;
    }
}
