/*
 * Reads a file in 8 KB blocks through an MD5 digest and formats the 16-byte result as 32 hex
 * digits. It returns null when reading or hashing fails.
 */
package com.zalsatec.service;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 of a file's bytes as lower-case hex, the form the server's stream-close answer carries.
 */
class MD5 {
    static String getFileMD5String(String path) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            InputStream in = new FileInputStream(path);
            try {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) != -1; ) md.update(buf, 0, n);
            } finally {
                // Closed in finally, so a failed read still releases the file before the error is
                // handled.
                in.close();
            }
            StringBuilder sb = new StringBuilder();
            // Masking gives a value from 0 to 255, so a byte of -1 prints as "ff", always with two
            // digits.
            for (byte b : md.digest()) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }
}
