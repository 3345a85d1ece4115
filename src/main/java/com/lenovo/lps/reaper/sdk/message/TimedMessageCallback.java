/*
 * Receives messages with their receive time, and errors through the inherited hook.
 */
package com.lenovo.lps.reaper.sdk.message;

public interface TimedMessageCallback extends ErrorMessageCallback {

    public void onTimedMessage(String type, String head, String body, long time);
}
