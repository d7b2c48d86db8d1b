package com.shop.fasttranslate;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Owns official in-app inbox state; timers never create work for unused accounts. */
final class OfficialAnnouncements implements AutoCloseable {

    private static final long POLL_MS = 30_000L;
    private static final String API = "https://relay.example/v1/account/announcements";
    private static final int ACK_LIMIT = 50;
    private static final int RESPONSE_LIMIT = 2_000_000;
    private static final MediaType JSON = MediaType.parse("application/json;charset=utf-8");
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .callTimeout(14, TimeUnit.SECONDS)
        .followRedirects(false).followSslRedirects(false).retryOnConnectionFailure(false).build();

    interface Listener {
        void unreadChanged(int unread);
        void messagesChanged(List<Entry> messages);
    }
    interface Preference { void complete(Boolean enabled); }
    private interface Reply { void accept(JSONObject value); }

    static final class Entry {
        final long id; final long createdAt; final String kind, zh, ru; final boolean read;
        Entry(long id, long createdAt, String kind, String zh, String ru, boolean read) {
            this.id = id; this.createdAt = createdAt; this.kind = kind; this.zh = zh; this.ru = ru; this.read = read;
        }
        /**
         * Falls back to the other language when the preferred text is empty; decodeEntry
         * guarantees at least one is non-empty.
         */
        String text(boolean russian) { String primary = russian ? ru : zh; return primary.isEmpty() ? (russian ? zh : ru) : primary; }
    }

    private final Handler ui = new Handler(Looper.getMainLooper());
    private final Listener listener;
    private final TreeMap<Long, Entry> entries = new TreeMap<>();
    private final Set<Long> readHere = new HashSet<>();
    private final Runnable poll = this::refresh;
    private SocialAccountState account;
    private Call request, reading, preferenceRequest;
    private Preference preferenceCallback;
    private boolean foreground, chatVisible, closed, refreshPending;
    private int generation;
    private long nextBefore;

    OfficialAnnouncements(Listener listener) { this.listener = listener; }

    void setAccount(SocialAccountState next) {
        // Same id and token counts as no change, so equal but distinct state objects do not wipe
        // the inbox.
        if (closed || account == next || (account != null && next != null
                && account.id.equals(next.id) && account.token.equals(next.token))) return;
        // Bumping generation before cancelling makes late callbacks from the old account return
        // without touching state.
        generation++; ui.removeCallbacks(poll);
        Preference droppedPreference = preferenceCallback; preferenceCallback = null;
        if (request != null) request.cancel(); if (reading != null) reading.cancel(); if (preferenceRequest != null) preferenceRequest.cancel();
        request = reading = preferenceRequest = null; entries.clear(); readHere.clear(); nextBefore = 0; refreshPending = false;
        account = next; listener.unreadChanged(0); listener.messagesChanged(Collections.emptyList());
        refresh();
        if (droppedPreference != null) droppedPreference.complete(null);
    }

    void setForeground(boolean value) {
        if (closed || foreground == value) return;
        foreground = value; if (value) refresh(); else ui.removeCallbacks(poll);
    }

    void setChatVisible(boolean value) {
        if (closed || chatVisible == value) return;
        chatVisible = value; if (value) refresh();
    }

    void refresh() {
        ui.removeCallbacks(poll);
        if (closed || !foreground || account == null) return;
        // A refresh requested while a call is in flight is remembered and run by schedule() once
        // both calls finish.
        if (request != null || reading != null) { refreshPending = true; return; }
        refreshPending = false;
        fetchPage(0, chatVisible);
    }

    void loadEarlier() {
        if (closed || !foreground || !chatVisible || account == null || nextBefore <= 0 || request != null || reading != null) return;
        fetchPage(nextBefore, true);
    }

    boolean hasEarlier() { return nextBefore > 0; }
    boolean hasAccount() { return account != null; }

    void promotionPreference(Boolean wanted, Preference callback) {
        // The callback always gets null when busy, signed out or closed; a null wanted sends a
        // plain GET that only reads the setting.
        if (closed || account == null || preferenceRequest != null) { callback.complete(null); return; }
        Request.Builder builder = builder(API + "/preferences");
        if (wanted != null) try {
            builder.put(RequestBody.create(new JSONObject().put("promotionsEnabled", wanted.booleanValue()).toString(), JSON));
        } catch (JSONException impossible) { throw new AssertionError(impossible); }
        preferenceCallback = callback;
        execute(preferenceRequest = HTTP.newCall(builder.build()), generation, json -> {
            preferenceRequest = null; preferenceCallback = null;
            Object value = json == null ? null : json.opt("promotionsEnabled");
            callback.complete(value instanceof Boolean ? (Boolean) value : null);
            // After a successful change the list is refetched.
            if (wanted != null && value instanceof Boolean) refresh();
        });
    }

    boolean needsRead(Entry entry) { return !entry.read && !readHere.contains(entry.id); }

    void markVisible(List<Long> ids) {
        // Acknowledgements wait until no fetch or read is in flight, so the two replies never race
        // on readHere or the count.
        if (closed || !foreground || !chatVisible || account == null || request != null || reading != null || ids.isEmpty()) return;
        List<Long> unread = new ArrayList<>();
        for (Long id : ids) {
            Entry entry = entries.get(id);
            if (entry != null && needsRead(entry)) unread.add(id);
            // At most ACK_LIMIT ids go in one request; the rest are sent on a later call.
            if (unread.size() == ACK_LIMIT) break;
        }
        if (unread.isEmpty()) return;
        try {
            RequestBody body = RequestBody.create(new JSONObject().put("ids", new JSONArray(unread)).toString(), JSON);
            execute(reading = HTTP.newCall(builder(API + "/read").post(body).build()), generation, json -> {
                reading = null;
                if (json != null) {
                    // Ids are marked locally only after the server accepted them, so a failure
                    // leaves them unread and eligible again.
                    readHere.addAll(unread);
                    acceptCount(json);
                }
                schedule();
            });
        } catch (JSONException impossible) {
            throw new AssertionError(impossible);
        }
    }

    private void fetchPage(long before, boolean full) {
        String url = full
            ? API + (before == 0 ? "" : "?before=" + before)
            : API + "/unread";
        execute(request = HTTP.newCall(builder(url).build()), generation, json -> {
            request = null;
            if (json != null) {
                // While a read acknowledgement is in flight its reply carries the newer count, so
                // this older count is skipped.
                if (reading == null) acceptCount(json);
                // The list is only updated if the chat is still visible when the reply lands, not
                // just when the call started.
                if (full && chatVisible) updateMessages(json, before);
            }
            schedule();
        });
    }

    private void updateMessages(JSONObject json, long requestedBefore) {
        JSONArray arr = json.optJSONArray("messages");
        // A page longer than ACK_LIMIT is ignored as a whole and leaves entries and the cursor
        // unchanged.
        if (arr == null || arr.length() > ACK_LIMIT) return;
        long oldest = entries.isEmpty() ? Long.MAX_VALUE : entries.firstKey();
        long newest = entries.isEmpty() ? 0 : entries.lastKey();
        long lowestSeen = Long.MAX_VALUE;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject item = arr.optJSONObject(i);
            Entry entry = item == null ? null : decodeEntry(item);
            if (entry == null) continue;
            entries.put(entry.id, entry);
            lowestSeen = Math.min(lowestSeen, entry.id);
            // Once the server reports an entry read, the local mark is no longer needed.
            if (entry.read) readHere.remove(entry.id);
        }
        nextBefore = olderCursor(nextBefore, json.optLong("nextBefore", 0), requestedBefore,
            oldest, newest, lowestSeen);
        listener.messagesChanged(new ArrayList<>(entries.values()));
    }

    static long olderCursor(long current, long reported, long requestedBefore, long oldest, long newest, long lowest) {
        /* A newest-page refresh over known entries keeps the current cursor unless the whole page is newer than them. */
        if (requestedBefore <= 0 && newest != 0 && lowest >= oldest) {
            // Here lowest is still Long.MAX_VALUE when no entry decoded, so an empty page never
            // moves the cursor.
            if (lowest != Long.MAX_VALUE && lowest > newest && reported > 0) return reported;
            return current;
        }
        return reported;
    }

    private static Entry decodeEntry(JSONObject item) {
        long id = item.optLong("id", 0);
        String kind = item.optString("kind", "");
        if (id <= 0 || !("announcement".equals(kind) || "promotion".equals(kind))) return null;
        String zh = item.isNull("zh") ? "" : item.optString("zh").trim();
        String ru = item.isNull("ru") ? "" : item.optString("ru").trim();
        // Empty in both languages, or over 2000 code points in either, drops the entry.
        if ((zh.isEmpty() && ru.isEmpty()) || zh.codePointCount(0, zh.length()) > 2000
                || ru.codePointCount(0, ru.length()) > 2000) return null;
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
            // Non-lenient parsing rejects out-of-range fields instead of rolling them over.
            format.setTimeZone(TimeZone.getTimeZone("UTC")); format.setLenient(false);
            long created = format.parse(item.optString("createdAt")).getTime();
            return new Entry(id, created, kind, zh, ru, item.optBoolean("read"));
        } catch (ParseException ignored) { return null; }
    }

    private void acceptCount(JSONObject json) {
        int count = json.optInt("unread", -1);
        if (count >= 0) listener.unreadChanged(count);
    }

    private void schedule() {
        if (closed || !foreground || account == null || request != null || reading != null) return;
        ui.removeCallbacks(poll);
        // A pending refresh runs on the next loop turn instead of waiting POLL_MS.
        if (refreshPending) ui.post(poll);
        else ui.postDelayed(poll, POLL_MS);
    }

    private Request.Builder builder(String url) {
        return new Request.Builder().url(url).header("Authorization", "Bearer " + account.token)
            .header("Accept", "application/json");
    }

    private void execute(Call call, int owner, Reply reply) {
        call.enqueue(new Callback() {
            @Override public void onFailure(Call c, IOException e) { finish(null); }
            @Override public void onResponse(Call c, Response response) {
                JSONObject json = null;
                try (Response closing = response) {
                    ResponseBody body = closing.body();
                    // A contentLength of -1 (unknown) passes the first test;
                    // request(RESPONSE_LIMIT + 1) returns true only if more than the limit can be
                    // buffered, which rejects the body.
                    if (closing.isSuccessful() && body != null && body.contentLength() <= RESPONSE_LIMIT
                        && !body.source().request(RESPONSE_LIMIT + 1L)) json = new JSONObject(body.string());
                } catch (Exception ignored) { }
                finish(json);
            }
            private void finish(JSONObject json) {
                // Replies run on the main looper, so every field is read and written from that one
                // thread.
                ui.post(() -> {
                    // A changed generation means the account was switched or cleared after this
                    // call started, so its reply is dropped even if cancel lost the race.
                    if (closed || generation != owner) return;
                    reply.accept(json);
                });
            }
        });
    }

    /**
     * setAccount(null) must run before closed is set, since setAccount returns at once when
     * closed.
     */
    @Override public void close() { setAccount(null); closed = true; ui.removeCallbacksAndMessages(null); }
}
