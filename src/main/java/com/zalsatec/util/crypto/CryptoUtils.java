/*
 * Hashes a text to a SHA-256 hex string, and stores an SSO session with its fingerprint in the
 * private "sso_session" preferences file.
 */
package com.zalsatec.util.crypto;

import android.content.Context;

import com.zalsatec.AppContext;
import com.zalsatec.util.digest.DigestUtils;

/** Keeps the session of an enterprise (SSO) sign-in together with its SHA-256 fingerprint. */
public final class CryptoUtils {
    public static String encrypt(String text) {
        return DigestUtils.sha256HexString(text);
    }

    /**
     * The fingerprint comes first; the two strings are written in one synchronous commit.
     */
    public static void saveSession(String fingerprint, String session) {
        AppContext.getInstance().getSharedPreferences("sso_session", Context.MODE_PRIVATE).edit()
                .putString("session", session).putString("fingerprint", fingerprint).commit();
    }
}
