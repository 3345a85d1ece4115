/*
 * Wraps a file-storage web service behind asynchronous calls. Most public methods start a new
 * worker thread that builds a URL from a base address and an endpoint constant, sends one or more
 * requests through its own NetClient, and passes the outcome to the single OnResponseListener with
 * a numeric function code. Login stores the auth and session cookies in fields that every later
 * request reads, so login must finish before other calls can send them. Uploads and downloads
 * first ask the main server for a file server and token. They then move data either in 64 KiB
 * blocks or in 2 MiB MD5-checked streams, posting progress as they go. Running transfer threads
 * are kept in two lists so they can be found by local path and stopped.
 */
package com.zalsatec.service;

import android.util.Log;

import com.zalsatec.tools.LogFile;
import com.zalsatec.tools.ParseJson;
import com.zalsatec.tools.Tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.cookie.Cookie;
import org.apache.http.message.BasicNameValuePair;

public class Protocol {
	
	private String TAG = "Protocol";
	
	/**
	 * These are paths relative to a base address. The stream and block paths are appended to the
	 * file server address returned by the pre-upload or pre-download step; all others go after
	 * Tools.getServerAddr(). Paths ending in a slash get an id or further segments appended, so
	 * the slash must stay. GET_SET_LANGUAGE carries its own query string.
	 */
	public static final String POST_LOGIN_MASTER_ACCOUNT = "/account/loginnorandom";
	public static final String POST_LOGIN_SUB_ACCOUNT = "/2nddomain/loginnorandom";
	public static final String GET_DIR_LISTANDCOUNT = "/directory/listandcount/";
	public static final String GET_FILE_LISTRANDOM = "/file/listrandom/";
	public static final String POST_DIR_CREATE = "/directory/create";
	public static final String POST_DIR_CREATE_SUB = "/directory/uploaddir";
	public static final String POST_DIR_DELETE = "/directory/delete";
	public static final String POST_DIR_RENAME = "/directory/rename";
	public static final String POST_FILE_DELETE = "/file/delete";
	public static final String POST_FILE_RENAME = "/file/rename";
	public static final String GET_FILE_PREUPLOAD = "/file/preupload/";
	public static final String GET_FILE_UPLOADOVER = "/file/uploadover/";
	public static final String GET_FILE_READ = "/idtv1/stream/read/";
	public static final String GET_FILE_PREDOWNLOAD = "/file/predownloadnoredirect/";
	public static final String POST_FILE_WRITE = "/idtv1/stream/write/";
	public static final String POST_FILE_OPEN = "/idtv1/stream/open/";
	public static final String POST_FILE_CLOSE = "/idtv1/stream/close/";
	public static final String GET_SPACE = "/account/getspace";
	public static final String GET_SET_LANGUAGE = "/account/setlanguage?lang=zh";
	public static final String GET_COMMENT_LIST = "/comment/apiview/";
	public static final String POST_COMMENT_ADD = "/comment/apiadd/";
    public static final String GET_FILE_BLOCK_READ = "/file/downloadblock/";
    public static final String POST_FILE_BLOCK_WRITE = "/file/uploadblock/";
    public static final String POST_SEARCH = "/search/resourcesearch/";
    public static final String POST_SEARCH_SUB = "/search/subresourcesearch/";
    public static final String GET_CREATE_SHARE = "/file/getcodes/";
    public static final String POST_SEND_SHARE = "/file/sendtoemail";
	
    
	/**
	 * Block transfers move at most BLOCK_SIZE bytes per request. Stream transfers open a range of
	 * up to STREAM_SIZE bytes and move it in CHUNK_SIZE pieces, so a full stream of 2,097,152
	 * bytes takes 32 chunk requests. The chunk size is also sent to the server in the open
	 * request, so it must match what the read and write calls use.
	 */
	public static final int BLOCK_SIZE = 64 * 1024;
	public static final int CHUNK_SIZE = 64 * 1024;
	public static final int STREAM_SIZE = 2 * 1024 * 1024;
	/**
	 * Sent as the token_id field of every stream open request, next to the per-file token.
	 */
	public static final String DEFAULT_TOKEN_ID = "aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa";
	
	/**
	 * mCookie holds the AUTH_PRO cookie and mSession the PHPSESSID cookie. Both stay null until a
	 * login succeeds, and every thread reads them when it sends a request. The block read and
	 * write paths call mCookie.getValue(), so those need a completed login.
	 */
	private Cookie mCookie = null;
	private Cookie mSession = null;
	/**
	 * These lists hold the upload and download threads that are still running. Each thread is
	 * added before start() and removes itself at the end of run(), whatever the outcome.
	 * stopUpload and stopDownload search these lists by local path.
	 */
	List<DownloadThread> mDownloadList = null;
	List<UploadThread> mUploadList = null;
	/**
	 * Shared by all threads of this instance to add a random value to block URLs. It is seeded
	 * with a fixed value, so each new Protocol instance yields the same sequence.
	 */
	private Random mRandom = null;
	
	/**
	 * Receives every result. It is called on the worker threads, never on the thread that called
	 * the public method.
	 */
	OnResponseListener mListener = null;
	public Protocol(OnResponseListener listener) {
		mRandom = new Random(47);
		mDownloadList = new ArrayList<Protocol.DownloadThread>();
		mUploadList  = new ArrayList<Protocol.UploadThread>();
		mListener = listener;
	}
	
	/**
	 * Sends the set-language request with whatever cookies are current, which are still null
	 * before the first login succeeds, and ignores the outcome. It runs on the calling worker
	 * thread, so it finishes before that thread's main request.
	 */
	private void setLang() {
		String path = Tools.getServerAddr() + GET_SET_LANGUAGE;
		
		// request type: 1 = GET, 0 = POST
		NetClient netclient = new NetClient();
		netclient.doConnect(path, mCookie, mSession, 1, null);
		netclient.shutdown();
	}
	
	// function codes: 0 login, 1 list dir, 2 list file, 3 list dir and file, 5 download,
	// 6 upload, 7 create dir, 8 delete dir, 9 delete file, 10 rename dir, 11 rename file,
	// 12 add comment, 13 list comment, 14 search, 15 create share, 16 send share,
	// 17 get space, 18 download progress, 19 upload progress, 20 upload prepared,
	// 21 download prepared
	public interface OnResponseListener {
    	/**
    	 * On success response is the server body and on failure the NetClient error message for
    	 * most functions. The transfer, rename and combined-listing functions build their own
    	 * strings in some or all cases; these are described where they are sent.
    	 */
    	public void onResponse(int function, boolean success, String response); 
    }
	
	/**
	 * Returns at once. The result arrives later as function 0, and only after that are the session
	 * cookies available to other calls.
	 */
	public void login(String username, String password, String domain) {
		LoginThread thread = new LoginThread(username, password, domain);
		thread.start();
	}
	
	public void getSpace() {
		GetSpaceThread thread = new GetSpaceThread();
		thread.start();
	}
	
	public void listDir(String dirid) {
		LoadDirThread thread = new LoadDirThread(dirid);
		thread.start();
	}

    public void listFile(String dirid, String order, int pos, int count) {
        LoadFileThread thread = new LoadFileThread(dirid, order, pos, count);
        thread.start();
    }
	
	/**
	 * type is only echoed back, as the last field of the function 3 response.
	 */
	public void listDirFile(String dirid, String order, int type) {
		LoadDirFileThread thread = new LoadDirFileThread(dirid, order, type);
		thread.start();
	}
	
	/**
	 * Passing non-null fileid, fileserver and token, as reported earlier under function 20, skips
	 * the pre-upload request and continues that upload from pos. If any of the three is null, a
	 * new upload is registered on the server. isBlock picks single block writes over MD5-checked
	 * streams.
	 */
	public void upload(String dirid, String path, String filename,
			boolean override, boolean encrypt, long pos,
			String fileid, String fileserver, String token, boolean isBlock) {
		UploadThread thread = new UploadThread(dirid, path, filename,
				override, encrypt, pos, fileid, fileserver, token, isBlock);
		mUploadList.add(thread);
		thread.start();
	}
	
	/**
	 * With append true the transfer resumes from the current length of the local file at path;
	 * otherwise that file is truncated and written from byte 0. taskid and open are only echoed
	 * back in the callbacks so the caller can match them.
	 */
	public void download(String taskid, String fileid, String path, boolean append, boolean open, boolean isBlock) {
		DownloadThread thread = new DownloadThread(taskid, fileid, path, append, open, isBlock);
		mDownloadList.add(thread);
		thread.start();
	}
	
	/**
	 * Stops the first running upload whose local path equals path and blocks the caller until that
	 * thread has finished, including its final callback. The loop breaks right after join because
	 * the finished thread has removed itself from the list, which shifts the indices. With clear
	 * true the stopped upload also deletes its partial file on the server; with clear false the
	 * file is left there and can be resumed. If no thread matches, nothing happens.
	 */
	public void stopUpload(String path, boolean clear) {
		for (int i = 0; i < mUploadList.size(); i++) {
			UploadThread thread = mUploadList.get(i);
			if (thread.mPath.equals(path)) {
				thread.setStop(clear);
				try {
					thread.join();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}
	}
	
	/**
	 * Uses the same lookup, stop and join as stopUpload. With clear true the download thread
	 * deletes the local file through Tools.removeFileWithDir after stopping. With clear false the
	 * partial file stays, and a later download with append true resumes from its length.
	 */
	public void stopDownload(String path, boolean clear) {
		for (int i = 0; i < mDownloadList.size(); i++) {
			DownloadThread thread = mDownloadList.get(i);
			if (thread.mPath.equals(path)) {
				thread.setStop(clear);
				try {
					thread.join();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}
	}
	
	public void createDir(String parentid, String dirname, boolean sub) {
		CreateDirThread thread = new CreateDirThread(parentid, dirname, sub);
		thread.start();
	}
	
	public void deleteDir(String dirid) {
		DeleteDirThread thread = new DeleteDirThread(dirid);
		thread.start();
	}
	
	public void renameDir(String dirid, String dirname) {
		RenameDirThread thread = new RenameDirThread(dirid, dirname);
		thread.start();
	}
	
	/**
	 * filelist is sent as given in the fileid field of the delete request.
	 */
	public void deleteFile(String filelist) {
		DeleteFileThread thread = new DeleteFileThread(filelist);
		thread.start();
	}
	
	public void renameFile(String fileid, String filename) {
		RenameFileThread thread = new RenameFileThread(fileid, filename);
		thread.start();
	}
	
	public void addComment(String fileid, String comment){
		AddCommentThread thread = new AddCommentThread(fileid, comment);
		thread.start();
	}
	
	public void listComment(String fileid){
		ListCommentThread thread = new ListCommentThread(fileid);
		thread.start();
	}
    /**
     * sub chooses the sub-account search endpoint, and source is sent in the POST body as the
     * search key.
     */
    public void search(String style, String order, String source, boolean sub) {
        SearchThread thread = new SearchThread(style, order, source, sub);
        thread.start();
    }
    public void createShare(String fileid) {
        CreateShareThread thread = new CreateShareThread(fileid);
        thread.start();
    }

    public void sendShare(String shareid, String email, String desc) {
        SendShareThread thread = new SendShareThread(shareid, email, desc);
        thread.start();
    }    
	/**
	 * Sends a created share to an email address and reports function 16. setLang runs first on
	 * this thread, so the language request completes before the share is sent.
	 */
	class SendShareThread extends Thread {
        private String mShareId = null;
        private String mEmail = null;
        private String mDesc = null;
        public SendShareThread(String shareid, String email, String desc) {
            mShareId = shareid;
            mEmail = email;
            mDesc = desc;
        }

        public void run() {
            setLang();
            final int errno = 16;
            String path = Tools.getServerAddr() + POST_SEND_SHARE;
            List<NameValuePair> params = new ArrayList<NameValuePair>();

            params.add(new BasicNameValuePair("id", mShareId));
            params.add(new BasicNameValuePair("mailAddress", mEmail));
            // Only the description goes through Tools.convert; the share id and address are sent
            // as given.
            params.add(new BasicNameValuePair("content", Tools.convert(mDesc)));

            NetClient netclient = new NetClient();
            boolean ret = netclient.doConnect(path, mCookie, mSession, 0, params);
            if (ret) {
                mListener.onResponse(errno, true, netclient.getResult());
            } else {
                mListener.onResponse(errno, false, netclient.getErrMsg());
            }
            netclient.shutdown();
        }
    }

    class CreateShareThread extends Thread {
        private String mFileId = null;
        public CreateShareThread(String fileid) {
            mFileId = fileid;
        }

        public void run() {
            final int errno = 15;
            // The path is the file id plus a fixed trailing segment, sent as a GET with no body.
            String path = Tools.getServerAddr() + GET_CREATE_SHARE + mFileId + "/10";
            NetClient netclient = new NetClient();
            boolean ret = netclient.doConnect(path, mCookie, mSession, 1, null);
            if (ret) {
                mListener.onResponse(errno, true, netclient.getResult());
            } else {
                mListener.onResponse(errno, false, netclient.getErrMsg());
            }
            netclient.shutdown();
        }
    }
	class SearchThread extends Thread {
        private String mStyle = null;
        private String mOrder = null;
        private String mSource = null;
        private boolean mSub = false;

        public SearchThread(String style, String order, String source, boolean sub){
            mStyle = style;
            mOrder = order;
            mSource = source;
            mSub = sub;
        }
        public void run() {
            String path;
            final int errno = 14;
            // Both endpoints take style and order as path segments followed by the same fixed
            // trailing segments; only the base path differs.
            if (mSub) {
                path = Tools.getServerAddr() + POST_SEARCH_SUB + mStyle + "/" + mOrder + "/5"
                        + "/1/999999";
            } else {
                path = Tools.getServerAddr() + POST_SEARCH + mStyle + "/" + mOrder + "/5"
                        + "/1/999999";
            }

            NetClient netclient = new NetClient();
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("key", Tools.convert(mSource)));
            boolean ret = netclient.doConnect(path, mCookie, mSession, 0,
                    params);
            if (ret) {
                mListener.onResponse(errno, true, netclient.getResult());
            } else {
                mListener.onResponse(errno, false, netclient.getErrMsg());
            }
            netclient.shutdown();

        }
    }

/**
 * Fetches the comments for one file with a GET whose path ends in the file id, and reports
 * function 13.
 */
class ListCommentThread extends Thread { 
	private String mFileId = null;	
    
	public ListCommentThread(String fileid) {				
		mFileId = fileid;		
	}
			
	public void run() {					
		String path = Tools.getServerAddr() + GET_COMMENT_LIST + mFileId;
		NetClient netclient = new NetClient();
		boolean ret = netclient.doConnect(path, mCookie, mSession, 1, null);			
		if(ret) {								
			mListener.onResponse(13, true, netclient.getResult());			
		} else {						
			mListener.onResponse(13, false, netclient.getErrMsg());	
		}
		
		netclient.shutdown();	
	} 				 
}

class AddCommentThread extends Thread{
	private String mFileId = null;
	private String mComment = null;
	
	public AddCommentThread(String fileid, String comment) {		
		mFileId = fileid;
		mComment = comment;		
	}
	
	public void run() {
		// The file id appears twice: at the end of the path and as the id field of the POST body.
		String path = Tools.getServerAddr() + POST_COMMENT_ADD + mFileId;
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("id", mFileId));
		params.add(new BasicNameValuePair("content", Tools.convert(mComment)));
		
		NetClient netclient = new NetClient();
		boolean ret = netclient.doConnect(path, mCookie, mSession, 0, params);
		if(ret) {
			mListener.onResponse(12, true, netclient.getResult());
		} else {
			mListener.onResponse(12, false, netclient.getErrMsg());
		}
	
		netclient.shutdown();
	}
}

	class RenameFileThread extends Thread {

		private String mFileId = null;
		private String mFileName = null;
		
		public RenameFileThread(String fileid, String filename) {
			
			mFileId = fileid;
			mFileName = filename;
		}
		
		public void run() {
			
			String path = Tools.getServerAddr() + POST_FILE_RENAME;
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("fileid", mFileId));
			params.add(new BasicNameValuePair("filename", Tools.convert(mFileName)));
			
			NetClient netclient = new NetClient();
			boolean ret = netclient.doConnect(path, mCookie, mSession, 0, params);
			// Example: body "ok", file id "f1" and name "a.txt" give "ok@@@f1@@@a.txt". The name
			// appended is the one passed in, not the Tools.convert form sent to the server.
			if(ret) {
				// result @@@ fileid @@@ newfilename, don't change
				mListener.onResponse(11, true, netclient.getResult() + "@@@" + mFileId + "@@@" + mFileName);
			} else {
				mListener.onResponse(11, false, netclient.getErrMsg());
			}
			
			netclient.shutdown();
		}
	}
	
	class RenameDirThread extends Thread {

		private String mDirId = null;
		private String mDirName = null;
		
		public RenameDirThread(String dirid, String dirname) {
			mDirId = dirid;
			mDirName = dirname;
		}
		
		public void run() {
			String path = Tools.getServerAddr() + POST_DIR_RENAME;
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("dirid", mDirId));
			params.add(new BasicNameValuePair("dirname", Tools.convert(mDirName)));
			
			NetClient netclient = new NetClient();
			boolean ret = netclient.doConnect(path, mCookie, mSession, 0, params);
			// Built the same way as the file rename, with the directory id and the name as passed
			// in.
			if(ret) {
				// result @@@ dirid @@@ newdirname, don't change
				mListener.onResponse(10, true, netclient.getResult() + "@@@" + mDirId + "@@@" + mDirName);
			} else {
				mListener.onResponse(10, false, netclient.getErrMsg());
			}
			
			netclient.shutdown();
		}
	}
	
	class DeleteFileThread extends Thread {

		private String mFileId = null;
		
		public DeleteFileThread(String fileid) {
			
			mFileId = fileid;
		}
		
		/**
		 * Deletes by POST and reports function 9. UploadThread.doUploadRemove sends the same
		 * request.
		 */
		public void run() {
			
			String path = Tools.getServerAddr() + POST_FILE_DELETE;
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("fileid", mFileId));
			params.add(new BasicNameValuePair("flag", "1"));
			NetClient netclient = new NetClient();
			boolean ret = netclient.doConnect(path, mCookie, mSession, 0, params);
			if(ret) {
				mListener.onResponse(9, true, netclient.getResult());
			} else {
				mListener.onResponse(9, false, netclient.getErrMsg());
			}
			
			netclient.shutdown();
		}
	}
	
	class DeleteDirThread extends Thread {

		private String mDirId = null;
		
		public DeleteDirThread(String dirid) {
			
			mDirId = dirid;
		}
		
		public void run() {
			
			String path = Tools.getServerAddr() + POST_DIR_DELETE;
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("dirid", mDirId));
			params.add(new BasicNameValuePair("flag", "1"));
			NetClient netclient = new NetClient();
			boolean ret = netclient.doConnect(path, mCookie, mSession, 0, params);
			if(ret) {
				mListener.onResponse(8, true, netclient.getResult());
			} else {
				mListener.onResponse(8, false, netclient.getErrMsg());
			}
			
			netclient.shutdown();
		}
	}
	
	class CreateDirThread extends Thread {

		private String mParentId = null;
		private String mDirName = null;
		private boolean mSub = false;
		
		public CreateDirThread(String parentid, String dirname, boolean sub) {
			
			mParentId = parentid;
			mDirName = dirname;
			mSub = sub;
		}
		
		public void run() {
			
			String path = "";
			// sub selects the uploaddir endpoint instead of create. Both receive the same parent
			// id and name fields.
			if (mSub) 
				path = Tools.getServerAddr() + POST_DIR_CREATE_SUB;
			else
				path = Tools.getServerAddr() + POST_DIR_CREATE;
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("parentid", mParentId));
			params.add(new BasicNameValuePair("dirname", Tools.convert(mDirName)));
			NetClient netclient = new NetClient();
			boolean ret = netclient.doConnect(path, mCookie, mSession, 0, params);
			if(ret) {
				mListener.onResponse(7, true, netclient.getResult());
			} else {
				mListener.onResponse(7, false, netclient.getErrMsg());
			}
			
			netclient.shutdown();
		}
	}
	
	/**
	 * Sends one local file to the server and reports through functions 6, 19 and 20. mFileId,
	 * mFileServer and mToken come from the constructor on a resume, or from doPreUpload otherwise.
	 * mStreamId and mMd5 are refreshed for each stream segment. mStop and mClear are set from
	 * another thread by setStop and polled by the transfer loops.
	 */
	class UploadThread extends Thread {

		private String mDirId = null;
		public String mPath = null;
		private String mFileName = null;
		private String mExt = null;
		private String mFileServer = null;
		private String mStreamId = null;
		private String mMd5 = null;
		private String mToken = null;
		private String mFileId = null;
		private long mFileLength = 0;
		private String mTimeStr = null;
		
		private boolean mStop = false;
		private String mErrMsg = null;
		private long mPos = 0;
		private boolean mOverride = true;
		private boolean mEncrypt = false;
		private boolean mClear = false;
        private boolean mIsBlock = false;
		
		private NetClient netclient = null;
		
		public UploadThread(String dirid, String path, String filename,
				boolean override, boolean encrypt, long pos,
				String fileid, String fileserver, String token, boolean isBlock) {
			
			mDirId = dirid;
			mPath = path;
			mFileName = filename;
			mExt = Tools.getExt(filename);
			
			// Length and modification time are read once, when the thread is created, and a
			// missing file gives length 0. The time is sent in whole seconds: 5,123 ms becomes
			// "5".
			File file = new File(path);
			mFileLength = file.length();
			mTimeStr = String.valueOf(file.lastModified() / 1000);
			
			mOverride = override;
			mEncrypt = encrypt;
			mPos = pos;
			mFileId = fileid;
			mFileServer = fileserver;
			mToken = token;
            mIsBlock = isBlock;
			
			LogFile.debug(TAG, "upload path: " + path + ", filename: " + filename
					+ ", dirid: " + dirid + ", file length: " + mFileLength
					+ ", pos: " + pos + ", file server: " + mFileServer
					+ ", fileid: " + fileid + " token: " + mToken);
		}
		
		/**
		 * Only sets flags. The transfer loop checks mStop before its next block or chunk, so the
		 * request in progress still completes. clear decides whether run() deletes the server-side
		 * file afterwards.
		 */
		public void setStop(boolean clear) {
			mStop = true;
			mClear = clear;
		}
		
		public void run() {
			netclient = new NetClient();
			
			// A resumed upload already has all three values, so pre-upload is skipped and no
			// function 20 is sent. A failed pre-upload reports function 6 with mErrMsg and ends;
			// mFileId may still be null in that message. On success, function 20 hands back the
			// file id, file server and token, which a caller can pass to upload() to resume later.
			if (mFileId == null || mFileServer == null || mToken == null) {
				boolean ret = doPreUpload();
				if (!ret) {
					mListener.onResponse(6, false,
							"{\"fileid\":\"" + mFileId + "\"," +
							"\"path\":\"" + mPath + "\"," +
							"\"errmsg\":\"" + mErrMsg + "\"}");
					mUploadList.remove(this);
					netclient.shutdown();
					return;
				} else
					mListener.onResponse(20, true, 
										"{\"fileid\":\"" + mFileId + "\"," + 
										"\"path\":\"" + mPath + "\"," + 
										"\"fileserver\":\"" + mFileServer + "\"," + 
										"\"token\":\"" + mToken + "\"}");
			}
			
			boolean ret = false;
			if(mIsBlock) {
			    ret = doUploadBlock();
			} else {
			    ret = doUploadStream();
			}
			// The upload is committed only after all bytes are sent. On a transfer failure the
			// server file is removed unless the user stopped without clear. A failing doUploadOver
			// does not lead to that removal.
			if (ret)
			    ret = doUploadOver();
			else
				if (!mStop || mClear) 
					doUploadRemove();
			
			if (ret) {
				mListener.onResponse(6, true, 
										"{\"fileid\":\"" + mFileId + "\"," +
										"\"path\":\"" + mPath + "\"}");
			} else {
				// mStop is checked first, so a stopped upload reports "user stop" even when the
				// loop ended with an md5 or length error caused by the stop.
				if (mStop) {
					mListener.onResponse(6, false, 
											"{\"fileid\":\"" + mFileId + "\"," + 
											"\"path\":\"" + mPath + "\"," + 
											"\"errmsg\":\"user stop\"}");
				} else {
					mListener.onResponse(6, false, 
											"{\"fileid\":\"" + mFileId + "\"," + 
											"\"path\":\"" + mPath + "\"," + 
											"\"errmsg\":\"" + mErrMsg + "\"}");
				}
			}
			
			// Every path that reaches the end removes the thread, and so does the early pre-upload
			// return, so the list holds only unfinished threads.
			mUploadList.remove(this);
			
			netclient.shutdown();
		}

	    /**
	     * Sends the file from mPos in BLOCK_SIZE pieces, one request each, and reports function 19
	     * after each accepted block. Example: a 150,000-byte file from pos 0 goes as 65,536,
	     * 65,536 and 18,928 bytes at offsets 0, 65,536 and 131,072, with percent 43, 87 and 100.
	     */
	    public boolean doUploadBlock() {
            long offset = mPos;
            int percent = 0;
            long count = 0;
            byte[] buffer = new byte[BLOCK_SIZE];
            boolean ret = true;
            try {
                FileInputStream fis = new FileInputStream(mPath);
                // continue reading from the resume position
                if (mPos > 0)
                    fis.skip(mPos);
                // The loop ends after the last byte, on a failed block, or once setStop has been
                // called.
                while (offset < mFileLength && ret && !mStop) {                      
                        count = BLOCK_SIZE;
                        if (mFileLength - offset < count)
                            count = mFileLength - offset;
                        fis.read(buffer, 0, (int)count);

                        ret = doWriteBlock(offset, count, buffer);

                        if (ret) {
                            offset += count;
                            percent = (int) (100 * offset / mFileLength);
                            // Uploads repeat the file id as taskid, so a listener can read taskid
                            // from both upload and download progress messages.
                            mListener.onResponse(19, true, 
                                                "{\"fileid\":\"" + mFileId + "\"," + 
                                                "\"taskid\":\"" + mFileId + "\"," + 
                                                "\"path\":\"" + mPath + "\"," + 
                                                "\"percent\":\"" + percent + "\"," + 
                                                "\"pos\":\"" + offset + "\"}");
                        }
                }
                fis.close();
            } catch (Exception e) {
                e.printStackTrace();
                mErrMsg = "http catch: " + e.toString();
            }
            // If the loop stopped early with ret still true, as on a user stop, offset is short of
            // the length and the result becomes false. Example: a stop after two blocks of a
            // 150,000-byte file gives "offset 131072, length 150000".
            if (ret) {
                if (offset != mFileLength) {
                    mErrMsg = "can't write total file offset " + offset
                            + ", length " + mFileLength;
                    ret = false;
                } else
                    ret = true;
            }
            return ret;
        }
		
		/**
		 * Sends the file from mPos as a series of streams of up to STREAM_SIZE bytes. For each
		 * stream it opens a write range and sends CHUNK_SIZE chunks numbered from 0, copying the
		 * same bytes to a temp file named after the file id. After closing the stream it compares
		 * the temp file's MD5 with the stream_md5 from the server, ignoring case. A missing or
		 * different MD5 ends the upload with "md5 error".
		 */
		public boolean doUploadStream() {
			long streamSize = STREAM_SIZE;
			long offset = mPos;
			int percent = 0;
			long count = 0;
			int writeCount = 0;
			int index = 0;
			byte[] buffer = new byte[CHUNK_SIZE];
			boolean ret = true;
			String md5 = null;
			String tmpfilename = Tools.getMainDirPath() + mFileId + ".tmp";
			try {
				FileInputStream fis = new FileInputStream(mPath);
				// continue reading from the resume position
				if (mPos > 0)
					fis.skip(mPos);
				FileOutputStream tmpfile = null;
				
				while(offset < mFileLength && ret && !mStop) {
					
					// Reopening truncates the temp file, so each MD5 covers only the current
					// segment. Example: a 5,000,000-byte file from pos 0 uses segments of
					// 2,097,152, 2,097,152 and 805,696 bytes. streamSize shrinks only for the last
					// segment, so it never needs resetting.
					tmpfile = new FileOutputStream(tmpfilename);
					
					if (mFileLength - offset < streamSize)
						streamSize = mFileLength - offset;
						
					// Opening registers the byte range and stores a new stream id in mStreamId,
					// which the chunk writes and the close then use.
					ret = doOpenStream(offset, streamSize);
					if(!ret) {
						break;
					} else {

						writeCount = 0;
						index = 0;
						count = CHUNK_SIZE;
						
						while (writeCount < streamSize && ret && !mStop) {
							
							if (streamSize - writeCount < count)
								count = streamSize - writeCount;
							fis.read(buffer, 0, (int) count);
							
							tmpfile.write(buffer, 0, (int) count);
							
							// index counts chunks within the current stream from 0, while offset
							// is the absolute file position. The chunk is already in the temp file
							// before the write is attempted.
							ret = doWriteStream(offset, count, index, buffer);
							if(ret) {
								offset += count;
								writeCount += count;
								index += 1;
								
								percent = (int) (100 * offset / mFileLength);
				        		mListener.onResponse(19, true, 
				        								"{\"fileid\":\"" + mFileId + "\"," + 
				        								"\"taskid\":\"" + mFileId + "\"," + 
				        								"\"path\":\"" + mPath + "\"," + 
				        								"\"percent\":\"" + percent + "\"," + 
				        								"\"pos\":\"" + offset + "\"}");
							}
		                }

						tmpfile.flush();
						tmpfile.close();
						
						md5 = MD5.getFileMD5String(tmpfilename);
						
		                // doCloseStream fills mMd5 from the server's stream_md5. The comparison
		                // below decides whether the segment succeeded.
		                doCloseStream();

		                LogFile.info(TAG, "md5 " + md5 + ", " + mMd5);
		                if (md5 == null || mMd5 == null) {
		                	ret = false;
		                	mErrMsg = "md5 error";
		                	break;
		                }

		                if(!md5.toLowerCase().equals(mMd5.toLowerCase())) {
		                	ret = false;
		                	mErrMsg = "md5 error";
		                	break;
		                }
						if (!ret)
							break;
						
					}
				}
				fis.close();
				
				
			} catch (Exception e) {
				e.printStackTrace();
				mErrMsg = "http catch: " + e.toString();
			}
			
			// Runs whether the loop ended normally, broke early or threw, so the temp file is
			// deleted in each case.
			Tools.removeFile(tmpfilename);
			
			if (ret) {
				if (offset != mFileLength) {
					mErrMsg = "can't write total file offset " + offset
							+ ", length " + mFileLength;
					ret = false;
				} else
					ret = true;
			}
			
			return ret;
		}
		
		/**
		 * Registers the upload on the main server. It sends the directory, the converted name, the
		 * size, the override and encrypt flags as "1" or "0", and the modification time in
		 * seconds. On success the token comes from the TOKEN cookie. The body must have exactly
		 * three '|' fields, the first being one id and one extension joined by a single dot.
		 * Example: "f1.txt|x|srv" gives mFileId "f1" and mFileServer "srv", while "f1|x|srv" or
		 * "f1.tar.gz|x|srv" fail with "return str error".
		 */
		private boolean doPreUpload() {
			
			boolean ret = false;
			
			String path = Tools.getServerAddr() + GET_FILE_PREUPLOAD;
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("dirid", mDirId));
			params.add(new BasicNameValuePair("filename", Tools.convert(mFileName)));
			params.add(new BasicNameValuePair("size", String.valueOf(mFileLength)));
			params.add(new BasicNameValuePair("over_ride", mOverride ? "1" :"0"));
			params.add(new BasicNameValuePair("sec", mEncrypt ? "1" : "0"));
			params.add(new BasicNameValuePair("lastmodifytime", mTimeStr));
			
			ret = netclient.doConnect(path, mCookie, mSession, 0, params);
			if (ret) {
				mToken = netclient.getCookieValue("TOKEN");
				LogFile.info(TAG, "preupload token: " + mToken);
				
				String result = netclient.getResult();
				LogFile.info(TAG, "preupload return: " + result);
				// fileid.ext|...|fileserver
				String[] array = result.split("\\|");
				LogFile.debug(TAG, "array length " + array.length);
				if (array.length == 3) {
					mFileServer = array[2];
					String[] id = array[0].split("\\.");
					LogFile.debug(TAG, "id length " + id.length);
					if (id.length == 2) {
						ret = true;
						mFileId = id[0];
					} else
						ret = false;
				} else
					ret = false;
				
				if (ret == false)
					mErrMsg = "return str error: " + result;
			} else
				mErrMsg = netclient.getErrMsg();
			
			return ret;
		}
		
		private boolean doOpenStream(long offset, long length) {
			
			boolean ret = false;
			
			String path = mFileServer + POST_FILE_OPEN + mFileId;
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("version", "smb_1.2.2.20"));
			params.add(new BasicNameValuePair("stream_type", "write"));
			// The range is inclusive: offset 2,097,152 with length 2,097,152 sends
			// "bytes=2097152-4194303".
			params.add(new BasicNameValuePair("stream_range", "bytes=" + offset + "-" + (offset + length - 1)));
			params.add(new BasicNameValuePair("chunk_size", String.valueOf(CHUNK_SIZE)));
			params.add(new BasicNameValuePair("token", mToken));
			params.add(new BasicNameValuePair("token_id", DEFAULT_TOKEN_ID));

			ret = netclient.doConnect(path, mCookie, mSession, 0, params);
			if (ret) {
				mStreamId = ParseJson.getValue(netclient.getResult(), "stream_id");
				LogFile.info(TAG, "open stream, stream_id: " + mStreamId);
			} else
				mErrMsg = netclient.getErrMsg();
			
			return ret;			
		}
		
		/**
		 * The block URL carries the file id, plus the extension when there is one. It also carries
		 * the AUTH_PRO cookie value, the token and a random number from 0 to 65,534 taken from the
		 * shared mRandom. The cookie value is read directly, so a login must have succeeded.
		 */
		private boolean doWriteBlock(long offset, long size, byte[] data) {
			boolean ret = false;
            int random = mRandom.nextInt(65536-1);
			
			String path = "";
			if(mExt == null) 
			    path =  mFileServer + Protocol.POST_FILE_BLOCK_WRITE + mFileId + 
			            "/a=" + mCookie.getValue() + "&t=" + mToken + "&random=" + random;
			else
			    path = mFileServer + Protocol.POST_FILE_BLOCK_WRITE + mFileId + "." + 
			            mExt + "/a=" + mCookie.getValue() + "&t=" + mToken + "&random=" + random;
			ret = netclient.doWriteBlock(path, mCookie, mSession, offset, size, data);
			if (!ret)
				mErrMsg = netclient.getErrMsg();
			
			return ret;			
		}
		
		/**
		 * Sends one chunk of the stream named by mStreamId. offset is the absolute file position
		 * and index the chunk number inside the stream.
		 */
		private boolean doWriteStream(long offset, long size, int index, byte[] data) {
			boolean ret = false;
			
			String path = mFileServer + POST_FILE_WRITE + mFileId;
			ret = netclient.doWriteData(path, mCookie, mSession, mStreamId, offset, size, index, data);
			if (!ret)
				mErrMsg = netclient.getErrMsg();
			
			return ret;
		}
		
		/**
		 * The server's MD5 of the closed stream arrives in stream_md5 and is stored in mMd5 for
		 * the check in doUploadStream.
		 */
		private boolean doCloseStream() {
			
			boolean ret = false;
			
			String path = mFileServer + POST_FILE_CLOSE + mFileId;
			
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("stream_id", mStreamId));
			
			ret = netclient.doConnect(path, mCookie, mSession, 0, params);
			if (ret) {
				mMd5 = ParseJson.getValue(netclient.getResult(), "stream_md5");
			} else
				mErrMsg = netclient.getErrMsg();
			
			return ret;
		}
	    /**
	     * Tells the main server that all bytes are in. The file id is followed by a fixed "/0"
	     * segment, with the token as a query parameter.
	     */
	    private boolean doUploadOver() {
           	
           	boolean ret = true;
           	
           	String path = Tools.getServerAddr() + GET_FILE_UPLOADOVER + mFileId + "/0" + "?product=smb&t=" + mToken;
           	
           	
           	ret = netclient.doConnect(path, mCookie, mSession, 1, null);
           	if (ret) {
           		netclient.getResult();
           	} else
           		mErrMsg = netclient.getErrMsg();
           	
           	return ret;
        }
		/**
		 * Deletes the server file with the same request as DeleteFileThread. run does not look at
		 * this result and reports the earlier mErrMsg.
		 */
		private boolean doUploadRemove() {
			
			// delete file
			String path = Tools.getServerAddr() + POST_FILE_DELETE;
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("fileid", mFileId));
			params.add(new BasicNameValuePair("flag", "1"));
			return netclient.doConnect(path, mCookie, mSession, 0, params);
		}
	};
	
	/**
	 * Fetches one server file to mPath and reports through functions 5, 18 and 21. doPreDownload
	 * supplies the file server, token and length. Then either the block or the stream transfer
	 * writes the local file, and setStop from another thread ends the loops between requests.
	 */
	class DownloadThread extends Thread {

		public String mPath = null;
		private String mFileId = null;
		private String mTaskId = null;
		private boolean mOpen = true;
		private boolean mAppend = false;
		
		private String mToken = null;
		private String mFileServer = null;
		private String mStreamId = null;
		private long mFileLength = 0;
		private String mMd5 = null;
		
		private boolean mStop = false;
		private String mErrMsg = null;
		private boolean mClear = false;
		
		private boolean mIsBlock = false;
        private int mOldPercent = 0;
		
		private NetClient netclient = null;
		
		public DownloadThread(String taskid, String fileid, String path, boolean append, boolean open, boolean isBlock) {
			LogFile.info(TAG, "download fileid: " + fileid + ", path: " + path );
			
			mFileId = fileid;
			mTaskId = taskid;
			mPath = path;
			mOpen = open;
			mAppend = append;
			mIsBlock = isBlock;
		}
		
		public void run() {
			netclient = new NetClient();
			
			// Pre-download runs on every start, including an appended resume, so the file server,
			// token and length are always current.
			boolean ret = doPreDownload();
			if (!ret) {
				mListener.onResponse(5, false, 
										"{\"taskid\":\"" + mTaskId + "\"," +	
										"\"fileid\":\"" + mFileId + "\"," +
										"\"path\":\"" + mPath + "\"," +
										"\"errmsg\":\"" + mErrMsg + "\"}");
				mDownloadList.remove(this);
				netclient.shutdown();
				return;
			} else
				mListener.onResponse(21, true, 
									"{\"taskid\":\"" + mTaskId + "\"," +	
									"\"fileid\":\"" + mFileId + "\"," +
									"\"path\":\"" + mPath + "\"}");
			
			// The arguments -1 and 0 make doDownloadStream measure percent against this file's own
			// length.
			if(mIsBlock) 
			    ret = doDownloadBlock();
			else
			    ret = doDownloadStream(-1, 0);
			
			if (ret) {
				mListener.onResponse(5, true, 
										"{\"taskid\":\"" + mTaskId + "\"," +
										"\"fileid\":\"" + mFileId + "\"," +
										"\"path\":\"" + mPath + "\"," +
										"\"open\":\"" + mOpen + "\"}");
			} else {
				
				// A stop reports "user stop" whatever mErrMsg holds. With clear, the local file is
				// removed before the report.
				if (mStop) {
					if (mClear) 
						Tools.removeFileWithDir(mPath);
					mListener.onResponse(5, false, 
											"{\"taskid\":\"" + mTaskId + "\"," +
											"\"fileid\":\"" + mFileId + "\"," +
											"\"path\":\"" + mPath + "\"," + 
											"\"errmsg\":\"user stop\"}");
				} else
					mListener.onResponse(5, false, 
											"{\"taskid\":\"" + mTaskId + "\"," +
											"\"fileid\":\"" + mFileId + "\"," +
											"\"path\":\"" + mPath + "\"," +
											"\"errmsg\":\"" + mErrMsg + "\"}");
			}
			
			mDownloadList.remove(this);
			netclient.shutdown();
		}
		
		public void setStop(boolean clear) {
			mStop = true;
			mClear = clear;
		}
		
		/**
		 * The body is the file server address, and the TOKEN and FILELENGTH cookies give the token
		 * and total size. A missing or non-numeric FILELENGTH makes Long.valueOf throw, which is
		 * caught and turned into an "http catch" failure.
		 */
		public boolean doPreDownload() {
			
			String path = Tools.getServerAddr() + GET_FILE_PREDOWNLOAD + mFileId;
			boolean ret = false;
			
			try {
				ret = netclient.doConnect(path, mCookie, mSession, 1, null);
				if (ret) {
					mFileServer = netclient.getResult();
					mToken = netclient.getCookieValue("TOKEN");
					mFileLength = Long.valueOf(netclient.getCookieValue("FILELENGTH")).longValue();
					
					LogFile.info(TAG, "predownload fileserver: "
							+ mFileServer + ", mToken: " + mToken + ", mFileLength: " + mFileLength);
				} else
					mErrMsg = netclient.getErrMsg();
			} catch (Exception e) {
				e.printStackTrace();
				mErrMsg = "http catch: " + e.toString();
				ret = false;
			}

			return ret;
		}

	    /**
	     * Reads BLOCK_SIZE pieces starting from the local file's current length when appending, or
	     * from 0 otherwise. Each piece is written after a successful read, with a 200 ms pause
	     * before each request. Function 18 is sent only when percent rises by more than 5 over the
	     * last report, or reaches 100. Example, from mOldPercent 0: percents 3 and 5 are skipped,
	     * while 6 is sent and becomes the new base.
	     */
	    public boolean doDownloadBlock() {
            long offset = 0;
            int percent = 0;
            long count = 0;
            byte[] buffer = new byte[BLOCK_SIZE];
            boolean ret = true;
           
            try {
                File file;
                FileOutputStream fos;
                if (mAppend) {
                    file = new File(mPath);
                    offset = file.length();
                    fos = new FileOutputStream(mPath, true);
                } else {
                    offset = 0;
                    fos = new FileOutputStream(mPath);
                }

                // If the appended file is already as long as mFileLength, no request is made and
                // the length check passes. A local file longer than the server file fails that
                // check.
                while(offset < mFileLength && ret && !mStop) {                      
                        sleep(200);
                        
                        count = BLOCK_SIZE;
                        if (mFileLength - offset < count)
                            count = mFileLength - offset;
                            
                        ret = doReadBlock(offset, count, buffer);
                        if (ret) {

                            offset += count;
                            fos.write(buffer, 0, (int)count);

                            percent = (int) (100 * offset / mFileLength);
                            if(percent - mOldPercent > 5 || percent == 100) {
                                mOldPercent = percent;
                                mListener.onResponse(18, true, 
                                                    "{\"taskid\":\"" + mTaskId + "\"," + 
                                                    "\"fileid\":\"" + mFileId + "\"," + 
                                                    "\"path\":\"" + mPath + "\"," + 
                                                    "\"percent\":\"" + percent + "\"," + 
                                                    "\"pos\":\"" + offset + "\"}");
                            }
                        }
                }
                fos.flush();
                fos.close();

            } catch (Exception e) {
                e.printStackTrace();
                mErrMsg = "http catch: " + e.toString();
            } 
            // A user stop leaves offset short of the length, so the result is false; run then
            // reports "user stop".
            if (ret) {
                if (offset != mFileLength) {
                    mErrMsg = "can't read total file offset " + offset
                            + ", length " + mFileLength;
                    ret = false;
                } else
                    ret = true;
            }
            return ret;
	    }
		/**
		 * Reads the file stream by stream, the reverse of doUploadStream. It opens read ranges of
		 * up to STREAM_SIZE and reads CHUNK_SIZE chunks into both the local file and a per-stream
		 * temp file. It then checks the temp file's MD5 against stream_md5. The bytes reach the
		 * local file as they arrive, before their stream's MD5 is checked. totalLen and offStart
		 * let percent be measured against a larger total: totalLen 1,000,000, offStart 500,000 and
		 * offset 250,000 give 75.
		 */
		public boolean doDownloadStream(long totalLen, long offStart) {
			long streamSize = STREAM_SIZE;
			long offset = 0;
			int percent = 0;
			long count = 0;
			int readCount = 0;
			int index = 0;
			byte[] buffer = new byte[CHUNK_SIZE];
			String md5 = null;
			boolean ret = true;
			String tmpfilename = Tools.getMainDirPath() + mFileId + ".tmp";
			try {
				File file;
				FileOutputStream fos;
				FileOutputStream tmpfile = null;
				
				if (mAppend) {
					file = new File(mPath);
					offset = file.length();
					fos = new FileOutputStream(mPath, true);
				} else {
					offset = 0;
					fos = new FileOutputStream(mPath);
				}
 				
				while(offset < mFileLength && ret && !mStop) {
					
					sleep(200);
					
					// The temp file is recreated for each stream, so each MD5 covers one segment
					// only.
					tmpfile = new FileOutputStream(tmpfilename);
					
					if (mFileLength - offset < streamSize)
						streamSize = mFileLength - offset;
						
					ret = doOpenStream(offset, streamSize);
					if(!ret) {
						break;
					} else {
						
						readCount = 0;
						index = 0;
						count = CHUNK_SIZE;
						
						while (readCount < streamSize && ret && !mStop) {
	                        if (streamSize - readCount < count)
	                            count = streamSize - readCount;

							ret = doReadStream(offset, count, index, buffer);
							if(ret) {

								offset += count;
								readCount += count;

								fos.write(buffer, 0, (int) count);
								tmpfile.write(buffer, 0, (int) count);
								index += 1;
                                // Example with totalLen -1: offset 1,048,576 of 4,194,304 gives
                                // 25.
                                if(totalLen == -1) {
                                    percent = (int) (100 * offset / mFileLength);
                                } else {
                                    percent = (int) ((offStart + offset) * 100 / totalLen);
                                }

                                if(percent - mOldPercent > 5 || percent == 100) {
                                    mOldPercent = percent;
                                    mListener.onResponse(18, true, 
                                                            "{\"taskid\":\"" + mTaskId + "\"," + 
                                                            "\"fileid\":\"" + mFileId + "\"," + 
                                                            "\"path\":\"" + mPath + "\"," + 
                                                            "\"percent\":\"" + percent + "\"," + 
                                                            "\"pos\":\"" + offset + "\"}");
                                }
							}
		                }

						tmpfile.flush();
						tmpfile.close();
						
						md5 = MD5.getFileMD5String(tmpfilename);
						
		                doCloseStream();

		                LogFile.info(TAG, "md5 " + md5 + ", " + mMd5);
		                if (md5 == null || mMd5 == null) {
		                	ret = false;
		                	mErrMsg = "md5 error";
		                	break;
		                }

		                if(!md5.toLowerCase().equals(mMd5.toLowerCase())) {
		                	ret = false;
		                	mErrMsg = "md5 error";
		                	break;
		                }
						if (!ret)
							break;
					}
				}
				fos.flush();
				fos.close();
				
			} catch (Exception e) {
				e.printStackTrace();
				mErrMsg = "http catch: " + e.toString();
			}
			Tools.removeFile(tmpfilename);
			if (ret) {
				if (offset != mFileLength) {
					mErrMsg = "can't read total file offset " + offset
							+ ", length " + mFileLength;
					ret = false;
				} else
					ret = true;
			}
			return ret;
		}
		
		/**
		 * Sends the same request as the upload open but with stream_type read. The returned id
		 * goes into this thread's own mStreamId.
		 */
		public boolean doOpenStream(long offset, long length) {
			
			boolean ret = false;
			
			String path = mFileServer + POST_FILE_OPEN + mFileId;
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("version", "smb_1.2.2.20"));
			params.add(new BasicNameValuePair("stream_type", "read"));
			params.add(new BasicNameValuePair("stream_range", "bytes=" + offset + "-" + (offset + length - 1)));
			params.add(new BasicNameValuePair("chunk_size", String.valueOf(CHUNK_SIZE)));
			params.add(new BasicNameValuePair("token", mToken));
			params.add(new BasicNameValuePair("token_id", DEFAULT_TOKEN_ID));

			ret = netclient.doConnect(path, mCookie, mSession, 0, params);
			if (ret) {
				mStreamId = ParseJson.getValue(netclient.getResult(), "stream_id");
				LogFile.info(TAG, "open stream, stream_id: " + mStreamId);
			} else
				mErrMsg = netclient.getErrMsg();
			
			return ret;
		}
		
		/**
		 * The auth cookie value, the token and a random number from 0 to 65,534 follow the file id
		 * as a query string.
		 */
		public boolean doReadBlock(long offset, long size, byte[] data) {
			boolean ret = false;
			
			int random = mRandom.nextInt(65536-1);
			String path = mFileServer + Protocol.GET_FILE_BLOCK_READ + mFileId + "?a=" 
                            + mCookie.getValue() + "&t=" + mToken + "&random=" + random;
			ret = netclient.doReadBlock(path, mCookie, mSession, offset, size, data);
			if (!ret)
				mErrMsg = netclient.getErrMsg();
			
			return ret;			
		}
		/**
		 * Reads one chunk of the open stream into data. offset is absolute, and index counts
		 * chunks within the stream.
		 */
		public boolean doReadStream(long offset, long size, int index, byte[] data) {
			boolean ret = false;
			
			String path = mFileServer + GET_FILE_READ + mFileId;
			
			ret = netclient.doReadData(path, mCookie, mSession, mStreamId, offset, size, index, data);
			if (!ret)
				mErrMsg = netclient.getErrMsg();
			
			return ret;
		}
		
		/**
		 * Stores stream_md5 in mMd5 for the check in doDownloadStream. If the close fails, mMd5
		 * keeps its previous value.
		 */
		public boolean doCloseStream() {
			
			boolean ret = false;
			
			String path = mFileServer + POST_FILE_CLOSE + mFileId;
			
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("stream_id", mStreamId));
			
			ret = netclient.doConnect(path, mCookie, mSession, 0, params);
			if (ret) {
				mMd5 = ParseJson.getValue(netclient.getResult(), "stream_md5");
			}
			
			return ret;
		}
	}
	
	/**
	 * Requests the getspace endpoint with a GET and reports function 17.
	 */
	class GetSpaceThread extends Thread {

		public GetSpaceThread() {
			
		}
		
		public void run() {
			
			final int errno = 17;
			
			String path = Tools.getServerAddr() + GET_SPACE;
			
			NetClient netclient = new NetClient();
			boolean ret = netclient.doConnect(path, mCookie, mSession, 1, null);
			if (ret) {
				mListener.onResponse(errno, true, netclient.getResult());
			} else {
				mListener.onResponse(errno, false, netclient.getErrMsg());
			}
			
			netclient.shutdown();
		}
	}

    /**
     * Lists one page of files and reports function 2. Example: dirid "d1", order "o", pos 20 and
     * count 10 request "/file/listrandom/d1/TEXT/o/20/10".
     */
    class LoadFileThread extends Thread {

        private String mDirId = null;
        private String mOrder = null;
        private int mPos = 0;
        private int mCount = 0;

        public LoadFileThread(String dirid, String order, int pos, int count) {
            mDirId = dirid;
            mOrder = order;
            mPos = pos;
            mCount = count;
        }

        public void run() {
            final int errno = 2;

            String path = Tools.getServerAddr() + GET_FILE_LISTRANDOM + mDirId + "/TEXT/"
                    + mOrder + "/" + mPos + "/" + mCount;
            NetClient netclient = new NetClient();

            boolean ret = netclient.doConnect(path, mCookie, mSession, 1, null);
            if (ret) {
                mListener.onResponse(errno, true, netclient.getResult());
            } else {
                mListener.onResponse(errno, false, netclient.getErrMsg());
            }

            netclient.shutdown();
        }
    }

	/**
	 * Requests the listandcount endpoint for one directory and reports function 1.
	 */
	class LoadDirThread extends Thread {

		private String mDirId = null;

		public LoadDirThread(String dirid) {
			
			mDirId = dirid;
		}
		
		public void run() {
			
			final int errno = 1;
			
			String path = Tools.getServerAddr() + GET_DIR_LISTANDCOUNT + mDirId;
			NetClient netclient = new NetClient();
			boolean ret = netclient.doConnect(path, mCookie, mSession, 1, null);
			if (ret) {
				mListener.onResponse(errno, true, netclient.getResult());
			} else {
				mListener.onResponse(errno, false, netclient.getErrMsg());
			}
			
			netclient.shutdown();
		}
	}
	
	class LoadDirFileThread extends Thread {

		private String mDirId = null;
		private String mOrder = null;
		private int mType = 0;
		
		public LoadDirFileThread(String dirid, String order, int type) {
			
			mDirId = dirid;
			mOrder = order;
			mType = type;
		}
		
		public void run() {

			final int errno = 3;
			String path = Tools.getServerAddr() + GET_DIR_LISTANDCOUNT + mDirId;
			NetClient netclient1 = new NetClient();
			boolean ret = netclient1.doConnect(path, mCookie, mSession, 1, null);
			if (!ret) {
				mListener.onResponse(errno, false, mDirId);
				netclient1.shutdown();
				return;
			} 
			
			// Files are requested from position 0 with count 9999, in the same path shape that
			// LoadFileThread fills with pos and count.
			path = Tools.getServerAddr() + GET_FILE_LISTRANDOM + mDirId + "/TEXT/"
					+ mOrder + "/0/9999";
			netclient1.shutdown();
			
			NetClient netclient2 = new NetClient();
			ret = netclient2.doConnect(path, mCookie, mSession, 1, null);
			if (!ret) {
				mListener.onResponse(errno, false, mDirId);
				netclient2.shutdown();
				return;
			} 
			String result1 = netclient1.getResult();
			String result2 = netclient2.getResult();
			if(result1 == null || result1.equals("") || result2 == null || result2.equals("")) {
                mListener.onResponse(errno, false, mDirId);
			} else {
			    String result = mDirId + "@@@" + result1 + "@@@" + result2 + "@@@" + mType;
			    LogFile.info(TAG, "now return length" + result.length());
			    mListener.onResponse(errno, true, result);
			}

			netclient2.shutdown();
		}
	}
	
	/**
	 * Logs in and stores the AUTH_PRO and PHPSESSID cookies in the outer fields that all later
	 * requests send.
	 */
	class LoginThread extends Thread {
		
		private String mUsername = null;
		private String mPassword = null;
		private String mDomain = null;
		
		public LoginThread (String username, String password, String domain) {
			Log.d(TAG, "" + username + ", " + domain);
			mUsername = username;
			mPassword = password;
			mDomain = domain;
		}
		
		public void run() {
			// setlanguage
			setLang();
			
			final int errno = 0;
			
			String path = "";
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			
			// The master login is used only when no domain is given and Tools.isPrivate() is
			// false. Otherwise the sub-account login sends loginname and domain, and domain can be
			// null there when isPrivate() is true.
			if(mDomain == null && !Tools.isPrivate()) {
				path = Tools.getServerAddr() + POST_LOGIN_MASTER_ACCOUNT;
				params.add(new BasicNameValuePair("userid", mUsername));
				params.add(new BasicNameValuePair("password", mPassword));
			} else {
				path = Tools.getServerAddr() + POST_LOGIN_SUB_ACCOUNT;
				params.add(new BasicNameValuePair("loginname", mUsername));
				params.add(new BasicNameValuePair("password", mPassword));
				params.add(new BasicNameValuePair("domain", mDomain));
			}
			
			NetClient netclient = new NetClient();
			// No cookies are sent with the login request itself.
			boolean ret = netclient.doConnect(path, null, null, 0, params);
			if (ret) {
				// The cookies are replaced only on success, so a failed login keeps any earlier
				// cookies.
				mCookie = netclient.getCookie("AUTH_PRO");	

				mSession = netclient.getCookie("PHPSESSID");
				mListener.onResponse(errno, true, netclient.getResult());
			} else {
				mListener.onResponse(errno, false, netclient.getErrMsg());
			}
			
			netclient.shutdown();
		}
 		
	}
    
}
