package com.lenovo.lps.sus.callback;

/**
 * 下载监听器
 */
public interface DownloadListener {
	/**
	 * 下载状态改变后
	 * 
	 * @param bytesSoFar
	 *            已下载大小
	 * @param totalBytes
	 *            下载文件大小
	 * @param downloadType
	 *            下载类型（FIRSTDL 首次下载，CONTINUEDL 续传）
	 * @param isFirstCall
	 *            是否本次下载的第一次回调
	 */
	public void onDownloadStateChanged(long bytesSoFar, long totalBytes,
			String downloadType, boolean isFirstCall);

	/**
	 * 下载完成后告知用户记录本次下载
	 * 
	 * @param downloadedPath
	 *            下载文件存储的路径
	 * @param downloadedFailNum
	 *            此前失败次数
	 * @param useMillis
	 *            本次下载用时
	 * @param bytesDownload
	 *            本次下载字节数
	 * @param downloadType
	 *            下载类型
	 * @param startSize
	 *            开始时已有的大小
	 */
	public void onProgress(String downloadedPath, int downloadedFailNum, long useMillis,
			long bytesDownload, String downloadType, long startSize);

	/**
	 * 下载未完成而停止时的提示调用
	 * 
	 * @param isCancelled
	 *            是否被用户取消
	 */
	public void onRunningChanged(boolean isCancelled);
}
