/*
 * One outgoing message with an integer id, head and body, kept in preferences and sent by
 * MessageUploadTask. toString gives the form written after the common header, and
 * buildEmptyPayload gives the placeholder sent when nothing is pending.
 */
package com.lenovo.lps.reaper.sdk.message;

import java.util.Random;

public final class PendingMessage {

    private Random random = new Random();

    private String body;

    private String head;

    private int messageId;

    public PendingMessage() {

    }

    /**
     * A null or empty head or body leaves the defaults: id 0 and null fields.
     */
    public PendingMessage(int messageId, String head, String body) {

        if (isInvalid(head, body)) {

            return;
        }

        this.messageId = messageId;
        this.head = head;
        this.body = body;
    }

    private boolean isInvalid(String head, String body) {

        return head == null || body == null || head.length() <= 0 || body.length() <= 0;
    }

    public int getMessageId() {

        return this.messageId;
    }

    public String buildEmptyPayload() {

        return String.format("", Integer.valueOf(0), "", "");
    }

    @Override
    public String toString() {

        return String.format("", Integer.valueOf(this.messageId), this.head, this.body);
    }
}
