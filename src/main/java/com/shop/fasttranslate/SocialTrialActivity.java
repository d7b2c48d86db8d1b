/*
 * Hosts the social web client inside a WebView and acts as its native side. onCreate builds the
 * entry URL from the launching intent and any deep link, Site and Chrome gate page loads,
 * picked-photo requests, file choosers and geolocation, and the WanTrial Bridge lets the page ask
 * for uploads, photos, location, push, card saving, voice holds and external links. Most bridge
 * calls hop to the UI thread through runWeb and are dropped unless usable() holds, which ties each
 * action to a trusted page and the owner namespace captured at creation. The page-supplied session
 * token is the shared key: long-running requests record the session they started under and discard
 * their result if setSession has changed it since. Results reach the page as window CustomEvents
 * built by event(), and onDestroy cancels or answers pending requests before destroying the
 * WebView.
 */
package com.shop.fasttranslate;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONObject;

public final class SocialTrialActivity extends Activity {
    /**
     * Lowercase UUID-shaped pattern: eight hex digits, three groups of four, then twelve,
     * separated by dashes. The page's transfer and request ids and the server's completed file id
     * must all match it.
     */
    private static final String UPLOAD_ID = "[0-9a-f]{8}(?:-[0-9a-f]{4}){3}-[0-9a-f]{12}";
    /**
     * Encoded path prefix that Site.shouldInterceptRequest routes to pickedPhoto; it equals the
     * path of ENTRY plus "_picked-photo/", so the URLs photoEvent builds land here.
     */
    private static final String PICKED_PHOTO_PATH = "/social/client/_picked-photo/";
    /**
     * Request codes shared by requestPermissions and startActivityForResult;
     * onRequestPermissionsResult and onActivityResult dispatch on them, so each must stay distinct
     * from the others, including the literal 31 checked in onRequestPermissionsResult.
     */
    private static final int OPEN = 41, SAVE = 42, CARD_ALBUM = 43, CARD_SCAN = 44;
    private static final int GIFT_WATCH = 45, CLOUD_PUSH = 46, NEARBY_LOCATION = 47, PROFILE_AVATAR = 48;
    private static final int PUSH_SETTINGS = 49;
    private static final int PICK_SOCIAL_PHOTO = 50;
    private static final int LOCATION = 32, NOTIFY = 33;
    /**
     * One client for all private uploads: redirects are not followed, and connect, read and write
     * timeouts are 12, 35 and 45 seconds.
     */
    private static final OkHttpClient OSS_HTTP = new OkHttpClient.Builder()
            .followRedirects(false).followSslRedirects(false)
            .connectTimeout(12, TimeUnit.SECONDS).readTimeout(35, TimeUnit.SECONDS)
            .writeTimeout(45, TimeUnit.SECONDS).build();
    /**
     * Base URL of the web client; index.html under it is the entry page, and picked-photo URLs are
     * built from it.
     */
    static final String ENTRY = "https://translator.example/social/client/";
    private WebView browser;
    /**
     * A deep link that arrived through onNewIntent before the page finished loading;
     * onPageFinished dispatches it as wane:link and clears it.
     */
    private JSONObject pendingLink;
    /**
     * Kept as one instance so setVisibleChatSync receives the same Runnable when registering and
     * when unregistering it.
     */
    private final Runnable chatSync = this::syncChat;
    /**
     * Finishes the activity once the owner preference points to an owner other than the one
     * captured in onCreate, so the page never keeps running under another account's namespace.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener ownerChanged =
            (preferences, key) -> {
                if (this.nativeOwner != null && !this.nativeOwner.equals(NativeSocialMap.currentOwner(this))) {
                    finish();
                }
            };
    /**
     * trusted and finishedPage follow the current page load, foreground follows onResume and
     * onPause, and sharing with resumeLiveAfterShare carries a live session across the share
     * chooser.
     */
    private boolean trusted, finishedPage, foreground, keyboardVisible, sharing, resumeLiveAfterShare;
    /**
     * Last chat visibility sent to the page; null means nothing has been sent for this page load,
     * which forces the next updateChatSurface to send.
     */
    private Boolean chatSurfaceVisible;
    /**
     * Token last set by the page through setSession; empty means no session. Volatile because
     * upload workers and the isCurrent check read it off the UI thread.
     */
    volatile String session = "";
    /**
     * Pending WebView file-chooser callback; it is answered with null when replaced or on destroy,
     * so the page's chooser does not stay open.
     */
    private ValueCallback<Uri[]> picker;
    private final ExecutorService photoIo = Executors.newSingleThreadExecutor();
    private PhotoSelection photoSelection;
    /**
     * Photo currently served to the page; volatile because pickedPhoto runs on the WebView's
     * request thread while the UI thread replaces or clears it.
     */
    private volatile PhotoLease photoLease;
    private final Runnable expirePhotoLease = this::clearPhotoLease;
    /**
     * Geolocation prompt waiting for the LOCATION permission result, kept with the origin it was
     * asked for in locationOrigin.
     */
    private GeolocationPermissions.Callback location;
    /**
     * coarseId is the page's pending coarse-location request id; scannerSession,
     * permissionSession, pushSettingsSession and profileAvatarSession record the session a system
     * screen or dialog was opened under, so its result can be dropped if the session changed
     * meanwhile.
     */
    private String nativeOwner, locationOrigin, coarseId, scannerSession, permissionSession;
    private String pushSettingsSession;
    private String profileAvatarSession;
    private TrialAvatarCrop profileAvatarCrop;
    /**
     * Incremented by each push request, session change and pushDisable; a checkConfigured callback
     * whose captured generation no longer matches is ignored.
     */
    private int pushConfigGeneration;
    private TrialVoice voice;
    private String liveShareUrl;
    /**
     * savePayload holds the base64 file waiting for the SAVE document picker; pendingCard and
     * cardSession hold a card image and the session that asked for it until it is written.
     */
    private String savePayload, pendingCard, cardSession;
    /**
     * Set only in onDestroy and read on the io thread through the cancel check passed to
     * TrialCardGallery.write, hence volatile.
     */
    private volatile boolean cardOwnerClosed;
    /**
     * io runs card writes, file saves and gift source lookups one at a time; ossIo runs at most
     * two uploads at once, matching the two-upload cap in startPrivateUpload.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final ExecutorService ossIo = Executors.newFixedThreadPool(2);
    /**
     * Running uploads keyed by the page's transfer id; concurrent because ossIo workers remove
     * their own entries while the UI thread adds and cancels them.
     */
    private final Map<String, PrivateOssUpload> privateUploads =
            new ConcurrentHashMap<>();
    private TrialCoarseLocation coarseLocation;
    /**
     * coarseMayAsk says whether the current request may show the permission dialog; askingCoarse
     * is true while that dialog is up, so onPause does not cancel the request the dialog itself
     * paused.
     */
    private boolean coarseMayAsk, askingCoarse;
    private TrialInlineAccount inlineAccount;
    /**
     * True only when opened by MainActivity and the stored account maps to the current owner
     * namespace; it gates inlineAccount and openNativeAccountDetails.
     */
    private boolean nativeDetailsAvailable;
    /**
     * Bottom navigation bar height in dp, passed to the page as the --trial-nav-bottom CSS
     * variable rather than applied as padding.
     */
    private int navigationInset;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // An app link naming a live stream opens the viewer instead, and this activity finishes
        // without building any UI.
        if (handleLiveLink(getIntent())) {
            finish();
            return;
        }
        // The owner is captured once; usable(), ownsUpload and pickedPhoto compare against it, and
        // ownerChanged finishes the activity when the stored owner drifts.
        nativeOwner = NativeSocialMap.currentOwner(this);
        NativeSocialMap.ownerPrefs(this).registerOnSharedPreferenceChangeListener(ownerChanged);
        FrameLayout root = new FrameLayout(this);
        // When opened for a result by MainActivity the window gets a translucent black backdrop
        // and account details may be shown natively; otherwise the background is opaque grey.
        boolean mapEntry = isFromMain();
        if (mapEntry) {
            // Any failure loading the account leaves native details off instead of stopping the
            // screen.
            try {
                SocialAccountState account = SocialAccountState.load(this);
                nativeDetailsAvailable = account != null
                        && nativeOwner.equals(NativeSocialMap.ownerNamespace(account.id));
            } catch (Exception ignored) {
                nativeDetailsAvailable = false;
            }
        }
        if (nativeDetailsAvailable) inlineAccount = new TrialInlineAccount(this, nativeOwner);
        root.setBackgroundColor(mapEntry ? 0x47000000 : 0xFFB8B8B8);
        FullscreenWindowPolicy.apply(getWindow(), true);
        // On API 30 and later the keyboard is read from the IME inset. Padding covers system bars
        // and cutout on the sides and top, and the bottom padding is the keyboard height while it
        // is shown, else zero; the navigation bar height goes to the page through
        // updateNavigationInset and is zero while typing.
        if (Build.VERSION.SDK_INT >= 30) root.setOnApplyWindowInsetsListener((view, insets) -> {
            int mask = WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout();
            Insets systemInsets = insets.getInsets(mask);
            keyboardChanged(insets.isVisible(WindowInsets.Type.ime()));
            int imeBottom = keyboardVisible
                    ? insets.getInsets(WindowInsets.Type.ime()).bottom : 0;
            updateNavigationInset(keyboardVisible ? 0 : systemInsets.bottom);
            view.setPadding(systemInsets.left, systemInsets.top, systemInsets.right, imeBottom);
            return WindowInsets.CONSUMED;
        });
        else {
            root.setOnApplyWindowInsetsListener((view, insets) -> {
                updateNavigationInset(keyboardVisible ? 0 : insets.getStableInsetBottom());
                view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                        insets.getSystemWindowInsetRight(), Math.max(0, insets.getSystemWindowInsetBottom()
                                - insets.getStableInsetBottom()));
                return insets.consumeSystemWindowInsets();
            });
            ViewTreeObserver observer = root.getViewTreeObserver();
            // Older releases give no IME visibility, so the keyboard counts as shown when the root
            // view reaches more than 110 dp below the visible frame; at density 2.75 the threshold
            // is round(302.5) = 303 px.
            observer.addOnGlobalLayoutListener(() -> {
                Rect visible = new Rect();
                root.getWindowVisibleDisplayFrame(visible);
                int threshold = Math.round(110 * getResources().getDisplayMetrics().density);
                keyboardChanged(root.getRootView().getHeight() - visible.bottom > threshold);
            });
        }
        // The WebView is transparent so the root background shows through, and the voice overlay
        // sits above it at full size.
        browser = new WebView(this);
        browser.setBackgroundColor(0);
        root.addView(browser, new FrameLayout.LayoutParams(-1, -1));
        voice = new TrialVoice(this);
        root.addView(voice, new FrameLayout.LayoutParams(-1, -1));
        setContentView(root);
        // Clients and the WanTrial bridge are installed before the first loadUrl, so the entry
        // page sees them from its first script.
        TrialWebContent.configure(browser);
        browser.setWebViewClient(new Site());
        browser.setWebChromeClient(new Chrome());
        browser.addJavascriptInterface(new Bridge(), "WanTrial");
        JSONObject link = readLink(getIntent());
        // The entry URL always carries surface=panel and the UI language, then a section, e.g.
        // index.html?surface=panel&ui=ru&section=messages when no valid section was requested.
        Uri.Builder entry = Uri.parse(ENTRY + "index.html").buildUpon()
                .appendQueryParameter("surface", "panel")
                .appendQueryParameter("ui", NativeSocialMap.uiLanguage(this));
        String requestedSection = getIntent().getStringExtra("social.section");
        // A live share URL is taken only from a MainActivity launch; if watchUrl accepts it, the
        // live-share section opens with that URL instead of the requested section.
        liveShareUrl = mapEntry ? TrialLiveLink.watchUrl(
                getIntent().getStringExtra("social.live.share")) : null;
        if (liveShareUrl != null) {
            entry.appendQueryParameter("section", "live-share")
                    .appendQueryParameter("liveUrl", liveShareUrl);
        } else entry.appendQueryParameter(
                "section", NativeSocialMap.validSection(requestedSection)
                        ? requestedSection : "messages");
        String profileOwner = getIntent().getStringExtra("social.user");
        // A profile owner is forwarded only if it is 1 to 128 letters, digits, underscores or
        // dashes.
        if (profileOwner != null && profileOwner.matches("[a-zA-Z0-9_-]{1,128}")) {
            entry.appendQueryParameter("user", profileOwner);
        }
        // Deep-link fields from readLink become query parameters, while a peer becomes the
        // fragment chat/<peer> so the page opens that conversation.
        for (String name : new String[]{"invite", "live", "card", "gift"}) {
            if (!link.optString(name).isEmpty()) entry.appendQueryParameter(name,
                    link.optString(name));
        }
        if (!link.optString("peer").isEmpty())
            entry.fragment("chat/" + link.optString("peer"));
        browser.loadUrl(entry.build().toString());
    }

    /**
     * getCallingActivity is non-null only for a launch through startActivityForResult, so this is
     * true only when this package's MainActivity asked for a result.
     */
    private boolean isFromMain() {
        ComponentName caller = getCallingActivity();
        return caller != null && getPackageName().equals(caller.getPackageName())
                && MainActivity.class.getName().equals(caller.getClassName());
    }

    /**
     * Returns true, after opening the viewer, when the intent is a VIEW whose data
     * TrialLiveLink.fromAppLink turns into a live link.
     */
    private boolean handleLiveLink(Intent intent) {
        String live = intent != null && Intent.ACTION_VIEW.equals(intent.getAction())
                ? TrialLiveLink.fromAppLink(intent.getDataString()) : null;
        if (live == null) return false;
        TrialLiveViewerActivity.open(this, live);
        return true;
    }

    /**
     * Collects deep-link fields into a JSON object, empty when the intent has no data or the link
     * is not recognised. A link with a card query parameter yields only the id from
     * TrialCardCode.cardId, or nothing if that returns null.
     */
    private static JSONObject readLink(Intent intent) {
        JSONObject result = new JSONObject();
        final Uri link;
        if (intent == null || intent.getData() == null) return result;
        link = intent.getData();
        if (link.isHierarchical() && link.getQueryParameter("card") != null) {
            String card = TrialCardCode.cardId(link.toString(), true);
            if (card != null) try { result.put("card", card); } catch (JSONException ignored) { }
            return result;
        }
        boolean official = TrialWebContent.sameHost(link) && "/social/open".equals(link.getPath());
        boolean wane = "wanesocial".equals(link.getScheme()) && "open".equals(link.getHost());
        if (!official && !wane) return result;
        for (String name : new String[]{"invite", "peer", "live", "gift"}) {
            String value = link.getQueryParameter(name);
            if (value != null && value.matches("[A-Za-z0-9_.-]{1,160}")) {
                try { result.put(name, value); } catch (JSONException ignored) { }
            }
        }
        return result;
    }

    /**
     * A live link is handled as in onCreate, but the activity stays open since it already shows
     * the page.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (handleLiveLink(intent)) return;
        setIntent(intent);
        // An intent with neither data nor a section reloads the messages section. Otherwise a
        // recognised link is sent now if the page has finished loading, or held in pendingLink
        // until it does; an unrecognised link changes nothing.
        if (intent.getData() == null && intent.getStringExtra("social.section") == null) {
            browser.loadUrl(ENTRY + "index.html?surface=panel&section=messages&ui="
                    + NativeSocialMap.uiLanguage(this));
            return;
        }
        JSONObject link = readLink(intent);
        if (link.length() == 0) return;
        if (finishedPage) event("wane:link", link); else pendingLink = link;
    }

    /**
     * Central gate for talking to the page: the activity is alive, the owner namespace is
     * unchanged, the last load started on a page URI, and the current URL still passes
     * TrialWebContent.pageUri. A null URL is parsed as an empty string.
     */
    boolean usable() {
        return !isDestroyed() && !isFinishing() && nativeOwner.equals(NativeSocialMap.currentOwner(this))
                && trusted && browser != null
                && TrialWebContent.pageUri(Uri.parse(browser.getUrl() == null ? "" : browser.getUrl()));
    }

    /**
     * Strings are quoted as JSON string literals; other values go through String.valueOf, which
     * for a JSONObject or Boolean yields JSON, e.g. event("wane:notifications", true) runs
     * window.dispatchEvent(new CustomEvent("wane:notifications",{detail:true})). Nothing is sent
     * when usable() is false.
     */
    void event(String type, Object detail) {
        if (!usable()) return;
        String serialized = detail instanceof String ? JSONObject.quote((String) detail)
                : String.valueOf(detail);
        browser.evaluateJavascript("window.dispatchEvent(new CustomEvent(" + JSONObject.quote(type) +
                ",{detail:" + serialized + "}))", null);
    }

    void fail(String message) { if (usable()) event("wane:error", message); }
    /**
     * Bridge calls arrive off the UI thread; this moves them onto it and drops them unless the
     * page is usable and the activity is in the foreground when they run.
     */
    private void runWeb(Runnable action) {
        runOnUiThread(() -> { if (usable() && foreground) action.run(); });
    }

    /**
     * Only a real change reaches the page, since the inset and layout listeners fire repeatedly.
     */
    private void keyboardChanged(boolean visible) {
        if (keyboardVisible == visible) return;
        keyboardVisible = visible;
        applyKeyboardLayout();
    }

    /**
     * Sets data-keyboard on the root element and --trial-nav-bottom to 0 while typing, else to the
     * nav inset in px. Skipped before the page finishes; onPageFinished calls it again, so the
     * latest state still arrives.
     */
    private void applyKeyboardLayout() {
        if (!finishedPage || !usable()) return;
        browser.evaluateJavascript(
                "document.documentElement.dataset.keyboard='" + keyboardVisible + "';" +
                "document.documentElement.style.setProperty('--trial-nav-bottom','" +
                (keyboardVisible ? 0 : navigationInset) + "px')", null);
    }

    /**
     * Converts pixels to dp before comparing, e.g. 126 px at density 3 gives 42 dp; an unchanged
     * value sends nothing.
     */
    private void updateNavigationInset(int bottomPixels) {
        int dp = Math.round(bottomPixels
                / getResources().getDisplayMetrics().density);
        if (navigationInset == dp) return;
        navigationInset = dp;
        applyKeyboardLayout();
    }

    /**
     * An upload belongs to its starter only while the activity has not been destroyed, its session
     * is non-empty and still current, and the owner namespace is unchanged.
     */
    private boolean ownsUpload(String transferSession) {
        return !cardOwnerClosed && !transferSession.isEmpty() && transferSession.equals(session)
                && nativeOwner.equals(NativeSocialMap.currentOwner(this));
    }

    /**
     * Cancels and forgets every running upload; each worker's later remove(transfer, upload) then
     * finds nothing, and its result is dropped by the usable() and ownsUpload checks.
     */
    private void cancelPrivateUploads() {
        for (PrivateOssUpload upload : privateUploads.values()) upload.cancel();
        privateUploads.clear();
    }

    /**
     * Validates a page upload request, then decodes and uploads it on ossIo and reports
     * wane:oss-upload. Without a UUID-shaped transfer id nothing is reported, since the page could
     * not match the event.
     */
    private void startPrivateUpload(String transfer, String requestId, String intent, String name,
            String mime, String data) {
        if (transfer == null || !transfer.matches(UPLOAD_ID)) return;
        String transferSession = session;
        // social-motion accepts only video/mp4 up to 3 MiB; social-media accepts the listed image,
        // audio or octet-stream types up to 12 MiB; any other intent fails the mime check.
        boolean motion = "social-motion".equals(intent);
        int expectedLimit = motion ? 3 * 1024 * 1024 : 12 * 1024 * 1024;
        boolean supportedMime = motion ? "video/mp4".equals(mime)
                : "social-media".equals(intent) && mime != null
                        && mime.matches("(?:image/(?:jpeg|png|webp)|audio/(?:wav|mp4)|"
                                + "application/octet-stream)");
        // The base64 length is capped at the encoded size of the limit: for 12 MiB, (12582912 + 2)
        // / 3 = 4194304 in integer division, times 4 gives 16777216 characters; for 3 MiB it is
        // 4194304. At most two uploads may be in flight.
        if (!ownsUpload(transferSession) || !supportedMime ||
                requestId == null || !requestId.matches(UPLOAD_ID) ||
                data == null || data.isEmpty() || data.length() > ((expectedLimit + 2) / 3) * 4 ||
                privateUploads.size() >= 2) {
            privateUploadEvent(transfer, "", "OSS_UPLOAD_INVALID");
            return;
        }
        // Control, format, slash and backslash characters become underscores, and the name is cut
        // at 120 code points so a surrogate pair is never split.
        final String safeName = (name == null ? "附件" : name.replaceAll(
                "[\\p{Cc}\\p{Cf}/\\\\]", "_"));
        final String fileName = safeName.codePointCount(0, safeName.length()) > 120
                ? safeName.substring(0, safeName.offsetByCodePoints(0, 120)) : safeName;
        final String endpoint = "https://app.example/social/api/oss-uploads";
        // The session token is both the bearer credential and the ownership key; isCurrent lets
        // the transfer stop once the session or owner changes, and progress is not forwarded.
        PrivateOssUpload upload = new PrivateOssUpload(endpoint, "Bearer " + transferSession,
                transferSession, OSS_HTTP, new PrivateOssUpload.Observer() {
                    @Override public boolean isCurrent() {
                        return ownsUpload(transferSession);
                    }

                    @Override public void progress(String ignored, int percent) {
                    }
                });
        // A transfer id already in flight is reported as a conflict and the new request is not
        // started.
        if (privateUploads.putIfAbsent(transfer, upload) != null) {
            privateUploadEvent(transfer, "", "OSS_UPLOAD_CONFLICT");
            return;
        }
        final int decodedLimit = expectedLimit;
        ossIo.execute(() -> {
            String fileId = "";
            String code = "OSS_UPLOAD_FAILED";
            try {
                // The decoded size is checked as well, which also rejects input that decodes to
                // nothing.
                byte[] bytes = Base64.decode(data, Base64.NO_WRAP);
                if (bytes.length == 0 || bytes.length > decodedLimit) throw new IOException("Invalid media size");
                JSONObject created = new JSONObject()
                        .put("requestId", requestId)
                        .put("intent", intent)
                        .put("bytes", bytes.length)
                        .put("name", fileName)
                        .put("contentType", mime);
                // The source reopens the in-memory buffer at whatever offset transfer asks for.
                JSONObject completed = upload.transfer(created, new PrivateOssUpload.Source() {
                    @Override public long length() { return bytes.length; }

                    @Override public InputStream open(long offset) {
                        int start = (int) offset;
                        return new ByteArrayInputStream(bytes, start, bytes.length - start);
                    }
                }, false);
                // Success needs state complete and a UUID-shaped id; anything else keeps
                // OSS_UPLOAD_FAILED unless a Failure supplied its own code.
                String completedId = completed.optString("id");
                if ("complete".equals(completed.optString("state"))
                        && completedId.matches(UPLOAD_ID)) {
                    code = "";
                    fileId = completedId;
                }
            } catch (PrivateOssUpload.Failure failure) {
                code = failure.code;
            } catch (Exception ignored) {
            } finally {
                // Two-argument remove drops the entry only if it still maps to this upload, so a
                // newer upload reusing the transfer id is kept.
                privateUploads.remove(transfer, upload);
            }
            String finalFileId = fileId;
            String finalCode = code;
            // The outcome is posted only if the page is usable and the upload's session and owner
            // are still current.
            runOnUiThread(() -> {
                if (usable() && ownsUpload(transferSession)) {
                    privateUploadEvent(transfer, finalFileId, finalCode);
                }
            });
        });
    }

    private void privateUploadEvent(String transfer, String fileId, String code) {
        JSONObject result = new JSONObject();
        try { result.put("transfer", transfer).put("id", fileId).put("code", code); }
        catch (JSONException ignored) { }
        event("wane:oss-upload", result);
    }

    /**
     * Reports a card save outcome as wane:card-saved with status saved, error or cancelled and a
     * user-facing message.
     */
    private void cardSaved(String status, String message) {
        JSONObject result = new JSONObject();
        try { result.put("status", status).put("message", message); }
        catch (JSONException ignored) { }
        event("wane:card-saved", result);
    }

    /**
     * Consumes pendingCard once; if the page or the asking session is gone, cardSession is cleared
     * so saveCardImage accepts a new request.
     */
    private void writeCard() {
        String imageData = pendingCard;
        String authorizedSession = cardSession;
        pendingCard = null;
        if (imageData == null || authorizedSession == null || !usable() ||
                !authorizedSession.equals(session)) {
            cardSession = null;
            return;
        }
        io.execute(() -> {
            boolean saved;
            try {
                // The cancel check stops the gallery write when the activity is destroyed, the
                // session changes or the owner changes; OutOfMemoryError counts as failure.
                TrialCardGallery.write(getContentResolver(), imageData,
                        () -> cardOwnerClosed || !authorizedSession.equals(session) ||
                                !nativeOwner.equals(NativeSocialMap.currentOwner(this)));
                saved = true;
            } catch (Exception | OutOfMemoryError failure) {
                saved = false;
            }
            final boolean result = saved;
            // cardSession is cleared whatever the outcome, but the result is reported only to the
            // session that asked.
            runOnUiThread(() -> {
                cardSession = null;
                if (authorizedSession.equals(session)) {
                    cardSaved(result ? "saved" : "error", result ? "名片已保存到相册"
                            : "保存失败，请检查手机空间后重试");
                }
            });
        });
    }

    /**
     * Ignored without a session or while a push permission dialog or settings screen is pending.
     * The configured check is asynchronous, so its callback checks generation, usability and
     * foreground before acting.
     */
    private void requestCloudPush() {
        if (session.isEmpty() || permissionSession != null || pushSettingsSession != null) return;
        final int generation = ++pushConfigGeneration;
        TrialPushApplication.from(this).checkConfigured(session, configured -> {
            if (generation != pushConfigGeneration || !usable() || !foreground) return;
            if (configured) requestConfiguredPush();
            else fail("ru".equals(NativeSocialMap.uiLanguage(this))
                    ? "Уведомления пока недоступны." : "消息通知暂未开通。");
        });
    }

    /**
     * Enables push at once when allowed. Otherwise on API 33+ the notification permission is
     * requested if never asked through this path or if a rationale should be shown; else the
     * notification settings screen opens, and onActivityResult enables push if it is allowed on
     * return.
     */
    private void requestConfiguredPush() {
        TrialPushApplication push = TrialPushApplication.from(this);
        if (push.allowed()) {
            push.enable(session);
            return;
        }
        push.permissionDenied();
        if (Build.VERSION.SDK_INT >= 33 && !TrialInboxJob.permitted(this)
                && (!getPreferences(MODE_PRIVATE).getBoolean("cloudPermissionAsked", false)
                        || shouldShowRequestPermissionRationale(
                                "android.permission.POST_NOTIFICATIONS"))) {
            permissionSession = session;
            getPreferences(MODE_PRIVATE).edit()
                    .putBoolean("cloudPermissionAsked", true).apply();
            requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"},
                    CLOUD_PUSH);
            return;
        }
        Intent settings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", getPackageName(), null));
        // API 26+ opens the app notification settings; older releases fall back to the app details
        // page.
        if (Build.VERSION.SDK_INT >= 26) {
            settings = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
        }
        pushSettingsSession = session;
        try { startActivityForResult(settings, PUSH_SETTINGS); }
        catch (ActivityNotFoundException blocked) {
            pushSettingsSession = null;
            fail("请在系统设置中允许示例应用发送通知");
        }
    }

    /**
     * Each request code is handled on its own; granted reads only the first result, and an empty
     * result array, which the platform gives for an interrupted request, counts as denied.
     */
    @Override public void onRequestPermissionsResult(int request, String[] permissions,
            int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        boolean granted = results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED;
        if (request == NEARBY_LOCATION) {
            askingCoarse = false;
            // The denial is stored only when the user actually answered.
            if (results.length > 0) {
                getSharedPreferences("trial-location", MODE_PRIVATE).edit()
                        .putBoolean("denied", !granted).apply();
            }
            if (granted) continueCoarse();
            else finishCoarse("permission", 0, 0);
        }
        if (request == CARD_ALBUM) {
            if (granted) writeCard();
            else {
                pendingCard = null;
                cardSession = null;
                cardSaved("cancelled", "未授权保存到相册");
            }
        }
        // The stored geolocation callback gets one answer and is dropped; retain is false, so the
        // WebView prompts again next time.
        if (request == LOCATION && location != null) {
            location.invoke(locationOrigin, granted && usable(), false);
            location = null;
        }
        // Request code 31 has no constant here; its result is only reported to the page through
        // fail with one of two messages.
        if (request == 31) {
            fail(granted ? "麦克风已开启，请再按一次。" : "麦克风权限未开启，可以在系统设置中授权。");
        }
        if (request == NOTIFY) {
            TrialInboxJob.configure(this, granted, session);
            event("wane:notifications", granted);
        }
        if (request == GIFT_WATCH) {
            if (granted && !session.isEmpty() && usable()) beginGiftWatch();
            else fail("系统通知尚未开启，仍可在消息里查看收到的礼物");
        }
        // The push permission answer counts only for the session that asked; a changed or cleared
        // session discards it.
        if (request == CLOUD_PUSH) {
            String pending = permissionSession;
            permissionSession = null;
            if (!session.equals(pending) || session.isEmpty() || !usable()) return;
            if (granted) TrialPushApplication.from(this).enable(session);
            else TrialPushApplication.from(this).permissionDenied();
        }
    }

    /**
     * Configures the inbox job for the current session and starts TrialGiftWatch, as a foreground
     * service on API 26+; a RuntimeException from starting it is reported to the page.
     */
    private void beginGiftWatch() {
        TrialInboxJob.configure(this, true, session);
        try {
            Intent service = new Intent(this, TrialGiftWatch.class);
            if (Build.VERSION.SDK_INT >= 26) startForegroundService(service);
            else startService(service);
            Toast.makeText(this, "收礼提醒已开启 30 分钟",
                    Toast.LENGTH_SHORT).show();
        } catch (RuntimeException blocked) {
            fail("暂时无法开启后台收礼提醒，请在消息页重试");
        }
    }

    /**
     * One avatar pick at a time, only with a session; if TrialAvatarCrop.pick cannot open a
     * picker, the page gets a localized message.
     */
    private void pickProfileAvatar() {
        if (session.isEmpty() || profileAvatarSession != null || profileAvatarCrop != null) return;
        profileAvatarSession = session;
        if (!TrialAvatarCrop.pick(this, PROFILE_AVATAR)) {
            profileAvatarSession = null;
            sendProfileAvatar(null, "ru".equals(NativeSocialMap.uiLanguage(this))
                    ? "Галерея недоступна" : "找不到系统相册");
        }
    }

    /**
     * The pick counts only for the session that asked. No URI means the user cancelled; otherwise
     * the crop runs, and its result reaches the page only if the session is still current and the
     * page usable.
     */
    private void handleProfileAvatar(Intent result) {
        String requested = profileAvatarSession;
        profileAvatarSession = null;
        if (requested == null || !requested.equals(session) || !usable()) return;
        Uri uri = result == null ? null : result.getData();
        if (uri == null) { sendProfileAvatar(null, null); return; }
        profileAvatarCrop = new TrialAvatarCrop(this,
                "ru".equals(NativeSocialMap.uiLanguage(this)),
                () -> requested.equals(session) && usable(),
                (bytes, failure) -> {
                    profileAvatarCrop = null;
                    if (requested.equals(session) && usable()) {
                        sendProfileAvatar(bytes, failure);
                    }
                });
        profileAvatarCrop.open(uri);
    }

    /**
     * Sends wane:profile-avatar with exactly one of: base64 JPEG data with its mime, an error
     * message, or cancelled.
     */
    private void sendProfileAvatar(byte[] bytes, String message) {
        JSONObject payload = new JSONObject();
        try {
            if (bytes != null) {
                payload.put("data", Base64.encodeToString(bytes, Base64.NO_WRAP))
                        .put("mime", "image/jpeg");
            } else if (message != null) payload.put("message", message);
            else payload.put("cancelled", true);
        } catch (JSONException ignored) {
            return;
        }
        event("wane:profile-avatar", payload);
    }

    /**
     * Ids failing the pattern get no reply. Only post and chat purposes are accepted, one
     * selection at a time; the previous lease is closed first, and post selections pass
     * TrialMarketPhoto.PICKER_TYPES to the picker.
     */
    private void startPhotoSelection(String id, String purpose) {
        if (id == null || !id.matches("[A-Za-z0-9_-]{1,64}")) return;
        if ((!"post".equals(purpose) && !"chat".equals(purpose)) || session.isEmpty()) {
            photoEvent(id, null, "PHOTO_UNAVAILABLE");
            return;
        }
        if (photoSelection != null) {
            photoEvent(id, null, "PHOTO_BUSY");
            return;
        }
        clearPhotoLease();
        photoSelection = new PhotoSelection(id, session, "post".equals(purpose));
        Intent request = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("image/*");
        if (photoSelection.market) request.putExtra(Intent.EXTRA_MIME_TYPES,
                TrialMarketPhoto.PICKER_TYPES);
        try { startActivityForResult(request, PICK_SOCIAL_PHOTO); }
        catch (ActivityNotFoundException | SecurityException blocked) {
            photoSelection = null;
            photoEvent(id, null, "PHOTO_UNAVAILABLE");
        }
    }

    /**
     * Only content URIs are read; a null URI means the picker was cancelled. Preparation runs on
     * photoIo and maps each exception type to its own error code.
     */
    private void selectedPhoto(Uri uri) {
        PhotoSelection request = photoSelection;
        if (request == null || !request.session.equals(session) || !usable()) return;
        if (uri == null || !ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            photoSelection = null;
            if (uri == null) photoEvent(request.id, null, null);
            else photoEvent(request.id, null, "PHOTO_UNREADABLE");
            return;
        }
        photoIo.execute(() -> {
            TrialSocialPhoto prepared = null;
            String failure = "PHOTO_TOO_LARGE";
            try {
                prepared = TrialSocialPhoto.prepare(getContentResolver(), uri, getCacheDir(),
                        request.market);
                failure = null;
            }
            catch (TrialMarketPhoto.Unsupported unsupported) {
                failure = "PHOTO_MARKET_FORMAT";
            }
            catch (TrialSocialPhoto.TooLarge largePhoto) { failure = "PHOTO_TOO_LARGE"; }
            catch (IOException | RuntimeException | OutOfMemoryError invalidPhoto) {
                failure = "PHOTO_UNREADABLE";
            }
            TrialSocialPhoto result = prepared;
            String resultFailure = failure;
            // If the selection was replaced, the session changed or the page is gone, the prepared
            // files are closed instead of being kept; otherwise a lease is set that expires after
            // 120000 ms, two minutes.
            runOnUiThread(() -> {
                if (photoSelection != request || !request.session.equals(session) || !usable()) {
                    if (result != null) result.close();
                    return;
                }
                photoSelection = null;
                if (result != null) {
                    photoLease = new PhotoLease(result, request.session);
                    browser.postDelayed(expirePhotoLease, 120_000);
                }
                photoEvent(request.id, result, resultFailure);
            });
        });
    }

    /**
     * Success gives coverUrl and, with motion, motionUrl under ENTRY/_picked-photo/<key>/, which
     * shouldInterceptRequest serves through pickedPhoto; otherwise an error code or cancelled.
     */
    private void photoEvent(String id, TrialSocialPhoto photo, String error) {
        JSONObject result = new JSONObject();
        try {
            result.put("id", id);
            if (photo != null) {
                String base = ENTRY + "_picked-photo/" + photo.key + "/";
                result.put("coverUrl", base + "cover.jpg");
                if (photo.motion != null) result.put("motionUrl", base + "motion.mp4");
                if (photo.gifStillOnly) result.put("gifStillOnly", true);
                if (photo.motionStillOnly) result.put("motionStillOnly", true);
            }
            else if (error != null) result.put("error", error);
            else result.put("cancelled", true);
        } catch (JSONException ignored) {
            return;
        }
        event("wane:social-photo", result);
    }

    /**
     * Serves only subresource GETs without a query, for the lease's session and the captured
     * owner, before the photo's expiresAt. encodedPath must be exactly <key>/cover.jpg or
     * <key>/motion.mp4; anything else, including another key, gets an empty no-store 404.
     */
    private WebResourceResponse pickedPhoto(WebResourceRequest request, String encodedPath) {
        PhotoLease lease = photoLease;
        if (lease == null || request.isForMainFrame() || !"GET".equals(request.getMethod()) ||
                request.getUrl().getEncodedQuery() != null ||
                !lease.session.equals(session) ||
                !nativeOwner.equals(NativeSocialMap.currentOwner(this)) ||
                SystemClock.elapsedRealtime() >= lease.photo.expiresAt) {
            return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found",
                    Collections.singletonMap("Cache-Control", "no-store"),
                    new ByteArrayInputStream(new byte[0]));
        }
        String prefix = lease.photo.key + "/";
        boolean video = (prefix + "motion.mp4").equals(encodedPath);
        File file = video ? lease.photo.motion
                : (prefix + "cover.jpg").equals(encodedPath) ? lease.photo.cover : null;
        if (file != null) {
            try {
                Map<String, String> headers = new HashMap<>();
                headers.put("Cache-Control", "no-store");
                headers.put("X-Content-Type-Options", "nosniff");
                return new WebResourceResponse(video ? "video/mp4" : "image/jpeg",
                        null, 200, "OK", headers, new FileInputStream(file));
            } catch (IOException ignored) {
                // Leave the generic 404 path.
            }
        }
        return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found",
                Collections.singletonMap("Cache-Control", "no-store"),
                new ByteArrayInputStream(new byte[0]));
    }

    /**
     * Unschedules the expiry before closing the leased photo; with no lease it only removes the
     * callback.
     */
    private void clearPhotoLease() {
        if (browser != null) browser.removeCallbacks(expirePhotoLease);
        PhotoLease lease = photoLease;
        photoLease = null;
        if (lease != null) lease.photo.close();
    }

    private void cancelPhotoSelection() {
        photoSelection = null;
        clearPhotoLease();
    }

    /**
     * Every request code returns early except OPEN and SAVE, which share the final if-else.
     */
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == PUSH_SETTINGS) {
            String pending = pushSettingsSession;
            pushSettingsSession = null;
            TrialPushApplication push = TrialPushApplication.from(this);
            if (!session.isEmpty() && session.equals(pending) && usable() && push.allowed()) {
                push.enable(session);
            }
            return;
        }
        if (request == PROFILE_AVATAR) {
            handleProfileAvatar(result == RESULT_OK ? data : null);
            return;
        }
        if (request == PICK_SOCIAL_PHOTO) {
            selectedPhoto(result == RESULT_OK && data != null ? data.getData() : null);
            return;
        }
        // The scan counts only for the session that started it. The page gets wane:card-scan with
        // a url when TrialCardCode.scannedUrl recognised a card, or cancelled otherwise, and a
        // scanned live link also opens the viewer.
        if (request == CARD_SCAN) {
            String scanner = scannerSession;
            scannerSession = null;
            if (scanner == null || !scanner.equals(session) || !usable()) return;
            String scanned = result == RESULT_OK && data != null
                    ? data.getStringExtra("cardUrl") : null;
            String live = TrialLiveLink.fromScan(scanned);
            String card = TrialCardCode.scannedUrl(scanned);
            JSONObject detail = new JSONObject();
            try { if (card != null) detail.put("url", card); else detail.put("cancelled", true); }
            catch (JSONException ignored) { }
            event("wane:card-scan", detail);
            if (live != null) TrialLiveViewerActivity.open(this, live);
            return;
        }
        // Only the first 8 clip items are kept, and only content URIs pass; a cancelled or
        // unusable result answers null, which the WebView treats as a cancelled choice.
        if (request == OPEN && picker != null) {
            ValueCallback<Uri[]> active = picker;
            picker = null;
            Uri[] value = null;
            if (result == RESULT_OK && data != null && usable()) {
                ArrayList<Uri> uris = new ArrayList<>();
                if (data.getClipData() != null) {
                    for (int i = 0; i < Math.min(8, data.getClipData().getItemCount()); i++)
                        uris.add(data.getClipData().getItemAt(i).getUri());
                } else if (data.getData() != null) uris.add(data.getData());
                ArrayList<Uri> safe = new ArrayList<>();
                for (Uri item : uris) if (item != null && ContentResolver.SCHEME_CONTENT
                        .equals(item.getScheme())) safe.add(item);
                value = safe.toArray(new Uri[0]);
            }
            active.onReceiveValue(value);
        } else if (request == SAVE) {
            // The payload is taken and cleared whatever the outcome, so saveFile accepts the next
            // file; only a content destination is written, on io, opened in mode "w".
            String bytes = savePayload;
            savePayload = null;
            if (result != RESULT_OK || bytes == null || data == null || data.getData() == null ||
                    !usable()) {
                return;
            }
            Uri destination = data.getData();
            if (!ContentResolver.SCHEME_CONTENT.equals(destination.getScheme())) return;
            io.execute(() -> {
                try (OutputStream output = getContentResolver().openOutputStream(destination, "w")) {
                    if (output == null) {
                        throw new IOException();
                    }
                    output.write(Base64.decode(bytes, Base64.DEFAULT));
                    runOnUiThread(() -> Toast.makeText(this, "文件已保存",
                            Toast.LENGTH_SHORT).show());
                } catch (Exception failure) {
                    runOnUiThread(() -> fail("保存文件失败，请重试。"));
                }
            });
        }
    }

    /**
     * Lets the page handle back first through window.WanTrialBack; only a result of exactly true
     * keeps the activity open. When the page is not usable, default handling applies.
     */
    @Override public void onBackPressed() {
        if (!usable()) {
            super.onBackPressed();
            return;
        }
        browser.evaluateJavascript("Boolean(window.WanTrialBack && window.WanTrialBack())",
                result -> {
                    if (!"true".equals(result) && !isFinishing()) finish();
                });
    }

    /**
     * Does nothing without a pending id, while a lookup or dialog runs, or in background; onResume
     * calls it again. State permission with asking allowed shows the dialog; any other non-ready
     * state ends the request with that state as error; ready starts a lookup reporting through
     * finishCoarse.
     */
    private void continueCoarse() {
        if (coarseId == null || coarseLocation != null || askingCoarse
                || !foreground || !usable()) return;
        String status = TrialCoarseLocation.state(this);
        if ("permission".equals(status) && coarseMayAsk) {
            askingCoarse = true;
            try {
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        NEARBY_LOCATION);
            } catch (RuntimeException unavailable) {
                askingCoarse = false;
                finishCoarse("permission", 0, 0);
            }
        } else if (!"ready".equals(status)) finishCoarse(status, 0, 0);
        else {
            coarseLocation = new TrialCoarseLocation(this, this::finishCoarse);
            coarseLocation.start();
        }
    }

    /**
     * Clears the request before reporting so it is answered once; coordinates go out only with no
     * error and in foreground, else the error, with a null error sent as cancelled.
     */
    private void finishCoarse(String error, double latitude, double longitude) {
        String request = coarseId;
        coarseId = null;
        if (coarseLocation != null) {
            coarseLocation.cancel();
            coarseLocation = null;
        }
        if (request == null || !usable()) return;
        JSONObject payload = new JSONObject();
        try {
            payload.put("id", request);
            if (error == null && foreground) payload.put("lat", latitude)
                    .put("lng", longitude);
            else payload.put("error", error == null ? "cancelled" : error);
        } catch (JSONException ignored) { return; }
        event("wane:coarse-location", payload);
    }

    /**
     * Chat counts as visible only when the page has finished loading, is usable and in foreground,
     * and the WebView is shown in a visible window.
     */
    private boolean chatVisible() {
        return foreground && finishedPage && usable() && browser.isShown()
                && browser.getWindowVisibility() == View.VISIBLE;
    }

    private void syncChat() {
        if (chatVisible()) TrialWebContent.chatSync(browser);
    }

    /**
     * The push layer is told on every call; the page only when visibility differs from what was
     * last sent.
     */
    private void updateChatSurface() {
        boolean visible = chatVisible();
        TrialPushApplication.from(this).setVisibleChatSync(chatSync, visible);
        if (finishedPage && usable() && !Boolean.valueOf(visible).equals(chatSurfaceVisible)) {
            chatSurfaceVisible = visible;
            TrialWebContent.chatVisibility(browser, visible);
        }
    }

    @Override public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        updateChatSurface();
    }

    /**
     * foreground is set before updateChatSurface and continueCoarse, since both check it. A live
     * session paused for the share chooser restarts here, and sharing is reset.
     */
    @Override protected void onResume() {
        super.onResume();
        TrialPushApplication.from(this).permissionRevoked();
        foreground = true;
        TrialInboxJob.inUse = true;
        if (browser != null) {
            browser.onResume();
        }
        updateChatSurface();
        continueCoarse();
        if (resumeLiveAfterShare) {
            resumeLiveAfterShare = false;
            if (usable() && !session.isEmpty()) voice.start(true, 0, 0);
        }
        sharing = false;
    }

    /**
     * A permission dialog pauses the activity, so a coarse request is cancelled only when no
     * dialog is up. If sharing paused us and pauseLiveForShare returns true, live resumes in
     * onResume; otherwise voice is cancelled.
     */
    @Override protected void onPause() {
        foreground = false;
        TrialInboxJob.inUse = false;
        updateChatSurface();
        if (!askingCoarse) finishCoarse("cancelled", 0, 0);
        if (voice != null) {
            resumeLiveAfterShare = sharing && voice.pauseLiveForShare();
            if (!resumeLiveAfterShare) voice.cancel();
        }
        if (browser != null) {
            browser.onPause();
        }
        super.onPause();
    }

    private void closeInlineAccount() {
        if (inlineAccount != null) inlineAccount.close();
        inlineAccount = null;
    }

    /**
     * Pending work is cancelled or answered before the WebView goes: uploads, photo, avatar crop,
     * coarse location, chooser and geolocation callbacks. trusted=false makes usable() false, so
     * callbacks arriving later emit nothing, and cardOwnerClosed stops a running card write.
     */
    @Override protected void onDestroy() {
        cancelPhotoSelection();
        photoIo.shutdownNow();
        cancelPrivateUploads();
        ossIo.shutdownNow();
        TrialPushApplication.from(this).setVisibleChatSync(chatSync, false);
        if (profileAvatarCrop != null) {
            profileAvatarCrop.close();
            profileAvatarCrop = null;
        }
        profileAvatarSession = null;
        cardOwnerClosed = true;
        pendingCard = null;
        trusted = false;
        finishCoarse("cancelled", 0, 0);
        NativeSocialMap.ownerPrefs(this).unregisterOnSharedPreferenceChangeListener(ownerChanged);
        if (voice != null) voice.dispose();
        if (picker != null) picker.onReceiveValue(null);
        closeInlineAccount();
        if (location != null) location.invoke(locationOrigin, false, false);
        savePayload = null;
        io.shutdown();
        if (browser != null) {
            browser.removeJavascriptInterface("WanTrial");
            browser.destroy();
        }
        super.onDestroy();
    }

    /**
     * Tracks page loads to set trusted and finishedPage, and answers picked-photo requests
     * locally.
     */
    private final class Site extends TrialWebContent {
        Site() { super(SocialTrialActivity.this); }

        /**
         * Each new load resets page state: trusted only for page URIs, photo selection and lease
         * dropped, and chatSurfaceVisible set to null after updateChatSurface so the next finished
         * load resends visibility. A non-page load clears voice.
         */
        @Override public void onPageStarted(WebView view, String url, Bitmap icon) {
            super.onPageStarted(view, url, icon);
            trusted = pageUri(Uri.parse(url));
            finishedPage = false;
            cancelPhotoSelection();
            updateChatSurface();
            chatSurfaceVisible = null;
            if (!trusted) voice.clear();
        }

        /**
         * Finishes of non-page URLs are ignored; a page finish replays keyboard layout, any held
         * deep link and chat visibility.
         */
        @Override public void onPageFinished(WebView view, String url) {
            if (!pageUri(Uri.parse(url))) return;
            trusted = true;
            finishedPage = true;
            applyKeyboardLayout();
            if (pendingLink != null) {
                event("wane:link", pendingLink);
                pendingLink = null;
            }
            updateChatSurface();
        }

        /**
         * Same-host requests under the picked-photo path are answered here with the rest of the
         * path; all others go to TrialWebContent.
         */
        @Override public WebResourceResponse shouldInterceptRequest(WebView view,
                WebResourceRequest request) {
            Uri uri = request.getUrl();
            String path = uri.getEncodedPath();
            if (TrialWebContent.sameHost(uri) && path != null &&
                    path.startsWith(PICKED_PHOTO_PATH)) {
                return pickedPhoto(request, path.substring(PICKED_PHOTO_PATH.length()));
            }
            return super.shouldInterceptRequest(view, request);
        }

    }

    /**
     * Handles geolocation prompts, web permission requests and file choosers for the page.
     */
    private final class Chrome extends WebChromeClient {
        /**
         * Prompts from other hosts, or while unusable or in background, are denied. With coarse
         * location already granted the prompt is allowed at once; otherwise an older pending
         * prompt is denied and replaced, and onRequestPermissionsResult answers it.
         */
        @Override public void onGeolocationPermissionsShowPrompt(String origin,
                GeolocationPermissions.Callback callback) {
            if (!usable() || !foreground || !TrialWebContent.sameHost(Uri.parse(origin))) {
                callback.invoke(origin, false, false);
                return;
            }
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
                return;
            }
            if (location != null) location.invoke(locationOrigin, false, false);
            location = callback;
            locationOrigin = origin;
            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    LOCATION);
        }

        /**
         * Every web permission request, such as camera or microphone, is denied.
         */
        @Override public void onPermissionRequest(PermissionRequest request) { request.deny(); }

        @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                FileChooserParams params) {
            if (!usable() || !foreground) {
                callback.onReceiveValue(null);
                return true;
            }
            if (picker != null) picker.onReceiveValue(null);
            picker = callback;
            Intent request = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE);
            String[] accepts = params.getAcceptTypes();
            request.setType(accepts.length == 1 && !accepts[0].isEmpty() ? accepts[0] : "*/*");
            if (accepts.length > 1) request.putExtra(Intent.EXTRA_MIME_TYPES, accepts);
            request.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
            try { startActivityForResult(request, OPEN); }
            catch (ActivityNotFoundException unavailable) {
                picker = null;
                callback.onReceiveValue(null);
                fail("设备上没有文件选择器。");
            }
            return true;
        }
    }

    /**
     * Methods exposed to the page as window.WanTrial run on a WebView thread, so anything touching
     * state goes through runWeb or runOnUiThread; only plain getters answer directly.
     */
    private final class Bridge {
        /**
         * Returns the owner captured in onCreate without rechecking it.
         */
        @JavascriptInterface public String getOwnerNamespace() { return nativeOwner; }

        @JavascriptInterface public void pickSocialPhoto(String requestId, String purpose) {
            runWeb(() -> startPhotoSelection(requestId, purpose));
        }

        @JavascriptInterface public void uploadPrivateFile(String transfer, String requestId,
                String intent, String fileName, String mime, String data) {
            runWeb(() -> startPrivateUpload(transfer, requestId, intent, fileName, mime, data));
        }

        /**
         * Runs on the UI thread without the usable gate, so the page can stop an upload even while
         * in background.
         */
        @JavascriptInterface public void cancelPrivateFile(String transfer) {
            runOnUiThread(() -> { if (transfer != null) {
                PrivateOssUpload upload = privateUploads.remove(transfer);
                if (upload != null) upload.cancel();
            } });
        }

        /**
         * Answers synchronously with a JSON object holding only the current state string.
         */
        @JavascriptInterface public String locationStatus() {
            return "{\"state\":\"" + TrialCoarseLocation.state(SocialTrialActivity.this) + "\"}";
        }

        /**
         * Same as requestNearbyCoarseLocation with asking allowed.
         */
        @JavascriptInterface public void requestCoarseLocation(String id) {
            requestNearbyCoarseLocation(id, true);
        }

        /**
         * A new request first ends any pending one as cancelled, then records its id and asking
         * rule and continues.
         */
        @JavascriptInterface public void requestNearbyCoarseLocation(String id, boolean ask) {
            runWeb(() -> {
                if (id == null || !id.matches("[A-Za-z0-9_-]{1,64}")) return;
                finishCoarse("cancelled", 0, 0);
                coarseId = id;
                coarseMayAsk = ask;
                continueCoarse();
            });
        }

        /**
         * Only the pending id can be cancelled; other ids are ignored.
         */
        @JavascriptInterface public void cancelCoarseLocation(String id) {
            runOnUiThread(() -> { if (id != null && id.equals(coarseId))
                    finishCoarse("cancelled", 0, 0); });
        }

        /**
         * One scan at a time, only with a session; scannerSession binds the result to it.
         */
        @JavascriptInterface public void scanCard() {
            runWeb(() -> {
                if (scannerSession != null || session.isEmpty()) return;
                scannerSession = session;
                try { startActivityForResult(new Intent(SocialTrialActivity.this,
                        TrialCardScanner.class), CARD_SCAN); }
                catch (RuntimeException unavailable) {
                    scannerSession = null;
                    fail("暂时无法打开扫一扫");
                }
            });
        }

        /**
         * One card save at a time; an image over 8 Mi characters or without a session fails at
         * once. Below API 29 the storage permission is asked first and writeCard runs from its
         * result.
         */
        @JavascriptInterface public void saveCardImage(String jpegBase64) {
            runWeb(() -> {
                if (cardSession != null) return;
                if (session.isEmpty() || jpegBase64 == null || jpegBase64.isEmpty() ||
                        jpegBase64.length() > 8 * 1024 * 1024) {
                    cardSaved("error", "无法保存这张名片，请重试");
                    return;
                }
                pendingCard = jpegBase64;
                cardSession = session;
                if (Build.VERSION.SDK_INT < 29 && checkSelfPermission(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE}, CARD_ALBUM);
                } else writeCard();
            });
        }

        @JavascriptInterface public void closeSection() { runWeb(SocialTrialActivity.this::finish); }

        /**
         * When MainActivity started this screen for a result, the login request goes back as a
         * result naming the owner and login action; otherwise MainActivity is started with the
         * official login action. Either way this screen closes.
         */
        @JavascriptInterface public void openOfficialLogin() {
            runWeb(() -> {
                ComponentName caller = getCallingActivity();
                if (caller != null && getPackageName().equals(caller.getPackageName()) &&
                        MainActivity.class.getName().equals(caller.getClassName())) {
                    setResult(RESULT_OK, new Intent()
                            .putExtra("social.account-details.owner", nativeOwner)
                            .putExtra("social.account-details.action", "login"));
                } else startActivity(new Intent(SocialTrialActivity.this, MainActivity.class)
                        .setAction("com.shop.fasttranslate.OPEN_OFFICIAL_SOCIAL_LOGIN"));
                finish();
            });
        }

        @JavascriptInterface public void pickProfileAvatar() {
            runWeb(SocialTrialActivity.this::pickProfileAvatar);
        }

        /**
         * Answered synchronously from the value fixed in onCreate.
         */
        @JavascriptInterface public boolean hasNativeAccountDetails() {
            return nativeDetailsAvailable;
        }

        /**
         * Inline account calls do nothing when no inline account was created in onCreate.
         */
        @JavascriptInterface public void openOfficialInvites() {
            runWeb(() -> { if (inlineAccount != null) inlineAccount.showInvites(); });
        }

        @JavascriptInterface public void loadEffectiveInviteCount() {
            runWeb(() -> { if (inlineAccount != null) inlineAccount.loadEffectiveInviteCount(); });
        }

        @JavascriptInterface public void loadInlineAccount() {
            runWeb(() -> { if (inlineAccount != null) inlineAccount.refresh(); });
        }

        @JavascriptInterface public void saveInlineNickname(String nickname) {
            runWeb(() -> { if (inlineAccount != null) inlineAccount.saveNickname(nickname); });
        }

        @JavascriptInterface public void verifyInlineAccount(String payload) {
            runWeb(() -> { if (inlineAccount != null) inlineAccount.verify(payload); });
        }

        /**
         * Hands the owner back to MainActivity as the result and closes; requires native details
         * and a session.
         */
        @JavascriptInterface public void openNativeAccountDetails() {
            runWeb(() -> {
                if (!nativeDetailsAvailable || session.isEmpty()) return;
                setResult(RESULT_OK, new Intent().putExtra("social.account-details.owner",
                        nativeOwner));
                finish();
            });
        }

        /**
         * Restore runs with the captured owner, and its result is delivered as a script from
         * TrialProfileClient.sessionEvent only while the page is usable.
         */
        @JavascriptInterface public void requestTrialSession(String legacyToken) {
            runWeb(() -> TrialProfileClient.restore(SocialTrialActivity.this, nativeOwner,
                    legacyToken, (status, payload) -> {
                        if (usable()) browser.evaluateJavascript(TrialProfileClient.sessionEvent(
                                legacyToken, status, payload), null);
                    }));
        }

        /**
         * Uses runOnUiThread rather than runWeb, so the session updates while hidden. A different
         * token cancels what was bound to the old one: uploads, pending push requests, photo,
         * voice and the inline account view. Tokens over 2048 characters are ignored.
         */
        @JavascriptInterface public void setSession(String token) {
            runOnUiThread(() -> {
                if (!usable() || token == null || token.length() > 2048) return;
                if (!session.equals(token)) {
                    cancelPrivateUploads();
                    pushConfigGeneration++;
                    permissionSession = null;
                    pushSettingsSession = null;
                    cancelPhotoSelection();
                    voice.clear();
                    if (inlineAccount != null) inlineAccount.close();
                }
                TrialPushApplication.from(SocialTrialActivity.this).onSession(token);
                session = token;
                // Inbox job: an empty token turns it off with an empty session; a token with the
                // enabled preference set reconfigures it for that token; a token without it leaves
                // the job unchanged.
                SharedPreferences preferences = TrialInboxJob.prefs(SocialTrialActivity.this);
                if (inlineAccount != null) {
                    if (token.isEmpty()) TrialInlineAccount.clearCachedProfile();
                    else if ("profile".equals(getIntent().getStringExtra("social.section"))) {
                        inlineAccount.prefetch();
                    }
                }
                if (token.isEmpty() || preferences.getBoolean("enabled", false)) {
                    TrialInboxJob.configure(SocialTrialActivity.this,
                            !token.isEmpty() && preferences.getBoolean("enabled", false), token);
                }
            });
        }

        @JavascriptInterface public String pushStatus() {
            return TrialPushApplication.from(SocialTrialActivity.this).status();
        }

        @JavascriptInterface public boolean chatPushActive() {
            return TrialPushApplication.from(SocialTrialActivity.this).cloudActive();
        }

        @JavascriptInterface public void pushEnable() {
            runWeb(SocialTrialActivity.this::requestCloudPush);
        }

        /**
         * Bumping the generation drops any checkConfigured callback in flight, and clearing the
         * sessions drops pending permission and settings results.
         */
        @JavascriptInterface public void pushDisable() {
            runWeb(() -> {
                pushConfigGeneration++;
                permissionSession = null;
                pushSettingsSession = null;
                TrialPushApplication.from(SocialTrialActivity.this).disableForUser();
                TrialInboxJob.configure(SocialTrialActivity.this, false, "");
            });
        }

        /**
         * Voice holds forward page coordinates to the overlay; beginPeerHold also checks the peer,
         * 1 to 80 letters, digits, underscores or dashes, before queuing.
         */
        @JavascriptInterface public void beginHold(double x, double y) { runWeb(() -> voice.start(false, x, y)); }
        @JavascriptInterface public void beginPeerHold(double x, double y, String peer, boolean video) {
            if (peer != null && peer.matches("[a-zA-Z0-9_-]{1,80}")) runWeb(() -> voice.startPeer(x, y, peer, video));
        }
        @JavascriptInterface public void moveHold(double x, double y) { runWeb(() -> voice.track(x, y)); }
        @JavascriptInterface public void finishHold(double x, double y) { runWeb(() -> voice.finish(x, y)); }
        @JavascriptInterface public void cancelHold() { runWeb(voice::cancel); }
        @JavascriptInterface public void startLive() { runWeb(() -> voice.start(true, 0, 0)); }
        @JavascriptInterface public void stopLive() { runWeb(voice::stopLive); }

        /**
         * On API 33+ without the notification permission the dialog is shown and the NOTIFY result
         * configures the job; otherwise the job is enabled for the current session and the page
         * told at once.
         */
        @JavascriptInterface public void notifications() {
            runWeb(() -> {
                if (Build.VERSION.SDK_INT >= 33 && !TrialInboxJob.permitted(SocialTrialActivity.this)) {
                    requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"},
                            NOTIFY);
                }
                else {
                    TrialInboxJob.configure(SocialTrialActivity.this, true, session);
                    event("wane:notifications", true);
                    Toast.makeText(SocialTrialActivity.this,
                            "已开启测试版私信通知", Toast.LENGTH_SHORT).show();
                }
            });
        }

        /**
         * Notification calls need a usable page but not the foreground, so they still post while
         * hidden.
         */
        @JavascriptInterface public void notifyMessage(String sender, String name,
                String text) {
            runOnUiThread(() -> {
                if (!usable() || sender == null || name == null || text == null) return;
                TrialInboxJob.notifyOne(SocialTrialActivity.this, sender, name, text);
            });
        }

        @JavascriptInterface public void notifyGift(String id, String product, String store,
                String price, String currency) {
            runOnUiThread(() -> { if (usable()) TrialInboxJob.notifyGift(SocialTrialActivity.this,
                    id, product, store, price, currency); });
        }

        /**
         * Needs a session; on API 33+ without notification permission it asks first, and the
         * GIFT_WATCH result continues into beginGiftWatch.
         */
        @JavascriptInterface public void startGiftWatch() {
            runWeb(() -> {
                if (session.isEmpty()) return;
                if (Build.VERSION.SDK_INT >= 33 && !TrialInboxJob.permitted(
                        SocialTrialActivity.this)) {
                    requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"},
                            GIFT_WATCH);
                } else beginGiftWatch();
            });
        }

        /**
         * Looks up the quote's source URL on io under the session it started with. The URL must be
         * https, with a dotted host ending in a label of at least two letters, no user info and
         * the default or 443 port; any failure is reported only if the session is unchanged.
         */
        @JavascriptInterface public void openGiftReference(String referenceId) {
            runWeb(() -> {
                if (session.isEmpty() || referenceId == null ||
                        !referenceId.matches("[A-Za-z0-9_-]{1,150}")) return;
                String requestedSession = session;
                io.submit(() -> {
                    try {
                        JSONObject source = TrialApi.request("gifts/quote/" + referenceId +
                                "/source", requestedSession, null);
                        String sourceUrl = source.getString("url");
                        URI parsed = new URI(sourceUrl);
                        if (!"https".equals(parsed.getScheme()) || parsed.getHost() == null ||
                                !parsed.getHost().matches("(?i)[a-z0-9.-]+\\.[a-z]{2,}") ||
                                parsed.getUserInfo() != null ||
                                (parsed.getPort() != -1 && parsed.getPort() != 443))
                            throw new IOException();
                        // Back through runWeb because the session may change while the lookup
                        // runs; the browser opens only for the same session with the page usable
                        // and in front.
                        runWeb(() -> {
                            if (!requestedSession.equals(session)) return;
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse(sourceUrl))
                                        .addCategory(Intent.CATEGORY_BROWSABLE));
                            } catch (ActivityNotFoundException blocked) {
                                fail("没有找到可以打开价格原页的浏览器");
                            }
                        });
                    } catch (Exception blocked) {
                        runWeb(() -> {
                            if (requestedSession.equals(session)) {
                                fail("暂时打不开这份估价的来源，请重新估价后再试");
                            }
                        });
                    }
                });
            });
        }

        @JavascriptInterface public void openLive(String link) {
            runWeb(() -> TrialLiveViewerActivity.open(SocialTrialActivity.this, link));
        }

        /**
         * Copies only the live URL this screen was opened with, comparing watchUrl forms, and puts
         * its share page on the clipboard.
         */
        @JavascriptInterface public void copyLiveShare(String link) {
            runWeb(() -> {
                if (liveShareUrl == null || !liveShareUrl.equals(TrialLiveLink.watchUrl(link))) return;
                ClipboardManager clipboard = getSystemService(ClipboardManager.class);
                if (clipboard == null) return;
                clipboard.setPrimaryClip(ClipData.newPlainText(
                        "示例应用", TrialLiveLink.sharePage(liveShareUrl)));
                AppNotice.show(SocialTrialActivity.this,
                        "ru".equals(NativeSocialMap.uiLanguage(SocialTrialActivity.this))
                                ? "Ссылка для просмотра скопирована" : "观看链接已复制");
            });
        }

        /**
         * Opens https links without user info on the default or 443 port, and only for a fixed set
         * of host and path-prefix pairs or links TrialWebContent.isMapAttribution accepts;
         * everything else is ignored without telling the page.
         */
        @JavascriptInterface public void openExternal(String link) {
            runWeb(() -> {
                if (link == null || link.length() > 2048) return;
                Uri uri = Uri.parse(link);
                if (!"https".equals(uri.getScheme()) || uri.getUserInfo() != null ||
                        (uri.getPort() != -1 && uri.getPort() != 443)) return;
                boolean oauthActivation = ("ya.ru".equals(uri.getHost()) &&
                        "/device".equals(uri.getEncodedPath())) ||
                        ("oauth.yandex.ru".equals(uri.getHost()) &&
                                ("/activate".equals(uri.getEncodedPath()) ||
                                        "/device".equals(uri.getEncodedPath())));
                String vendorHost = uri.getHost();
                String vendorPath = uri.getPath();
                boolean carPrice = "www.rangerover.cn".equals(vendorHost)
                        && vendorPath != null && vendorPath.startsWith("/zh-cn/");
                boolean furniturePrice = "www.ikea.cn".equals(vendorHost)
                        && vendorPath != null && vendorPath.startsWith("/cn/zh/");
                boolean appleStore = "www.apple.com.cn".equals(vendorHost)
                        && vendorPath != null && (vendorPath.startsWith("/shop/") || vendorPath.startsWith("/airtag/"));
                if (!oauthActivation && !carPrice && !furniturePrice && !appleStore &&
                        !TrialWebContent.isMapAttribution(uri)) return;
                try { startActivity(new Intent(Intent.ACTION_VIEW, uri)
                        .addCategory(Intent.CATEGORY_BROWSABLE)); }
                catch (ActivityNotFoundException unavailable) { fail("设备上没有浏览器。"); }
            });
        }

        /**
         * sharing is set before the chooser so onPause knows the pause came from sharing and may
         * keep live running.
         */
        @JavascriptInterface public void share(String text) {
            runWeb(() -> {
                if (text == null || text.length() > 4096) return;
                Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, text);
                sharing = true;
                try { startActivity(Intent.createChooser(send, "分享")); }
                catch (ActivityNotFoundException unavailable) {
                    sharing = false;
                    fail("设备没有可用于分享的应用。");
                }
            });
        }

        /**
         * One pending save of up to 18 Mi base64 characters. Slashes, backslashes and control
         * characters in the name become underscores and it is cut to 128 chars; a mime not of
         * type/subtype form becomes application/octet-stream. The data waits in savePayload for
         * the SAVE result.
         */
        @JavascriptInterface public void saveFile(String name, String mime, String data) {
            runWeb(() -> {
                String type = mime;
                if (data == null || data.length() > 18 * 1024 * 1024 || savePayload != null) {
                    fail("文件过大或已有下载待保存。");
                    return;
                }
                String safe = name == null ? "附件" : name.replaceAll("[\\\\/\\p{Cntrl}]", "_");
                if (safe.length() > 128) safe = safe.substring(0, 128);
                if (type == null || !type.matches("[a-zA-Z0-9.+-]+/[a-zA-Z0-9.+-]+")) {
                    type = "application/octet-stream";
                }
                savePayload = data;
                try { startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType(type).putExtra(Intent.EXTRA_TITLE, safe), SAVE); }
                catch (ActivityNotFoundException unavailable) {
                    savePayload = null;
                    fail("设备上没有文件保存器。");
                }
            });
        }
    }

    /**
     * A picker request in progress: the page's id, the session that started it, and whether it is
     * a post, which selects the market picker types and preparation.
     */
    private static final class PhotoSelection {
        final String id, session;
        final boolean market;
        PhotoSelection(String id, String session, boolean market) {
            this.id = id;
            this.session = session;
            this.market = market;
        }
    }

    /**
     * A prepared photo bound to the session it was picked under; pickedPhoto serves it only while
     * that session is current.
     */
    private static final class PhotoLease {
        final TrialSocialPhoto photo;
        final String session;
        PhotoLease(TrialSocialPhoto photo, String session) {
            this.photo = photo;
            this.session = session;
        }
    }
}
