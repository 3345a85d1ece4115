/*
 * Holds one parsed application message and hands it to the registered callback. MessageManager
 * builds it from split message fields, with or without a receive time, then calls dispatch once.
 * Each field is logged only when logging is enabled.
 */
package com.lenovo.lps.reaper.sdk.message;

import com.lenovo.lps.reaper.sdk.util.GatedLog;

final class AppMessage {

    private MessageCallback callback;

    private int msgId;

    private String msgBody;

    private String msgHead;

    private String msgType;

    /**
     * Stays 0 when the five-argument constructor is used, so a timed callback then receives 0.
     */
    private long receivedTime;

    public AppMessage(MessageCallback typedCallback, int id, String head, String body, String type) {

        this.msgId = id;
        this.msgHead = head;
        this.msgBody = body;
        this.msgType = type;
        this.callback = typedCallback;
    }

    public AppMessage(MessageCallback typedCallback, int id, String head, String body, String type, long time) {

        this.msgId = id;
        this.msgHead = head;
        this.msgBody = body;
        this.msgType = type;
        this.receivedTime = time;
        this.callback = typedCallback;
    }

    public void dispatch() {

        GatedLog.infoIfEnabled("DownloadAppMsg", "msgId: " + this.msgId);
        GatedLog.infoIfEnabled("DownloadAppMsg", "msgHead: " + this.msgHead);
        GatedLog.infoIfEnabled("DownloadAppMsg", "msgBody: " + this.msgBody);
        GatedLog.infoIfEnabled("DownloadAppMsg", "msgType: " + this.msgType);

        if (callback != null) {

            // A TimedMessageCallback also gets the receive time; any other callback gets only
            // type, head and body, and a null callback gets nothing.
            if (callback instanceof TimedMessageCallback) {

                ((TimedMessageCallback)callback).onTimedMessage(msgType, msgHead, msgBody, receivedTime);
            } else {

                callback.onMessage(msgType, msgHead, msgBody);
            }
        }
    }


}
