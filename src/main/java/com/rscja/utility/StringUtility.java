package com.rscja.utility;

/**
 * String checks and hex conversions.
 */
public class StringUtility {

    /**
     * True for null as well as for the empty string.
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * The empty string also fails, because the pattern needs at least one digit.
     */
    public static boolean isHexNumberRex(String str) {
        return str != null && str.matches("[0-9A-Fa-f]+");
    }

    /**
     * The first len bytes as upper-case hex, two digits a byte.
     */
    public static String bytes2HexString2(byte[] bytes, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) {
            // The mask keeps a negative byte to two digits: (byte) 0xFF gives "FF", not
            // "FFFFFFFF". A len larger than bytes.length throws.
            sb.append(String.format("%02X", bytes[i] & 0xFF));
        }
        return sb.toString();
    }

    /**
     * Two hex digits a byte; an odd last digit is dropped.
     */
    public static byte[] hexString2Bytes(String hex) {
        // An odd-length string drops its last digit, so "ABC" gives the one byte 0xAB. A null
        // string throws, and a pair that is not hex makes parseInt throw NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
