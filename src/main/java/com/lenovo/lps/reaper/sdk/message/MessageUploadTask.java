/*
 * Background task that posts pending messages and, in download mode, takes new ones from the
 * reply. run formats one common header from device and app configuration. It prefixes that header
 * to each pending message, or to an empty payload when none wait. It posts the text with the
 * download flag in the query and passes the reply to handleResponse. A 200 reply is parsed as a
 * JSON array whose entries go to MessageManager.onMessageReceived. Any other status, or an IO
 * failure, reaches the error callback.
 */
package com.lenovo.lps.reaper.sdk.message;

import com.lenovo.lps.reaper.sdk.strategy.AppInfoProvider;
import com.lenovo.lps.reaper.sdk.task.BaseTask;
import com.lenovo.lps.reaper.sdk.http.HttpExecutor;
import com.lenovo.lps.reaper.sdk.http.HttpRequestBuilder;
import com.lenovo.lps.reaper.sdk.http.HttpResponse2;
import com.lenovo.lps.reaper.sdk.config.ReaperConfig;
import com.lenovo.lps.reaper.sdk.util.GatedLog;

import java.io.IOException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MessageUploadTask extends BaseTask {

    /**
     * True when a callback exists. It is sent as the query flag and lets the task run with nothing
     * pending.
     */
    private boolean downloadMode;

    public MessageUploadTask(boolean downloadMessage) {

        this.downloadMode = downloadMessage;
    }

    /**
     * On success, incoming messages are routed first, then the backoff advances, then the sent
     * items are removed. So a message routed here sets the index to 1, and the following
     * onRetryScheduled moves it to 2. On failure the submitted messages stay queued and in
     * preferences for a later attempt.
     */
    private void handleResponse(HttpResponse2 response, List messages) {

        int statusCode = response.getStatusCode();
        if (statusCode == 200) {

            processResponse(response.getBody());
            GatedLog.debugIfEnabled("MessageUploadTask", "Message Update Success, and Get Result: " + response.getBody());

            MessageManager.getInstance().onRetryScheduled();
            MessageManager.getInstance().removePendingMessages(messages);
        } else {

            String msg = "Message task fail, status code: " + statusCode;
            GatedLog.warnIfEnabled("MessageUploadTask", msg);

            MessageManager.getInstance().notifyError(msg);
        }
    }

    /**
     * Each array element is an object whose key is the category and whose value is the message
     * string. A bad element is logged and skipped without stopping the loop. A body that is not an
     * array is logged even when logging is off.
     */
    private void processResponse(String body) {

        try {

            JSONArray jsonArray = new JSONArray(body);
            // the last key seen is kept across entries
            String id = "";
            for (int i = 0, j = jsonArray.length(); i < j; i++) {

                try {

                    JSONObject json = jsonArray.getJSONObject(i);

                    Iterator<?> it = json.keys();
                    while (it.hasNext()) {
                        id = it.next().toString();
                    }

                    String value = json.getString(id);
                    MessageManager.getInstance().onMessageReceived(id, value);

                } catch (Exception e) {

                    GatedLog.warnIfEnabled("MessageUploadTask", "Get Message Wrong. " + e.getMessage());
                }
            }
        } catch (Exception e) {

            GatedLog.errorAlways("MessageUploadTask", "process response fail. " + e.getMessage());
        }
    }

    /**
     * Skips the network entirely when not downloading and nothing is waiting.
     */
    private boolean shouldUpload() {

        return downloadMode || MessageManager.getInstance().hasPendingMessages();
    }

    @Override
    public void run() {

        if (!shouldUpload()) {

            GatedLog.infoIfEnabled("MessageUploadTask", "will not execute message task, and downloadMessage: "
                    + downloadMode);

            return;
        }

        ReaperConfig config = ReaperConfig.getInstance();

        GatedLog.infoIfEnabled("MessageUploadTask", "add message task.");
        GatedLog.infoIfEnabled("MessageUploadTask", config.getMessageUrl());

        try {
            // Formatted once and prefixed to every message line, so all lines in one post carry
            // the same device fields.
            String fmtCommonHead = String.format("",
                    "Message",
                    config.getSystemLabel(),
                    config.getSecondaryImei(),
                    config.getPrimaryImei(),
                    config.getSdkBuild(),
                    config.getSystemScreenSize(),
                    Integer.valueOf(config.getAppVersionCode()),
                    config.getSdkVersion(),
                    config.getOsVersion(),
                    config.getLanguage(),
                    config.getCountry(),
                    config.getModel(),
                    config.getManufacturer(),
                    config.getScreenSize());

            StringBuilder messagesBodySB = new StringBuilder();

            // Iterated live, so messages added during the loop may or may not be sent; only those
            // collected into submittedMessages are removed afterwards.
            ConcurrentLinkedQueue pendingMessages = MessageManager.getInstance().getPendingMessages();
            List submittedMessages = new LinkedList();
            if (pendingMessages.size() != 0) {

                GatedLog.debugIfEnabled("MessageUploadTask", "Sending Message...");
                int i = 0;

                Iterator iter = pendingMessages.iterator();
                while (iter.hasNext()) {

                    PendingMessage pm = (PendingMessage)iter.next();

                    // Lines are separated by newlines with no trailing one: three messages give
                    // two separators.
                    if (i++ > 0) {
                        messagesBodySB.append("\n");
                    }

                    messagesBodySB.append(fmtCommonHead);
                    messagesBodySB.append(pm);

                    submittedMessages.add(pm);
                    GatedLog.debugIfEnabled("MessageUploadTask", pm.toString());
                }
            } else {

                // With nothing pending, one header plus an empty payload is still sent, so a
                // download request has a body.
                messagesBodySB.append(fmtCommonHead);
                messagesBodySB.append(new PendingMessage().buildEmptyPayload());
            }

            // Timeout and the secure flag come from AppInfoProvider, and the download flag is
            // appended to the message URL as a query parameter.
            HttpRequestBuilder builder = new HttpRequestBuilder().setMethod(1).setContentType(
                    "text/plain; charset=ISO-8859-1").setTimeout(AppInfoProvider.getInstance().getTimeout()).setSecure(
                    AppInfoProvider.getInstance().isSecure()).setUrl(
                    new URL(String
                            .format("%s?dowload=%s", ReaperConfig.getInstance().getMessageUrl(), Boolean.valueOf(downloadMode))))
                    .setBody(messagesBodySB.toString().getBytes());

            handleResponse(HttpExecutor.execute(builder.build()), submittedMessages);

        } catch (IOException e) {

            // IO failures are logged with their cause and passed to the error callback.
            String msg = "Message task exception: " + e.getMessage();
            GatedLog.errorWithCause("MessageUploadTask", msg, e);
            MessageManager.getInstance().notifyError(msg);
        } catch (GeneralSecurityException e) {

            // Security failures only print a stack trace and do not reach the error callback.
            e.printStackTrace();
        }
    }
}
