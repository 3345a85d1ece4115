/*
 * Receives each dispatched application message as type, head and body strings.
 */
package com.lenovo.lps.reaper.sdk.message;

public interface MessageCallback {
    public void onMessage(String type, String head, String body);
}
