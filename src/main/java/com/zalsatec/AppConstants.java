package com.zalsatec;

public class AppConstants {

	public static boolean docPreviewEnabled = true;

	public static boolean txtPreviewEnabled = true;

	public static boolean videoPreviewEnabled = true;

	public static boolean onlinePlayEnabled = true;

	public static boolean messageEnabled = true;

	public static boolean checkUpdate = true;

	public static boolean flagM = false;

	public static boolean agentUpdateEnabled = true;

	/**
	 * The two request codes differ by 1, and neither overlaps the request codes in AppContext.
	 */
	public static int requestCodeA = 100;

	public static int requestCodeB = 101;

	/** A third kind of file to select (under fileTypeToSelectKey): an image for a note. */
	public static int fileTypeNoteImage = 102;

	public static boolean autoLogin = true;

	/** Whether the server allows viewing videos online, as the sign-in reply tells. */
	public static boolean videoView = false;

	public static boolean videoViewEnabled = false;

	/** Result of loading an image: loaded. */
	public static int modeO = 1;

	public static int LOAD_SUCCESS = modeO;

	public static int imageLoadSuccess = modeO;

	// Bits of the secondary authentication type mask: Q one-time codes, R confirming a sign-in,
	// S scanning a sign-in QR code
	public static int modeQ = 1;

	public static String fileTypeToSelectKey = "file_type_to_select";

	public static String selectedImageKey = "selected_image";

	public static int modeR = 2;

	public static int modeS = 4;

	public static int AUTH_MODE_SCAN = modeS;

	public static int AUTH_TYPE_SCAN = modeS;

	public static int AUTH_TYPE_QR_LOGIN = modeS;

	public static int modeEpsilon = 8;

	public static int gestureRetryCount = 5;

	/** Result of loading an image: failed. */
	public static int counterN = 0;

	public static int RESULT_FAILED = counterN;

	/** How the upload target screen was opened: to upload shared files, or to choose a folder. */
	public static String EXTRA_UPLOAD_MODE = "upload_mode";

	public static int UPLOAD_MODE_SHARE = 0;

	public static int UPLOAD_MODE_CHOOSE_FOLDER = 1;

	public static int millisPerSecond = 1000;

	/**
	 * Derived from millisPerSecond when the class is initialised: 1000 * 60 = 60000. Changing
	 * millisPerSecond later does not update it.
	 */
	public static int millisPerMinute = AppConstants.millisPerSecond * 60;

}
