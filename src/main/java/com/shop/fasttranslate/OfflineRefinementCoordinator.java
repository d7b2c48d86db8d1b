/*
 * Runs offline refinement jobs against an account HTTP API on one daemon worker thread, and posts
 * job changes, errors and pass results to a listener on the main thread. processGroup,
 * processEntry and restore share the busy flag, so only one pass of either kind runs at a time.
 * Hide, sync and audio-restore tasks go to the same worker and run after whatever is already
 * queued. Every call goes through request(), which records the in-flight call in active so close()
 * can cancel it, caps replies at 1 MiB and parses them as JSON. close() sets closed, which the
 * loops and every listener callback check, so nothing is delivered after it.
 */
package com.shop.fasttranslate;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

final class OfflineRefinementCoordinator implements AutoCloseable {
    /**
     * Every callback has an empty default, so callers override only what they need; all of them
     * run on the main thread.
     */
    interface Listener {
        default void changed(OfflineRefinementStore.Job job) {}
        default void finished(String group, int processed, String error) {}
        default void issue(String error) {}
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs every task in submission order, and as a daemon it does not keep the
     * process alive.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "offline-refinement");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * With redirects and retries off, each request is sent once and only to the configured host;
     * callTimeout caps the whole call above the 75-second read timeout.
     */
    private final OkHttpClient http = new OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(75, TimeUnit.SECONDS)
        .callTimeout(90, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .build();
    private final OfflineRefinementStore store;
    private final Listener listener;
    private final String base;
    private final String authorization;
    private final String identity;
    /**
     * The call now executing, written by the worker and read by close() to cancel it; volatile so
     * the other thread sees the latest value.
     */
    private volatile Call active;
    /**
     * Guarded by this object's monitor: set by start() and restore(), cleared by finish().
     */
    private boolean busy;
    private volatile boolean closed;

    /**
     * Throws IllegalArgumentException when the config is not a social session and no account
     * identity can be derived from the endpoint and bearer token.
     */
    OfflineRefinementCoordinator(CloudEndpointConfig config, OfflineRefinementStore jobs, Listener sink) {
        store = jobs;
        // A null sink becomes a no-op listener, so emit, notice and finish need no null check.
        listener = sink == null ? new Listener() {} : sink;
        base = config.baseUrl;
        authorization = "Bearer " + config.token;
        identity = CloudEndpointConfig.accountUserToken(base + "/v1/offline-refinement", authorization);
        if (!config.socialSession() && (identity == null || identity.isEmpty())) {
            throw new IllegalArgumentException("Offline refinement requires account identity");
        }
    }

    // Only one worker pass runs at a time; a request during a running pass
    // reports OFFLINE_BUSY.
    void processGroup(String group) { start(group, null); }
    void processEntry(String entry) { start("", entry); }

    /**
     * Synchronized with close(), so once closed is set no task is submitted to the shut-down
     * executor.
     */
    private synchronized void start(String group, String entry) {
        if (closed) return;
        if (busy) {
            notice("OFFLINE_BUSY");
            return;
        }
        busy = true;
        worker.execute(() -> {
            int processed = 0;
            String current = "";
            String exception = "";
            try {
                try {
                    List<OfflineRefinementStore.Job> pending;
                    // A null entry means a group pass; processEntry passes an empty group, which
                    // finish later reports.
                    if (entry == null) {
                        pending = store.pendingGroup(group);
                    } else {
                        OfflineRefinementStore.Job found = store.findByEntry(entry);
                        pending = found == null ? Collections.emptyList() : Collections.singletonList(found);
                    }
                    for (OfflineRefinementStore.Job queued : pending) {
                        if (closed) break;
                        // Each job is re-read because the pending list may be stale; jobs that are
                        // no longer pending or whose entry or group is hidden are skipped.
                        OfflineRefinementStore.Job job = store.get(queued.jobId);
                        if (job == null || !job.pending() || store.tombstoned(job.entryId, job.groupId)) continue;
                        current = job.jobId;
                        byte[] pcm = null;
                        if (!"text".equals(job.kind)) {
                            try {
                                pcm = store.readPcm(job);
                            } catch (FileNotFoundException missing) {
                                // The local audio is gone; fetch it again from the
                                // account audio endpoint when the job has one.
                                if (job.audioPath.isEmpty()) throw missing;
                                // If the download returns without storing audio (closed or hidden
                                // meanwhile), the second readPcm throws again.
                                restoreAudioBlocking(job);
                                pcm = store.readPcm(job);
                            }
                        }
                        emit(store.state(job.jobId, "processing", ""));
                        JSONObject body = new JSONObject()
                            .put("version", 1).put("confirmed", true);
                        JSONObject json = job.json();
                        // opt gives null for a missing field, and org.json's put with null removes
                        // the key, so absent fields stay absent; the two defaults below rely on
                        // this.
                        for (String field : new String[] {
                            "jobId", "entryId", "sessionId", "groupId", "at", "samples",
                            "audioSha256", "languageHint", "sourceLanguage", "localOriginal",
                            "localTranslation"
                        }) body.put(field, json.opt(field));
                        body.put("localSourceLanguage", job.localSourceLanguage);
                        if (!body.has("localOriginal")) body.put("localOriginal", "");
                        if (!body.has("localTranslation")) body.put("localTranslation", "");
                        body.put("kind", job.kind);
                        if ("text".equals(job.kind)) body.put("text", job.localOriginal);
                        else {
                            body.put("pcm", Base64.encodeToString(pcm, Base64.NO_WRAP));
                            // The PCM buffer is cleared once it has been encoded into the request
                            // body.
                            Arrays.fill(pcm, (byte) 0);
                        }
                        Reply reply = request("/v1/offline-refinement", body);
                        if (closed) break;
                        OfflineRefinementStore.Job remote = reply.body.optJSONObject("job") == null ?
                            null : store.applyRemote(reply.body.optJSONObject("job"));
                        if (remote != null) emit(remote);
                        // Only a 200 reply carrying a job with a refinement counts; any other
                        // outcome ends the pass, so later jobs wait for the next call.
                        if (reply.status == 200 && remote != null && remote.hasRefinement()) {
                            processed += 1;
                            continue;
                        }
                        // The server's error code is used when present, otherwise
                        // OFFLINE_RETRY_REQUIRED.
                        exception = reply.body.optJSONObject("error") == null ?
                            "OFFLINE_RETRY_REQUIRED" : reply.body.optJSONObject("error").optString("code", "OFFLINE_RETRY_REQUIRED");
                        // 410 hides the entry locally and stops the pass with OFFLINE_HIDDEN.
                        if (reply.status == 410) {
                            store.cancelEntry(job.entryId);
                            exception = "OFFLINE_HIDDEN";
                            break;
                        }
                        // Record a local state only when the server returned no job.
                        if (remote == null) {
                            // For example, a 402 reply without a job stores awaiting_quota with
                            // the server's code; any other status stores retryable.
                            emit(store.state(
                                job.jobId,
                                reply.status == 402 ? "awaiting_quota" : "retryable",
                                exception));
                        }
                        break;
                    }
                } catch (Exception waiting) {
                    // Cancellation wins over the other causes; a missing audio file is told apart
                    // from every other failure, which is treated as a network wait.
                    exception = closed ? "OFFLINE_CANCELLED" :
                        waiting instanceof FileNotFoundException ? "OFFLINE_AUDIO_UNAVAILABLE" :
                        "OFFLINE_WAITING_NETWORK";
                    if (!closed) {
                        try {
                            // current is still empty when the failure came before any job started,
                            // such as in pendingGroup, so no job state is written.
                            if (!current.isEmpty()) {
                                emit(store.state(current, "waiting_network", exception));
                            }
                        } catch (Exception ignored) {
                        }
                        notice(exception);
                    }
                }
            } catch (Throwable fatal) {
                finish(group, processed, exception);
                throw fatal;
            }
            finish(group, processed, exception);
        });
    }

    // Pulls the account's job state page by page and applies it locally.
    synchronized void restore() {
        // Unlike start(), a busy coordinator makes this return silently with no OFFLINE_BUSY
        // notice.
        if (closed || busy) return;
        busy = true;
        worker.execute(() -> {
            String error = "";
            try {
                try {
                    // Pending hides and local snapshots are sent before any page is requested, so
                    // the pages below are fetched after the server has received them.
                    flushHides();
                    for (OfflineRefinementStore.Job local : store.pendingLocalSnapshots()) syncLocalBlocking(local);
                    String cursor = store.restoreCursor();
                    for (int page = 1; ; page += 1) {
                        if (closed) break;
                        // At 50 items a page, 400 pages bound one restore to 20,000 items.
                        if (page > 400) throw new IOException("Offline restore bound");
                        Reply reply = request("/v1/offline-refinement?cursor=" + cursor + "&limit=50", null);
                        if (reply.status != 200 || reply.body.optInt("version") != 1) {
                            throw new IOException("Offline restore unavailable");
                        }
                        // A visibility item of kind group is keyed by groupId; any other kind,
                        // entry by default, is keyed by entryId.
                        JSONArray hidden = reply.body.optJSONArray("visibility");
                        JSONArray items = reply.body.getJSONArray("items");
                        if (hidden != null) for (int i = 0; i < hidden.length(); i += 1) {
                            JSONObject item = hidden.getJSONObject(i);
                            String kind = item.optString("kind", "entry");
                            store.applyRemoteHide(kind, item.getString("group".equals(kind) ? "groupId" : "entryId"), item.getLong("hiddenAt"));
                        }
                        for (int i = 0; i < items.length() && !closed; i += 1) {
                            OfflineRefinementStore.Job remote = store.applyRemote(items.getJSONObject(i));
                            if (remote != null) emit(remote);
                        }
                        if (closed) break;
                        cursor = reply.body.getString("cursor");
                        // The cursor must be 0 or up to 16 digits with no leading zero; 007 is
                        // rejected. It is stored only after its page is applied, so a failed
                        // restore resumes from the last completed page.
                        if (!cursor.matches("0|[1-9][0-9]{0,15}")) throw new IOException("Offline restore cursor");
                        store.restoreCursor(cursor);
                        // A missing or null nextCursor ends the run; otherwise it must equal
                        // cursor, and the next request uses that value.
                        if (reply.body.isNull("nextCursor") || !reply.body.has("nextCursor")) break;
                        if (!cursor.equals(reply.body.getString("nextCursor"))) throw new IOException("Offline restore cursor mismatch");
                    }
                } catch (Exception waiting) {
                    // Any failure, including a bad cursor or a failed snapshot upload, ends the
                    // run with this single code.
                    error = "OFFLINE_RESTORE_WAITING";
                    if (!closed) notice("OFFLINE_RESTORE_WAITING");
                }
            } catch (Throwable fatal) {
                finish("", 0, error);
                throw fatal;
            }
            finish("", 0, error);
        });
    }

    // The local hide is committed before the server is told about it.
    void hideEntry(String entry) {
        try {
            store.cancelEntry(entry);
            queueHides();
        } catch (Exception waiting) {
            notice("OFFLINE_HIDE_WAITING");
        }
    }

    void hideGroup(String group) {
        try {
            store.cancelGroup(group);
            queueHides();
        } catch (Exception waiting) {
            notice("OFFLINE_HIDE_WAITING");
        }
    }

    // Sends the stored local result of a job to the account in the background.
    void syncLocalResult(String jobId) {
        if (closed) return;
        try {
            worker.execute(() -> {
                try {
                    OfflineRefinementStore.Job job = store.get(jobId);
                    if (job != null) syncLocalBlocking(job);
                } catch (Exception ignored) {
                    // Failures here are not reported to the listener.
                }
            });
        } catch (RejectedExecutionException closing) {
            // The worker has already been shut down by close().
        }
    }

    private void syncLocalBlocking(OfflineRefinementStore.Job job) throws Exception {
        // Jobs with no local original text, or whose entry or group is hidden, are not sent.
        if (closed || job.localOriginal.isEmpty() || store.tombstoned(job.entryId, job.groupId)) return;
        Reply reply = request("/v1/offline-refinement/local", new JSONObject()
            .put("version", 1).put("jobId", job.jobId)
            .put("localOriginal", job.localOriginal)
            .put("localTranslation", job.localTranslation)
            .put("localSourceLanguage", job.localSourceLanguage));
        // 404 means nothing to sync, and 410 hides the entry locally; neither is an error.
        if (reply.status == 404) return;
        if (reply.status == 410) { store.cancelEntry(job.entryId); return; }
        // Any other non-200 reply, or one without a job, throws, which inside restore() aborts the
        // whole run.
        if (reply.status != 200 || reply.body.optJSONObject("job") == null) {
            throw new IOException("Offline local snapshot acknowledgement");
        }
        emit(store.applyRemote(reply.body.getJSONObject("job")));
    }

    /**
     * Hide tasks do not check busy; they queue behind a running pass.
     */
    private void queueHides() {
        if (closed) return;
        try {
            worker.execute(() -> {
                try {
                    flushHides();
                } catch (Exception waiting) {
                    if (!closed) notice("OFFLINE_HIDE_WAITING");
                }
            });
        } catch (RejectedExecutionException ignored) {
            // The local commit already happened; restore() flushes it later.
        }
    }

    private void flushHides() throws Exception {
        // Each acknowledgement must echo version 1 and the same kind and id, and the server's
        // hiddenAt is recorded. The first failure stops the loop, so the remaining hides stay
        // pending for the next flush.
        for (JSONObject hide : store.pendingHides()) {
            if (closed) break;
            Reply reply = request("/v1/offline-refinement/hide", new JSONObject()
                .put("version", 1).put("kind", hide.getString("kind"))
                .put("id", hide.getString("id")).put("hiddenAt", hide.getLong("hiddenAt")));
            if (reply.status != 200 || reply.body.optInt("version") != 1
                || !hide.getString("kind").equals(reply.body.optString("kind"))
                || !hide.getString("id").equals(reply.body.optString("id"))) {
                throw new IOException("Offline hide acknowledgement");
            }
            store.acknowledgeHide(
                hide.getString("kind"), hide.getString("id"), reply.body.getLong("hiddenAt"));
        }
    }

    /**
     * A job id that is not in the store is reported the same way as a failed download. The job
     * emitted afterwards is the object read before the download.
     */
    void restoreAudio(String jobId) {
        if (closed) return;
        try {
            worker.execute(() -> {
                try {
                    OfflineRefinementStore.Job job = store.get(jobId);
                    if (job == null) throw new FileNotFoundException();
                    restoreAudioBlocking(job);
                    emit(job);
                } catch (Exception waiting) {
                    if (!closed) notice("OFFLINE_AUDIO_UNAVAILABLE");
                }
            });
        } catch (RejectedExecutionException closing) {
            // The worker has already been shut down by close().
        }
    }

    private void restoreAudioBlocking(OfflineRefinementStore.Job job) throws Exception {
        // The path must be exactly this job's audio route, so base plus path can only reach this
        // job's own audio.
        if (!job.audioPath.equals("/v1/offline-refinement/" + job.jobId + "/audio") ||
            store.tombstoned(job.entryId, job.groupId)
        ) throw new FileNotFoundException("Offline audio hidden");
        Call call = AccountRequestHeaders.newCall(http, headers(job.audioPath).get().build());
        active = call;
        try (Response response = call.execute()) {
            if (closed) return;
            // The expected size is two bytes per sample plus a 44-byte WAV header; for example,
            // 16000 samples gives 32044 bytes. An unknown length (-1) passes the first check, and
            // request(n + 1) returning true means the body is longer than expected.
            if (response.code() != 200 || response.body() == null || response.body().contentLength() > job.samples * 2L + 44L ||
                response.body().source().request(job.samples * 2L + 45L)
            ) throw new IOException("Offline audio response");
            byte[] wav = response.body().bytes();
            // Needs the exact length and the RIFF and WAVE markers at offsets 0 and 8.
            if (wav.length != job.samples * 2 + 44 || wav[0] != 'R' || wav[1] != 'I' ||
                wav[2] != 'F' || wav[3] != 'F' || wav[8] != 'W' || wav[9] != 'A' ||
                wav[10] != 'V' || wav[11] != 'E') throw new IOException("Offline audio format");
            if (!closed && !store.tombstoned(job.entryId, job.groupId)) {
                // Only the samples after the 44-byte header are stored, and only if the job was
                // not closed or hidden during the download.
                store.restorePcm(job.jobId, Arrays.copyOfRange(wav, 44, wav.length));
            }
            Arrays.fill(wav, (byte) 0);
        } finally {
            // active is cleared only if no later call has replaced it.
            if (active == call) active = null;
        }
    }

    private Request.Builder headers(String path) {
        Request.Builder row = new Request.Builder()
            .url(base + path)
            .header("Authorization", authorization)
            .header("Accept", "application/json");
        // The user token header is added only when an identity was derived.
        if (identity != null && !identity.isEmpty()) row.header("X-App-User-Token", identity);
        return row;
    }

    /**
     * A null body sends a GET; otherwise the JSON is POSTed.
     */
    private Reply request(String path, JSONObject body) throws Exception {
        if (closed) throw new IOException("Offline coordinator closed");
        Request.Builder row = headers(path);
        if (body != null) row.post(RequestBody.create(
            body.toString(), MediaType.get("application/json; charset=utf-8")));
        else row.get();
        Call call = AccountRequestHeaders.newCall(http, row.build());
        active = call;
        try (Response response = call.execute()) {
            // Ignore replies that arrive after close().
            if (closed) throw new IOException("Offline coordinator closed");
            ResponseBody out = response.body();
            // The 1 MiB cap is checked both from the declared length and by peeking one byte past
            // it, so a body with no declared length is bounded too.
            if (out == null || out.contentLength() > 1024 * 1024 ||
                out.source().request(1024 * 1024 + 1)) {
                throw new IOException("Offline reply bound");
            }
            // A reply that is not JSON throws, and callers treat it like a network failure.
            return new Reply(response.code(), new JSONObject(out.string()));
        } finally {
            if (active == call) active = null;
        }
    }

    private void emit(OfflineRefinementStore.Job job) {
        if (job == null) return;
        // closed is checked again on the main thread because close() may run between the post and
        // its execution.
        main.post(() -> { if (!closed) listener.changed(job); });
    }

    private void notice(String error) {
        main.post(() -> { if (!closed) listener.issue(error); });
    }

    private void finish(String group, int processed, String error) {
        // busy is cleared before the callback is posted, so a new pass can start from within
        // finished.
        synchronized (this) { busy = false; }
        main.post(() -> { if (!closed) listener.finished(group, processed, error); });
    }

    synchronized boolean busy() { return busy; }

    @Override
    public synchronized void close() {
        // The flag is set first so loops stop and late replies are discarded. Cancelling the
        // active call unblocks the worker, and shutdownNow drops queued tasks; later execute calls
        // throw RejectedExecutionException, which the callers catch.
        closed = true;
        Call call = active;
        if (call != null) call.cancel();
        worker.shutdownNow();
        http.dispatcher().cancelAll();
        http.connectionPool().evictAll();
    }

    /**
     * One reply's HTTP status and its parsed JSON body.
     */
    private static final class Reply {
        final int status;
        final JSONObject body;
        Reply(int status, JSONObject body) { this.status = status; this.body = body; }
    }
}
