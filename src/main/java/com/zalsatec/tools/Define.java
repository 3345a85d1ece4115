/*
 * Shared constants for the server address, temporary capture file names, action codes and status
 * or error message text.
 */
package com.zalsatec.tools;

public class Define {
	public static final String MASTER_SERVER_URL = "https://www.cloud-disk.example";

	public static final String LOG_DOMAIN = "CLOUD-DISK.EXAMPLE";

	/**
	 * Bare file names with no directory part, so a caller has to join them to a directory.
	 */
	public static final String CAMERA_TMP_FILE = "camera.jpg";
	public static final String VIDEO_TMP_FILE = "video.3gp";

	//receiver actions
	public static final int RECEIVER_LOGIN = 0;
	
	/**
	 * Action codes run from 0 to 21 with no gaps and no repeats; a new action should take the next
	 * unused number so every code stays distinct.
	 */
	public static final int RECEIVER_DIR_LIST = 1;
	public static final int RECEIVER_FILE_LIST = 2;
	public static final int RECEIVER_ALL_LIST = 3;
	public static final int RECEIVER_ATTENTION = 4;
	public static final int RECEIVER_DOWNLOAD = 5;
	public static final int RECEIVER_UPLOAD = 6;

	public static final int RECEIVER_DIR_CREATE = 7;
	public static final int RECEIVER_DIR_DELETE = 8;
	public static final int RECEIVER_FILE_DELETE = 9;
	public static final int RECEIVER_DIR_RENAME = 10;
	public static final int RECEIVER_FILE_RENAME = 11;

	public static final int RECEIVER_COMMENT_ADD = 12;
	public static final int RECEIVER_COMMENT_LIST = 13;
	public static final int RECEIVER_SEARCH = 14;
	public static final int RECEIVER_CREATE_SHARE = 15;
	public static final int RECEIVER_SEND_SHARE = 16;
	
	public static final int RECEIVER_GET_SPACE = 17;
	/**
	 * Progress codes for downloads and uploads, kept apart from the codes that report a finished
	 * operation.
	 */
	public static final int RECEIVER_DOWNLOAD_PERCENT = 18;
	public static final int RECEIVER_UPLOAD_PERCENT = 19;
	
	public static final int RECEIVER_PRE_UPLOAD = 20;
	public static final int RECEIVER_PRE_DOWNLOAD = 21;
	
	/**
	 * Both strings end in a colon and a space, so a code or detail can be placed straight after
	 * them.
	 */
	public static final String HTTP_RETURN_CODE = "http returned code: ";
	public static final String HTTP_CATCH = "http catch: ";

	public static final String MD5_ERROR = "md5 error";
	public static final String USER_STOP = "user stop";
}
