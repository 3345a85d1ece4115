/*
 * Binding callback that hands the send service's proxy to SingleSendProcessManager by writing its
 * package-private service field. On connect the binder is wrapped with SingleSendStub.asInterface.
 * On disconnect the field is set back to null, so getService returns null and the next connect()
 * starts and binds again.
 */
package com.lenovo.lps.reaper.sdk.send2;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.lenovo.lps.reaper.sdk.config.ReaperConfig;
import com.lenovo.lps.reaper.sdk.util.GatedLog;
import com.lenovo.lps.service.send.SingleSendStub;

final class SendServiceConnection implements ServiceConnection {
	final SingleSendProcessManager manager;
	SendServiceConnection(SingleSendProcessManager manager) {
		this.manager = manager;
	}
	@Override
	public void onServiceConnected(ComponentName className, IBinder binder) {  
	    //get the proxy of the service
		manager.service = SingleSendStub.asInterface(binder);  
	    // Only the debug log depends on the proxy being non-null; a null proxy is stored as well.
	    if (manager.service != null) {  
	    	GatedLog.debugIfEnabled("SingleSendProcessManager", "get binder success! " + ReaperConfig.getInstance().getSdkBuild());
	    }  
	}

	@Override
	public void onServiceDisconnected(ComponentName className) {  
		//the process can be destroyed by process manager,so set the proxy to null
		GatedLog.debugIfEnabled("SingleSendProcessManager", "onServiceDisconnected");
		manager.service = null;  
	}  
};
