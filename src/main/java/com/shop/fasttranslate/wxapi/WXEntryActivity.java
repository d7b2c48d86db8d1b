/*
 * Passes the launching intent to WechatLoginFlow.handleCallback, then finishes the activity even
 * if that call throws.
 */
package com.shop.fasttranslate.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.shop.fasttranslate.WechatLoginFlow;

public final class WXEntryActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        try {
            WechatLoginFlow.handleCallback(getIntent());
        } finally {
            finish();
        }
    }
}
