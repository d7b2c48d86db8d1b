/*
 * Opens a validated live caption link in a WebView and keeps it confined there. Both open and
 * onCreate run the link through TrialLiveLink.watchUrl. The client then blocks navigation and
 * subresource loads that are not https on the same host and default port, and cancels on any TLS
 * error. Lifecycle callbacks are passed on to the WebView.
 */
package com.shop.fasttranslate;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.util.Collections;

/**
 * Shows a live caption page in a WebView that stays on that link's origin.
 */
public final class TrialLiveViewerActivity extends Activity {
    private WebView browser;

    /**
     * Opens only a link that TrialLiveLink accepts as a watch URL; anything else is ignored.
     */
    static void open(Context context, String link) {
        String watch = TrialLiveLink.watchUrl(link);
        if (watch == null) return;
        Intent intent = new Intent(context, TrialLiveViewerActivity.class).setData(Uri.parse(watch));
        // Starting an activity from a context that is not an activity needs a new task.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
        }
    }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Checked again because the activity can be started by an intent that never went through
        // open.
        String watch = TrialLiveLink.watchUrl(getIntent().getDataString());
        if (watch == null) {
            finish();
            return;
        }
        String host = Uri.parse(watch).getHost();
        browser = new WebView(this);
        TrialWebContent.configure(browser);
        browser.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true stops the WebView from navigating, so only same-origin links
                // load.
                return !sameOrigin(request.getUrl(), host);
            }

            @Override public WebResourceResponse shouldInterceptRequest(WebView view,
                    WebResourceRequest request) {
                // A null return lets WebView load it; every other origin gets an empty 403.
                return sameOrigin(request.getUrl(), host) ? null : new WebResourceResponse(
                        "text/plain", "UTF-8", 403, "Forbidden",
                        Collections.singletonMap("Cache-Control", "no-store"),
                        new ByteArrayInputStream(new byte[0]));
            }

            @Override public void onReceivedSslError(WebView view, SslErrorHandler handler,
                    SslError error) {
                // Cancelling refuses the page instead of proceeding past a certificate problem.
                handler.cancel();
            }
        });
        setContentView(browser);
        browser.loadUrl(watch);
    }

    private static boolean sameOrigin(Uri uri, String host) {
        return uri != null && "https".equals(uri.getScheme()) && host.equals(uri.getHost())
                && uri.getUserInfo() == null && (uri.getPort() == -1 || uri.getPort() == 443);
    }

    @Override protected void onResume() {
        super.onResume();
        if (browser != null) browser.onResume();
    }

    @Override protected void onPause() {
        // Pausing lets the WebView pause processing such as animations while the activity is
        // hidden.
        if (browser != null) browser.onPause();
        super.onPause();
    }

    @Override protected void onDestroy() {
        // Releases the WebView's resources; the null check covers an activity that finished before
        // the WebView was created.
        if (browser != null) browser.destroy();
        super.onDestroy();
    }
}
