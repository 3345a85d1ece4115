package com.zalsatec.util.digest;

import com.zalsatec.util.helper.HexUtils;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 摘要算法辅助类
 */
public class DigestUtils {

    /**
     * 指定算法名称获取摘要算法
     * @param algorithm 算法名称
     */
    public static MessageDigest getDigest(String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException ex) {
            // An unknown algorithm name is rethrown unchecked, so callers never have to catch
            // NoSuchAlgorithmException.
            throw new IllegalArgumentException(ex);
        }
    }

    /**
     * 获取 SHA-256 摘要算法
     */
    public static MessageDigest getSha256Digest() {
        return getDigest("SHA-256");
    }

    /**
     * 计算字节数组的 SHA-256 摘要
     */
    public static byte[] sha256(byte[] data) {
        // Each call takes a fresh MessageDigest, so no digest state is shared between threads.
        return getSha256Digest().digest(data);
    }

    /**
     * 计算字符串（UTF-8）的 SHA-256 摘要
     */
    public static byte[] sha256Bytes(String data) {
        // A null string becomes a null byte array, and digest(null) then fails instead of hashing
        // an empty input.
        return sha256(uryt8Bytes(data));
    }

    /**
     * 计算字节数组的 SHA-256 摘要，返回16进制字符串
     * @param data 字节数组
     */
    public static String sha256Hex(byte[] data) {
        return HexUtils.bytesToHex(sha256(data));
    }

    /**
     * 计算字符串的 SHA-256 摘要，返回16进制字符串
     * @param data 字符串
     */
    public static String sha256HexString(String data) {
        return HexUtils.bytesToHex(sha256Bytes(data));
    }

    /**
     * 字符串按 UTF-8 转字节数组
     */
    private static byte[] uryt8Bytes(String data) {
        // Null passes straight through, so the null handling is left to the caller.
        if (data == null) {
            return null;
        }
        return data.getBytes(Charset.forName("UTF-8"));
    }

}
