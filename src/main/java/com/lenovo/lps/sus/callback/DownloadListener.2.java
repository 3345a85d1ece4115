package com.lenovo.lps.sus.callback;

public interface DownloadListener {
	
	public void onDownloadStateChanged(long bytesSoFar, long totalBytes,
			String downloadType, boolean isFirstCall);
		
	public void onProgress(String downloadedPath, int downloadedFailNum, long useMillis,long bytesDownload, String downloadType, long startSize);
	
	public void onRunningChanged(boolean isCancelled);

}
