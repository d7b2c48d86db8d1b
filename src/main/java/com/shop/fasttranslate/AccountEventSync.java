/*
 * Keeps a durable, bounded queue of account history events and foreground-activity slices, and
 * uploads it in batches to the relay's account events endpoint. Every queue change, disk write and
 * network call runs as a task on one shared single-thread executor, while the synchronized public
 * methods only capture inputs and enqueue work. Queue contents live in a QueueState shared through
 * a weakly held registry keyed by file path, so instances pointing at the same file see one list.
 * Uploads start only after setReady, and pending queues from older files are merged in before each
 * flush. Once close or discardForAccountDeletion has run, the instance stays closed.
 */
package com.shop.fasttranslate;

import android.content.Context;
import android.os.SystemClock;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSource;

import org.json.JSONArray;
import org.json.JSONObject;

final class AccountEventSync implements AutoCloseable {
    /**
     * These caps apply both in memory and on disk: at most 256 records and 2 MiB of UTF-8 JSON.
     */
    private static final int MAX_QUEUE = 256, MAX_DISK = 2 * 1024 * 1024;
    /**
     * One daemon thread serves every instance, so tasks from all instances run one after another.
     * Fields such as pulse, retry, visible and the queue are touched on that thread without locks.
     */
    private static final ScheduledThreadPoolExecutor SHARED_IO =
            new ScheduledThreadPoolExecutor(1, r -> {
                Thread thread = new Thread(r, "account-history-sync");
                thread.setDaemon(true);
                return thread;
            });
    /**
     * Registry of live queue states keyed by path. Weak references let an unused state be
     * collected, and queueFor prunes the cleared entries.
     */
    private static final Map<String, WeakReference<QueueState>> QUEUES =
            new HashMap<String, WeakReference<QueueState>>();
    private final ScheduledThreadPoolExecutor io = SHARED_IO;
    /**
     * Short timeouts, no redirects and no automatic retry; failed uploads are retried by flush's
     * own backoff.
     */
    private final OkHttpClient http = new OkHttpClient.Builder().connectTimeout(4, TimeUnit.SECONDS)
            .readTimeout(6, TimeUnit.SECONDS).callTimeout(8, TimeUnit.SECONDS).followRedirects(false)
            .followSslRedirects(false).retryOnConnectionFailure(false).build();
    /**
     * Stamped on every activity slice this instance creates.
     */
    private final String sessionId = UUID.randomUUID().toString();
    private final CloudEndpointConfig config;
    private final String authorization, deviceToken;
    private final AtomicFile file;
    private final QueueState state;
    private final ArrayList<JSONObject> queue;
    /**
     * Older queue files whose records are merged into this one; only the constructor fills this
     * list.
     */
    private final ArrayList<PendingQueue> migrationSources = new ArrayList<PendingQueue>(2);
    private ScheduledFuture<?> pulse, retry;
    private volatile Call call;
    private boolean ready, visible;
    private long visibleWall, visibleElapsed;
    /**
     * Incremented by setVisible, close and discard; a pulse task that sees a newer value than the
     * one it captured does nothing.
     */
    private volatile long visibilityGeneration;
    private String feature = "translation";
    /**
     * closed stops new work and uploads. discarded also makes pending event and close tasks skip,
     * so nothing is written after the file is deleted.
     */
    private volatile boolean closed, discarded;

    /**
     * records is the live list that queue aliases. loaded is set before the first read, so a file
     * is read at most once per state, even when reading fails.
     */
    private static final class QueueState {
        final ArrayList<JSONObject> records = new ArrayList<JSONObject>();
        boolean loaded;
    }

    private static final class PendingQueue {
        final AtomicFile file;
        final QueueState state;

        PendingQueue(AtomicFile file) {
            this.file = file;
            this.state = queueFor(file.getBaseFile().getAbsolutePath());
        }
    }

    /**
     * Prunes collected entries, then returns the existing state for the path or registers a new
     * one. It is synchronized because constructors and the IO thread both call it.
     */
    private static synchronized QueueState queueFor(String path) {
        Iterator<Map.Entry<String, WeakReference<QueueState>>> iterator =
                QUEUES.entrySet().iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getValue().get() == null) iterator.remove();
        }
        WeakReference<QueueState> existing = QUEUES.get(path);
        QueueState state = existing == null ? null : existing.get();
        if (state == null) {
            state = new QueueState();
            QUEUES.put(path, new WeakReference<QueueState>(state));
        }
        return state;
    }

    /**
     * Legacy device-token mode: the cloud token serves both as the bearer and as the legacy cloud
     * token.
     */
    AccountEventSync(Context context, CloudEndpointConfig config, String deviceToken) {
        this(context, config, null, null, deviceToken, config.token);
    }

    /**
     * A non-null accountScope selects social mode, which authorizes with socialToken and sends no
     * device token header. Otherwise config.token is the bearer and legacyDeviceToken is sent as
     * X-App-User-Token.
     */
    AccountEventSync(Context context, CloudEndpointConfig config, AccountLocalScope accountScope,
            String socialToken, String legacyDeviceToken, String legacyCloudToken) {
        this.config = config;
        boolean socialMode = accountScope != null;
        this.authorization = "Bearer " + (socialMode ? socialToken : config.token);
        // A null deviceToken is also how flush recognizes social mode when it handles 401 or 403.
        this.deviceToken = socialMode ? null : legacyDeviceToken;
        // These policies are set on the shared executor, so they apply to every instance's delayed
        // and periodic tasks.
        io.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        io.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
        File directory = context.getApplicationContext().getFilesDir();
        this.file = socialMode
                ? socialQueueFile(directory, config.baseUrl, accountScope)
                : legacyQueueFile(directory, config.baseUrl, deviceToken, config.token);
        state = queueFor(file.getBaseFile().getAbsolutePath());
        queue = state.records;
        // Legacy mode always enters this block; social mode enters it only for a legacy scope with
        // both old tokens present.
        if (!socialMode || (accountScope.isLegacy() && legacyDeviceToken != null
                && legacyCloudToken != null)) {
            if (socialMode) {
                // 旧设备账号的待同步队列并入社交账号队列。
                migrationSources.add(new PendingQueue(legacyQueueFile(directory, config.baseUrl,
                        legacyDeviceToken, legacyCloudToken)));
            }
            // 旧地址下的待同步队列也一并合并去重。
            String legacyBase = OfficialRelayMigration.legacyQueueBase(config.baseUrl);
            if (legacyBase != null) {
                migrationSources.add(new PendingQueue(legacyQueueFile(directory, legacyBase,
                        legacyDeviceToken, legacyCloudToken)));
            }
        }
        // The first task reads the file, merges legacy queues and tries an upload; flush returns
        // at once until setReady has run.
        io.execute(() -> {
            if (closed) return;
            load();
            migrateLegacyPending();
            flush();
        });
    }

    /**
     * The file name is the SHA-256 hex of base URL, device token and cloud token joined by
     * newlines, so each credential pair gets its own queue file.
     */
    private static AtomicFile legacyQueueFile(File directory, String baseUrl,
            String deviceToken, String cloudToken) {
        return new AtomicFile(new File(directory, "account-events-"
                + digest(baseUrl + "\n" + deviceToken + "\n" + cloudToken) + ".json"));
    }

    /**
     * Social queues are keyed by the logical base URL and the account id, not by tokens.
     */
    private static AtomicFile socialQueueFile(File directory, String baseUrl, AccountLocalScope scope) {
        return new AtomicFile(new File(directory, "account-events-social-"
                + digest(OfficialRelayMigration.logicalBase(baseUrl) + "\n" + scope.accountId())
                + ".json"));
    }

    /**
     * Runs on the shared IO thread, so it comes after tasks already queued there. Marking the
     * state loaded stops later loads from rereading the file for that state.
     */
    static void discardSocialQueue(Context context, AccountLocalScope scope) {
        AtomicFile file = socialQueueFile(context.getFilesDir(), "https://relay.example", scope);
        SHARED_IO.execute(() -> {
            QueueState state = queueFor(file.getBaseFile().getAbsolutePath());
            state.records.clear();
            state.loaded = true;
            file.delete();
        });
    }

    /**
     * The event is deep-copied through its JSON text, so later changes by the caller do not reach
     * the queue; text that fails to reparse drops the event.
     */
    synchronized void event(JSONObject event) {
        if (closed || event == null) return;
        JSONObject snapshot;
        try { snapshot = new JSONObject(event.toString()); }
        catch (Exception ignored) { return; }
        execute(() -> {
            if (discarded) return;
            load();
            // add needs eventId and revision in the body; an event missing either is dropped
            // silently.
            add("event", snapshot);
            save();
            flush();
        });
    }

    /**
     * Not synchronized, so the task checks closed again because close may run between the check
     * and the task.
     */
    void setReady() {
        if (closed) return;
        execute(() -> {
            if (closed) return;
            ready = true;
            flush();
        });
    }

    /**
     * Timestamps are taken on the caller's thread, so spans end at the moment of the call and not
     * when the task runs. A feature name that fails the pattern falls back to "translation".
     */
    synchronized void setVisible(boolean visible, String feature) {
        if (closed) return;
        long wall = System.currentTimeMillis(), elapsed = SystemClock.elapsedRealtime();
        // 新的可见周期使旧的定时轮询失效。
        final long generation = ++visibilityGeneration;
        final String finalFeature = feature == null || !feature.matches("[a-z_]{1,40}")
                ? "translation" : feature;
        execute(() -> {
            if (closed) return;
            // Ends the open span when hiding or when the feature changes. After a feature change
            // visible is false, so the next block starts a fresh span under the new feature.
            if (this.visible && (!visible || !this.feature.equals(finalFeature))) {
                endActivity(wall, elapsed);
            }
            // Any earlier pulse is cancelled first, so at most one is scheduled per instance.
            if (pulse != null) { pulse.cancel(false); pulse = null; }
            if (visible && !this.visible) {
                this.visible = true;
                visibleWall = wall;
                visibleElapsed = elapsed;
                this.feature = finalFeature;
            }
            // A pulse that is already running when cancelled still stops at the generation check.
            if (visible) pulse = io.scheduleAtFixedRate(() -> {
                // 每 15 秒结算一次前台时长并重新开始计时。
                if (!this.visible || closed || generation != visibilityGeneration) return;
                // Closing and reopening the span every 15 seconds saves foreground time to disk
                // while the screen stays visible.
                endActivity(System.currentTimeMillis(), SystemClock.elapsedRealtime());
                this.visible = true;
                visibleWall = System.currentTimeMillis();
                visibleElapsed = SystemClock.elapsedRealtime();
                save();
                flush();
            }, 15, 15, TimeUnit.SECONDS);
            save();
            flush();
        });
    }

    /**
     * Splits the visible span into 30-second activity records, measured with elapsed realtime and
     * anchored at the wall-clock start. A 75,000 ms span yields three records covering 0–30,000,
     * 30,000–60,000 and 60,000–75,000 ms after visibleWall. The loop stops at 7,680,000 ms, which
     * is 256 slices, the queue cap.
     */
    private void endActivity(long wall, long elapsed) {
        if (!visible) return;
        visible = false;
        // The difference can be negative when the span was restarted after these timestamps were
        // taken; that case counts as zero.
        long duration = Math.max(0, elapsed - visibleElapsed);
        for (long offset = 0; offset < duration && offset < 7_680_000L; offset += 30_000L) {
            try {
                add("activity", new JSONObject()
                        .put("activityId", UUID.randomUUID().toString()).put("sessionId", sessionId)
                        .put("kind", "foreground").put("feature", feature).put("startAt", visibleWall + offset)
                        .put("endAt", visibleWall + Math.min(duration, offset + 30_000L)));
            } catch (Exception ignored) {
                // 构造固定字段不应失败；跳过坏片段不阻断历史事件。
            }
        }
    }

    /**
     * For events, any queued event with the same eventId and an equal or newer revision turns the
     * new one into a no-op, and older revisions are removed. Example: with revision 3 queued, a
     * new revision 2 is dropped and a new revision 4 replaces it.
     */
    private void add(String kind, JSONObject body) {
        try {
            if ("event".equals(kind)) {
                String id = body.getString("eventId");
                int revision = body.getInt("revision");
                for (int index = queue.size() - 1; index >= 0; index--) {
                    JSONObject old = queue.get(index), oldBody = old.getJSONObject("body");
                    if (!"event".equals(old.getString("kind")) || !id.equals(oldBody.getString("eventId"))) continue;
                    // 同一 eventId 只保留更新的 revision。
                    if (oldBody.getInt("revision") >= revision) return;
                    queue.remove(index);
                }
            }
            // New records start with zero attempts. The oldest records are then dropped until both
            // the count cap and the size cap hold; encoded reserializes the whole queue on every
            // check.
            queue.add(new JSONObject().put("kind", kind).put("body", body).put("attempts", 0));
            while (queue.size() > MAX_QUEUE || encoded().length > MAX_DISK) queue.remove(0);
        } catch (Exception ignored) { }
    }

    /**
     * This serialized form is used for both the size cap and the file contents.
     */
    private byte[] encoded() { return new JSONArray(queue).toString().getBytes(StandardCharsets.UTF_8); }

    private void load() { loadInto(file, state); }

    /**
     * Reads at most the last 256 records and keeps only known kinds that have a body object and
     * fewer than 6 attempts. A missing attempts value counts as 6, so such records are dropped. An
     * oversized or unreadable file leaves the state empty.
     */
    private static void loadInto(AtomicFile source, QueueState target) {
        if (target.loaded) return;
        target.loaded = true;
        try {
            if (source.getBaseFile().length() > MAX_DISK) return;
            byte[] raw = source.readFully();
            if (raw.length > MAX_DISK) return;
            JSONArray stored = new JSONArray(new String(raw, StandardCharsets.UTF_8));
            for (int index = Math.max(0, stored.length() - MAX_QUEUE); index < stored.length(); index++) {
                JSONObject item = stored.getJSONObject(index);
                String kind = item.optString("kind");
                if (("event".equals(kind) || "activity".equals(kind))
                        && item.optInt("attempts", 6) < 6 && item.optJSONObject("body") != null) {
                    target.records.add(item);
                }
            }
        } catch (Exception ignored) {
            // 损坏或无法读取的本地队列直接忽略。
        }
    }

    /**
     * Writes the whole queue through AtomicFile, so a failed write leaves the previous file in
     * place. Returns false without writing when the encoded queue exceeds 2 MiB.
     */
    private boolean save() {
        FileOutputStream output = null;
        try {
            byte[] raw = encoded();
            if (raw.length > MAX_DISK) return false;
            output = file.startWrite();
            output.write(raw);
            file.finishWrite(output);
            return true;
        } catch (Exception ignored) {
            if (output != null) file.failWrite(output);
            return false;
        }
    }

    /** 先在内存副本中合并；写盘成功后才清除旧队列。 */
    private void migrateLegacyPending() {
        if (closed) return;
        for (PendingQueue source : migrationSources) migratePending(source);
    }

    /**
     * Builds the merged list from copies and swaps it in only when it fits within 256 records and
     * 2 MiB; otherwise the source is kept and tried again on the next flush.
     */
    private void migratePending(PendingQueue source) {
        loadInto(source.file, source.state);
        if (source.state.records.isEmpty()) return;
        ArrayList<JSONObject> merged = new ArrayList<JSONObject>(queue);
        try {
            for (JSONObject legacy : source.state.records) {
                String identity = pendingIdentity(legacy);
                int existingIndex = -1;
                for (int index = 0; index < merged.size(); index++) {
                    if (identity.equals(pendingIdentity(merged.get(index)))) {
                        existingIndex = index;
                        break;
                    }
                }
                if (existingIndex < 0) {
                    merged.add(new JSONObject(legacy.toString()));
                    continue;
                }
                JSONObject existing = merged.get(existingIndex);
                // When records match, events keep the higher revision; a matching activity is
                // already queued and is skipped.
                if ("event".equals(legacy.optString("kind"))
                        && existing.getJSONObject("body").optInt("revision")
                                < legacy.getJSONObject("body").optInt("revision")) {
                    merged.set(existingIndex, new JSONObject(legacy.toString()));
                }
            }
            if (merged.size() > MAX_QUEUE) return;
            int diskSize = new JSONArray(merged).toString().getBytes(StandardCharsets.UTF_8).length;
            if (diskSize > MAX_DISK) return;
            ArrayList<JSONObject> previous = new ArrayList<JSONObject>(queue);
            queue.clear();
            queue.addAll(merged);
            // If the write fails, the previous in-memory queue is restored, so memory and disk
            // stay in step and the source file survives for a later attempt.
            if (!save()) {
                queue.clear();
                queue.addAll(previous);
                return;
            }
            // The source is cleared only after the merged queue is on disk.
            source.state.records.clear();
            source.file.delete();
        } catch (Exception ignored) {
            // 出错时保留旧文件。
        }
    }

    /**
     * Merging matches on kind plus id and ignores revision; a body without eventId falls back to
     * activityId.
     */
    private static String pendingIdentity(JSONObject item) {
        JSONObject body = item.optJSONObject("body");
        // A record without a body gets its whole text as identity, so it matches only an identical
        // record.
        if (body == null) return "invalid:" + item.toString();
        return item.optString("kind") + ":"
                + body.optString("eventId", body.optString("activityId"));
    }

    /**
     * Uploads one batch and reschedules itself. It does nothing while closed, before setReady, or
     * while a retry is scheduled, so only one retry chain exists.
     */
    private void flush() {
        if (closed || !ready || retry != null) return;
        migrateLegacyPending();
        if (queue.isEmpty()) return;
        JSONArray events = new JSONArray(), activities = new JSONArray();
        ArrayList<JSONObject> sent = new ArrayList<JSONObject>();
        for (JSONObject item : queue) {
            String kind = item.optString("kind");
            JSONArray target = "event".equals(kind) ? events : activities;
            // A batch holds at most 20 events and 8 activities; once one kind is full its extra
            // records are skipped while the other kind can still fill.
            if (target.length() >= ("event".equals(kind) ? 20 : 8)) continue;
            JSONObject body = item.optJSONObject("body");
            if (body == null) continue;
            target.put(body);
            // 请求内容总长度不超过 100000 字符。
            if (events.toString().length() + activities.toString().length() > 100_000) {
                target.remove(target.length() - 1); break;
            }
            sent.add(item);
        }
        // Nothing fits when the first record alone exceeds the limit, so that head record is
        // dropped to keep the queue from stalling.
        if (sent.isEmpty()) { queue.remove(0); save(); return; }
        int statusCode = 0, attempts = 0;
        boolean malformed = false, unauthorized = false;
        try {
            RequestBody requestBody = RequestBody.create(new JSONObject()
                    .put("events", events).put("activities", activities).toString(),
                    MediaType.get("application/json; charset=utf-8"));
            Request.Builder builder = new Request.Builder()
                    .url(config.baseUrl + "/v1/account/events").header("Authorization", authorization)
                    .post(requestBody);
            if (deviceToken != null) builder.header("X-App-User-Token", deviceToken);
            // The call is published under the lock so close and discard can cancel it; if close
            // has already happened, the upload stops before sending.
            synchronized (this) {
                if (closed) { call = null; return; }
                call = http.newCall(builder.build());
            }
            try (Response response = call.execute()) {
                int code = response.code();
                // 400 and 409 mark the batch as malformed, so it is dropped below instead of
                // retried.
                malformed = code == 400 || code == 409;
                // 401 and 403 stop syncing only in social mode, by clearing ready until setReady
                // runs again.
                unauthorized = deviceToken == null && (code == 401 || code == 403);
                // A declared length over 64 KiB skips parsing. An unknown length (-1) passes this
                // check, and request(64 KiB + 1) then rejects bodies that are actually larger.
                if (code == 200 && response.body() != null
                        && response.body().contentLength() <= 64 * 1024) {
                    BufferedSource source = response.body().source();
                    if (source.request(64 * 1024 + 1L)) throw new IOException("Sync response too large");
                    JSONObject payload = new JSONObject(source.readUtf8());
                    if (!payload.optBoolean("ok")) throw new IOException("Sync response invalid");
                    HashSet<String> done = new HashSet<String>();
                    HashMap<String, Integer> acceptedEventRevisions = new HashMap<String, Integer>();
                    // acceptedActivities holds activity ids. acceptedEvents holds objects whose
                    // revision falls back to currentRevision, then to -1.
                    for (JSONArray array : new JSONArray[]{
                                payload.optJSONArray("acceptedEvents"),
                                payload.optJSONArray("acceptedActivities")}) {
                        boolean activityArray = array == payload.optJSONArray("acceptedActivities");
                        if (array == null) continue;
                        for (int index = 0; index < array.length(); index++) {
                            if (activityArray) done.add("activity:" + array.getString(index));
                            else {
                                JSONObject accepted = array.getJSONObject(index);
                                acceptedEventRevisions.put(accepted.getString("eventId"),
                                        accepted.optInt("revision", accepted.optInt("currentRevision", -1)));
                            }
                        }
                    }
                    // A rejected id marks every sent record with that id as done under the
                    // record's own key, so it is removed whatever its revision.
                    JSONArray rejected = payload.optJSONArray("rejected");
                    if (rejected != null) for (int index = 0; index < rejected.length(); index++) {
                        JSONObject rejection = rejected.getJSONObject(index);
                        String id = rejection.has("eventId") ? rejection.getString("eventId")
                                : rejection.optString("activityId");
                        for (JSONObject item : sent) {
                            JSONObject itemBody = item.getJSONObject("body");
                            if (id.equals(itemBody.optString("eventId", itemBody.optString("activityId")))) {
                                done.add(key(item));
                            }
                        }
                    }
                    // A sent event leaves the queue only when the accepted revision is at least
                    // its own. Example: accepted revision 2 with queued revision 3 keeps the
                    // record.
                    for (int index = queue.size() - 1; index >= 0; index--) {
                        JSONObject item = queue.get(index);
                        if (!sent.contains(item)) continue;
                        JSONObject itemBody = item.optJSONObject("body");
                        Integer acceptedRevision = itemBody == null ? null :
                                acceptedEventRevisions.get(itemBody.optString("eventId"));
                        boolean revisionAccepted = "event".equals(item.optString("kind"))
                                && acceptedRevision != null
                                && acceptedRevision >= itemBody.optInt("revision", Integer.MAX_VALUE);
                        if (done.contains(key(item)) || revisionAccepted) queue.remove(index);
                    }
                    // statusCode stays 0 when the response was not 200 or its body failed any
                    // check, and that selects the backoff delay below.
                    statusCode = 200;
                }
            }
        } catch (Exception ignored) {
        } finally { call = null; }
        // Returns without counting attempts or saving; after close, close's own task saves.
        if (closed || unauthorized) { ready = false; return; }
        if (malformed) queue.removeAll(sent);
        // Every sent record that is still queued gains an attempt, even after a 200 that did not
        // acknowledge it. The highest count drives the backoff.
        for (JSONObject item : sent) if (queue.contains(item)) {
            try { int value = item.optInt("attempts") + 1; item.put("attempts", value); attempts = Math.max(attempts, value); }
            catch (Exception ignored) { }
        }
        // Records that reach 6 attempts are dropped.
        for (int index = queue.size() - 1; index >= 0; index--) if (queue.get(index).optInt("attempts") >= 6) queue.remove(index);
        save();
        // Once the queue is empty, legacy sources that were blocked by the caps can be merged.
        if (queue.isEmpty()) migrateLegacyPending();
        if (queue.isEmpty() || closed) return;
        // Success or a malformed batch retries after 1 second. Other failures wait 5 << attempts
        // seconds, with the shift capped at 5: for example, 3 attempts gives 40 seconds, and 6
        // gives 160.
        long delay = statusCode == 200 || malformed ? 1 : Math.min(300, 5L << Math.min(5, attempts));
        // The task clears retry before flushing so the guard at the top of flush lets it run.
        retry = io.schedule(() -> { retry = null; flush(); }, delay, TimeUnit.SECONDS);
    }

    /**
     * Event keys include the revision, so only that exact revision counts as done; activity keys
     * use the id alone.
     */
    private static String key(JSONObject item) {
        JSONObject body = item.optJSONObject("body");
        if (body == null) return "";
        return "event".equals(item.optString("kind"))
                ? "event:" + body.optString("eventId") + ":" + body.optInt("revision")
                : "activity:" + body.optString("activityId");
    }

    /**
     * Tasks the executor rejects are ignored, so calls after a shutdown do nothing.
     */
    private void execute(Runnable task) {
        try { io.execute(task); } catch (RuntimeException ignored) { /* 执行器拒绝任务时忽略 */ }
    }

    /**
     * Lowercase hex of the SHA-256 of the UTF-8 text, 64 characters long.
     */
    private static String digest(String value) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte current : bytes) builder.append(String.format(Locale.ROOT, "%02x", current & 0xff));
            return builder.toString();
        } catch (Exception exception) { throw new IllegalStateException("Missing SHA-256"); }
    }

    /**
     * Timestamps are taken before closing so the final span ends now. Setting closed and bumping
     * the generation stops pulses and flushes, and the in-flight call is cancelled without
     * waiting. The queued task ends any open span, cancels timers and saves, unless the queue was
     * discarded first.
     */
    @Override public synchronized void close() {
        if (closed) return;
        long wall = System.currentTimeMillis(), elapsed = SystemClock.elapsedRealtime();
        closed = true;
        // 取消进行中的请求，不等待其完成。
        visibilityGeneration++;
        Call activeCall = call;
        if (activeCall != null) activeCall.cancel();
        execute(() -> {
            if (discarded) return;
            load();
            if (visible) endActivity(wall, elapsed);
            if (pulse != null) { pulse.cancel(false); pulse = null; }
            if (retry != null) { retry.cancel(false); retry = null; }
            save();
        });
        NetworkCleanup.close(http, null);
    }

    /**
     * Marks the instance closed and discarded and cancels the in-flight call. Then, on the IO
     * thread, it empties and deletes this queue and every migration source. Marking each state
     * loaded keeps later loads in this process from reading a deleted file back in.
     */
    synchronized void discardForAccountDeletion() {
        discarded = true;
        closed = true;
        visibilityGeneration++;
        Call activeCall = call;
        if (activeCall != null) activeCall.cancel();
        execute(() -> {
            if (pulse != null) { pulse.cancel(false); pulse = null; }
            if (retry != null) { retry.cancel(false); retry = null; }
            ready = false;
            visible = false;
            queue.clear();
            state.loaded = true;
            file.delete();
            for (PendingQueue source : migrationSources) {
                source.state.records.clear();
                source.state.loaded = true;
                source.file.delete();
            }
        });
        NetworkCleanup.close(http, null);
    }
}
