package com.lenovo.lps.sus.callback;

/**
 * 下载监听器
 */
public interface DownloadListener {
	/**
	 * 下载状态改变后
	 * 
	 * @param fileSize
	 *            下载文件大小
	 * @param downloadSize
	 *            已下载文件大小
	 * @param path
	 *            已下载文件路径
	 * @param succeed
	 *            是否下载成功
	 */
	public void onDownloadStateChanged(long fileSize, long downloadSize,
			String path, boolean succeed);

	/**
	 * 下载进度改变后告知用户记录当前进度
	 * 
	 * @param downloadId 单次下载ID
	 * @param progress
	 *            当前下载百分比
	 * @param totalSize
	 *            文件总大小
	 * @param path
	 *            下载文件存储的路径
	 * @param speed
	 *            下载速率
	 */
	public void onProgress(String downloadId, int progress, long totalSize,
			long downloadPosition, String path, long speed);

	/**
	 * 下载运行状态改变时的提示调用
	 * 
	 * @param running
	 *            是否在下载状态中
	 */
	public void onRunningChanged(boolean running);
}
