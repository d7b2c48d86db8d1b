/*
 * Stand-in for the Aliyun mobile push SDK's PushServiceFactory (com.alibaba.sdk.android.push.noonesdk),
 * which has no served package. init makes the process-wide CloudPushService from the config.
 */
package com.alibaba.sdk.android.push.noonesdk;

import com.alibaba.sdk.android.push.CloudPushService;

public final class PushServiceFactory {
    private static volatile CloudPushService service;

    private PushServiceFactory() {}

    public static void init(PushInitConfig config) {
        service = new CloudPushService(config.application, config.appKey, config.appSecret);
    }

    /** Null until init has run. */
    public static CloudPushService getCloudPushService() {
        return service;
    }
}
