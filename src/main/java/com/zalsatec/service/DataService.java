/*
 * Runs as a bound Android service that exposes the ITask remote interface and passes each client
 * call straight to a single Protocol instance created in onCreate. Results come back through
 * Protocol's response listener, which posts them as Messages to mHandler. The handler unpacks each
 * message and sends it to every registered ITaskCallback through callback. The binder methods
 * return nothing, so a client sees results only after it registers a callback.
 */
package com.zalsatec.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.zalsatec.tools.LogFile;

import org.apache.http.cookie.Cookie;

public class DataService extends Service
{
		
	private String TAG = "DataService";	
	
	private Cookie mCookie = null;
	private String mResult = null;
	private boolean mRet = true;
	
	private Protocol mProtocol = null;

	/**
	 * Binder returned to every client by onBind. Its methods run on binder threads and only
	 * forward to mProtocol, which onCreate sets before any bind can happen. Results therefore
	 * arrive later through the callbacks, not as return values.
	 */
	private final ITask.Stub mBinder = (ITask.Stub) new ITask.Stub() {
        // Null callbacks are ignored rather than registered. RemoteCallbackList drops entries
        // whose hosting process dies.
        public void registerCallback(ITaskCallback cb) {
            if (cb != null) mCallbacks.register(cb);
        }
        public void unregisterCallback(ITaskCallback cb) {
            if (cb != null) mCallbacks.unregister(cb);
        }

        public void login(String username, String password, String domain)
        {
        	mProtocol.login(username, password, domain);
        }
        
        public void getSpace()
        {
        	mProtocol.getSpace();
        }
        
        public void listDir(String dirid)
        {        	
        	mProtocol.listDir(dirid);
        }
        
        public void listFile(String dirid, String order, int pos, int count)
        {
        	mProtocol.listFile(dirid, order, pos, count);
        }
        
        public void listDirFile(String dirid, String order, int type)
        {
        	mProtocol.listDirFile(dirid, order, type);
        }
        
        public void upload(String dirid, String path, String filename, boolean override, boolean encrypt, long pos, String fileid, String fileserver, String token, boolean isBlock)
        {
        	mProtocol.upload(dirid, path, filename, override, encrypt, pos, fileid, fileserver, token, isBlock);
        }
        
        public void download(String taskid, String fileid, String path, boolean append, boolean open, boolean isBlock)
        {
        	mProtocol.download(taskid, fileid, path, append, open, isBlock);
        }
        
        public void stopUpload(String path, boolean clear)
        {
        	mProtocol.stopUpload(path, clear);
        }
        
        public void stopDownload(String path, boolean clear)
        {
        	mProtocol.stopDownload(path, clear);
        }

        public void createShare(String fileid)
        {
        	mProtocol.createShare(fileid);
        }
        
        public void sendShare(String shareid, String email, String desc)
        {
        	mProtocol.sendShare(shareid, email, desc);
        }
        
        public void renameDir(String dirid, String dirname)
        {
        	mProtocol.renameDir(dirid, dirname);
        }

        public void createDir(String parentid, String dirname, boolean sub)
        {
        	mProtocol.createDir(parentid, dirname, sub);
        }

        public void deleteDir(String dirid)
        {
        	mProtocol.deleteDir(dirid);
        }

        public void renameFile(String fileid, String filename)
        {
        	mProtocol.renameFile(fileid, filename);
        }
        
        public void deleteFile(String filelist)
        {
        	mProtocol.deleteFile(filelist);
        }
        
        public void addComment(String fileid, String comment)
        {
        	mProtocol.addComment(fileid, comment);
        }
        
        public void listComment(String fileid)
        {
        	mProtocol.listComment(fileid);
        }
        
        public void search(String style, String order, String source, boolean sub)
        {
        	mProtocol.search(style, order, source, sub);
        }        
    };
	
	
	/**
	 * Clients registered through the binder. Binder threads and the handler thread both use this
	 * list, which RemoteCallbackList allows.
	 */
	final RemoteCallbackList<ITaskCallback> mCallbacks = new RemoteCallbackList<ITaskCallback>();

	/**
	 * Created with no Looper argument, so it runs on the thread that constructs the service. This
	 * moves Protocol responses off whatever thread produced them before they are broadcast.
	 */
	private Handler mHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg)
		{			
			// arg1 carries the flag packed by the listener in onCreate: 1 means success and
			// anything else means failure. what holds the response type and is passed on unchanged
			// as the receiver.
			boolean success = false;
			if(msg.arg1 == 1)
				success = true;
			String str = (String)msg.obj;
			LogFile.info(TAG, "callback ui, receiver: " + msg.what + ", success: " + success + ", msg: " + msg);
			callback(msg.what, success, str);
		}		
	};
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		LogFile.info(TAG, "data service onCreate");
		// Protocol is built here, so the binder's forwarding methods depend on onCreate having
		// run. Each response becomes a Message with what set to type, arg1 set to 1 or 0 from ret,
		// and obj set to the response text.
		mProtocol = new Protocol(new Protocol.OnResponseListener() {
			public void onResponse(int type, boolean ret, String resp)
			{
				mHandler.sendMessage(mHandler.obtainMessage(type, ret ? 1 : 0, 0, resp));
			}
		});
	}

	@Override
	public void onStart(Intent intent, int startid) {
		LogFile.info(TAG, "data service onStart id = " + startid);
	}

	@Override
	public IBinder onBind(Intent intent) {
		LogFile.info(TAG, "data service onBind");
		return mBinder;
	}

	@Override
	public void onDestroy() {
		LogFile.info(TAG, "data service onDestroy");
		super.onDestroy();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		LogFile.info(TAG, "data service onUnbind");
		return super.onUnbind(intent);
	}

	@Override
	public void onRebind(Intent intent) {
		LogFile.info(TAG, "data service onRebind");
		super.onRebind(intent);
	}
	
    /**
     * Delivers one result to every registered client. beginBroadcast takes a snapshot of the list
     * and must be paired with finishBroadcast, which is why finishBroadcast follows the loop. A
     * client whose call throws RemoteException is skipped so that the others still receive the
     * result.
     */
    void callback(int receiver, boolean success, String msg) {
        final int N = mCallbacks.beginBroadcast();
		for (int i=0; i<N; i++) {
			try {
				LogFile.debug(TAG, "boardcast " + i);
				mCallbacks.getBroadcastItem(i).optResp(receiver, success, msg);
			} catch (RemoteException e) {
			}
		}
		mCallbacks.finishBroadcast();
    }
}
