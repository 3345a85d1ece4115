/*
 * Writes log lines to one of two rotating text files in the main directory and mirrors them to the
 * Android log. Each write picks a file through getLogFile, appends one timestamped line and closes
 * the file. The level constants at the bottom decide whether debug and error calls write anything.
 */
package com.zalsatec.tools;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogFile {
	private static final int MAX_LENGTH = 1024*1024; 
	public static final String LOG1_FILE_PATH = Tools.getMainDirPath() + "log_1.txt";
	public static final String LOG2_FILE_PATH = Tools.getMainDirPath() + "log_2.txt";

	/**
	 * Prefers log_1 until it reaches 1 MiB, then log_2; once both are full, the older one is
	 * deleted and its path reused, e.g. if log_1 was modified before log_2, log_1 starts empty.
	 */
	public static String getLogFile(){
		File lf1 = new File(LOG1_FILE_PATH);
		if(!lf1.exists()){
			return LOG1_FILE_PATH;
		}
		if(lf1.length() < MAX_LENGTH){
			return LOG1_FILE_PATH;
		}
		File lf2 = new File(LOG2_FILE_PATH);
		if(!lf2.exists()){
			return LOG2_FILE_PATH;
		}
		if(lf2.length() < MAX_LENGTH){
			return LOG2_FILE_PATH;
		}
		if(lf1.lastModified() < lf2.lastModified()){
			lf1.delete();
			return LOG1_FILE_PATH;
		}
		lf2.delete();
		return LOG2_FILE_PATH;
	}
	
	public static void info(String TAG, String what){
    	log(TAG, what);
		Log.i(TAG, what);	
	}
	
	public static void debug(String TAG, String what){
    	// With mDebugLevel at LEVEL_INFO (2), below LEVEL_DEBUG (3), this returns before writing
    	// anything.
    	if(mDebugLevel < LEVEL_DEBUG)
    		return;
    	if(mDebug){
    		log(TAG, what);
    		Log.d(TAG, what);
    	}
	}
	
	public static void error(String TAG, String what){
		if(mDebugLevel < LEVEL_ERROR)
    		return;
    	if(mDebug) {
    		log(TAG, what);
    		Log.e(TAG, what);
    	}
	}
	
    private static void log(String TAG, String what){
		String logfile = getLogFile();
		FileWriter fw2 = null;
		// Opens in append mode; any I/O failure is swallowed, so logging never throws to callers.
		try {
			fw2 = new FileWriter(logfile, true);
			fw2.write(getCurrentTime() + " ("+TAG+") "+ what + "\r\n");
			fw2.flush();
		} catch (Exception e) {
		}finally{
			if(fw2 != null){
				try {
					fw2.close();
				} catch (Exception e) {
				}
			}
		}
    }
	
    public static String getCurrentTime() {
    	SimpleDateFormat df= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date= new Date();
        return df.format(date);
    }
    
	private static final int LEVEL_ERROR = 0;
	private static final int LEVEL_NONE = 1;
	private static final int LEVEL_INFO = 2;
	private static final int LEVEL_DEBUG = 3;
	private static final boolean mDebug = true;
	private static final int mDebugLevel = LEVEL_INFO;
}
