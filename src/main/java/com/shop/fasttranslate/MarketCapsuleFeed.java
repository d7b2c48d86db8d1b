/*
 * Keeps a rotating set of market posts for display: a Source loads a JSON reply, parse filters it
 * into at most 20 posts, and the feed holds them with one selected post shown in Chinese or
 * Russian. One tick Runnable on the Scheduler drives the work: it prunes expired data, refreshes
 * at most once per REFRESH_MS and reschedules itself for the nearest deadline. A generation
 * counter is bumped by stop, refreshNow and every refresh, so a reply from a superseded request
 * does nothing. The changed callback runs only while running, and only when the visible post's id,
 * text or expiry differs from the last one delivered, unless forced. Until start is called, next
 * and refreshNow do nothing, and close is final.
 */
package com.shop.fasttranslate;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

final class MarketCapsuleFeed implements AutoCloseable {

    /**
     * Minimum gap between refresh attempts, measured on the elapsed clock.
     */
    private static final long REFRESH_MS = 60_000L;
    /**
     * Fetched posts are dropped once this long has passed since the last accepted reply, even if
     * their own expiry is later.
     */
    private static final long CACHE_MS   = 300_000L;

    /**
     * elapsed drives refresh and cache timing; wall is compared with post timestamps, which parse
     * yields as epoch milliseconds.
     */
    interface Clock { long elapsed(); long wall(); }
    interface Scheduler {
        void post(Runnable task, long delayMs);
        void remove(Runnable task);
    }

    interface Source extends AutoCloseable {
        MarketClient.Handle load(MarketClient.Reply reply);
        @Override void close();
    }

    /**
     * Holds both translations; text is fixed to the language chosen at construction, so switching
     * language means building a copy through language.
     */
    static final class Post {
        final String id, text;
        final long createdAt, expiresAt;
        private final String zh, ru;
        Post(String id, String zh, String ru, long createdAt, long expiresAt, boolean lang) {
            this.id = id; this.zh = zh; this.ru = ru;
            this.createdAt = createdAt; this.expiresAt = expiresAt;
            this.text = text(lang);
        }
        String text(boolean lang) { return lang ? ru : zh; }
        /**
         * A post stays live until its expiry wall time, as long as at least one translation is
         * non-empty.
         */
        boolean valid(long now) {
            return expiresAt > now && (!zh.isEmpty() || !ru.isEmpty());
        }
        Post language(boolean lang) {
            return new Post(id, zh, ru, createdAt, expiresAt, lang);
        }
    }

    private final Source source;
    private final Scheduler scheduler;
    private final Clock clock;
    private final Random random;
    private final Runnable changed;
    private final List<Post> posts = new ArrayList<>();

    /**
     * requesting is true from the start of a load until its reply or failure is accepted;
     * attemptedAt and cachedAt are elapsed-clock times, with -1 meaning never or discarded.
     */
    private boolean russian, running, closed, requesting;
    private long cachedAt = -1L, attemptedAt = -1L;
    private int generation;
    /**
     * delivered is the last post handed to the changed callback, kept so duplicate notifications
     * can be suppressed.
     */
    private Post selected, delivered;
    private boolean deliveredOnce;
    private MarketClient.Handle active;
    /**
     * Kept as one instance so scheduler.remove can find and cancel the pending tick.
     */
    private final Runnable tick = this::tick;

    MarketCapsuleFeed(Source source, Scheduler scheduler, Clock clock,
            Random random, boolean russian, Runnable changed) {
        // The changed callback is the only optional dependency; null becomes a no-op.
        if (source == null || scheduler == null || clock == null || random == null)
            throw new IllegalArgumentException();
        this.source = source; this.scheduler = scheduler; this.clock = clock;
        this.random = random; this.russian = russian;
        this.changed = changed == null ? () -> {} : changed;
    }

    MarketCapsuleFeed(CloudEndpointConfig config, String token,
            boolean russian, Runnable changed) {
        this(new MarketClient(config, token), russian, changed);
    }

    /**
     * Loads from the posts endpoint, schedules on the Android main looper, and uses
     * elapsedRealtime for intervals so wall-clock changes do not distort refresh timing.
     */
    private MarketCapsuleFeed(final MarketClient client, boolean russian, Runnable changed) {
        this(new Source() {
            public MarketClient.Handle load(MarketClient.Reply reply) {
                return client.request("GET", "/v1/market/posts", null, reply);
            }
            public void close() { client.close(); }
        }, mainScheduler(), new Clock() {
            public long elapsed() { return SystemClock.elapsedRealtime(); }
            public long wall() { return System.currentTimeMillis(); }
        }, new Random(), russian, changed);
    }

    private static Scheduler mainScheduler() {
        final Handler handler = new Handler(Looper.getMainLooper());
        return new Scheduler() {
            public void post(Runnable task, long delay) {
                handler.postDelayed(task, delay);
            }
            public void remove(Runnable task) { handler.removeCallbacks(task); }
        };
    }

    /**
     * Prunes before the forced notification so an aged cache from an earlier run is not shown,
     * then ticks at once, which refreshes immediately if no attempt was ever made.
     */
    void start() {
        if (closed || running) return;
        running = true;
        prune();
        notifyChanged(true);
        tick();
    }

    void stop() {
        if (!running) return;
        running = false;
        // Bumping the generation makes any reply still on its way be ignored.
        generation++;
        scheduler.remove(tick);
        // An attempt cut short does not count, so the next start refreshes right away instead of
        // waiting out REFRESH_MS.
        if (requesting) attemptedAt = -1L;
        requesting = false;
        if (active != null) active.cancel();
        active = null;
    }

    void setRussian(boolean value) {
        if (russian == value) return;
        russian = value;
        notifyChanged(false);
    }

    void refreshNow() {
        if (!running || closed) return;
        // Supersedes any request in flight before starting a new one, so only the new reply can
        // update the posts.
        generation++;
        if (active != null) active.cancel();
        active = null;
        requesting = false;
        refresh();
        schedule();
    }

    /**
     * Returns a fresh copy in the current language, or null when closed, the cache has aged past
     * CACHE_MS, nothing is selected, or the selection has expired.
     */
    Post current() {
        return closed || !cacheValid() || selected == null
                || !selected.valid(clock.wall()) ? null : selected.language(russian);
    }

    void next() {
        if (!running || closed) return;
        prune();
        // With one or zero posts the selection stays as it is; otherwise the current post is
        // excluded, and since parse keeps ids unique the choice list is never empty.
        if (posts.size() > 1) {
            String current = selected == null ? "" : selected.id;
            List<Post> choices = new ArrayList<>();
            for (Post post : posts)
                if (!post.id.equals(current)) choices.add(post);
            selected = choices.get(random.nextInt(choices.size()));
        }
        notifyChanged(false);
        schedule();
    }

    private void tick() {
        if (!running || closed) return;
        prune(); notifyChanged(false);
        // Refreshes only when no request is in flight and either no attempt was ever made or at
        // least REFRESH_MS has passed since the last one.
        if (!requesting && (attemptedAt < 0L
                || clock.elapsed() - attemptedAt >= REFRESH_MS)) refresh();
        schedule();
    }

    private void refresh() {
        // Each request owns a generation; replies from older generations are ignored.
        final int owner = ++generation;
        attemptedAt = clock.elapsed(); requesting = true;
        try {
            MarketClient.Handle handle = source.load(new MarketClient.Reply() {
                public void ready(final JSONObject response) {
                    if (!currentRequest(owner)) return;
                    requesting = false; active = null;
                    cachedAt = clock.elapsed();
                    // The selection is carried across the refresh by id; if that post is gone, the
                    // newest post, which parse sorts first, is selected.
                    String keep = selected == null ? "" : selected.id;
                    posts.clear();
                    posts.addAll(parse(response, clock.wall()));
                    selected = null;
                    for (Post post : posts)
                        if (post.id.equals(keep)) { selected = post; break; }
                    if (selected == null && !posts.isEmpty())
                        selected = posts.get(0);
                    notifyChanged(false); schedule();
                }
                public void failed(String code) { failedRequest(owner, code); }
            });
            // If the reply already arrived during load, or the feed was stopped or superseded
            // meanwhile, the returned handle is no longer needed and is cancelled instead of kept.
            if (currentRequest(owner) && requesting) active = handle;
            else if (handle != null) handle.cancel();
        } catch (RuntimeException ignored) {
            // A load that throws is treated like a network failure for the same generation.
            failedRequest(owner, "MARKET_NETWORK_ERROR");
        }
    }

    private void failedRequest(int owner, String code) {
        if (!currentRequest(owner)) return;
        requesting = false; active = null;
        // Account or permission errors discard the cached posts at once; other failures keep them
        // until they age out.
        if (code != null && (code.startsWith("ACCOUNT_")
                || "MARKET_FORBIDDEN".equals(code))) clear();
        prune(); notifyChanged(false); schedule();
    }

    /**
     * A reply is acted on only if the feed is still running, not closed, and no later stop,
     * refreshNow or refresh has bumped the generation.
     */
    private boolean currentRequest(int owner) {
        return running && !closed && generation == owner;
    }

    private boolean cacheValid() {
        return cachedAt >= 0L && clock.elapsed() - cachedAt < CACHE_MS;
    }

    private void prune() {
        // Once the cache is older than CACHE_MS everything is dropped, including the selection.
        if (!cacheValid()) { clear(); return; }
        long now = clock.wall();
        for (int i = posts.size() - 1; i >= 0; i--)
            if (!posts.get(i).valid(now)) posts.remove(i);
        // Rebinds the selection to the surviving post with the same id, otherwise falls back to
        // the first remaining post.
        boolean found = false;
        if (selected != null) for (Post post : posts)
            if (selected.id.equals(post.id)) { selected = post; found = true; break; }
        if (!found) selected = posts.isEmpty() ? null : posts.get(0);
    }

    private void schedule() {
        scheduler.remove(tick);
        if (!running || closed) return;
        long now = clock.elapsed();
        // The next tick falls at the earliest of three deadlines. The first is the next allowed
        // refresh: 1 ms if none was ever tried, or a full REFRESH_MS while a request is pending.
        // The others are cache expiry and each post's expiry. For example, attempted and cached 20
        // s ago with a post expiring in 10 s gives min(40000, 280000, 10000) = 10000 ms.
        long delay = attemptedAt < 0L ? 1L
                : Math.max(1L, REFRESH_MS - (now - attemptedAt));
        if (requesting) delay = REFRESH_MS;
        if (cachedAt >= 0L)
            delay = Math.min(delay, Math.max(1L,
                    CACHE_MS - (now - cachedAt)));
        long wall = clock.wall();
        for (Post post : posts)
            delay = Math.min(delay,
                    Math.max(1L, post.expiresAt - wall));
        scheduler.post(tick, delay);
    }

    private void notifyChanged(boolean force) {
        if (!running || closed) return;
        Post next = current();
        // Posts are compared by id, text and expiry, so a language switch counts as a change but
        // an identical re-read does not.
        boolean same = next == null ? delivered == null : delivered != null
                && next.id.equals(delivered.id) && next.text.equals(delivered.text)
                && next.expiresAt == delivered.expiresAt;
        // The first call after construction delivers even when the post is null.
        if (force || !deliveredOnce || !same) {
            delivered = next; deliveredOnce = true;
            changed.run();
        }
    }

    private void clear() { posts.clear(); selected = null; cachedAt = -1L; }

    @Override public void close() {
        if (closed) return;
        // Repeat calls return early, so the source is closed only once.
        stop(); closed = true; clear(); delivered = null;
        source.close();
    }

    /**
     * Reads at most the first 50 entries of items. It keeps only published entries that meet all
     * of these: an id of 1 to 100 letters, digits, underscores or hyphens not already accepted,
     * valid timestamps, an expiry after both now and creation, and non-empty text in both
     * languages. Results are sorted newest first, ties broken by descending id, and cut to 20;
     * posts are built with Chinese text and current switches the language.
     */
    static List<Post> parse(JSONObject root, long now) {
        List<Post> result = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        JSONArray items = root == null ? null : root.optJSONArray("items");
        if (items == null) return result;
        for (int i = 0; i < Math.min(50, items.length()); i++) {
            JSONObject object = items.optJSONObject(i);
            if (object == null || !"published".equals(object.optString("state")))
                continue;
            String id = object.optString("id", "");
            if (!id.matches("[A-Za-z0-9_-]{1,100}") || ids.contains(id)) continue;
            long created = timestamp(object.optString("createdAt", ""));
            long expires = timestamp(object.optString("expiresAt", ""));
            String zh = content(object, "zh");
            String ru = content(object, "ru");
            if (created < 0L || expires <= now || expires <= created
                    || zh.isEmpty() || ru.isEmpty()) continue;
            ids.add(id); result.add(new Post(id, zh, ru, created, expires, false));
        }
        Collections.sort(result, (a, b) -> a.createdAt == b.createdAt
                ? b.id.compareTo(a.id) : Long.compare(b.createdAt, a.createdAt));
        return result.size() > 20 ? new ArrayList<>(result.subList(0, 20)) : result;
    }

    /**
     * Joins the localized title and body with two spaces; when either is empty or they match, only
     * one is returned, so the result is empty only if both are.
     */
    private static String content(JSONObject root, String language) {
        String title = localized(root, "title", language);
        String body = localized(root, "body", language);
        if (title.isEmpty()) return body;
        if (body.isEmpty() || title.equals(body)) return title;
        return title + "  " + body;
    }

    /**
     * A missing object or a non-string value yields an empty string.
     */
    private static String localized(JSONObject root, String key, String language) {
        JSONObject object = root.optJSONObject(key);
        Object value = object == null ? null : object.opt(language);
        if (!(value instanceof String)) return "";
        StringBuilder out = new StringBuilder();
        String source = (String) value;
        boolean pendingSpace = false;
        // Runs of whitespace, space separators and control characters collapse into one space, and
        // leading and trailing runs are dropped, so a leading space, a, a newline, b and a
        // trailing tab give "a b".
        for (int i = 0; i < source.length();) {
            int codePoint = source.codePointAt(i);
            i += Character.charCount(codePoint);
            if (Character.isWhitespace(codePoint)
                    || Character.isSpaceChar(codePoint)
                    || Character.isISOControl(codePoint)) {
                pendingSpace = out.length() > 0;
                continue;
            }
            if (pendingSpace) out.append(' ');
            out.appendCodePoint(codePoint);
            pendingSpace = false;
        }
        return out.toString();
    }

    /**
     * Accepts only UTC instants in the exact form with optional three-digit milliseconds; a
     * 24-character value picks the millisecond pattern. Non-lenient parsing rejects out-of-range
     * fields such as month 13, and -1 signals any rejection.
     */
    private static long timestamp(String value) {
        if (value == null || !value.matches(
                "[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}(\\.[0-9]{3})?Z"))
            return -1L;
        SimpleDateFormat format = new SimpleDateFormat(value.length() == 24
                ? "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" : "yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        format.setLenient(false);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        ParsePosition position = new ParsePosition(0);
        Date date = format.parse(value, position);
        return date == null || position.getIndex() != value.length() ? -1L : date.getTime();
    }

}
