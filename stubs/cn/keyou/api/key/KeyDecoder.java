// Stand-in for the keyou key library (not served by any registry): decodes a hex OTP secret into its current time code (RFC 6238: HMAC-SHA1, 60 s step, 6 digits).
package cn.keyou.api.key;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class KeyDecoder {

	static final int STEP_SECONDS = 60;
	private final String key;

	/** key: the secret as the server sends it, the seed's bytes in hex. */
	public KeyDecoder(String key) {
		this.key = key;
	}

	/** The code for the current time step. */
	public String decode() throws GeneralSecurityException {
		return codeAt(System.currentTimeMillis() / 1000L);
	}

	String codeAt(long seconds) throws GeneralSecurityException {
		String hex = key.trim();
		byte[] seed = new byte[hex.length() / 2];
		for (int i = 0; i < seed.length; i++) seed[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(seed, "HmacSHA1"));
		byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(seconds / STEP_SECONDS).array());
		int o = h[h.length - 1] & 0xf;
		int bin = ((h[o] & 0x7f) << 24) | ((h[o + 1] & 0xff) << 16) | ((h[o + 2] & 0xff) << 8) | (h[o + 3] & 0xff);
		return String.format("%06d", bin % 1000000);
	}
}
