/*
 * Stand-in for the Aliyun mobile push SDK's CPushMessage (com.alibaba.sdk.android.push.notification),
 * which has no served package: a data (non-notification) push as MessageReceiver hands it over.
 */
package com.alibaba.sdk.android.push.notification;

public final class CPushMessage {
    private final String messageId;
    private final String title;
    private final String content;

    public CPushMessage(String messageId, String title, String content) {
        this.messageId = messageId;
        this.title = title;
        this.content = content;
    }

    public String getMessageId() { return messageId; }

    public String getTitle() { return title; }

    public String getContent() { return content; }
}
