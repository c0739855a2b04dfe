/*
 * Converts between hex text and raw byte arrays, returning null for null input in both directions.
 */
package com.ellano.wecharge.fastble.utils;

/**
 * Hex conversion of GATT values: hexStringToBytes gives the bytes of a hex string, formatHexString
 * the lowercase hex string of bytes.
 */
public class HexUtil {

    public static byte[] hexStringToBytes(String hex) {
        if (hex == null) {
            return null;
        }
        int len = hex.length() / 2;
        byte[] bytes = new byte[len];
        for (int i = 0; i < len; i++) {
            // Each pair of characters becomes one byte, so "0aff" gives 0x0a and (byte) 0xff. An
            // odd last character is ignored, and a non-hex pair throws NumberFormatException.
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    public static String formatHexString(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (byte value : bytes) {
            // value & 0xff turns byte -1 into int 255, which prints as "ff". An empty array gives
            // "".
            sb.append(String.format("%02x", value & 0xff));
        }
        return sb.toString();
    }
}
