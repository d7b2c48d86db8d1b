/*
 * Hosts a WebView that shows the social map page for the current owner namespace and UI language,
 * and connects that page to native features through the "WanMap" JavaScript bridge. The page
 * reports its session through setSession; that session then drives the one-time notification
 * prompt, the profile link and push sync. The coarse-location lookup is tracked by coarseId,
 * coarseOwner and coarseRequest, and a WebView geolocation prompt waits in pendingLocation until
 * the runtime permission result arrives. The host must pass permission results to
 * permissionsResult and call refresh, pauseLocation and dispose at the matching lifecycle points.
 * The map loads once, after the first layout with a non-empty size.
 */
package com.shop.fasttranslate;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public final class NativeSocialMap extends FrameLayout {
    /**
     * Intent extra keys and an action string used by other classes. SECTION and USER carry the
     * checked section and user id into the activity that open starts.
     */
    static final String SECTION = "social.section", USER = "social.user", ACCOUNT_DETAILS_RESULT = "social.account-details.owner";
    static final String INLINE_ACCOUNT_ACTION = "social.account-details.action", LIVE_SHARE_URL = "social.live.share", OPEN_OFFICIAL_LOGIN = "com.shop.fasttranslate.OPEN_OFFICIAL_SOCIAL_LOGIN";
    /**
     * Request code for both activity launches made here, in open and openLiveShare.
     */
    static final int ACTIVITY_REQUEST = 6413;
    /**
     * permissionsResult acts only on these two codes and ignores any other.
     */
    private static final int LOCATION = 6412, INITIAL_NOTIFICATIONS = 6414;
    /**
     * Keys inside the "trial-native-identity" preferences file. A change to either one reloads the
     * map through ownerChanged.
     */
    private static final String OWNER = "native-owner", LANGUAGE = "language";
    private final Activity host; private final WebView browser; private final Runnable assistant, testMenu;
    /**
     * The WebView geolocation callback waiting for the runtime dialog, and the origin it was asked
     * for. It is answered once, either in permissionsResult or by clearWebPermission.
     */
    private GeolocationPermissions.Callback pendingLocation; private String locationOrigin;
    /**
     * State of one JavaScript coarse-location request: its id, the owner when it was made, the
     * running lookup, and whether it may open the permission dialog.
     */
    private String coarseId, coarseOwner; private TrialCoarseLocation coarseRequest; private boolean coarseMayAsk;
    /**
     * chatSurfaceVisible is null until the current page has been told its chat visibility. loadMap
     * resets it so every new page gets a first notice.
     */
    private String mapSession; private boolean started, disposed, askingLocationPermission; private Boolean chatSurfaceVisible;
    /**
     * Volatile because the bridge reads it on the JavaScript thread.
     */
    private volatile int announcementUnread;
    private final Runnable chatSync = this::syncChat;
    private boolean hostPaused, pushConfigured, checkingPushConfig; private String pushConfigSession, initialPushSession, initialPushOwner;
    private long pushConfigCheckedAt; private final SharedPreferences.OnSharedPreferenceChangeListener ownerChanged;
    /**
     * The profile-link fields remember the last link attempt so that repeats within 15 minutes are
     * skipped. The generation number discards callbacks from calls that were replaced later.
     */
    private String profileLinkOwner, profileLinkSession, profileLinkFlag; private long profileLinkAt; private Call profileLinkCall;
    private int profileLinkGeneration; private volatile String announcementOwner = "";
    public NativeSocialMap(Activity activity, Runnable openAssistant, Runnable openTestAssistant) {
        super(activity); host = activity; assistant = openAssistant; testMenu = openTestAssistant;
        browser = new WebView(activity); addView(browser, new LayoutParams(-1, -1));
        TrialWebContent.configure(browser); browser.setWebViewClient(new TrialWebContent(activity) {
            @Override public void onPageFinished(WebView view, String url) {
                // The page becomes visible only when the finished URL is the current one and
                // passes trusted(). A page loaded for an older owner therefore stays hidden.
                if (trusted() && url.equals(browser.getUrl())) {
                    browser.setVisibility(View.VISIBLE);
                    updateChatSurface();
                }
            }
        }); browser.setWebChromeClient(new WebChromeClient() {
            @Override public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Geolocation is refused unless the map is active and the origin passes sameHost.
                // If permission is already held, access is granted with retain=false, so it is not
                // remembered.
                if (!active() || !TrialWebContent.sameHost(Uri.parse(origin))) { callback.invoke(origin, false, false); return; }
                if (TrialCoarseLocation.permitted(activity)) { callback.invoke(origin, true, false); return; }
                // Only the "permission" state leads to a runtime dialog. Any other state is
                // refused straight away.
                if (!"permission".equals(TrialCoarseLocation.state(activity))) { callback.invoke(origin, false, false); return; }
                // Any earlier waiting callback is denied before the new one replaces it, so no
                // callback is left unanswered.
                clearWebPermission(); pendingLocation = callback; locationOrigin = origin;
                askLocationPermission();
            }
            // Every other web permission request, such as camera or microphone, is denied.
            @Override public void onPermissionRequest(PermissionRequest request) { request.deny(); }
        }); browser.addJavascriptInterface(new MapActions(), "WanMap"); ownerChanged = (p, key) -> { if ((OWNER.equals(key) || LANGUAGE.equals(key)) && started && !disposed) loadMap(); };
        ownerPrefs(activity).registerOnSharedPreferenceChangeListener(ownerChanged);
        // Loading waits for a non-empty size. The started flag makes sure this happens only once.
        addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> { if (!started && !disposed && right > left && bottom > top) { started = true; loadMap(); } });
    }
    static SharedPreferences ownerPrefs(Context c) { return c.getSharedPreferences("trial-native-identity", 0); }
    static String currentOwner(Context c) { return ownerPrefs(c).getString(OWNER, "guest"); }
    static String uiLanguage(Context context) { return ownerPrefs(context).getString(LANGUAGE, "zh"); }
    /**
     * Any value other than "ru" is stored as "zh". The write is skipped when nothing changes, so
     * ownerChanged does not reload the map for nothing.
     */
    static void setUiLanguage(Context context, String language) { final String next = "ru".equals(language) ? "ru" : "zh"; if (!next.equals(uiLanguage(context))) ownerPrefs(context).edit().putString(LANGUAGE, next).apply(); }
    /**
     * A SHA-256 hash of the UTF-8 owner, encoded as URL-safe Base64 with no padding. The 32 digest
     * bytes give 43 characters. A null or empty owner maps to "guest".
     */
    static String ownerNamespace(String appOwner) { if (appOwner == null || appOwner.isEmpty()) return "guest"; try { return Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(appOwner.getBytes(StandardCharsets.UTF_8)), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP); } catch (NoSuchAlgorithmException error) { throw new AssertionError(error); } }
    public static void setOwner(Activity context, String appOwner) {
        String next = ownerNamespace(appOwner); SharedPreferences preferences = ownerPrefs(context);
        // The early return keeps the cached profile and notifications when the owner has not
        // changed.
        if (next.equals(preferences.getString(OWNER, null))) return;
        TrialInlineAccount.clearCachedProfile();
        // If no owner was ever stored and the new namespace is "guest", currentOwner already
        // returns "guest", so push is left on. Every other change turns push off.
        if (!next.equals(currentOwner(context))) TrialPushApplication.from(context).disable();
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        for (String key : TrialInboxJob.prefs(context).getAll().keySet())
            if (key.startsWith("seen.")) notifications.cancel(key.substring("seen.".length()).hashCode() & Integer.MAX_VALUE);
        TrialInboxJob.configure(context, false, "");
        // This write triggers ownerChanged, which reloads any map that has already started.
        preferences.edit().putString(OWNER, next).apply();
    }
    private void loadMap() {
        // Everything tied to the old page is reset: the coarse request is dropped without an
        // event, a waiting geolocation prompt is denied, the session is cleared, and the view
        // stays hidden until onPageFinished.
        cancelCoarse(false); clearWebPermission(); mapSession = null; browser.setVisibility(View.INVISIBLE); updateChatSurface();
        chatSurfaceVisible = null; final String owner = currentOwner(host);
        // The owner namespace goes into the "context" query parameter, which trusted() later
        // compares with the current owner.
        browser.loadUrl("https://translator.example/social/client/index.html?surface=map&context=" + owner + "&ui=" + uiLanguage(host));
    }
    static boolean validSection(String section) {
        return "messages".equals(section) || "friends".equals(section) || "market".equals(section)
                || "profile".equals(section) || "user".equals(section) || "account".equals(section)
                || "gift".equals(section) || "cabinet".equals(section) || "nearby".equals(section) || "chat".equals(section);
    }
    public static void open(Activity host, String section) {
        open(host, section, null);
    }
    static void openLiveShare(Activity host, String url) { host.startActivityForResult(new Intent(host, SocialTrialActivity.class).putExtra(LIVE_SHARE_URL, url), ACTIVITY_REQUEST); }
    private static void open(Activity host, String section, String user) {
        if (!validSection(section) || host.isFinishing() || host.isDestroyed()) return; Intent i = new Intent(host, SocialTrialActivity.class).putExtra(SECTION, section);
        // These four sections need a user id of 1 to 128 letters, digits, underscores or hyphens.
        // If it is missing or malformed, nothing opens.
        if ("user".equals(section) || "gift".equals(section) || "cabinet".equals(section) || "chat".equals(section)) {
            if (user == null || !user.matches("[a-zA-Z0-9_-]{1,128}")) return; i.putExtra(USER, user);
        } host.startActivityForResult(i, ACTIVITY_REQUEST);
    }
    /**
     * Returns false after dispose or before any URL exists. Otherwise the page must pass pageUri
     * and its "context" must equal the current owner, so bridge calls fail between an owner change
     * and the reload.
     */
    private boolean trusted() { String url = disposed ? null : browser.getUrl(); if (url == null) return false; Uri uri = Uri.parse(url); return TrialWebContent.pageUri(uri) && currentOwner(host).equals(uri.getQueryParameter("context")); }
    /**
     * On top of trusted(), requires the view and its window to be shown and the host activity to
     * be still alive.
     */
    private boolean active() { return trusted() && isShown() && getWindowVisibility() == View.VISIBLE && !host.isFinishing() && !host.isDestroyed(); }
    private boolean chatVisible() { return !hostPaused && browser.isShown() && active(); }
    private void syncChat() { if (chatVisible()) TrialWebContent.chatSync(browser); }
    private void updateChatSurface() {
        // Push is told the chat sync state on every call, even when the page is not.
        if (browser == null || disposed) return; boolean visible = chatVisible();
        TrialPushApplication.from(host).setVisibleChatSync(chatSync, visible);
        // Tell the page only when its chat visibility actually changes.
        if (!trusted() || Boolean.valueOf(visible).equals(chatSurfaceVisible)) return;
        chatSurfaceVisible = visible; TrialWebContent.chatVisibility(browser, visible);
    }
    void setAnnouncementUnread(int count) {
        // Negative counts are clamped to 0. The owner is recorded so that announcementUnreadCount
        // returns 0 after the owner changes.
        announcementOwner = currentOwner(host); announcementUnread = Math.max(0, count);
        if (trusted()) browser.evaluateJavascript("window.dispatchEvent(new CustomEvent('wane:assistant-announcement-unread',{detail:" + announcementUnread + "}))", null);
    }
    /**
     * Clears the pause, posts continueCoarse so a waiting lookup can restart, and resumes the
     * WebView. It then retries the notification offer and the profile link (still limited by the
     * 15-minute check) and tells the page to resume.
     */
    public void refresh() { if (disposed) return; hostPaused = false; post(this::continueCoarse); browser.onResume(); updateChatSurface(); offerInitialNotifications(); if (mapSession != null && trusted()) linkNativeProfile(mapSession); if (trusted()) browser.evaluateJavascript("window.dispatchEvent(new Event('wane:map-resume'))", null); }
    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus coming back, for example after a dialog closes, is another chance to make the
        // notification offer.
        if (hasFocus) offerInitialNotifications();
    }

    private void offerInitialNotifications() {
        // Only offer once the visible, focused map has reported a well-formed session.
        if (browser == null || !chatVisible() || !host.hasWindowFocus() || mapSession == null || !mapSession.matches("[\\w-]{35,100}")) return;
        TrialPushApplication push = TrialPushApplication.from(host); long now = SystemClock.elapsedRealtime();
        // A configured result is kept; an unconfigured one is rechecked after 30 seconds.
        if (mapSession.equals(pushConfigSession) && (pushConfigured || now - pushConfigCheckedAt < 30_000L)) {
            if (!pushConfigured) return; if (!push.claimInitialNotificationPrompt()) return; // Consume this startup eligibility.
            if (push.allowed()) push.enable(mapSession);
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !TrialInboxJob.permitted(host)) {
                // Session and owner are saved so that permissionsResult can reject a result that
                // arrives for a replaced map.
                initialPushSession = mapSession; initialPushOwner = currentOwner(host);
                try { host.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, INITIAL_NOTIFICATIONS); }
                catch (RuntimeException grantError) { permissionsResult(INITIAL_NOTIFICATIONS, new int[0]); }
            } else push.permissionDenied(); return;
        }
        // Only one configuration check runs at a time. The callback keeps the result only if the
        // session has not changed, then calls this method again to act on it.
        if (!checkingPushConfig && push.eligibleForInitialPrompt()) {
            String requestedSession = mapSession; checkingPushConfig = true;
            push.checkConfigured(requestedSession, configured -> {
                checkingPushConfig = false;
                if (requestedSession.equals(mapSession)) { pushConfigSession = requestedSession; pushConfigCheckedAt = SystemClock.elapsedRealtime(); pushConfigured = configured; }
                offerInitialNotifications();
            });
        }
    }
    /**
     * When the window becomes visible again, a coarse lookup that was put on hold can continue.
     */
    @Override protected void onWindowVisibilityChanged(int visibility) { super.onWindowVisibilityChanged(visibility); if (visibility == VISIBLE && browser != null && !disposed) post(this::continueCoarse); updateChatSurface(); }
    @Override protected void onVisibilityChanged(View changedView, int visibility) { super.onVisibilityChanged(changedView, visibility); if (browser != null && trusted()) {
        // Hiding the view cancels the lookup with a "cancelled" event, unless the location
        // permission dialog is the reason it is hidden.
        boolean visible = isShown() && getWindowVisibility() == View.VISIBLE; if (!isShown() && !askingLocationPermission) cancelCoarse(true);
        if (visible) post(this::continueCoarse); updateChatSurface();
        if (visible) browser.onResume(); else browser.onPause();
    } }
    /**
     * The flag stops a second dialog from opening. If the request throws, it is handled as an
     * empty, denied result.
     */
    private void askLocationPermission() { if (askingLocationPermission) return; askingLocationPermission = true; try { host.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION); } catch (RuntimeException error) { permissionsResult(LOCATION, new int[0]); } }
    public void permissionsResult(int requestCode, int[] grantResults) {
        if (requestCode == INITIAL_NOTIFICATIONS) {
            String requestedSession = initialPushSession, requestedOwner = initialPushOwner; initialPushSession = null; initialPushOwner = null;
            // All of these checks run before push is enabled by this asynchronous callback.
            if (requestedSession == null || !requestedSession.equals(mapSession) || !currentOwner(host).equals(requestedOwner) || disposed || host.isFinishing() || host.isDestroyed()) return; // Never enable a stale/replaced map owner with the async callback.
            TrialPushApplication push = TrialPushApplication.from(host); if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && push.allowed()) push.enable(requestedSession); else push.permissionDenied(); return;
        } if (requestCode != LOCATION) return; askingLocationPermission = false;
        boolean allowed = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && TrialCoarseLocation.permitted(host);
        // The denied flag is written only for a real answer. An empty array, as sent by the
        // exception paths, keeps the earlier record.
        if (grantResults.length > 0) host.getSharedPreferences("trial-location", 0).edit().putBoolean("denied", !allowed).apply();
        // The WebView prompt gets the final answer, and it is also false if the page or host has
        // changed in the meantime.
        if (pendingLocation != null) { pendingLocation.invoke(locationOrigin, allowed && trusted() && !host.isFinishing() && !host.isDestroyed(), false); pendingLocation = null; }
        // If permission was denied while a JavaScript request is waiting, that request ends with
        // the current state. "ready" is reported as "permission", because the grant did not take
        // effect.
        if (allowed || coarseId == null) post(this::continueCoarse); else { String state = TrialCoarseLocation.state(host); finishCoarse("ready".equals(state) ? "permission" : state, 0, 0); }
    }
    /**
     * Checks run in order: a request exists, no lookup is running, no dialog is open, the host is
     * not paused, and the map is active. Then the owner must match and the state must be "ready".
     * The request id is captured so that a late callback for a replaced request is ignored.
     */
    private void continueCoarse() { if (coarseId == null || coarseRequest != null || askingLocationPermission || hostPaused || !active()) return; if (!currentOwner(host).equals(coarseOwner)) { cancelCoarse(false); return; } String state = TrialCoarseLocation.state(host); if ("permission".equals(state) && coarseMayAsk) { askLocationPermission(); return; } if (!"ready".equals(state)) { finishCoarse(state, 0, 0); return; } String request = coarseId; coarseRequest = new TrialCoarseLocation(host, (sourceState, latitude, longitude) -> { if (request.equals(coarseId)) finishCoarse(sourceState, latitude, longitude); }); coarseRequest.start(); }
    /**
     * A null state means success and sends lat and lng. Any other state is sent as "error". The
     * event is sent only while trusted() holds.
     */
    private void emitCoarse(String request, String state, double latitude, double longitude) { if (disposed || !trusted()) return; JSONObject detail = new JSONObject(); try { detail.put("id", request); if (state == null) { detail.put("lat", latitude); detail.put("lng", longitude); } else detail.put("error", state); } catch (JSONException ignored) { return; } browser.evaluateJavascript("window.dispatchEvent(new CustomEvent('wane:coarse-location',{detail:" + detail + "}))", null); }
    /**
     * A successful fix is reported as "cancelled" if the map was paused, became inactive or lost
     * permission. Nothing is sent when the owner changed. The request is cleared in every case.
     */
    private void finishCoarse(String state, double latitude, double longitude) { if (coarseId == null) return; if (currentOwner(host).equals(coarseOwner)) { if (state == null && (hostPaused || !active() || !TrialCoarseLocation.permitted(host))) emitCoarse(coarseId, "cancelled", 0, 0); else emitCoarse(coarseId, state, latitude, longitude); } cancelCoarse(false); }
    private void cancelCoarse(boolean emit) { if (coarseRequest != null) coarseRequest.cancel(); if (emit && coarseId != null) emitCoarse(coarseId, "cancelled", 0, 0); coarseRequest = null; coarseId = null; coarseOwner = null; }
    /**
     * A request waiting on the permission dialog is kept through a pause, because the dialog
     * itself can pause the host. A running lookup is cancelled.
     */
    public void pauseLocation() { hostPaused = true; updateChatSurface(); if (!askingLocationPermission || coarseRequest != null) cancelCoarse(true); }
    private void clearWebPermission() { if (pendingLocation != null) pendingLocation.invoke(locationOrigin, false, false); pendingLocation = null; }
    private void linkNativeProfile(String session) { linkNativeProfile(session, false); }
    void refreshNativeProfile() { if (mapSession != null && trusted()) linkNativeProfile(mapSession, true); }
    private void linkNativeProfile(String session, boolean force) {
        // Sessions must be 35 to 100 word characters or hyphens, the same rule the notification
        // offer uses.
        if (!session.matches("[\\w-]{35,100}")) return;
        String owner = currentOwner(host); long now = SystemClock.elapsedRealtime();
        SocialFlagRule.Suggestion suggestion = SocialFlagEvidence.suggest(host, owner); String flag = SocialFlagEvidence.key(suggestion);
        // Without force, the same owner, session and flag key within 900,000 ms (15 minutes) are
        // skipped.
        if (!force && owner.equals(profileLinkOwner) && session.equals(profileLinkSession) && flag.equals(profileLinkFlag) && now - profileLinkAt < 15L * 60_000L) return;
        SocialAccountState account; try { account = SocialAccountState.load(host); } catch (Exception ignored) { return; }
        // Linking goes ahead only if the stored account has a name and its id hashes to the
        // current owner namespace.
        if (account == null || account.name.isEmpty() || !owner.equals(ownerNamespace(account.id))) return;
        if (profileLinkCall != null) profileLinkCall.cancel();
        profileLinkOwner = owner; profileLinkSession = session; profileLinkFlag = flag; profileLinkAt = now;
        int generation = ++profileLinkGeneration;
        profileLinkCall = TrialProfileClient.link(account, session, suggestion, (ok, error) -> {
            if (disposed || generation != profileLinkGeneration) return;
            // After an error, the timestamp is reset to 0 so the next refresh tries again instead
            // of waiting 15 minutes.
            profileLinkCall = null; if (!error.isEmpty()) profileLinkAt = 0;
            // The page is told to resume only if the same owner and session are still current.
            if (ok && trusted() && owner.equals(currentOwner(host)) && session.equals(mapSession)) browser.evaluateJavascript("window.dispatchEvent(new Event('wane:map-resume'))", null);
        });
    }
    public void dispose() {
        // Later calls do nothing. The disposed flag also makes trusted() false, which stops the
        // bridge and the callbacks.
        if (disposed) return;
        disposed = true;
        TrialPushApplication.from(host).setVisibleChatSync(chatSync, false);
        if (profileLinkCall != null) profileLinkCall.cancel();
        ownerPrefs(host).unregisterOnSharedPreferenceChangeListener(ownerChanged);
        cancelCoarse(false); clearWebPermission(); browser.removeJavascriptInterface("WanMap");
        // The WebView is detached before it is destroyed.
        browser.stopLoading(); removeAllViews(); browser.destroy();
    }
    /**
     * Bridge methods run on a WebView background thread. Anything that touches the UI is posted to
     * the UI thread, where the checks run again.
     */
    private final class MapActions {
        @JavascriptInterface public String getOwnerNamespace() { return currentOwner(host); }
        @JavascriptInterface public int announcementUnreadCount() { return announcementOwner.equals(currentOwner(host)) ? announcementUnread : 0; }
        @JavascriptInterface public boolean chatPushActive() { return TrialPushApplication.from(host).cloudActive(); }
        @JavascriptInterface public void openOfficialLogin() { host.runOnUiThread(() -> { if (active() && host.hasWindowFocus() && host instanceof MainActivity) ((MainActivity)host).openOfficialSocialLogin(); }); }
        /**
         * The owner is captured on the bridge thread and compared again on the UI thread and
         * inside the restore callback, so a result never reaches a page of a different owner.
         */
        @JavascriptInterface public void requestTrialSession(String requestId) { final String requestedOwner = currentOwner(host); host.runOnUiThread(() -> { if (!trusted() || !requestedOwner.equals(currentOwner(host)) || host.isFinishing() || host.isDestroyed()) return; TrialProfileClient.restore(host, requestedOwner, requestId, (ok, error) -> { if (!trusted() || !requestedOwner.equals(currentOwner(host)) || host.isFinishing() || host.isDestroyed()) return; browser.evaluateJavascript(TrialProfileClient.sessionEvent(requestId, ok, error), null); }); }); }
        @JavascriptInterface public void setSession(String session) {
            host.runOnUiThread(() -> {
                // Sessions longer than 2048 characters or null are ignored. A different session
                // cancels the running coarse request with an event.
                if (!trusted() || host.isFinishing() || host.isDestroyed() || session == null || session.length() > 2048) return;
                if (!session.equals(mapSession) && mapSession != null) cancelCoarse(true);
                mapSession = session; TrialPushApplication.from(host).onSession(session); linkNativeProfile(session); offerInitialNotifications();
            });
        }
        @JavascriptInterface public void openAssistant(boolean test) { host.runOnUiThread(() -> { if (active() && host.hasWindowFocus()) { if (test) testMenu.run(); else assistant.run(); } }); }
        @JavascriptInterface public String locationStatus() { return "{\"state\":\"" + TrialCoarseLocation.state(host) + "\"}"; }
        @JavascriptInterface public void requestCoarseLocation(String id) { requestNearbyCoarseLocation(id, true); }
        @JavascriptInterface public void requestNearbyCoarseLocation(String id, boolean allowPrompt) {
            // The id is checked before anything is posted, because it is later written into page
            // JavaScript.
            if (id == null || !id.matches("[a-zA-Z0-9_-]{1,64}")) return;
            // A new request cancels the previous one with a "cancelled" event before it takes its
            // place.
            host.runOnUiThread(() -> { if (!active() || hostPaused) { emitCoarse(id, "cancelled", 0, 0); return; } cancelCoarse(true); coarseId = id; coarseOwner = currentOwner(host); coarseMayAsk = allowPrompt; continueCoarse(); });
        }
        @JavascriptInterface public void cancelCoarseLocation(String id) { host.runOnUiThread(() -> { if (id != null && id.equals(coarseId)) cancelCoarse(true); }); }
        /**
         * When the state is "system_off", the system location settings open; otherwise the app's
         * own details screen opens.
         */
        @JavascriptInterface public void openLocationSettings() { host.runOnUiThread(() -> { if (!active() || hostPaused || !host.hasWindowFocus()) return; Intent settings = "system_off".equals(TrialCoarseLocation.state(host)) ? new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS) : new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", host.getPackageName(), null)); try { host.startActivity(settings); } catch (ActivityNotFoundException ignored) { } }); }
        @JavascriptInterface public void openSection(String section, String user) { host.runOnUiThread(() -> { if (active() && host.hasWindowFocus()) open(host, section, user); }); }
        @JavascriptInterface public void notifyMessage(String route, String title, String body) { host.runOnUiThread(() -> { if (active() && route != null && title != null && body != null) TrialInboxJob.notifyOne(host, route, title, body); }); }
        @JavascriptInterface public void notifyGift(String id, String route, String title, String body, String token) { host.runOnUiThread(() -> { if (active()) TrialInboxJob.notifyGift(host, id, route, title, body, token); }); }
        /**
         * Only links that isMapAttribution accepts open outside the app. A missing handler is
         * ignored.
         */
        @JavascriptInterface public void openExternal(String value) { if (value == null || value.length() > 1024) return; host.runOnUiThread(() -> { Uri uri = Uri.parse(value); if (active() && TrialWebContent.isMapAttribution(uri)) { try { host.startActivity(new Intent(Intent.ACTION_VIEW, uri)); } catch (ActivityNotFoundException ignored) { } } }); }
    }
}
