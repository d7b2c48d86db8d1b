/*
 * Keeps a persisted queue of local photo translations and uploads each one to the account archive
 * in three stages: text events in batches, then the JPEG, then a snapshot that the store marks as
 * synced. All queue and progress state is changed on the main looper. File checks and hashing run
 * on one daemon thread, and network replies are posted back to the main looper, where stale
 * replies are dropped by comparing the call or photo id with the current one. The queue lives in
 * namespaced SharedPreferences, so it survives restarts. When the queue is empty, a throttled scan
 * of the store refills it.
 */
package com.shop.fasttranslate;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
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
import org.json.JSONObject;

final class PhotoHistoryArchiveSync implements AutoCloseable {
    /**
     * Called on the main looper: changed after a photo finishes successfully, and waiting when a
     * photo could not be queued or its attempt failed.
     */
    interface Listener {
        default void changed() {}

        default void waiting(String photoId) {}
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Redirects and connection retries are off, so each request goes only to the configured base
     * URL and fails once instead of being silently repeated; the upload loop does its own
     * retrying.
     */
    private final OkHttpClient http = new OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .callTimeout(15, TimeUnit.SECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            .retryOnConnectionFailure(false)
            .build();
    private final Context context;
    private final ConversationHistoryStore store;
    private final TranslationMediaClient media;
    private final Listener listener;
    private final String base;
    private final String authorization;
    private final String identity;
    private final SharedPreferences preferences;
    private final File photoDirectory;
    /**
     * Every change to the pending list, both in memory and in preferences, happens under this
     * monitor.
     */
    private static final Object lock = new Object();
    /**
     * In-memory copy of the persisted queue, reloaded from preferences before each pass; index 0
     * is the next photo to upload.
     */
    private final ArrayList<String> pending = new ArrayList<>();
    /**
     * One worker thread, so photo file checks and hashing run one at a time and never block the
     * main looper.
     */
    private final ExecutorService files = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "photo-history-retention-files");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * The OkHttp call in flight, if any; replies whose call is no longer this one are ignored, so
     * a cancelled or replaced call cannot advance the state.
     */
    private Call active;
    /**
     * Preferences and the photo directory are both named from the account scope, so each account
     * keeps its own queue and photo files; the queue is loaded at once so pending is filled before
     * the first kick.
     */
    PhotoHistoryArchiveSync(Context context, CloudEndpointConfig endpoint,
                            AccountLocalScope scope, ConversationHistoryStore store,
                            TranslationMediaClient media, Listener listener) {
        this.context = context.getApplicationContext();
        this.store = store;
        this.media = media;
        this.listener = listener;
        base = endpoint.baseUrl;
        authorization = "Bearer " + endpoint.token;
        // The value is sent as an extra header on every request when it is not null.
        identity = CloudEndpointConfig.accountUserToken(base + "/v1/account/events", authorization);
        preferences = this.context.getSharedPreferences(
                scope.namespace("photo-history-archive-sync"), Context.MODE_PRIVATE);
        photoDirectory = new File(this.context.getFilesDir(),
                scope.namespace("conversation-history") + ".db.photos");
        refreshPending();
    }

    /**
     * Can be called from any thread; calls made off the main looper are re-posted so that queue
     * changes and kicks stay serialised.
     */
    void enqueue(String photoId) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post(() -> enqueue(photoId));
            return;
        }
        if (!PhotoHistoryProtocol.photoId(photoId)) return;
        // A false result means the queue is already at 1000 ids or the preferences commit failed,
        // so the listener is told the photo is waiting and no upload is started.
        if (!changePending(photoId, 0)) {
            if (!closed && listener != null) listener.waiting(photoId);
            return;
        }
        if (closed) return;
        // Setting again makes a busy uploader start the next pass right away when it finishes,
        // instead of waiting 30 seconds.
        again = true;
        kick();
    }

    /**
     * Starts one upload pass unless one is running. With an empty queue it either scans the store
     * or schedules itself again in 30 seconds.
     */
    void kick() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post(this::kick);
            return;
        }
        if (closed || running) return;
        // Drops any scheduled retry, so only one delayed kick is ever pending.
        main.removeCallbacks(retry);
        refreshPending();
        if (pending.isEmpty()) {
            // lastScan starts at -30000, so the first check passes at once: for example, with
            // elapsedRealtime at 5000, 5000 - (-30000) = 35000 >= 30000. After that, scans run at
            // most once every 30 seconds.
            if (!scanning && SystemClock.elapsedRealtime() - lastScan >= 30_000L) {
                scanning = true;
                scanLocalPhotos("");
            } else {
                main.postDelayed(retry, 30_000L);
            }
            return;
        }
        running = true;
        again = false;
        String id = pending.get(0);
        // currentId marks the photo this pass owns; every later callback compares against it so
        // that replies from an abandoned pass do nothing.
        currentId = id;
        store.loadPhotoTranslationForArchive(id, new ConversationHistoryStore.Callback<>() {
            @Override
            public void onResult(ConversationHistoryStore.PhotoTranslation photo) {
                if (closed || !id.equals(currentId)) return;
                // A photo gone from the store, like a confirmed one, leaves the queue.
                if (photo == null || photo.isCloudConfirmed()) {
                    changePending(id, 1);
                    finish(true);
                } else {
                    // Path checks and hashing touch the disk, so they run on the file thread;
                    // results go back to the main looper.
                    files.execute(() -> {
                        try {
                            // The file must sit directly in this account's photo directory and be
                            // named with the lowercase hex SHA-256 of the id plus ".jpg". It must
                            // exist and be between 1 and 1572864 bytes (1.5 MiB).
                            if (!id.equals(photo.photoId)
                                    || !photo.jpegFile.getCanonicalFile().getParentFile()
                                    .equals(photoDirectory.getCanonicalFile())
                                    || !photo.jpegFile.getName().equals(
                                    hex(MessageDigest.getInstance("SHA-256")
                                            .digest(id.getBytes(StandardCharsets.UTF_8))) + ".jpg")
                                    || !photo.jpegFile.isFile()
                                    || photo.jpegFile.length() <= 0
                                    || photo.jpegFile.length() > 1572864L) {
                                throw new IOException("Invalid account photo path");
                            }
                            // Events are built before anything is sent, so a malformed resultJson
                            // fails the pass here and not halfway through the upload.
                            JSONArray events = PhotoHistoryProtocol.events(
                                    id, photo.at, photo.revision,
                                    new JSONObject(photo.resultJson));
                            // Entry i must equal the protocol's entry id for (photo id, i), so
                            // stored entries that are out of order or foreign stop the upload.
                            for (int i = 0; i < photo.entryIds.size(); i++) {
                                if (!photo.entryIds.get(i)
                                        .equals(PhotoHistoryProtocol.entryId(id, i))) {
                                    throw new IOException("Photo entry identity");
                                }
                            }
                            // The image is hashed in 32 KiB chunks, so the whole JPEG never has to
                            // be held in memory.
                            MessageDigest digest = MessageDigest.getInstance("SHA-256");
                            try (FileInputStream input = new FileInputStream(photo.jpegFile)) {
                                byte[] buffer = new byte[32768];
                                int read;
                                while ((read = input.read(buffer)) != -1) {
                                    digest.update(buffer, 0, read);
                                }
                            }
                            String hash = hex(digest.digest());
                            main.post(() -> {
                                if (closed || !id.equals(currentId)) return;
                                currentImageDigest = hash;
                                // text-revision records the last revision whose events were all
                                // acknowledged. If it already covers this revision, for example a
                                // stored 3 against a photo revision of 3, the text stage is
                                // skipped.
                                int synced = preferences
                                        .getInt("text-revision:" + id, 0);
                                if (synced >= photo.revision) {
                                    uploadImage(photo);
                                } else {
                                    pushText(photo, events, 0);
                                }
                            });
                        } catch (Exception ignored) {
                            main.post(() -> {
                                if (!closed && id.equals(currentId)) finish(false);
                            });
                        }
                    });
                }
            }

            @Override
            public void onError(String message) {
                // A store error counts as a failed attempt, so the photo is moved to the back of
                // the queue.
                finish(false);
            }
        });
    }

    /**
     * Every archive request carries the bearer token and asks for JSON; the user-token header is
     * added only when one was obtained.
     */
    private Request.Builder request(String path) {
        Request.Builder builder = new Request.Builder()
                .url(base + path)
                .header("Authorization", authorization)
                .header("Accept", "application/json");
        if (identity != null) {
            builder.header("X-App-User-Token", identity);
        }
        return builder;
    }

    /**
     * Sends the events from offset onward in batches of 20, one request at a time. Each
     * acknowledged batch starts the next, so 45 events go out at offsets 0, 20 and 40, and at
     * offset 45 the revision is recorded.
     */
    private void pushText(ConversationHistoryStore.PhotoTranslation photo,
                          JSONArray events, int offset) {
        if (closed) return;
        if (offset >= events.length()) {
            // Written only after every batch is acknowledged, so an interrupted pass resends the
            // events from the start on its next attempt.
            preferences.edit().putInt("text-revision:" + photo.photoId,
                    photo.revision).apply();
            uploadImage(photo);
            return;
        }
        JSONArray batch = new JSONArray();
        for (int i = offset; i < Math.min(events.length(), offset + 20); i++) {
            batch.put(events.optJSONObject(i));
        }
        try {
            JSONObject request = new JSONObject()
                    .put("events", batch)
                    .put("activities", new JSONArray());
            Request http = request("/v1/account/events")
                    .post(RequestBody.create(request.toString(),
                            MediaType.get("application/json; charset=utf-8")))
                    .build();
            active = this.http.newCall(http);
            active.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    main.post(() -> {
                        // Failure callbacks run on an OkHttp thread; the check and the state
                        // change are done on the main looper.
                        if (!closed && active == call) {
                            active = null;
                            finish(false);
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) {
                    try (response) {
                        ResponseBody body = response.body();
                        // contentLength is -1 when unknown, so request(65537) also rejects a body
                        // that actually holds more than 64 KiB before it is read into memory.
                        if (!response.isSuccessful() || body == null
                                || body.contentLength() > 65536
                                || body.source().request(65537)) {
                            throw new IOException("Photo archive unavailable");
                        }
                        JSONObject ack = new JSONObject(body.string());
                        // The server must acknowledge exactly this batch, or the attempt fails
                        // rather than moving on.
                        if (!PhotoHistoryProtocol.acknowledged(batch, ack)) {
                            throw new IOException("Photo archive acknowledgement");
                        }
                        main.post(() -> {
                            if (!closed && active == call) {
                                active = null;
                                pushText(photo, events, offset + batch.length());
                            }
                        });
                    } catch (Exception ignored) {
                        main.post(() -> {
                            if (!closed && active == call) {
                                active = null;
                                finish(false);
                            }
                        });
                    }
                }
            });
        } catch (Exception ignored) {
            finish(false);
        }
    }

    /**
     * Skips the upload when the stored image-sha for this photo equals the digest just computed,
     * so an unchanged JPEG is sent only once even across retries.
     */
    private void uploadImage(ConversationHistoryStore.PhotoTranslation photo) {
        if (closed) return;
        if (currentImageDigest != null && currentImageDigest.equals(preferences
                .getString("image-sha:" + photo.photoId, ""))) {
            pushSnapshot(photo);
            return;
        }
        media.photo(photo.photoId, photo.firstEntryId, photo.jpegFile, photo.at, 0,
                photo.photoId, new TranslationMediaClient.Reply() {
                    @Override
                    public void ready(JSONObject body) {
                        if (closed || !photo.photoId.equals(currentId)) return;
                        JSONObject media = body.optJSONObject("media");
                        // The reply must describe this photo: its id, first entry, kind "photo",
                        // matching SHA-256, and the content path built from the ids with ":" in
                        // the entry id written as "%3A".
                        if (media == null
                                || !photo.photoId.equals(media.optString("id"))
                                || !photo.firstEntryId.equals(media.optString("entryId"))
                                || !"photo".equals(media.optString("kind"))
                                || !currentImageDigest.equals(media.optString("sha256"))
                                || !("/v1/translation-media/sessions/" + photo.photoId
                                + "/entries/"
                                + photo.firstEntryId.replace(":", "%3A")
                                + "/photos/" + photo.photoId)
                                .equals(media.optString("contentPath"))) {
                            finish(false);
                            return;
                        }
                        // The digest is stored only after the server confirms it, so a rejected
                        // upload is tried again next time.
                        preferences.edit().putString("image-sha:" + photo.photoId,
                                currentImageDigest).apply();
                        pushSnapshot(photo);
                    }

                    @Override
                    public void failed(int status) {
                        if (!closed && photo.photoId.equals(currentId)) finish(false);
                    }
                });
    }

    /**
     * Reads one page of up to 100 pending photo ids after the given cursor; an empty cursor starts
     * from the beginning.
     */
    private void scanLocalPhotos(String after) {
        if (closed) return;
        store.pendingPhotoIds(after, 100, new ConversationHistoryStore.Callback<>() {
            @Override
            public void onResult(ConversationHistoryStore.PhotoIdPage result) {
                if (closed) return;
                scanPhoto(result, 0);
            }

            @Override
            public void onError(String message) {
                // After a failed scan the 30-second throttle still applies and a kick is
                // scheduled, so the store is not queried in a tight loop.
                scanning = false;
                lastScan = SystemClock.elapsedRealtime();
                main.postDelayed(retry, 30_000L);
            }
        });
    }

    /**
     * Checks the ids of a page one at a time through the store, then follows the next page while
     * the queue holds fewer than 1000 ids.
     */
    private void scanPhoto(ConversationHistoryStore.PhotoIdPage page, int index) {
        if (closed) return;
        if (index >= page.ids.size()) {
            // When the scan ends, lastScan is set before kick, so a queue that is still empty
            // leads to a 30-second delay instead of another immediate scan.
            if (page.hasMore && pending.size() < 1000) {
                scanLocalPhotos(page.nextAfter);
            } else {
                scanning = false;
                lastScan = SystemClock.elapsedRealtime();
                kick();
            }
            return;
        }
        String id = page.ids.get(index);
        store.loadPhotoTranslationForArchive(id, new ConversationHistoryStore.Callback<>() {
            @Override
            public void onResult(ConversationHistoryStore.PhotoTranslation photo) {
                if (closed) return;
                // Only photos that exist and are not yet cloud-confirmed are queued; an id that is
                // already queued stays where it is.
                if (photo != null && !photo.isCloudConfirmed()) changePending(id, 0);
                scanPhoto(page, index + 1);
            }

            @Override
            public void onError(String message) {
                // A store error for one id skips that id, so one unreadable row cannot stall the
                // scan.
                if (!closed) scanPhoto(page, index + 1);
            }
        });
    }

    /**
     * Posts the full result with its revision and image digest; it is sent only after the text
     * events and the image have both been accepted.
     */
    private void pushSnapshot(ConversationHistoryStore.PhotoTranslation photo) {
        if (closed) return;
        try {
            JSONObject request = new JSONObject()
                    .put("version", 1)
                    .put("photoId", photo.photoId)
                    .put("revision", photo.revision)
                    .put("at", photo.at)
                    .put("width", photo.width)
                    .put("height", photo.height)
                    .put("imageSha256", currentImageDigest)
                    .put("result", new JSONObject(photo.resultJson));
            Request http = request("/v1/photo-history")
                    .post(RequestBody.create(request.toString(),
                            MediaType.get("application/json; charset=utf-8")))
                    .build();
            active = this.http.newCall(http);
            active.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    main.post(() -> {
                        if (!closed && active == call) {
                            active = null;
                            finish(false);
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) {
                    try (response) {
                        ResponseBody body = response.body();
                        if (!response.isSuccessful() || body == null
                                || body.contentLength() > 65536
                                || body.source().request(65537)) {
                            throw new IOException("Photo snapshot unavailable");
                        }
                        JSONObject ack = new JSONObject(body.string());
                        // The acknowledgement must echo version 1, ok, this photo id, this exact
                        // revision and the same image digest; otherwise the photo is not marked
                        // synced.
                        if (ack.optInt("version") != 1 || !ack.optBoolean("ok")
                                || !photo.photoId.equals(ack.optString("photoId"))
                                || ack.optInt("revision") != photo.revision
                                || !currentImageDigest.equals(ack.optString("imageSha256"))) {
                            throw new IOException("Photo snapshot acknowledgement");
                        }
                        main.post(() -> {
                            if (closed || active != call) return;
                            active = null;
                            // The store records the synced revision and result before the photo
                            // leaves the queue, so a crash between the two steps only causes a
                            // harmless re-check.
                            store.markPhotoSnapshotSynced(photo.photoId, photo.revision,
                                    photo.resultJson,
                                    new ConversationHistoryStore.Callback<>() {
                                        @Override
                                        public void onResult(Boolean result) {
                                            if (!closed) verifyCurrent(photo);
                                        }

                                        @Override
                                        public void onError(String message) {
                                            finish(false);
                                        }
                                    });
                        });
                    } catch (Exception ignored) {
                        main.post(() -> {
                            if (!closed && active == call) {
                                active = null;
                                finish(false);
                            }
                        });
                    }
                }
            });
        } catch (Exception ignored) {
            finish(false);
        }
    }

    /**
     * Reloads the photo after the snapshot is stored. The photo leaves the queue only if no newer
     * revision appeared while the upload ran.
     */
    private void verifyCurrent(ConversationHistoryStore.PhotoTranslation uploaded) {
        if (closed) return;
        store.loadPhotoTranslationForArchive(uploaded.photoId,
                new ConversationHistoryStore.Callback<>() {
                    @Override
                    public void onResult(ConversationHistoryStore.PhotoTranslation current) {
                        if (closed || !uploaded.photoId.equals(currentId)) return;
                        if (current == null) {
                            finish(false);
                        } else if (current.revision > uploaded.revision) {
                            again = true;
                            finish(false);
                        } else {
                            changePending(uploaded.photoId, 1);
                            finish(true);
                        }
                    }

                    @Override
                    public void onError(String message) {
                        finish(false);
                    }
                });
    }

    private void refreshPending() {
        synchronized (lock) {
            pending.clear();
            pending.addAll(readPending());
        }
    }

    /**
     * Drops ids that fail validation, duplicates, and anything past 1000 entries. If parsing fails
     * partway, the ids read so far are kept.
     */
    private ArrayList<String> readPending() {
        ArrayList<String> result = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(preferences.getString("pending", "[]"));
            for (int i = 0; i < array.length(); i++) {
                String id = array.getString(i);
                if (PhotoHistoryProtocol.photoId(id) && !result.contains(id)
                        && result.size() < 1000) {
                    result.add(id);
                }
            }
        } catch (Exception ignored) {
        }
        return result;
    }

    // action: 0 adds the id, 1 removes it, 2 moves it to the end of the queue
    private boolean changePending(String id, int action) {
        synchronized (lock) {
            ArrayList<String> next = readPending();
            if (action == 1) {
                next.remove(id);
            } else if (action == 2) {
                if (next.remove(id)) next.add(id);
            } else if (!next.contains(id)) {
                // Adding to a full queue of 1000 ids changes nothing and reports false.
                if (next.size() >= 1000) return false;
                next.add(id);
            }
            boolean committed = preferences.edit()
                    .putString("pending", new JSONArray(next).toString())
                    .commit();
            pending.clear();
            pending.addAll(next);
            return committed;
        }
    }

    /**
     * Ends the current pass. A failed photo goes to the back of the queue so the others get a
     * turn, and the next pass starts at once after a success or a pending again, or after 30
     * seconds otherwise.
     */
    private void finish(boolean success) {
        if (closed) return;
        String photoId = currentId;
        currentId = null;
        currentImageDigest = null;
        running = false;
        if (!success && photoId != null) {
            changePending(photoId, 2);
            if (listener != null) listener.waiting(photoId);
        }
        if (success && listener != null) listener.changed();
        main.removeCallbacks(retry);
        if (success || again) {
            again = false;
            kick();
        } else {
            main.postDelayed(retry, 30_000L);
        }
    }

    /**
     * Each byte becomes two lowercase hex digits, so a 32-byte SHA-256 gives 64 characters;
     * Locale.ROOT keeps the digits ASCII.
     */
    private static String hex(byte[] bytes) {
        StringBuilder value = new StringBuilder();
        for (byte current : bytes) {
            value.append(String.format(Locale.ROOT, "%02x", current & 0xff));
        }
        return value.toString();
    }

    /**
     * Set only by close; every callback checks it before touching state.
     */
    private boolean closed;
    /**
     * True from the start of a pass until finish, so kick never runs two passes at once.
     */
    private boolean running;
    /**
     * Asks finish to start the next pass immediately instead of after the 30-second delay.
     */
    private boolean again;
    /**
     * True while a store scan is walking pages, so kick does not start a second scan.
     */
    private boolean scanning;
    private String currentId;
    private String currentImageDigest;
    private final Runnable retry = this::kick;
    /**
     * Starts 30 seconds in the past, so the first empty-queue kick scans immediately.
     */
    private long lastScan = -30_000L;

    /**
     * Stops everything: pending retries, the active call, the file thread, and OkHttp's queued and
     * pooled work. Callbacks that arrive later see closed and return.
     */
    @Override
    public void close() {
        closed = true;
        main.removeCallbacks(retry);
        if (active != null) {
            active.cancel();
            active = null;
        }
        files.shutdownNow();
        http.dispatcher().cancelAll();
        http.connectionPool().evictAll();
        http.dispatcher().executorService().shutdown();
    }
}
