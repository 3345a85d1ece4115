/*
 * Singleton that owns the proxy of the send service, which SendServiceConnection fills and clears.
 * connect() starts and binds the service in the app's own package only while no proxy is held. It
 * then blocks the calling thread for two seconds so the asynchronous onServiceConnected callback
 * can run, though a null proxy is still possible afterwards. Any exception, including an
 * interrupted sleep, is logged and not rethrown.
 */
package com.lenovo.lps.reaper.sdk.send2;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

import com.lenovo.lps.reaper.sdk.config.ReaperConfig;
import com.lenovo.lps.reaper.sdk.util.AnalyticsLogger;
import com.lenovo.lps.service.send.SingleSendProcess;

public final class SingleSendProcessManager {
	
	private static SingleSendProcessManager instance = new SingleSendProcessManager();

	public static SingleSendProcessManager getInstance() {
		return instance;
	}

	SingleSendProcess service = null;//Service,send msg with it.
	private ServiceConnection connection = null;

	//constructor
	private SingleSendProcessManager() {  
	    connection = new SendServiceConnection(this);  
	}

	public SingleSendProcess getService() {
		return service;
	}
	//connection to the send process
	public void connect() {  
	    try {  
			// While a bind is still pending the proxy is null, so a second call starts and binds
			// again.
			if(service==null){
		        final Intent recIntent = new Intent();  
		        recIntent.setClassName(ReaperConfig.getInstance().getContext().getPackageName(), "com.lenovo.lps.service.send.SingleSendService");
				ReaperConfig.getInstance().getContext().startService(recIntent);// start the service 
		        //bind the send process
		        ReaperConfig.getInstance().getContext().bindService(recIntent, connection, Context.BIND_AUTO_CREATE);
		        // Blocks the caller for 2000 ms; it should not be called on a thread that must
		        // stay responsive.
		        Thread.sleep(2000);
			}
	    } catch (Exception e) {  
	        AnalyticsLogger.logThrowable(e);  
	    }  
	} 
}
