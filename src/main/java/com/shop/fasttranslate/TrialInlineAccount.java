/*
 * Drives an inline account panel for the host activity: it finds the signed-in account that
 * belongs to this namespace, reads or renames its profile through the account portal, and reports
 * status to the host as "wane:inline-account" events. One static CachedProfile is shared by all
 * instances, so a recent profile can be shown at once; load, request, fail and verify read,
 * replace or clear it. Callbacks pass through owns, so replies that arrive after the session,
 * account or client changed are dropped. connect calls close before switching accounts, and close
 * releases the dialog, pending calls and the client.
 */
package com.shop.fasttranslate;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

final class TrialInlineAccount implements AutoCloseable {
    private static final String PROFILE = "/v1/account/profile";
    private static final long FRESH_MS = 30_000L;
    private static final long REUSE_MS = 120_000L;
    /**
     * Static and process-wide, so it holds at most one account's profile; each successful read
     * replaces it whichever account it belongs to.
     */
    private static CachedProfile cached;

    private final SocialTrialActivity host;
    private final String namespace;

    private AccountPortalClient client;
    private SocialAccountState connection;
    private JSONObject profile;
    private Call profileLink;
    private AccountPortalClient inviteCountClient;
    private AccountPortalClient.Handle inviteCountRequest;
    /**
     * True from the start of a GET or PATCH until it settles, and for saves until the profile link
     * callback runs; it blocks new loads, saves and verify.
     */
    private boolean busy;
    private Dialog inviteDialog;

    TrialInlineAccount(SocialTrialActivity host, String namespace) {
        this.host = host;
        this.namespace = namespace;
    }

    static void clearCachedProfile() {
        cached = null;
    }

    void prefetch() {
        load(false);
    }

    void refresh() {
        load(true);
    }

    /**
     * Built from both id and token, so a new token for the same id misses the cache.
     */
    private static String cacheKey(SocialAccountState state) {
        return NativeSocialMap.ownerNamespace(state.id + ":" + state.token);
    }

    /**
     * Example: a matching cache 50000 ms old is shown, and since 50000 >= FRESH_MS a GET follows
     * unless one is already running; at 20000 ms no request is made; at 130000 ms the cache is
     * ignored. A negative age counts as a miss.
     */
    private void load(boolean showRefreshing) {
        SocialAccountState state = owner();
        if (state == null) return;
        connect(state);
        // A cached profile is shown for up to REUSE_MS and refetched once it is older than FRESH_MS.
        CachedProfile warm = cached;
        long age = warm == null ? Long.MAX_VALUE : SystemClock.elapsedRealtime() - warm.readAt;
        if (warm != null && age >= 0 && age < REUSE_MS
                && warm.accountKey.equals(cacheKey(state))) {
            profile = warm.profile;
            // Only refresh publishes the cached state here; prefetch stays silent until request
            // publishes.
            if (showRefreshing) publish(busy ? "refreshing" : "ready", false, "");
            if (age < FRESH_MS) return;
        } else if (!busy) {
            // While busy the current profile is kept, so the pending request's state is not wiped.
            profile = null;
        }
        if (busy) return;
        request(state, null);
    }

    /**
     * Only one invite dialog at a time; each gets its own client, which is closed on dismiss or
     * when creating the dialog throws, and the listener clears the field only if it still holds
     * this dialog.
     */
    void showInvites() {
        SocialAccountState state = owner();
        if (state == null || inviteDialog != null) return;
        AccountPortalClient client = new AccountPortalClient(state.relay(), null);
        try {
            Dialog dialog = InvitePreviewDialog.create(host, NativeSocialMap.uiLanguage(host), client);
            inviteDialog = dialog;
            dialog.setOnDismissListener(ignored -> {
                if (inviteDialog == dialog) inviteDialog = null;
                client.close();
            });
            PreviewDialogStyle.show(dialog);
        } catch (Exception error) {
            inviteDialog = null;
            client.close();
            host.fail(pickByLanguage("暂时无法打开邀请海报，请重试。", "Пока не удалось открыть постер. Попробуйте ещё раз."));
        }
    }

    /**
     * At most one count request runs at a time; the invitation channel is derived from the account
     * client once and kept until close clears it.
     */
    void loadEffectiveInviteCount() {
        SocialAccountState state = owner();
        if (state == null) return;
        connect(state);
        if (inviteCountRequest != null) return;
        String session = host.session;
        AccountPortalClient requestClient = client;
        if (inviteCountClient == null) inviteCountClient = requestClient.invitationChannel();
        inviteCountRequest = inviteCountClient.request("GET", "/v1/account/invites", null,
                new AccountPortalClient.Callback() {
                    public void success(JSONObject response) {
                        if (!owns(state, session, requestClient)) return;
                        inviteCountRequest = null;
                        JSONObject summary = response.optJSONObject("summary");
                        // Example: a missing summary or rewardedCount gives -1 and reports null; 3
                        // reports 3; a value above Integer.MAX_VALUE reports null.
                        long count = summary == null ? -1L : summary.optLong("rewardedCount", -1L);
                        inviteCount(count >= 0 && count <= Integer.MAX_VALUE
                                ? Integer.valueOf((int) count)
                                : null);
                    }
                    public void failure(String message) {
                        if (!owns(state, session, requestClient)) return;
                        inviteCountRequest = null;
                        inviteCount(null);
                    }
                });
    }

    private void inviteCount(Integer value) {
        try {
            // A null count is sent as JSON null rather than leaving the field out.
            host.event("wane:effective-invites",
                    new JSONObject().put("count", value == null ? JSONObject.NULL : value));
        } catch (JSONException ignored) {}
    }

    /**
     * A null or over-400-character value is reported as NICKNAME_TOO_LONG before inputError runs;
     * only the normalized value is sent and later compared with the response.
     */
    void saveNickname(String value) {
        SocialAccountState state = owner();
        if (state == null || busy) return;
        connect(state);
        if (value == null || value.length() > 400) {
            publish("ready", false, NicknameInputPolicy.feedback(
                    "NICKNAME_TOO_LONG", russian()));
            return;
        }
        String error = NicknameInputPolicy.inputError(value);
        if (error != null) {
            publish("ready", false, NicknameInputPolicy.feedback(error, russian()));
            return;
        }
        request(state, NicknameInputPolicy.normalize(value));
    }

    /**
     * A null name means a GET of the profile; otherwise a PATCH with {"name": name}. The status is
     * "loading" with no profile shown, "refreshing" with one shown and "saving" for a PATCH. The
     * session and client are captured so callbacks can be checked with owns.
     */
    private void request(SocialAccountState state, String name) {
        String session = host.session;
        JSONObject body;
        try {
            body = name == null ? null : new JSONObject().put("name", name);
        } catch (JSONException error) { return; }
        busy = true;
        publish(name == null ? profile == null ? "loading" : "refreshing" : "saving",
                false, "");
        AccountPortalClient requestClient = client;
        requestClient.request(name == null ? "GET" : "PATCH", PROFILE, body,
                new AccountPortalClient.Callback() {
                    public void success(JSONObject response) {
                        if (!owns(state, session, requestClient)) return;
                        JSONObject account = response.optJSONObject("account");
                        JSONObject saved = response.optJSONObject("profile");
                        // The reply counts only if the account id matches and, when saving, the
                        // stored name equals the one sent; anything else is a failure with no
                        // code.
                        if (account == null || !state.id.equals(account.optString("id"))
                                || saved == null || (name != null && !name.equals(saved.optString("name")))) {
                            fail(null, name != null);
                            return;
                        }
                        profile = displayProfile(saved, state.name);
                        // Only the filtered display copy is cached, keyed to the account that
                        // started the request.
                        cached = new CachedProfile(cacheKey(state), profile);
                        if (name == null) {
                            busy = false;
                            publish("ready", false, "");
                            return;
                        }
                        SocialAccountState updated;
                        // If saving locally throws, an in-memory state with the new name is used
                        // instead, so the panel still shows it. Its id and token are unchanged, so
                        // connect keeps the current client.
                        try {
                            updated = state.save(host, name, state.language);
                        } catch (Exception error) {
                            updated = new SocialAccountState(state.id, state.token, name, state.language);
                        }
                        connection = updated;
                        // busy stays true until this link callback runs; a non-empty failure still
                        // reports nameSaved true, with a message that the profile will sync later.
                        profileLink = TrialProfileClient.link(updated, session, null,
                                (synced, failure) -> {
                                    if (!owns(state, session, requestClient)) return;
                                    profileLink = null;
                                    busy = false;
                                    publish("ready", true, failure.isEmpty() ? "" :
                                            pickByLanguage("昵称已保存，资料稍后同步。",
                                            "Имя сохранено. Профиль обновится чуть позже."));
                                });
                    }
                    public void failure(String message) {
                        if (owns(state, session, requestClient)) fail(message, name != null);
                    }
                });
    }

    /**
     * ACCOUNT_UNAUTHORIZED drops the profile, and drops the shared cache only when it belongs to
     * the current connection. Status is "error" only when no profile is left, so a failed refresh
     * keeps the old profile as "ready" with the message.
     */
    private void fail(String code, boolean saving) {
        busy = false;
        if ("ACCOUNT_UNAUTHORIZED".equals(code)) {
            if (cached != null && connection != null && cached.accountKey.equals(cacheKey(connection))) {
                clearCachedProfile();
            }
            profile = null;
        }
        String message;
        if (code != null && code.startsWith("NICKNAME_")) {
            message = NicknameInputPolicy.feedback(code, russian());
        } else if (saving) {
            message = pickByLanguage(
                    "昵称暂未保存，请稍后重试。",
                    "Имя пока не сохранено. Попробуйте позже.");
        } else {
            message = pickByLanguage(
                    "暂时无法读取账号资料。",
                    "Пока не удалось загрузить данные аккаунта.");
        }
        publish(profile == null ? "error" : "ready", false, message);
    }

    /**
     * Returns null when the host is unusable, the session is missing or is not 35 to 100 word or
     * hyphen characters, no account is stored, the account maps to another namespace, or loading
     * throws. Each public entry point starts here.
     */
    private SocialAccountState owner() {
        if (!host.usable() || host.session == null
                || !host.session.matches("[\\w-]{35,100}")) return null;
        try {
            SocialAccountState state = SocialAccountState.load(host);
            return state != null && namespace.equals(NativeSocialMap.ownerNamespace(state.id))
                    ? state : null;
        } catch (Exception error) { return null; }
    }

    private void connect(SocialAccountState state) {
        // The client is reused while id and token match; otherwise close resets profile, busy and
        // pending calls before a new client is made.
        if (client != null && sameAccount(connection, state)) return;
        close();
        connection = state;
        client = new AccountPortalClient(state.relay(), null);
    }

    private static boolean sameAccount(SocialAccountState left, SocialAccountState right) {
        return left != null && right != null
                && left.id.equals(right.id) && left.token.equals(right.token);
    }

    /**
     * A callback applies only if its client is still current, the session is unchanged and the
     * stored account still has the same id and token.
     */
    private boolean owns(SocialAccountState state, String session, AccountPortalClient owner) {
        return owner == client && session.equals(host.session) && sameAccount(state, owner());
    }

    /**
     * Needs an idle panel, a loaded profile and a connection that matches the stored account.
     * Example: smsSigninEnabled true and smsLinked false gives route "sms-bind". A matching cache
     * is cleared before the result is returned and the activity finishes.
     */
    void verify(String method) {
        SocialAccountState state = owner();
        if (state == null || busy || profile == null || !sameAccount(connection, state)) return;
        String route = "sms".equals(method) && !phoneAction().isEmpty()
                ? "sms-" + phoneAction()
                : "yandex".equals(method) && !yandexAction().isEmpty() ? "yandex" : "";
        if (route.isEmpty()) return;
        if (cached != null && cached.accountKey.equals(cacheKey(state))) clearCachedProfile();
        host.setResult(Activity.RESULT_OK, new Intent()
                .putExtra("social.account-details.owner", namespace)
                .putExtra("social.account-details.action", route));
        host.finish();
    }

    private String phoneTail() {
        String value = profile == null ? "" : profile.optString("smsPhoneLast4", "");
        return value.matches("[0-9]{4}") ? value : "";
    }

    /**
     * Keeps only the listed fields: the phone tail only as exactly four digits, the login only
     * when it fits the pattern, and yandexLinked only when present, so yandexAction can tell a
     * missing field from false. A JSONException gives an empty object.
     */
    private static JSONObject displayProfile(JSONObject source, String accountName) {
        try {
            String tail = source.optString("smsPhoneLast4", "");
            String login = source.optString("yandexLogin", "");
            JSONObject result = new JSONObject()
                    .put("name", source.optString("name", accountName))
                    .put("smsSigninEnabled", source.optBoolean("smsSigninEnabled"))
                    .put("smsLinked", source.optBoolean("smsLinked"));
            if (tail.matches("[0-9]{4}")) result.put("smsPhoneLast4", tail);
            if (source.has("yandexLinked")) result.put("yandexLinked", source.optBoolean("yandexLinked"));
            if (login.matches("[A-Za-z][A-Za-z0-9.-]{0,63}")) result.put("yandexLogin", login);
            return result;
        } catch (JSONException ignored) { return new JSONObject(); }
    }

    private String canonicalYandexLogin() {
        String value = profile == null ? "" : profile.optString("yandexLogin", "");
        return value.matches("[A-Za-z][A-Za-z0-9.-]{0,63}") ? value : "";
    }

    private String phoneAction() {
        // "" when SMS sign-in is off, "bind" when not linked, "verify" when linked without a valid
        // four-digit tail, and "" when complete.
        if (profile == null || !profile.optBoolean("smsSigninEnabled")) return "";
        return !profile.optBoolean("smsLinked") ? "bind" :
                phoneTail().isEmpty() ? "verify" : "";
    }

    private String yandexAction() {
        // Unlike phoneAction, this is gated on whether yandexLinked is present; "bind" and
        // "verify" follow the same rule with the login in place of the tail.
        if (profile == null || !profile.has("yandexLinked")) return "";
        return !profile.optBoolean("yandexLinked") ? "bind" :
                canonicalYandexLogin().isEmpty() ? "verify" : "";
    }

    private void publish(String status, boolean saved, String message) {
        // Nothing is sent once the account no longer belongs to this namespace; account fields are
        // added only while a profile is loaded.
        if (owner() == null) return;
        try {
            JSONObject payload = new JSONObject()
                    .put("status", status)
                    .put("nameSaved", saved)
                    .put("message", message)
                    .put("nicknameHint", NicknameInputPolicy.hint(russian()));
            if (profile != null) {
                payload.put("name", profile.optString("name", connection.name))
                        .put("phoneLinked", profile.optBoolean("smsLinked"))
                        .put("phoneLast4", phoneTail())
                        .put("yandexLinked", profile.optBoolean("yandexLinked"))
                        .put("yandexLogin", canonicalYandexLogin())
                        .put("phoneAction", phoneAction())
                        .put("yandexAction", yandexAction());
            }
            host.event("wane:inline-account", payload);
        } catch (JSONException ignored) {}
    }

    private boolean russian() { return "ru".equals(NativeSocialMap.uiLanguage(host)); }
    private String pickByLanguage(String simplified, String russian) {
        return russian() ? russian : simplified;
    }

    /**
     * Can be called repeatedly; it resets busy, profile and connection but leaves the static cache
     * alone.
     */
    public void close() {
        if (inviteDialog != null) inviteDialog.dismiss();
        if (profileLink != null) profileLink.cancel();
        if (inviteCountRequest != null) inviteCountRequest.cancel();
        if (client != null) client.close();
        profileLink = null;
        inviteCountRequest = null;
        inviteCountClient = null;
        client = null;
        profile = null;
        connection = null;
        busy = false;
    }

    private static final class CachedProfile {
        /**
         * Taken from elapsedRealtime at construction, so changes to the wall clock do not change
         * the computed age.
         */
        final long readAt = SystemClock.elapsedRealtime();
        final String accountKey;
        final JSONObject profile;
        CachedProfile(String accountKey, JSONObject profile) {
            this.accountKey = accountKey;
            this.profile = profile;
        }
    }
}
