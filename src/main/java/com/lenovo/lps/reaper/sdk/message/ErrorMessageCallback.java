/*
 * Adds an error hook, called by MessageManager.notifyError when an upload fails.
 */
package com.lenovo.lps.reaper.sdk.message;

public interface ErrorMessageCallback extends MessageCallback {
    public void onError(String msg);
}
