/*
 * Facade that builds one AccountStore and one OtpClient from a context and forwards key storage,
 * OTP generation and key decoding to them.
 */
package cn.pridarix.core;

import android.content.Context;

public class OtpService {

	AccountStore accountStore;
	OtpClient otpClient;

	public OtpService(Context context) {
		initServices(context);
	}

	public void initServices(Context context) {
		accountStore = new AccountStore(context);
		otpClient = new OtpClient(context);
	}
	
	

	public Long saveKey(String key, String deviceId) {
		// The device id is stored in the user id column, so generateOtp and getKey must be called
		// with the same id.
		return accountStore.saveKey(key, deviceId);
	}

	public String generateOtp(String challenge, String userId) {
		return otpClient.generateOtp(challenge, userId);
	}
	
	public String getKey(String userId){
		return otpClient.decodeKey(userId);
	}
}
