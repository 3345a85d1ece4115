/*
 * Sends event and transfer statistics to the cloud API off the caller's thread. The report methods
 * act only while the user is signed in to the public cloud. Each one packs its arguments into a
 * new string map and posts it to a handler on a background HandlerThread, which calls the matching
 * CloudApi method. initThread runs at class load and again whenever the thread is found missing or
 * not alive. It creates only the thread, handler and API client that are absent.
 */
package com.zalsatec.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.zalsatec.network.ApiRequestClient;
import com.zalsatec.network.CloudApi;
import com.zalsatec.network.RequestParser;
import com.zalsatec.util.helper.AppPreferences;

import java.util.HashMap;

import org.json.JSONObject;

public class LogUploader {
	private static HandlerThread logThread;
	private static LogUploadHandler logHandler;
	private static HashMap<String, String> params;
	private static CloudApi api;

	static {
		initThread();
	}

	/**
	 * Synchronized on the class, so the null checks and creations here are not interleaved between
	 * concurrent callers.
	 */
	synchronized private static void initThread() {
		if (null == logThread) {
            logThread = new HandlerThread("sendlog");
		}
		if (!logThread.isAlive()) {
			logThread.start();
			logHandler = new LogUploadHandler(logThread.getLooper());
			// Each report posts its own map; this shared one is not sent.
			params = new HashMap<String, String>();
		} else {
			if (null == logHandler) {
				logHandler = new LogUploadHandler(logThread.getLooper());
			}
			if (null == params) {
				params = new HashMap<String, String>();
			}
		}

		if (null == api) {
			api = new ApiRequestClient();
		}
	}

	static class LogUploadHandler extends Handler {
        private LogUploadHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			if (null == msg.obj) {
				return;
			}
			// what code 0 carries an event map and what code 1 a transfer map. Null payloads and
			// other codes are ignored.
			switch (msg.what) {
			case 0: {
				HashMap<String, String> data = (HashMap<String, String>) msg.obj;
				JSONObject response = api.reportResolution(data.get("category"), data.get("action"), data.get("content"),
						data.get("resolution"));
				if (response != null) {
					int responseCode = response.optInt(RequestParser.responseCodeKey);
				}
			}
				break;
			case 1: {
				HashMap<String, String> data = (HashMap<String, String>) msg.obj;
				JSONObject response = api.reportTransferStat(data.get("state"), data.get("path"), data.get("size"),
						data.get("speed"), data.get("errorCode"), data.get("errorMsg"));
				if (response != null) {
					int responseCode = response.optInt(RequestParser.responseCodeKey);
				}
			}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 报告事件的统计
	 * 
	 * @param category
	 *            事件一级分类
	 * @param action
	 *            事件二级分类
	 * @param content
	 *            事件三级分类
	 */
	public static void reportEvent(String category, String action, String content) {
		if (AppPreferences.getInstance().isLoginPublicCloud()) {
			if (logThread == null || !logThread.isAlive())
				initThread();
			// The handler reads this map later on another thread, so each report gets its own map.
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("category", category);
			params.put("action", action);
			params.put("content", content);
			// The resolution is sent as width*height, for example 1080*1920 on a 1080 by 1920
			// screen.
			params.put("resolution", ActivityUtil.getScreenWidth() + "*" + ActivityUtil.getScreenHeight());
			// The handler routes what code 0 to reportResolution.
			Message.obtain(logHandler, 0, params).sendToTarget();
		}
	}

	/**
	 * 报告传输的统计
	 * 
	 * @param state
	 *            transfer state
	 * @param path
	 *            file path
	 */
	public static void reportTransfer(String state, String path, long size, long speed, int errorCode, String errorMsg) {
		if (AppPreferences.getInstance().isLoginPublicCloud()) {
			if (logThread == null || !logThread.isAlive())
				initThread();
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("state", state);
			params.put("path", path);
			// The map holds strings only, so the numbers are converted first: a size of 2048 is
			// sent as "2048".
			params.put("size", Long.toString(size));
			params.put("speed", Long.toString(speed));
			params.put("errorCode", Integer.toString(errorCode));
			params.put("errorMsg", errorMsg);
			Message.obtain(logHandler, 1, params).sendToTarget();
		}
	}
}
