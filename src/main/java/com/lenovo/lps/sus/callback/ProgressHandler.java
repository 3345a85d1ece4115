/*
 * Turns download messages into calls on the UpdateNotifier's listener: what 1 reads progress and
 * sizes from the message Bundle, what 2 announces a finished download, and what 3 passes a Boolean
 * running flag from obj.
 */
package com.lenovo.lps.sus.callback;

import android.os.Handler;
import android.os.Message;

import com.lenovo.lps.sus.control.SusState;
import com.lenovo.lps.sus.util.NetworkUtils;
import com.lenovo.lps.sus.util.SusLog;

class ProgressHandler extends Handler {

	final UpdateNotifier callback;

	ProgressHandler(UpdateNotifier callback) {
		super();

		this.callback = callback;
	}

	@Override
	public void handleMessage(Message msg) {

		if (msg == null) {
			return;
		}

		int progress = 0;
		Long filesize = 0L;
		Long downloadsize = 0L;
		String downloadType = null;

		switch (msg.what) {

		// 下载进度更新
		case 1:
			progress = msg.getData().getInt("progress");
			filesize = msg.getData().getLong("filesize");
			downloadsize = msg.getData().getLong("downloadsize");
			downloadType = msg.getData().getString("downloadType");

			// Sizes are clamped so that 0 <= downloadsize <= filesize; a filesize of -1 with a
			// downloadsize of 500 becomes 0 and 0.
			if (filesize < 0) {
				filesize = 0L;
			}

			if (downloadsize < 0) {
				downloadsize = 0L;
			}

			if (downloadsize > filesize) {
				downloadsize = filesize;
			}
			// The plain progress notification goes out only when the network is not restricted and
			// SusState is neither running nor paused; the detailed call below needs only a
			// listener.
			if (callback.listener != null
					&& !NetworkUtils.isNetworkRestricted()) {
				if (SusState.isRunning() || SusState.isPaused()) {
				} else {
					SusLog.debug("SUS", "notifyUpdate");
					callback.listener.notifyProgress(progress);

				}
			}
			if (callback.listener != null) {
				callback.listener.notifyProgress(callback.downloadId, progress,
						filesize, downloadsize, downloadType);
			}
			break;

		// 下载完成，提示安装
		case 2:
			if (callback.listener != null
					&& !NetworkUtils.isNetworkRestricted()) {
				if (SusState.isRunning() || SusState.isPaused()) {
				} else {
					callback.listener.clearNotification();
				}
			}
			if (callback.listener != null && msg != null) {
				SusLog.debug("SUS", "installNotification");
				callback.listener.showInstallNotification(msg);

			}
			break;

		// 下载运行状态改变
		case 3:
			// Unboxing throws NullPointerException when the sender put no Boolean in obj.
			boolean isDownloading = (Boolean) msg.obj;

			if (callback.listener != null) {
				callback.listener.notifyRunningChanged(isDownloading);
			}
			break;

		default:
			break;
		}
	}

}
