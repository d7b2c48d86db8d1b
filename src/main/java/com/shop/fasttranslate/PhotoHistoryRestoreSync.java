/*
 * Pulls the account's photo history from the cloud page by page and restores photos the local
 * store reports as needed. A run starts with kick, which reads the stored restore state. pullPage
 * fetches and fully validates one page on an OkHttp thread, importPage applies its visibility
 * records, and restore walks the items one at a time: it downloads each needed image through the
 * media client, reads it on a single file thread and hands the bytes to the store. Network and
 * file results are posted to the main looper before they touch fields. Every run ends in finish
 * and finishPresentation, which notify the listener and schedule the next run; close stops the
 * timer, calls and executors.
 */
package com.shop.fasttranslate;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

final class PhotoHistoryRestoreSync implements AutoCloseable {
    /**
     * changed fires once per run if any photo restore changed the store, visibilityChanged after
     * an import reports a change, state mirrors the presentation, and completed fires only when
     * marking the restore completed changed stored state.
     */
    interface Listener {
        void changed();

        default void visibilityChanged() {}

        default void state(boolean restoring, boolean hasResults) {}

        default void completed() {}
    }

    /**
     * PAGE_BYTES caps a page response body at 2 MiB; JPEG_BYTES caps a downloaded image at
     * 1,572,864 bytes.
     */
    private static final int PAGE_BYTES = 2 * 1024 * 1024;
    private static final int JPEG_BYTES = 1536 * 1024;

    private final ConversationHistoryStore store;
    private final TranslationMediaClient media;
    private final Listener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Redirects and connection retries are off, so a request only reaches the URL it was built for
     * and a failed attempt ends the run instead of being repeated.
     */
    private final OkHttpClient http = new OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .callTimeout(30, TimeUnit.SECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            .retryOnConnectionFailure(false)
            .build();
    /**
     * The single daemon thread reads image files one at a time and does not keep the process
     * alive.
     */
    private final ExecutorService files = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "photo-history-restore-files");
        thread.setDaemon(true);
        return thread;
    });
    private final String base;
    private final String authorization;
    private final String identity;
    private final boolean authenticated;
    private final HistoryRestorePresentation presentation;
    /**
     * One shared Runnable instance, so removeCallbacks(retry) cancels whichever delayed kick is
     * pending.
     */
    private final Runnable retry = this::kick;
    /**
     * The call in flight; callbacks compare against it and drop results from a call that was
     * cancelled or replaced.
     */
    private Call active;
    private boolean closed;
    private boolean running;
    /**
     * Set when kick arrives during a run; finishPresentation then restarts at once instead of
     * waiting for the delay.
     */
    private boolean again;
    private boolean dirty;
    /**
     * Cursor of the last fully imported page. kick does not reset it, so a run that failed mid-way
     * resumes from the last committed page; only a finished last page resets it to "0".
     */
    private String cursor = "0";
    /**
     * Pages pulled in the current run, capped at 100 in restore.
     */
    private int pages;

    PhotoHistoryRestoreSync(CloudEndpointConfig config, ConversationHistoryStore store,
                            TranslationMediaClient media, Listener listener) {
        this.store = store;
        this.media = media;
        this.listener = listener;
        base = config.baseUrl;
        authorization = "Bearer " + config.token;
        // Token derived from the endpoint URL and the bearer header; when non-empty it is sent as
        // X-App-User-Token.
        identity = CloudEndpointConfig.accountUserToken(
                base + "/v1/photo-history", authorization);
        // True with a social session or a non-empty identity; without either, kick only reports
        // state(false, false).
        authenticated = config.socialSession() || identity != null
                && !identity.isEmpty();
        presentation = new HistoryRestorePresentation(main, (restoring, hasResults) -> {
            if (listener != null) listener.state(restoring, hasResults);
        });
    }

    /**
     * Re-posts itself when called off the main looper. A kick during a run sets again instead of
     * starting a second run.
     */
    void kick() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post(this::kick);
            return;
        }
        if (closed) return;
        if (running) { again = true; return; }
        if (!authenticated) {
            if (listener != null) listener.state(false, false);
            return;
        }
        running = true;
        // dirty and the page count are per run; the cursor is kept.
        dirty = false;
        pages = 0;
        main.removeCallbacks(retry);
        // The stored completed flag and cached-rows flag seed the presentation before the first
        // page is requested.
        store.historyRestoreUiState("photo", new ConversationHistoryStore.Callback<>() {
            @Override public void onResult(ConversationHistoryStore.HistoryRestoreUiState state) {
                if (closed) return;
                presentation.begin(state.completed, state.hasCachedRows);
                pullPage();
            }
            @Override public void onError(String message) { finish(false); }
        });
    }

    /**
     * Builds GET base/v1/photo-history?limit=5&cursor=<cursor>, for example cursor=0 on a first
     * run.
     */
    private Request request() {
        HttpUrl url = HttpUrl.get(base + "/v1/photo-history").newBuilder()
                .addQueryParameter("limit", "5")
                .addQueryParameter("cursor", cursor)
                .build();
        Request.Builder request = new Request.Builder().url(url)
                .header("Authorization", authorization).header("Accept", "application/json");
        if (identity != null && !identity.isEmpty())
            request.header("X-App-User-Token", identity);
        return request.get().build();
    }

    private void pullPage() {
        if (closed) return;
        // The cursor sent is kept so the response's nextCursor can be checked not to repeat it,
        // which would loop forever.
        String requested = cursor;
        try {
            Call call = http.newCall(request());
            // Set before enqueue so the first callback already finds its call active.
            active = call;
            call.enqueue(new Callback() {
                @Override public void onFailure(Call call, IOException failure) {
                    main.post(() -> {
                        if (closed || active != call) return;
                        active = null;
                        finish(false);
                    });
                }

                @Override public void onResponse(Call call, Response response) {
                    try (response) {
                        ResponseBody body = response.body();
                        // contentLength rejects a declared oversize body; request(PAGE_BYTES + 1)
                        // returns true when 2,097,153 bytes can be buffered, which catches
                        // oversize bodies of unknown length.
                        if (!response.isSuccessful() || body == null
                                || body.contentLength() > PAGE_BYTES
                                || body.source().request(PAGE_BYTES + 1L)) {
                            throw new IOException("Photo history unavailable");
                        }
                        JSONObject page = new JSONObject(body.string());
                        JSONArray items = page.getJSONArray("items");
                        JSONArray visibility = page.getJSONArray("visibility");
                        String newCursor = page.getString("cursor");
                        String next = page.isNull("nextCursor") ? "" : page.getString("nextCursor");
                        // A page must be version 1, hold at most 5 items (the requested limit) and
                        // 2,000 visibility records, and carry a valid cursor. A non-null
                        // nextCursor must equal that cursor and differ from the one requested.
                        // Example: requested "0", cursor and nextCursor both "1:42:<uuid>" means
                        // more pages follow; a null nextCursor becomes "" and marks the last page.
                        if (page.getInt("version") != 1 || items.length() > 5
                                || visibility.length() > 2_000
                                || !validCursor(newCursor) || !next.isEmpty()
                                && (!next.equals(newCursor) || next.equals(requested))) {
                            throw new IOException("Photo page invalid");
                        }
                        // Every item and visibility record is checked here before anything is
                        // posted, so any bad entry rejects the whole page through the catch below.
                        for (int i = 0; i < items.length(); i++) validate(items.getJSONObject(i));
                        for (int i = 0; i < visibility.length(); i++) {
                            if (!HistoryVisibilitySync.valid(visibility.getJSONObject(i))) {
                                throw new IOException("Invalid photo visibility");
                            }
                        }
                        // A page is imported only if it belongs to the call still marked active
                        // and the sync is open.
                        main.post(() -> {
                            if (closed || active != call) return;
                            active = null;
                            importPage(items, visibility, newCursor, next);
                        });
                    } catch (Exception ignored) {
                        main.post(() -> {
                            if (closed || active != call) return;
                            active = null;
                            finish(false);
                        });
                    }
                }
            });
        } catch (Exception ignored) { finish(false); }
    }

    /**
     * Accepts "0", or "1:" followed by a 1 to 16 digit number without leading zero, a colon, and
     * 36 lowercase hex digits or hyphens.
     */
    private static boolean validCursor(String value) {
        return value != null && (value.equals("0")
                || value.matches("1:[1-9][0-9]{0,15}:[a-f0-9-]{36}"));
    }

    /**
     * Each field that names the image must agree with photoId. In contentPath %3A is a
     * percent-encoded colon, so the entry segment reads photo:<id>:photo:0, the same value
     * required for entryId.
     */
    private static void validate(JSONObject item) throws Exception {
        String id = item.getString("photoId");
        String digest = item.getString("imageSha256");
        JSONObject image = item.getJSONObject("image");
        String path = "/v1/translation-media/sessions/" + id + "/entries/photo%3A"
                + id + "%3Aphoto%3A0/photos/" + id;
        if (!PhotoHistoryProtocol.photoId(id) || item.getInt("revision") < 1
                || item.getLong("at") <= 0 || !digest.matches("[a-f0-9]{64}")
                || !"photo".equals(image.optString("kind"))
                || !id.equals(image.optString("id")) || !digest.equals(image.optString("sha256"))
                || !path.equals(image.optString("contentPath"))
                || !("photo:" + id + ":photo:0").equals(image.optString("entryId"))) {
            throw new IOException("Invalid account photo");
        }
        JSONObject result = item.getJSONObject("result");
        JSONArray blocks = result.getJSONArray("blocks");
        JSONArray unplaced = result.getJSONArray("unplacedBlocks");
        JSONArray entries = item.getJSONArray("entryIds");
        // The result JSON may be at most 100,000 characters with at most 24 blocks and unplaced
        // blocks together, and entryIds must list one id per block in the order
        // PhotoHistoryProtocol.entryId gives.
        if (result.toString().length() > 100_000 || blocks.length() + unplaced.length() > 24
                || entries.length() != blocks.length() + unplaced.length()) {
            throw new IOException("Photo text bounds");
        }
        for (int i = 0; i < entries.length(); i++) {
            if (!PhotoHistoryProtocol.entryId(id, i).equals(entries.getString(i))) {
                throw new IOException("Photo entry identity");
            }
        }
        // Legacy items skip the size check; others need width and height from 1 to 1600.
        if (!item.optBoolean("legacy")) {
            int width = item.getInt("width");
            int height = item.getInt("height");
            if (width < 1 || height < 1 || width > 1600 || height > 1600) {
                throw new IOException("Photo image bounds");
            }
        }
    }

    /**
     * Visibility is applied before any photo of the page is restored.
     */
    private void importPage(JSONArray items, JSONArray visibility, String committed, String next) {
        store.importVisibility(visibility, new ConversationHistoryStore.Callback<>() {
            @Override public void onResult(Boolean changed) {
                if (closed) return;
                if (Boolean.TRUE.equals(changed) && listener != null) listener.visibilityChanged();
                restore(items, visibility, 0, committed, next);
            }

            @Override public void onError(String message) { finish(false); }
        });
    }

    /**
     * Steps through one page through chained callbacks: the next index starts only after the store
     * answers for this one, so items run in order and any error stops the run.
     */
    private void restore(JSONArray items, JSONArray visibility, int index,
                         String committed, String next) {
        if (closed) return;
        if (index >= items.length()) {
            // After the last item, a page with no nextCursor resets the cursor to "0" and
            // completes. Otherwise the cursor advances to the committed one and the next page is
            // pulled, unless this was the 100th page, which ends the run as failed with the cursor
            // kept for the next run.
            cursor = next.isEmpty() ? "0" : committed;
            if (next.isEmpty()) finish(true);
            else if (++pages >= 100) finish(false);
            else pullPage();
            return;
        }
        final JSONObject item;
        try {
            // The item is copied through its JSON text so adding the page's visibility array to it
            // leaves the parsed page untouched.
            item = new JSONObject(items.getJSONObject(index).toString());
            item.put("visibility", new JSONArray(visibility.toString()));
        } catch (Exception e) { finish(false); return; }
        store.needsPhotoRestore(item, new ConversationHistoryStore.Callback<>() {
            @Override public void onResult(Boolean needed) {
                if (closed) return;
                if (!Boolean.TRUE.equals(needed)) {
                    restore(items, visibility, index + 1, committed, next);
                    return;
                }
                media.image(item.optJSONObject("image"), new TranslationMediaClient.FileReply() {
                    @Override public void ready(File file) {
                        if (closed) return;
                        files.execute(() -> {
                            try {
                                // The length is checked before reading and the running size again
                                // in the loop, since the file could change between the two.
                                if (!file.isFile() || file.length() < 4 || file.length() > JPEG_BYTES) {
                                    throw new IOException("Photo exceeds budget");
                                }
                                // The cast fits in an int because the length was just bounded by
                                // JPEG_BYTES.
                                ByteArrayOutputStream output = new ByteArrayOutputStream(
                                        (int) file.length());
                                try (InputStream input = new FileInputStream(file)) {
                                    byte[] buffer = new byte[16 * 1024];
                                    for (int read; (read = input.read(buffer)) != -1; ) {
                                        output.write(buffer, 0, read);
                                        if (output.size() > JPEG_BYTES) {
                                            throw new IOException("Photo exceeds budget");
                                        }
                                    }
                                }
                                byte[] jpeg = output.toByteArray();
                                main.post(() -> {
                                    if (closed) {
                                        // The image bytes are zeroed when closed here and after
                                        // the store answers either way.
                                        Arrays.fill(jpeg, (byte) 0);
                                        return;
                                    }
                                    store.restorePhotoSnapshot(item, jpeg,
                                            new ConversationHistoryStore.Callback<>() {
                                        @Override public void onResult(
                                                ConversationHistoryStore.PhotoRestoreResult result) {
                                            Arrays.fill(jpeg, (byte) 0);
                                            if (closed) return;
                                            boolean added = result != null && result.changed;
                                            // dirty stays true for the rest of the run once any
                                            // restore reports a change.
                                            dirty = dirty || added;
                                            restore(items, visibility, index + 1,
                                                    committed, next);
                                        }

                                        @Override public void onError(String message) {
                                            Arrays.fill(jpeg, (byte) 0);
                                            finish(false);
                                        }
                                    });
                                });
                            } catch (Exception ignored) {
                                main.post(() -> {
                                    if (!closed) finish(false);
                                });
                            }
                        });
                    }

                    @Override public void failed() { finish(false); }
                });
            }

            @Override public void onError(String message) { finish(false); }
        });
    }

    /**
     * Success marks the restore completed, and a failed mark falls back to finish(false); failure
     * re-reads the UI state to learn whether cached rows still exist.
     */
    private void finish(boolean completed) {
        if (closed) return;
        if (completed) {
            store.markHistoryRestoreCompleted("photo", new ConversationHistoryStore.Callback<>() {
                @Override public void onResult(Boolean changed) {
                    if (!closed) finishPresentation(Boolean.TRUE.equals(changed), true, true);
                }
                @Override public void onError(String message) { finish(false); }
            });
        } else {
            store.historyRestoreUiState("photo", new ConversationHistoryStore.Callback<>() {
                @Override public void onResult(ConversationHistoryStore.HistoryRestoreUiState state) {
                    if (!closed) finishPresentation(false, state.hasCachedRows, false);
                }
                @Override public void onError(String message) {
                    if (!closed) finishPresentation(false, false, false);
                }
            });
        }
    }

    private void finishPresentation(boolean completedNow, boolean hasResults, boolean succeeded) {
        if (closed) return;
        // running is cleared before any listener call, so a kick from inside a listener starts a
        // new run instead of setting again.
        running = false;
        presentation.finish(completedNow, hasResults);
        if (dirty && listener != null) listener.changed();
        dirty = false;
        if (completedNow && listener != null) listener.completed();
        main.removeCallbacks(retry);
        // A pending kick restarts at once. Otherwise retry after 300 s when the run succeeded, or
        // after 30 s on failure.
        if (again) { again = false; kick(); }
        else main.postDelayed(retry, succeeded ? 300_000 : 30_000);
    }

    /**
     * closed is set first so every posted callback returns early. Then the pending retry, the
     * active call, the file thread and all HTTP work are cancelled and pooled connections evicted.
     * closed is never reset, so an instance cannot be reused.
     */
    @Override public void close() {
        closed = true;
        presentation.close();
        main.removeCallbacks(retry);
        if (active != null) { active.cancel(); active = null; }
        files.shutdownNow();
        http.dispatcher().cancelAll();
        http.connectionPool().evictAll();
        http.dispatcher().executorService().shutdown();
    }
}
