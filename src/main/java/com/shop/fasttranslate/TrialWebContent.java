/*
 * Confines a WebView to the bundled trial client. Only the client page may load in the main frame,
 * and requests under the client path are answered from the app's assets rather than the network.
 * configure sets the WebView options, and shouldInterceptRequest serves those assets. It lets
 * through API calls not aimed at script, document or iframe, plus map tile images, and answers
 * everything else with an empty 403. Static helpers push visibility and sync events into the page
 * as DOM CustomEvents.
 */
package com.shop.fasttranslate;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Restricts the embedded trial UI's navigation and serves its bundled assets. */
class TrialWebContent extends WebViewClient {
  private static final String CLIENT_PATH = "/social/client/";

  private final Activity host;

  TrialWebContent(Activity host) {
    this.host = host;
  }

  static void configure(WebView view) {
    WebSettings settings = view.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    settings.setJavaScriptCanOpenWindowsAutomatically(false);
    settings.setSupportMultipleWindows(false);
    settings.setGeolocationEnabled(true);
    settings.setMediaPlaybackRequiresUserGesture(false);
    settings.setUserAgentString(settings.getUserAgentString()
        + " WaneTranslate-Social/0.5.179"
        + " (+https://translator.example/)");
  }

  /**
   * Requires an exact scheme and host, no user info, and the default port or 443; e.g. an explicit
   * :8443 fails.
   */
  static boolean sameHost(Uri uri) {
    return uri != null && "https".equals(uri.getScheme())
        && "translator.example".equals(uri.getHost()) && uri.getUserInfo() == null
        && (uri.getPort() == -1 || uri.getPort() == 443);
  }

  /**
   * Compares the encoded path only, so a query string or fragment does not stop a match.
   */
  static boolean pageUri(Uri uri) {
    return sameHost(uri) && ("/social/client/index.html".equals(uri.getEncodedPath())
        || CLIENT_PATH.equals(uri.getEncodedPath()));
  }

  static void chatVisibility(WebView view, boolean visible) {
    // The boolean is concatenated in as a bare true or false literal, which becomes the event's
    // detail.
    String event = "window.dispatchEvent(new CustomEvent('wane:scene-visibility',"
        + "{detail:" + visible + "}))";
    view.evaluateJavascript(event, null);
  }


  static void chatSync(WebView view) {
    view.evaluateJavascript("window.dispatchEvent(new CustomEvent('wane:chat-sync'))", null);
  }

  static boolean isMapAttribution(Uri uri) {
    if (uri == null || uri.getUserInfo() != null || !"https".equals(uri.getScheme())
        || (uri.getPort() != -1 && uri.getPort() != 443)) return false;
    if ("www.openstreetmap.org".equals(uri.getHost()) && "/copyright".equals(uri.getEncodedPath()))
      return true;
    String path = uri.getEncodedPath();
    return ("openfreemap.org".equals(uri.getHost()) || "openmaptiles.org".equals(uri.getHost()))
        && (path == null || path.isEmpty() || "/".equals(path));
  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
    Uri uri = request.getUrl();
    // A user tap on an attribution link opens it in an outside app and keeps the WebView where it
    // is. Otherwise returning true cancels the navigation, so only main-frame loads of the client
    // page proceed and any subframe navigation is refused.
    if (request.isForMainFrame() && request.hasGesture() && isMapAttribution(uri)) {
      try { host.startActivity(new Intent(Intent.ACTION_VIEW, uri)); }
      catch (ActivityNotFoundException ignored) {}
      return true;
    }
    return !(request.isForMainFrame() && pageUri(request.getUrl()));
  }

  @SuppressWarnings("deprecation")
  @Override
  public boolean shouldOverrideUrlLoading(WebView view, String url) {
    // This older callback has no frame or gesture information, so only the page check applies.
    return !pageUri(Uri.parse(url));
  }

  @Override
  public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
    Uri uri = request.getUrl();
    String path = uri.getEncodedPath();
    if (request.isForMainFrame()) Log.i("WanETrial", "Page request: trusted host="
        + sameHost(uri) + " embedded page=" + pageUri(uri));
    if (sameHost(uri) && path != null && path.startsWith(CLIENT_PATH)) {
      String name = path.substring(CLIENT_PATH.length());
      // The bare client directory maps to index.html.
      if (name.isEmpty()) name = "index.html";
      // Allows only letters, digits, _ . / and -, with no .. or //; e.g. js/app.js passes, while
      // ../x and a%20b are refused.
      if (!name.matches("[a-zA-Z0-9_./-]+") || name.contains("..") || name.contains("//"))
        return blocked();
      // Takes the text after the last dot; lastIndexOf returns -1 for a name with no dot, so the
      // whole name becomes the extension.
      String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
      String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
      if (extension.equals("js")) mime = "text/javascript";
      if (extension.equals("css")) mime = "text/css";
      if (extension.equals("svg")) mime = "image/svg+xml";
      if (extension.equals("geojson") || extension.equals("json"))
        mime = "application/json";
      try {
        // Only GET is served, and HTML only as the top-level page, never inside a frame or as a
        // subresource.
        if (!"GET".equals(request.getMethod())
            || (extension.equals("html") && !request.isForMainFrame())) return blocked();
        // The open stream is handed to the response; a missing asset throws IOException and
        // becomes a 403.
        InputStream stream = host.getAssets().open("client/" + name);
        Map<String, String> headers = new HashMap<>();
        headers.put("Cache-Control", "no-store");
        headers.put("X-Content-Type-Options", "nosniff");
        if (extension.equals("html"))
          headers.put("Content-Security-Policy", "default-src 'self'; script-src 'self'; "
              + "style-src 'self' 'unsafe-inline'; img-src 'self' blob: data: "
              + "https://tile.openstreetmap.org https://*.tile.openstreetmap.org; "
              + "connect-src 'self' https://tile.openstreetmap.org "
              + "https://*.tile.openstreetmap.org; media-src 'self' blob: data:; "
              + "object-src 'none'; frame-src 'none'; "
              + "base-uri 'none'; form-action 'self'");
        return new WebResourceResponse(mime == null ? "application/octet-stream" : mime,
            "UTF-8", 200, "OK", headers, stream);
      } catch (IOException missing) {
        Log.w("WanETrial", "Embedded asset unavailable: " + name);
        return blocked();
      }
    }
    // Any remaining main-frame request is outside the client, so it is refused.
    if (request.isForMainFrame()) return blocked();
    if (sameHost(uri) && path != null && path.startsWith("/social/api/")) {
      // Returning null lets the WebView fetch from the network. A request with no Sec-Fetch-Dest
      // header gets a null destination and is allowed.
      String destination = request.getRequestHeaders().get("Sec-Fetch-Dest");
      return "script".equals(destination) || "document".equals(destination)
          || "iframe".equals(destination) ? blocked() : null;
    }
    // Only tile images of the form /zoom/x/y.png, e.g. /3/4/2.png, reach the tile host.
    if ("https".equals(uri.getScheme()) && "tile.openstreetmap.org".equals(uri.getHost())
        && path != null && path.matches("/[0-9]+/[0-9]+/[0-9]+\\.png")) return null;
    return blocked();
  }

  @Override
  public void onReceivedHttpError(WebView view, WebResourceRequest request,
      WebResourceResponse response) {
    if (request.isForMainFrame()) Log.w("WanETrial", "Page response " + response.getStatusCode());
  }

  @Override
  public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
    Log.w("WanETrial", "Resource error " + error.getErrorCode() + " on "
        + (sameHost(request.getUrl()) ? "trial" : "map"));
  }

  @Override
  public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
    Log.w("WanETrial", "TLS rejected by system: " + error.getPrimaryError());
    // Cancelling refuses the load instead of proceeding past the certificate error.
    handler.cancel();
  }

  /**
   * Each call builds a new empty stream, since a response's stream is read once.
   */
  private WebResourceResponse blocked() {
    return new WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden",
        Collections.singletonMap("Cache-Control", "no-store"),
        new ByteArrayInputStream(new byte[0]));
  }
}
