/*
 * Stand-in for the Aliyun mobile push SDK's CommonCallback (com.alibaba.sdk.android.push), which
 * has no served package.
 */
package com.alibaba.sdk.android.push;

public interface CommonCallback {
    void onSuccess(String response);

    void onFailed(String errorCode, String errorMessage);
}
