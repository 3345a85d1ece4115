/*
 * Downloads one file over HTTP on a background thread into dir/fileName. If a partial file already
 * exists it resumes with a Range request, and it reports progress, completion or stop to a
 * DownloadListener. run first reads a per-URL failure counter from shared preferences and checks
 * the local file to choose a first or continued download. It then stores the counter, sends a
 * begin report and streams the response body to the file in append mode. cancel and stopDownload
 * only set a flag that the read loop polls before each chunk, and the final status and byte count
 * decide between notifyComplete and notifyStopped.
 */
package com.lenovo.lps.sus.callback;

import android.content.Context;
import android.content.SharedPreferences;

import com.lenovo.lps.sus.control.ReportThread;
import com.lenovo.lps.sus.util.NetworkUtils;
import com.lenovo.lps.sus.util.SusLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class DownloadThread extends Thread {

	private boolean cancelled = false;
	private String logTag = null;
	private Context context;
	private String url = null;
	/**
	 * Expected total length of the file; every completion check compares bytesSoFar against it
	 * exactly.
	 */
	private long fileSize = 0;
	private File dir = null;
	private String fileName = null;
	private DownloadListener listener;
	private String filePath = null;
	//连接超时等级(0~4)，每级多等1秒
	private int timeoutLevel = 0; 
	private String reportUrl = null;

	/**
	 * A hostIsValidLevel outside 0..4 falls back to 0, so the connect timeout stays between 6000
	 * and 10000 ms. dir must be non-null because filePath is built from it here.
	 */
	public DownloadThread(Context context, int hostIsValidLevel, String logTag,
					String url, long fileSize, File dir, String fileName, String reportUrl, DownloadListener listener) {
		super();
		this.context = context;
		this.listener = listener;		
		this.timeoutLevel = hostIsValidLevel;
		if(this.timeoutLevel < 0 || this.timeoutLevel >= 5){
			this.timeoutLevel = 0;
		}
		this.logTag = logTag;
		if (this.logTag == null) {
			this.logTag = "SUSDownloadManager";
		}
		this.url = url;
		this.fileSize = fileSize;
		this.dir = dir;
		this.fileName = fileName;
		this.filePath = dir.toString() + "/" + fileName;
		this.reportUrl = reportUrl;
		
	}

	/**
	 * Completion is delivered through the listener's onProgress. It is used both for the
	 * already-complete shortcut, with zero time and bytes, and after a successful transfer.
	 */
	private void notifyComplete(String downloadedPath, int downloadedFailNum, long useMillis, long bytesDownload, String downloadType, long startSize) {
		if (this.listener != null) {
			this.listener.onProgress(downloadedPath, downloadedFailNum, useMillis, bytesDownload, downloadType, startSize);
		}
	}
	
	/**
	 * Receives the cancelled flag, so the listener can tell a user stop from a failure.
	 */
	private void notifyStopped(boolean isStopByUser) {
		if (this.listener != null) {
			this.listener.onRunningChanged(isStopByUser);
		}
	}	
	
	/**
	 * Only sets the flag; a read already blocked on the socket returns only when data arrives or
	 * the 10000 ms socket timeout expires.
	 */
	public void cancel() {
		this.cancelled = true;
	}
	
	public void setListener(DownloadListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Same effect as cancel.
	 */
	public void stopDownload(){
		cancelled = true;
	}
	
	@Override
	public void run() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		String downloadType = "CONTINUEDL";
		// An empty path ends the thread without any listener callback.
		if (this.filePath == null || (this.filePath != null && this.filePath.length() == 0)) {
			return;
		}
		SharedPreferences sharedPreferences = this.context.getSharedPreferences("SUS_IDENTIFICATIONFILE", Context.MODE_PRIVATE);
		String downloadUrl = sharedPreferences.getString("SUS_IDENTIFICATIONFILE_DOWNLOADURL", null);
		int downloadFailNum = sharedPreferences.getInt("SUS_DOWNLOAD_FAIL_NUM", 0);
		// The stored counter only counts retries of the same URL; a different URL starts again
		// from 0.
		if(downloadUrl==null||!downloadUrl.equals(this.url)){
			downloadFailNum = 0;
		}
		if(this.filePath!=null){
			File file = new File(this.filePath);
			if(file.exists()){
				long fileLength = file.length();
				// With fileSize 1000, a 1000-byte file completes at once without network. A
				// 500-byte file raises the counter and is resumed. A 1200-byte file is deleted and
				// the counter reset.
				if(fileLength==this.fileSize){
					this.notifyComplete(this.filePath, downloadFailNum, 0, 0, downloadType, fileLength);
					return;					
				}else if ( fileLength <= fileSize) {
					downloadFailNum++;
				} else {
					file.delete();
					downloadFailNum = 0;
				}
			}else{
				downloadFailNum = 0;
			}
		}
		// Committed before any network work, so the updated counter persists even if the transfer
		// never finishes.
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("SUS_IDENTIFICATIONFILE_DOWNLOADURL", this.url);
		editor.putInt("SUS_DOWNLOAD_FAIL_NUM", downloadFailNum);
		editor.commit();
		FileOutputStream fileOutputStream = null;
		InputStream inputStream = null;
		HttpGet httpGet= null;
		long bytesSoFar = 0;
		long startSize = 0;
		long bytesSoFarLast = 0;
		long startTimeMillis = System.currentTimeMillis();
		long useMillis = 0;
		long bytesDownload = 0;
		// 491 is the general failure code, 400 marks a bad request argument and 193 a 503 reply.
		// 200 is set only at a clean end of stream with a matching size.
		int status = 491;
		try {
			byte[] dataBuf = new byte[2048];
			boolean isContinue = false;
			if (this.filePath != null) {
				File file = new File(this.filePath);
				if (file.exists()) {
					startSize = file.length();
					// The length is read again after the earlier check, so a deleted oversize file
					// gives startSize 0 and a FIRSTDL download.
					if (bytesSoFar < startSize) {
						bytesSoFar = startSize;
						isContinue = true;
					}
				}
			}
			if (!isContinue) {
				downloadType = "FIRSTDL";
			}
			if(this.reportUrl!=null&&this.reportUrl.length()>0){
				// The begin report carries the failure count, the download type and the bytes
				// already on disk.
				String reportDownloadBeginUrl = this.reportUrl+"&fnum="+downloadFailNum+"&dtype="+downloadType+"&dlfsize="+startSize;
				new ReportThread(reportDownloadBeginUrl).start();
				SusLog.debug("SUS", "generateReportDownloadBeginURL! reportDownloadBeginUrl="+reportDownloadBeginUrl);
			}
			if(this.listener != null)
			{
				// The initial progress event is skipped when fileSize is 0 or smaller than what is
				// already on disk.
				if(this.fileSize>0 && this.fileSize>= bytesSoFar){
					long downloadedSize = bytesSoFar>0?bytesSoFar:0;
					this.listener.onDownloadStateChanged(downloadedSize, this.fileSize, downloadType, true);	
				}				
			}
			BasicHttpParams httpParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, 6000+1000*this.timeoutLevel);
			HttpConnectionParams.setSoTimeout(httpParams, 10000);
			HttpClient httpClient = new DefaultHttpClient(httpParams);
			if(cancelled){
				status = 491;
			}else{
				httpGet = new HttpGet(this.url);
				// A resumed request must be answered with 206; a plain 200 is rejected below.
				if (isContinue) {
					httpGet.addHeader("Range", "bytes=" + bytesSoFar + "-");
				}				
				HttpResponse response = null;
				try {
					response = httpClient.execute(httpGet);
				} catch (SocketException e) {
					SusLog.debug("SUS", "timeout exception trying to execute request for "+ url + " : " + e);
					status = 491;
					httpGet.abort();
					httpGet = null;
				} catch (IllegalArgumentException e) {
					SusLog.debug("SUS", "Arg exception trying to execute request for "+ url + " : " + e);
					status = 400;
					httpGet.abort();
					httpGet = null;
				} catch (IOException e) {
					boolean isNetWorkAvailable = NetworkUtils.isNetworkAvailable(this.context);
					String strLog = "Execute Failed " + url;
					strLog+=isNetWorkAvailable?", Net Up":", Net Down";
					SusLog.verbose("SUS", strLog);
					status = 491;
					httpGet.abort();
					httpGet = null;
				} catch (Exception e) {
					SusLog.debug("SUS", "Exception trying to execute request for "+ url + " : " + e);
					status = 491;
					httpGet.abort();
					httpGet = null;
				}
				if (response != null) {
					status = response.getStatusLine().getStatusCode();
					// A 503 reply is mapped to 193 and no body is read.
					if (status == 503) {
						SusLog.verbose("SUS", "got HTTP response code 503");
						status = 193;
						httpGet.abort();
						httpGet = null;
					}else if ((!isContinue && status != 200) || (isContinue && status != 206))
					{
						// For example, a server that ignores Range and returns 200 for a resumed
						// download is treated as a failure, rather than having the whole body
						// appended after the partial data.
						SusLog.debug("SUS", "http error " + status + " for download " + url);						
						Header header = response.getFirstHeader("Content-Length");
						if (header != null) {
							header.getValue();
						}
						status = 491;
						httpGet.abort();
						httpGet = null;
					} else {
						SusLog.verbose("SUS",	"received response for " + url);
						Header header = response.getFirstHeader("Content-Length");
						String headerContentLength = null;
						if (header != null) {
							headerContentLength = header.getValue();
							int headerContentLengthInt = 0;
							if (headerContentLength != null) {
								// A non-numeric or out-of-int-range header throws
								// NumberFormatException, which the outer RuntimeException handler
								// turns into status 491.
								headerContentLengthInt = Integer.parseInt(headerContentLength);
								// A length mismatch is only logged; the byte count at end of
								// stream decides success.
								if(headerContentLengthInt+bytesSoFar!=this.fileSize)
								{
									SusLog.error("SUS", "fileSize error!!! fileSize=%d"+this.fileSize+"; contentLength=%d"+headerContentLengthInt);
								}
							}
						}
						try {
							inputStream = response.getEntity().getContent();
							byte[] byteDataBuf = dataBuf;
							String headerContentLengthStr = headerContentLength;
							for (;;) {
								if (cancelled) {
									status = 491;
									httpGet.abort();
									httpGet = null;
									break;
								}
								int readed = -1;
								try {
									readed = inputStream.read(byteDataBuf);
								} catch (IOException e) {
									boolean isNetWorkAvailable = NetworkUtils.isNetworkAvailable(this.context);
									String strLog = "Read Failed " + url;
									strLog+=isNetWorkAvailable?" Net Up":", Net Down";
									SusLog.verbose("SUS", strLog);
									status = 491;
									httpGet.abort();
									httpGet = null;
									break;
								}
								if (readed == -1) {
									SusLog.debug("SUS", "download end!,"
													+ "bytesRead="+readed+"; bytesSoFar="+bytesSoFar+"; headerContentLength="+headerContentLengthStr+", for "
													+ url);
									// Success needs the total on disk to equal fileSize exactly; a
									// short or long result leaves status 491.
									if (bytesSoFar == this.fileSize) {
										status = 200;
										SusLog.verbose("SUS", "download completed for " + url);
									}else {
										if(bytesSoFar>this.fileSize){
											SusLog.error("SUS", "download fail!!! bytesSoFar="+bytesSoFar+"; mFileSize="+this.fileSize+". for "
															+ url);
										}
										status = 491;
									}
									break;
								}
								if (fileOutputStream == null) {
									try {
										// Opened lazily in append mode after the first non-empty
										// read, so new bytes follow the existing partial data and
										// an empty body opens no stream.
										fileOutputStream = new FileOutputStream(this.filePath, true);
									} catch (IOException e) {
										status = 491;
										httpGet.abort();
										httpGet = null;
										break;
									}
								}
								try {
									// dataBuf is the same array the read filled through
									// byteDataBuf.
									fileOutputStream.write(dataBuf, 0, readed);
									bytesSoFar += readed;
									bytesDownload += readed;
								} catch (IOException e) {
									status = 491;
									httpGet.abort();
									httpGet = null;
									break;
								}
								if(this.listener != null)
								{
									long deltaSize = bytesSoFar - bytesSoFarLast;
									// Notifies once at least 1/128 of fileSize has arrived since
									// the last event. For a 1,280,000-byte file, (deltaSize<<7)
									// must exceed 1,280,000, so events come after more than 10,000
									// new bytes.
									if(deltaSize>=0 && (deltaSize<<7)>this.fileSize){
										this.listener.onDownloadStateChanged(bytesSoFar, this.fileSize, downloadType, false);	
										bytesSoFarLast = bytesSoFar;
									}
								}
							}
						} catch (IOException e) {
							boolean isNetWorkAvailable = NetworkUtils.isNetworkAvailable(this.context);
							String strLog = "Get Failed " + url;
							strLog+=isNetWorkAvailable?", Net Up":", Net Down";
							SusLog.verbose("SUS", strLog);
							status = 491;
							httpGet.abort();
							httpGet = null;
						}
						// Aborts the request even after a successful read to release the
						// connection.
						if (httpGet != null) {
							httpGet.abort();
							httpGet = null;
						}
					}
				}
			}
		} catch (RuntimeException ex) {
			SusLog.debug("SUS", "Exception for " + url + ex.toString());
			status = 491;
		} finally {
			// Covers paths that left the request open, such as a RuntimeException thrown
			// mid-transfer.
			if (httpGet != null) {
				httpGet.abort();
			}
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException ex) {
				}
			}
			if (fileOutputStream != null) {
				try {
					fileOutputStream.close();
				} catch (IOException ex) {
					SusLog.verbose("SUS", "exception when closing the file after download : "+ ex);
				}
			}
		}
		// Both conditions are required: a matching size with a failed status, or status 200 with a
		// different size, goes to the stop path.
		if(bytesSoFar == this.fileSize && 200 == status)
		{
			long endMillis = System.currentTimeMillis();
			useMillis = endMillis - startTimeMillis;
			this.notifyComplete(this.filePath, downloadFailNum, useMillis, bytesDownload, downloadType, startSize);
		}else{
			// An oversize file can never become valid by appending, so it is removed and the next
			// attempt starts from zero.
			if(bytesSoFar > this.fileSize)
			{
				if(this.filePath!=null){
					File file = new File(this.filePath);
					if(file.exists())
					{
						file.delete();
					}
				}
				SusLog.error("SUS", "download fail!!! delete the file! path2fileName="+this.filePath);
			}
			try {
			    // The listener hears of the stop only after this two-second pause.
			    Thread.sleep(2000);
			} catch(InterruptedException ex) {
				SusLog.verbose("SUS", "exception when sleeping the thread : "+ ex);
			}
			this.notifyStopped(cancelled);
		}
	}

}
