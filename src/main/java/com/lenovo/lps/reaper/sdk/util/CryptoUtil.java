package com.lenovo.lps.reaper.sdk.util;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public final class CryptoUtil {
    
    public static byte[] encryptDes(byte[] data, byte[] key)
            throws InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        // Create a SecureRandom object.
        final SecureRandom sr = new SecureRandom();
        
        // Create a DESKeySpec object using the keyString.
        final DESKeySpec dks = new DESKeySpec(key);
        
        // Create a SecretKeyFactory object.
        final SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
        
        // Create a SecretKey object using the SecretKeyFactory.
        final SecretKey sk = skf.generateSecret(dks);
        
        // Create a Cipher object.
        final Cipher c = Cipher.getInstance("DES");
        
        // Initialize the Cipher object for encryption.
        c.init(Cipher.ENCRYPT_MODE, sk, sr);
        return c.doFinal(data);
    }
    
    public static String[] currentTimestampPair() {
        final String ts = TimeUtil.currentTimestamp();
        return new String[]{"" + ts, ts};
    }
}
