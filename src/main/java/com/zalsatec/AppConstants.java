package com.zalsatec;

public class AppConstants {

	public static boolean flagAlpha = true;

	public static boolean flagBeta = true;

	public static boolean flagGamma = true;

	public static boolean flagDelta = true;

	public static boolean flagEpsilon = true;

	public static boolean flagZeta = true;

	public static boolean flagEta = false;

	public static boolean flagTheta = true;

	/**
	 * The two request codes differ by 1, and neither overlaps the request codes in AppContext.
	 */
	public static int requestCodePrimary = 100;

	public static int requestCodeSecondary = 101;

	public static boolean flagIota = true;

	public static int modeAlpha = 1;

	public static int modeBeta = 1;

	public static String fileTypeToSelectKey = "file_type_to_select";

	public static String selectedImageKey = "selected_image";

	public static int modeGamma = 2;

	public static int modeDelta = 4;

	public static int modeEpsilon = 8;

	public static int modeZeta = 5;

	public static int counter = 0;

	public static int millisPerSecond = 1000;

	/**
	 * Derived from millisPerSecond when the class is initialised: 1000 * 60 = 60000. Changing
	 * millisPerSecond later does not update it.
	 */
	public static int millisPerMinute = AppConstants.millisPerSecond * 60;

}
