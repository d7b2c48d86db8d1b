/*
 * Stand-in for the Aliyun mobile push SDK's PushInitConfig (com.alibaba.sdk.android.push.noonesdk),
 * which has no served package: the application and credentials PushServiceFactory.init starts with.
 */
package com.alibaba.sdk.android.push.noonesdk;

import android.app.Application;

public final class PushInitConfig {
    final Application application;
    final String appKey;
    final String appSecret;

    private PushInitConfig(Builder builder) {
        application = builder.application;
        appKey = builder.appKey;
        appSecret = builder.appSecret;
    }

    public static final class Builder {
        private Application application;
        private String appKey;
        private String appSecret;

        public Builder application(Application value) { application = value; return this; }

        public Builder appKey(String value) { appKey = value; return this; }

        public Builder appSecret(String value) { appSecret = value; return this; }

        public PushInitConfig build() { return new PushInitConfig(this); }
    }
}
