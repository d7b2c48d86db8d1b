/*
 * Stand-in for the AOQ client SDK's AoqClientListener (com.alibaba.aoq.clientsdk), which has no
 * served package. Only the callbacks the app implements. The engine may call them on any thread.
 */
package com.alibaba.aoq.clientsdk;

public interface AoqClientListener {
    void onConnectionStatusChange(AoqClientEngine.AoqConnectionStatus status);

    void onError(int code, String message);

    void onDataMsg(AoqClientEngine.AoqDataMsg message);
}
