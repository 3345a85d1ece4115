/*
 * Named integer status codes plus two range checks; the checks test fixed numeric bounds and do
 * not refer to the constants.
 */
package com.lenovo.lps.sus.callback;

public final class HttpCodes {

	public final static int CODE_190 = 190;
	public final static int CODE_191 = 191;
	public final static int CODE_192 = 192;
	public final static int CODE_193 = 193;

	public final static int CODE_200 = 200;

	public final static int CODE_400 = 400;

	public final static int CODE_411 = 411;

	public final static int CODE_412 = 412;

	public final static int CODE_406 = 406;

	public final static int CODE_490 = 490;

	public final static int CODE_491 = 491;

	public final static int CODE_492 = 492;

	public final static int CODE_493 = 493;

	public final static int CODE_494 = 494;

	public final static int CODE_495 = 495;

	public final static int CODE_496 = 496;

	public final static int CODE_497 = 497;

	public final static int CODE_498 = 498;

	public final static int CODE_499 = 499;

	/**
	 * True for 200 through 299 inclusive: 200 and 204 pass, 199 and 300 fail.
	 */
	public final static boolean isSuccessCode(int code) {
		return code >= 200 && code < 300;
	}

	/**
	 * True for 400 through 599 inclusive, so 4xx and 5xx both count; the 49x constants above fall
	 * inside this range, while 190 to 193 do not.
	 */
	public final static boolean isClientOrServerErrorCode(int code) {
		return code >= 400 && code < 600;
	}
}
