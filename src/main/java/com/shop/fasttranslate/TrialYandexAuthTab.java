/*
 * Opens a login authorization page in a browser Auth Tab and checks authorization intents handed
 * in from outside. authorizationUri unwraps a chooser intent and accepts only an https VIEW intent
 * whose URL passes SocialLoginClient.validYandexUrl with the URL's own state parameter. launch
 * picks a browser through browserPackage and starts it for a result under REQUEST, asking it to
 * return through the wantranslate scheme.
 */
package com.shop.fasttranslate;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;

final class TrialYandexAuthTab {
  static final int REQUEST = 5737;
  private static final String TABS_SERVICE =
      "android.support.customtabs.action.CustomTabsService";
  private static final String AUTH_TAB_CATEGORY =
      "androidx.browser.auth.category.AuthTab";
  private static final String LAUNCH_AUTH_TAB =
      "androidx.browser.auth.extra.LAUNCH_AUTH_TAB";
  private static final String TABS_SESSION =
      "android.support.customtabs.extra.SESSION";
  private static final String REDIRECT_SCHEME =
      "androidx.browser.auth.extra.REDIRECT_SCHEME";
  private static final String CHROME = "com.android.chrome";

  private TrialYandexAuthTab() {}

  static Uri authorizationUri(Intent intent) {
    if (intent == null) return null;
    if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
      Parcelable parcelable = intent.getParcelableExtra(Intent.EXTRA_INTENT);
      intent = parcelable instanceof Intent ? (Intent) parcelable : null;
    }
    if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) return null;
    Uri uri = intent.getData();
    if (uri == null || !"https".equals(uri.getScheme())) return null;
    return SocialLoginClient.validYandexUrl(uri.toString(), uri.getQueryParameter("state"))
        ? uri : null;
  }

  /** Return the default browser if it supports Auth Tab, otherwise Chrome if it does, else null. */
  static String browserPackage(Activity host) {
    // The probe URL is used only to resolve which app handles browsing by default; it is never
    // opened.
    PackageManager packageManager = host.getPackageManager();
    Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.invalid/"));
    web.addCategory(Intent.CATEGORY_BROWSABLE);
    ResolveInfo defaultBrowser = packageManager.resolveActivity(web, PackageManager.MATCH_DEFAULT_ONLY);
    String defaultPackage = defaultBrowser == null || defaultBrowser.activityInfo == null
        ? null : defaultBrowser.activityInfo.packageName;
    boolean chrome = false;
    // GET_RESOLVED_FILTER fills in each service's filter, which the Auth Tab category check needs.
    for (ResolveInfo service : packageManager.queryIntentServices(
        new Intent(TABS_SERVICE), PackageManager.GET_RESOLVED_FILTER)) {
      if (service.serviceInfo == null || service.filter == null
          || !service.filter.hasCategory(AUTH_TAB_CATEGORY)) continue;
      String candidate = service.serviceInfo.packageName;
      // Honour the phone's browser preference when it too supports the API.
      if (candidate.equals(defaultPackage)) return candidate;
      // The fixed fallback package is remembered but returned only after no default-browser match
      // is found.
      chrome |= CHROME.equals(candidate);
    }
    return chrome ? CHROME : null;
  }

  static void launch(Activity host, Uri authorization) {
    String packageName = browserPackage(host);
    // Throws the same exception type startActivity raises, so callers can handle both cases with a
    // single catch.
    if (packageName == null) throw new ActivityNotFoundException("No browser with Auth Tab");
    Intent intent = new Intent(Intent.ACTION_VIEW, authorization).setPackage(packageName);
    intent.putExtra(LAUNCH_AUTH_TAB, true);
    intent.putExtra(REDIRECT_SCHEME, "wantranslate");
    Bundle options = new Bundle();
    // A null binder under the session key is the Custom Tabs way to ask for a tab without a bound
    // session.
    options.putBinder(TABS_SESSION, null);
    intent.putExtras(options);
    host.startActivityForResult(intent, REQUEST);
  }
}
