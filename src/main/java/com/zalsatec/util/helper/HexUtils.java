/*
 * Converts between hexadecimal strings and byte arrays, reading either case and writing lower
 * case.
 */
package com.zalsatec.util.helper;

public class HexUtils {

    public static byte[] hexToBytes(String hex) {
        hex = hex.toUpperCase();
        // The array length is the string length divided by two, so an odd trailing character is
        // ignored: "0aF" gives the single byte 0x0A.
        byte[] bytes = new byte[hex.length() / 2];
        char[] chars = hex.toCharArray();
        for (int i = 0; i < bytes.length; i++) {
            int pos = i * 2;
            bytes[i] = (byte) (hexDigitValue(chars[pos]) << 4 | hexDigitValue(chars[pos + 1]));
        }
        return bytes;
    }

    private static byte hexDigitValue(char hexDigit) {
        return (byte) "0123456789ABCDEF".indexOf(hexDigit);
    }


    /** Lower-case hex digits of the bytes, two per byte. */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The 0xf masks drop sign-extension bits, so byte -1 becomes "ff" rather than a
            // negative digit.
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
