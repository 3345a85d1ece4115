/*
 * Lazily creates one shared bridge that reaches an app-info object through reflection and forwards
 * init and unInit calls to it, doing nothing while that object is null.
 */
package com.lenovo.lps.reaper.sdk.appinfo;

import android.content.Context;

import com.lenovo.lps.reaper.sdk.reflect.ReflectionUtils;

public final class AppInfoBridge {
    private static AppInfoBridge instance;
    private Object appInfo;

    /*
     * private constructor
     */
	private AppInfoBridge(Context context) {
        // Whatever the reflective static call returns is kept, and a null result turns every later
        // call into a no-op.
        appInfo = ReflectionUtils.invokeStaticMethod("com.lenovo.reaper.AppInfoManager",
                    "getDefault", new Class[] {Context.class}, new Object[] {context});
    }

    /**
     * Only the context passed on the first call is used; later arguments are ignored.
     */
    public synchronized static AppInfoBridge getInstance(Context context) {
        if (instance == null) {
            instance = new AppInfoBridge(context);
        }

        return instance;
    }

    /**
     * Any exception from the reflective call is swallowed and returned as null.
     */
    private Object invoke(String methodName) {
    	if (appInfo == null) {
    		return null;
    	} else {
    		try {
    			return ReflectionUtils.invokeMethod(appInfo, methodName);
    		} catch (Exception e) {
    			return null;
    		}
       	}
    }

    public void initAppInfo() {
        if (appInfo == null) {
            return;
        }
        invoke("init");
    }


    public void unInitAppInfo() {
        if (appInfo == null) {
            return;
        }
        invoke("unInit");
    }
}
