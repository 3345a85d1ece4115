/*
 * Decrypts data with the XXTEA block algorithm on 32-bit words. Bytes are packed little-endian
 * into ints, decryptWords reverses the rounds in place, and the last decrypted word is read as the
 * original byte length, which sets the size of the returned array.
 */
package com.zalsatec.util.helper;

public class XxteaCipher {
    /**
     * Step between rounds: decryption starts sum at rounds times this, with int wraparound, and
     * subtracts it down to zero.
     */
    private static final int DELTA = 0x9e3779b9;


    /**
     * Empty input is returned as is; a length word out of range makes the result null.
     */
    public static byte[] decrypt(byte[] in, byte[] key) {
        if (in.length == 0)
            return in;
        return toBytes(decryptWords(toWords(in, false),
                toWords(key, false)), true);
    }

    // XXTEA block decryption, done in place on va
    public static int[] decryptWords(int[] va, int[] ka) {
        int n = va.length - 1;
        int z = va[n], y = va[0], sum, e;
        // Round count: 4 words give 6 + 52/4 = 19 rounds; fewer words give more.
        int p, q = 6 + 52 / (n + 1);

        for (sum = q * DELTA; sum != 0; sum -= DELTA) {
            // e and p together select which of the four key words is mixed into each step.
            e = sum >>> 2 & 3;
            for (p = n; p > 0; p--) {
                z = va[p - 1];
                y = va[p] -= (z >>> 5 ^ y << 2) +
                        (y >>> 3 ^ z << 4) ^ (sum ^ y) + (ka[p & 3 ^ e] ^ z);
            }
            z = va[n];
            y = va[0] -= (z >>> 5 ^ y << 2) +
                    (y >>> 3 ^ z << 4) ^ (sum ^ y) + (ka[p & 3 ^ e] ^ z);
        }
        return va;
    }


    /**
     * Packs bytes little-endian, four per int, padding the last word with zeros: {1,2,3,4,5} gives
     * 0x04030201 and 0x05. includeLength appends the byte count as an extra word.
     */
    private static int[] toWords(byte[] bytes, boolean includeLength) {
        int length = bytes.length >>> 2;
        int buffLength = (bytes.length & 3) == 0 ? length : length + 1;
        int[] buff;
        if (includeLength) {
            buff = new int[buffLength + 1];
            buff[buffLength] = bytes.length;
        } else {
            buff = new int[buffLength];
        }

        for (int i = 0, n = bytes.length; i < n; ++i)
            buff[i >>> 2] |= (bytes[i] & 0xff) << ((i & 3) << 3);

        return buff;
    }

    private static byte[] toBytes(int[] buff, boolean includeLength) {
        int length = buff.length << 2;
        if (includeLength) {
            // The stored length must fit the words before it: 16 bytes of words allow a length
            // from 0 to 12.
            int m = buff[buff.length - 1];

            //length not match
            if (m < 0 || m > length - 4) {
                return null;
            } else {
                length = m;
            }

        }

        byte[] bytes = new byte[length];

        for (int i = 0; i < length; ++i) {
            bytes[i] = (byte) (buff[i >>> 2] >>> ((i & 3) << 3) & 0xff);
        }
        return bytes;
    }

}
