/*
 * Computes one-time passwords and decoded keys for a user from the key stored by AccountStore.
 * generateOtp and decodeKey both fetch the key through lookupKey, which opens a fresh AccountStore
 * on the saved context on each call. generateOtp then hex-encodes the key and the decimal
 * challenge before handing them to the OCRA generator.
 */
package cn.pridarix.core;

import android.annotation.SuppressLint;
import android.content.Context;

import cn.keyou.api.key.KeyDecoder;
import cn.keyou.api.ocra.Ocra;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

public class OtpClient {

	private Map<String, String> cache;
	public static String activatePullTokenPath = "/activate/pull/token/";

	public static String responseApiPath= "/api/1.0/dcsa/response";
	
	public static String msgsApiPath = "/api/1.0/dcsa/msgs";
	public static String msgApiPath = "/api/1.0/dcsa/msg";
	public static String qrcodeResponseApiPath = "/api/1.0/qrcode/response";
	public static String serverBaseUrl = "https://203.0.113.10";
	
	public static String tokenApiPath = "/api/1.0/dcsa/token";
	public static String apkVersionUrl = "http://updates.example/api/1.0/apkversion?type=client";
	
	private Context context;
	

	public OtpClient(Context context) {
		this.context = context;
		cache = new HashMap<String, String>();
	}

	public String generateOtp(String challenge, String userId) {
		String response = "";
		try {
			// The suite takes a numeric challenge of up to six digits and gives a six-digit
			// response; any exception leaves the result as the empty string.
			response = Ocra.generateOcra("OCRA-1:HOTP-SHA1-6:QN06",
					stringToHex(lookupKey(userId)), "",
					decimalToHex(challenge), null, null, null);
		} catch (Exception e) {
		}

		return response;
	}

	@SuppressLint("DefaultLocale")
	private String decimalToHex(String decimal) {
		BigInteger decimalNumber = new BigInteger(decimal, 10);
		// Gives upper-case base 16, e.g. "255" gives "FF"; a non-numeric challenge throws
		// NumberFormatException, which generateOtp catches.
		return new String(decimalNumber.toString(16)).toUpperCase();
	}

	private String stringToHex(String s) {
		String str = "";
		for (int i = 0; i < s.length(); i++) {
			// Chars are not zero-padded: "ab" gives "6162", but a char below 0x10 gives a single
			// digit.
			String ch = Integer.toHexString(s.charAt(i));
			str = str + ch;
		}
		return str;
	}

	private String lookupKey(String userId) {
		AccountStore accountStore = new AccountStore(
				context);
		HashMap<String, String> account = accountStore.getAccount(userId);
		if (account != null) {
			return account.get("key");
		}
		// Empty when the user has no single matching row; a matching row whose key is null returns
		// null above.
		return "";
	}

	public String decodeKey(String userId) {
		String decodeKey = null;
		String userKey = lookupKey(userId);
		try {
			if(userKey!=null&&!"".equals(userKey)){
				KeyDecoder decoder = new KeyDecoder(userKey);
				decodeKey = decoder.decode();
			}
		} catch (Exception e) {
		}
		// Null when the key is missing or empty, or when decoding throws.
		return decodeKey;
	}
}
