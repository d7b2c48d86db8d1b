/*
 * Reads and writes translation-session media for one account against a cloud API: per-entry
 * favourite markers, photo metadata, decoded thumbnails and photo uploads. HTTP replies come in on
 * OkHttp threads and are re-posted to the main thread, where the in-memory maps (sessionMedia,
 * latestPhotos, thumbnails, markerPending) are updated. SharedPreferences keys "mark:",
 * "revision:", "photo:", "photo-meta:" and "session-meta:" keep that state across runs. Photos go
 * up either directly through photo() or through a persistent outbox that a single scheduled thread
 * drains every 15 seconds, on demand, and when a network appears. close() sets a volatile flag
 * that the callbacks check, then cancels calls and stops the executors.
 */
package com.shop.fasttranslate;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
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

/**
 * Its executors and the scheduled outbox pass keep running until close() is called.
 */
final class TranslationMediaClient implements AutoCloseable {
  static boolean validMediaPath(String path) {
    // Accepts a bare session path, or one followed by an audio path or by an entry marker or photo
    // path; the entry segment may hold ':' either raw or as %3A, matching how validPhoto builds
    // contentPath. For example "/v1/translation-media/sessions/s1/entries/a%3Ab/photos/p1" passes,
    // while a trailing slash or a query string fails because matches() must cover the whole
    // string.
    return path != null && path.matches(
        "/v1/translation-media/sessions/[A-Za-z0-9_-]{1,128}"
            + "(?:/audio/[A-Za-z0-9_-]{1,100}"
            + "|/entries/(?:[A-Za-z0-9_:-]|%3A){1,240}/(?:marker|photos/[A-Za-z0-9_-]{1,100}))?");
  }

  /**
   * json() delivers both methods on the main thread; code 0 means a transport or local failure,
   * 502 an unusable or oversized body, and any other code is the HTTP status.
   */
  interface Reply {
    void ready(@NonNull JSONObject body);

    void failed(int code);
  }

  /**
   * ready() hands over a file in the cache directory whose SHA-256 matched the photo's sha256.
   */
  interface FileReply {
    void ready(@NonNull File file);

    void failed();
  }

  /**
   * thumbnailEntry stays empty when no photo is found, and complete is false when any session in
   * the scope has no loaded metadata or was not loaded as complete.
   */
  final static class Summary {
    final int photoCount;
    final int markedCount;
    final String thumbnailEntry;
    final boolean complete;

    Summary(int photoCount, int markedCount, String thumbnailEntry, boolean complete) {
      this.photoCount = photoCount;
      this.markedCount = markedCount;
      this.thumbnailEntry = thumbnailEntry;
      this.complete = complete;
    }
  }

  /**
   * failed() gets 413 when the outbox reports it is full and 507 for any other enqueue failure.
   */
  interface QueueReply {
    void queued();

    void failed(int code);
  }

  /**
   * Called on the main thread whenever an entry's marker, photo or thumbnail may look different.
   */
  interface Changed {
    void changed(@NonNull String entry);
  }

  private final Context context;
  private final AccountLocalScope scope;
  private final String base;
  private final String authorization;
  private final String identity;
  private final String namespace;
  private final SharedPreferences cache;
  private final OkHttpClient http;
  private final Handler main = new Handler(Looper.getMainLooper());
  private final ExecutorService io = Executors.newSingleThreadExecutor();
  private final ExecutorService images = Executors.newSingleThreadExecutor();
  @Nullable private final Changed listener;
  /**
   * Entries with a marker PUT in flight; a second mark() for the same entry returns without
   * calling its reply until the first finishes.
   */
  private final Set<String> markerPending = new HashSet<>();
  /**
   * In-memory copy of each entry's "photo-meta:" value, the newest known server photo by
   * capturedAt and then by id.
   */
  private final Map<String, JSONObject> latestPhotos = new HashMap<>();
  /**
   * Entry to the sha256 being fetched and decoded; it blocks duplicate loads and lets completion
   * notice that a newer photo replaced it.
   */
  private final Map<String, String> thumbnailPending = new HashMap<>();
  /**
   * With LruCache's default size of one per item this holds at most 64 thumbnails.
   */
  private final LruCache<String, Bitmap> thumbnails = new LruCache<>(64);
  /**
   * Per session, validated photos grouped as entry to photo id to JSON; filled by load(), by the
   * disk cache and by finished uploads.
   */
  private final Map<String, SessionMedia> sessionMedia = new HashMap<>();
  /**
   * Callers waiting on the same session's disk read, so only one read runs per session.
   */
  private final Map<String, List<Runnable>> cachedMetadataPending = new HashMap<>();
  /**
   * Every call in flight, so close() can cancel them; calls are added and removed from OkHttp, io,
   * images and upload threads.
   */
  private final Set<Call> pending = Collections.synchronizedSet(new HashSet<>());
  private final TranslationPhotoOutbox photoOutbox;
  private final ScheduledExecutorService photoUploads =
      Executors.newSingleThreadScheduledExecutor();
  /**
   * Immutable snapshot of the outbox, replaced as a whole by refreshQueuedPhotos so readers on any
   * thread iterate a stable list.
   */
  private volatile List<TranslationPhotoOutbox.Item> queuedPhotos = Collections.emptyList();
  private volatile boolean closed;
  private volatile @Nullable Call activePhotoCall;
  @Nullable private ConnectivityManager connectivity;
  @Nullable private ConnectivityManager.NetworkCallback networkCallback;
  /**
   * Upload sessions open inside photoBody, kept here so close() can cancel them.
   */
  private final Set<PrivateOssUpload> activeOssPhotos =
      Collections.synchronizedSet(new HashSet<>());

  TranslationMediaClient(Context context, CloudEndpointConfig config,
      AccountLocalScope scope, @Nullable Changed listener) {
    this.context = context.getApplicationContext();
    this.scope = scope;
    base = config.baseUrl;
    authorization = "Bearer " + config.token;
    // The user token is worked out once for a session URL under this base and sent with every
    // request.
    identity = CloudEndpointConfig.accountUserToken(
        base + "/v1/translation-media/sessions/x", authorization);
    namespace = scope.namespace("translation-media");
    cache = this.context.getSharedPreferences(namespace, Context.MODE_PRIVATE);
    this.listener = listener;
    TranslationPhotoOutbox queue = null;
    // If the outbox cannot be created photoOutbox stays null, which turns off queuing (queuePhoto
    // then replies 507), the scheduled flush and the network watch.
    try {
      queue = new TranslationPhotoOutbox(
          this.context.getFilesDir(), scope.accountId(), base);
    } catch (@NonNull Exception failure) {
      queue = null;
    }
    photoOutbox = queue;
    // Redirects are off, so each request only goes to the base plus the path that validMediaPath
    // accepted.
    http = new OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .callTimeout(40, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .build();
    if (photoOutbox != null) {
      // Fixed delay: the first pass runs at once and each later one starts 15 seconds after the
      // previous pass ends, so passes never overlap.
      photoUploads.scheduleWithFixedDelay(this::flushPhotoUploads, 0, 15, TimeUnit.SECONDS);
      watchPhotoNetwork();
    }
  }

  private String sessionPath(String session) {
    // Throws IllegalArgumentException for a bad id; the public callers catch it and report
    // failure.
    if (session == null || !session.matches("[A-Za-z0-9_-]{1,128}")) {
      throw new IllegalArgumentException();
    }
    return "/v1/translation-media/sessions/" + session;
  }

  private String entryPath(String session, String entry) {
    // Entry ids may contain ':'; validMediaPath accepts it raw, while validPhoto compares against
    // the %3A form.
    if (entry == null || !entry.matches("[A-Za-z0-9_:-]{1,240}")) {
      throw new IllegalArgumentException();
    }
    return sessionPath(session) + "/entries/" + entry;
  }

  private @NonNull Request.Builder request(@NonNull String path) {
    // Every URL is checked against validMediaPath before the base is put in front of it.
    if (!validMediaPath(path)) throw new IllegalArgumentException();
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
   * Same authorization headers as request(), for callers that build their own requests.
   */
  @NonNull Map<String, String> privateHeaders() {
    Map<String, String> headers = new HashMap<>();
    headers.put("Authorization", authorization);
    if (identity != null) headers.put("X-App-User-Token", identity);
    return headers;
  }

  @NonNull String privateUrl(@NonNull String path) {
    // Throws IllegalArgumentException for a path validMediaPath rejects.
    return request(path).build().url().toString();
  }

  private void json(@NonNull Request request, @NonNull Reply reply) {
    // Default cap of 512 KiB per JSON reply.
    json(request, reply, 512 * 1024);
  }

  private void json(@NonNull Request request, @NonNull Reply reply, int maximumBytes) {
    // After close() no call is made and the reply is never called.
    if (closed) return;
    Call call = http.newCall(request);
    pending.add(call);
    call.enqueue(new Callback() {
      @Override
      public void onFailure(@NonNull Call failedCall, @NonNull IOException failure) {
        pending.remove(failedCall);
        main.post(() -> { if (!closed) reply.failed(0); });
      }

      @Override
      public void onResponse(@NonNull Call completedCall, @NonNull Response response) {
        pending.remove(completedCall);
        // try-with-resources closes the response on every exit path, the early failure return
        // included.
        try (Response completed = response) {
          if (!completed.isSuccessful()) {
            int code = completed.code();
            main.post(() -> { if (!closed) reply.failed(code); });
            return;
          }
          ResponseBody responseBody = completed.body();
          // A declared length above the cap fails at once; for unknown-length bodies,
          // request(maximumBytes + 1) returns true when more than the cap is available. With the
          // 512 KiB default, a chunked 600000-byte body makes request(524289) true and the reply
          // gets 502, as does any body that is not a JSON object.
          if (responseBody == null || responseBody.contentLength() > maximumBytes
              || responseBody.source().request(maximumBytes + 1L)) {
            throw new IOException();
          }
          JSONObject body = new JSONObject(responseBody.string());
          main.post(() -> { if (!closed) reply.ready(body); });
        } catch (@NonNull Exception failure) {
          main.post(() -> { if (!closed) reply.failed(502); });
        }
      }
    });
  }

  void load(@NonNull String session, @NonNull Reply reply) {
    try {
      // Session replies may list many photos, so this call raises the cap to 8 MiB.
      json(request(sessionPath(session)).get().build(), new Reply() {
        @Override
        public void ready(@NonNull JSONObject body) {
          // A reply for another session is refused with 502 rather than cached under this one.
          if (!session.equals(body.optString("sessionId"))) {
            reply.failed(502);
            return;
          }
          JSONArray markers = body.optJSONArray("markers");
          JSONArray photos = body.optJSONArray("photos");
          SharedPreferences.Editor edit = cache.edit();
          if (markers != null) {
            for (int i = 0; i < markers.length(); ++i) {
              JSONObject marker = markers.optJSONObject(i);
              if (marker == null) continue;
              String entry = marker.optString("entryId");
              long revision = marker.optLong("revision");
              // A server marker only replaces a local one with an equal or higher revision: with 5
              // stored, revision 4 is skipped and revision 5 is applied.
              if (revision >= cache.getLong("revision:" + entry, 0L)) {
                edit.putBoolean("mark:" + entry, marker.optBoolean("marked"))
                    .putLong("revision:" + entry, revision);
              }
            }
          }
          // One apply() writes all accepted marker changes together.
          edit.apply();
          if (photos != null) {
            for (int i = 0; i < photos.length(); ++i) {
              rememberPhoto(session, photos.optJSONObject(i));
            }
          }
          // A successful load marks the session's metadata as complete and replaces any earlier
          // photo set for it.
          rememberSession(session, photos, true);
          reply.ready(withPendingPhotos(session, body));
        }
        @Override
        public void failed(int code) {
          // Offline fallback: a synthetic body holding only this session's outbox photos, used
          // when at least one exists, so queued photos still show.
          JSONObject cached = withPendingPhotos(session, null);
          if (cached.optJSONArray("photos") != null
              && cached.optJSONArray("photos").length() > 0) {
            reply.ready(cached);
          } else {
            reply.failed(code);
          }
        }
      }, 8 * 1024 * 1024);
    } catch (@NonNull Exception failure) {
      // Reached when sessionPath or request rejects the session; the reply comes on the caller's
      // thread.
      reply.failed(0);
    }
  }

  void loadOriginals(@NonNull String session, @NonNull ConversationHistoryStore.Callback<java.util.Map<String, String>> callback) {
    ConversationHistoryStore.get(context, scope).loadOriginals(session, callback);
  }

  @NonNull Summary summarize(@NonNull ConversationHistoryStore.MediaScope scope) {
    // Walks every session in the scope; favourites are counted per entry as listed, photos are
    // deduplicated by id within each session across server and queued copies.
    boolean complete = true;
    int photos = 0;
    int favorites = 0;
    String thumbnailEntry = "";
    long thumbnailCapturedAt = Long.MIN_VALUE;
    for (java.util.Map.Entry<String, Set<String>> item : scope.entriesBySession.entrySet()) {
      SessionMedia media = sessionMedia.get(item.getKey());
      if (media == null || !media.complete) complete = false;
      Set<String> countedPhotos = new HashSet<>();
      for (String entry : item.getValue()) {
        if (marked(entry)) ++favorites;
        Map<String, JSONObject> entryPhotos =
            media == null ? null : media.photos.get(entry);
        if (entryPhotos != null) {
          for (JSONObject photo : entryPhotos.values()) {
            if (countedPhotos.add(photo.optString("id"))) {
              ++photos;
              long capturedAt = photo.optLong("capturedAt");
              // The newest capturedAt picks the thumbnail, ties going to the larger entry id:
              // entries "a" and "b" both captured at 100 give "b".
              if (thumbnailEntry.isEmpty() || capturedAt > thumbnailCapturedAt
                  || capturedAt == thumbnailCapturedAt
                      && entry.compareTo(thumbnailEntry) > 0) {
                thumbnailEntry = entry;
                thumbnailCapturedAt = capturedAt;
              }
            }
          }
        }
        // Outbox photos count only when their id was not already counted from server metadata for
        // the same session.
        for (TranslationPhotoOutbox.Item queued : queuedPhotos) {
          if (item.getKey().equals(queued.session) && entry.equals(queued.entry)
              && countedPhotos.add(queued.id)) {
            ++photos;
            if (thumbnailEntry.isEmpty()
                || queued.capturedAt > thumbnailCapturedAt
                || queued.capturedAt == thumbnailCapturedAt
                    && entry.compareTo(thumbnailEntry) > 0) {
              thumbnailEntry = entry;
              thumbnailCapturedAt = queued.capturedAt;
            }
          }
        }
      }
    }
    return new Summary(photos, favorites, thumbnailEntry, complete);
  }

  void loadCachedMetadata(@NonNull String session, @NonNull Runnable ready) {
    if (closed) return;
    // Already in memory, so the callback runs at once on the caller's thread.
    if (sessionMedia.containsKey(session)) {
      ready.run();
      return;
    }
    List<Runnable> waiters = cachedMetadataPending.get(session);
    // A read for this session is already running; this caller waits for its result.
    if (waiters != null) {
      waiters.add(ready);
      return;
    }
    waiters = new ArrayList<>();
    waiters.add(ready);
    cachedMetadataPending.put(session, waiters);
    // The disk read and parse run on io; a missing or unparsable record leaves loaded null.
    io.execute(() -> {
      SessionMedia loaded = null;
      try {
        String raw = cache.getString("session-meta:" + session, null);
        if (raw != null) {
          JSONObject cached = new JSONObject(raw);
          loaded = parseSession(
              session, cached.optJSONArray("photos"), cached.optBoolean("complete"));
        }
      } catch (@NonNull Exception ignored) {
      }
      final SessionMedia result = loaded;
      main.post(() -> {
        // Waiters are removed even after close(), but after close() they are not run.
        List<Runnable> observers = cachedMetadataPending.remove(session);
        if (closed) return;
        // Metadata that reached memory during the read, for example from load(), is newer and is
        // kept.
        if (result != null && !sessionMedia.containsKey(session)) {
          sessionMedia.put(session, result);
        }
        // Waiters run whether or not anything was cached, so they can go on with whatever
        // sessionMedia holds.
        if (observers != null) {
          for (Runnable observer : observers) observer.run();
        }
      });
    });
  }

  private @NonNull SessionMedia parseSession(
      @NonNull String session, @Nullable JSONArray photos, boolean complete) {
    // Only photos that pass validPhoto for this session are kept.
    SessionMedia media = new SessionMedia(complete);
    if (photos != null) {
      for (int i = 0; i < photos.length(); ++i) {
        JSONObject photo = photos.optJSONObject(i);
        if (validPhoto(session, photo)) media.put(photo);
      }
    }
    return media;
  }

  private void rememberSession(@NonNull String session, @Nullable JSONArray photos,
      boolean complete) {
    SessionMedia media = parseSession(session, photos, complete);
    sessionMedia.put(session, media);
    persistSession(session, media);
  }

  private void persistSession(@NonNull String session, @NonNull SessionMedia media) {
    // The list is built on the calling thread, so the io task does not iterate maps the caller may
    // still change.
    List<JSONObject> persisted = new ArrayList<>();
    for (Map<String, JSONObject> entry : media.photos.values()) {
      persisted.addAll(entry.values());
    }
    boolean complete = media.complete;
    io.execute(() -> {
      try {
        JSONObject cached = new JSONObject()
            .put("complete", complete)
            .put("photos", new JSONArray(persisted));
        // Writes the {"complete", "photos"} shape that loadCachedMetadata reads back.
        cache.edit().putString("session-meta:" + session, cached.toString()).apply();
      } catch (@NonNull Exception ignored) {
      }
    });
  }

  private boolean validPhoto(@NonNull String session, @Nullable JSONObject photo) {
    // Requires kind "photo", an id in the allowed alphabet and a 64-character lowercase hex
    // sha256.
    if (photo == null || !"photo".equals(photo.optString("kind"))) return false;
    String entry = photo.optString("entryId");
    String id = photo.optString("id");
    String sha = photo.optString("sha256");
    String path = photo.optString("contentPath");
    try {
      return id.matches("[A-Za-z0-9_-]{1,100}") && sha.matches("[a-f0-9]{64}")
          && validMediaPath(path)
          && ((entryPath(session, entry).replace(":", "%3A"))
              + "/photos/" + id).equals(path);
    } catch (@NonNull Exception exception) {
      return false;
    }
  }

  boolean marked(@NonNull String entry) {
    // Reads only the local cache, which load() and successful mark() calls keep current.
    return cache.getBoolean("mark:" + entry, false);
  }

  boolean hasPhoto(@NonNull String entry) {
    // True when a photo was ever remembered for the entry or when any outbox item targets it.
    return cache.getBoolean("photo:" + entry, false) || photoUploadState(entry) > 0;
  }

  int photoUploadState(@NonNull String entry) {
    // 0 means nothing queued, 1 queued, 2 at least one queued item blocked; max() lets a blocked
    // item win.
    int state = 0;
    for (TranslationPhotoOutbox.Item item : queuedPhotos) {
      if (entry.equals(item.entry)) state = Math.max(state, item.blocked() ? 2 : 1);
    }
    return state;
  }

  private @Nullable JSONObject latestPhoto(@NonNull String entry) {
    JSONObject latest = latestPhotos.get(entry);
    if (latest == null) {
      String raw = cache.getString("photo-meta:" + entry, null);
      // Falls back to the stored "photo-meta:" JSON and keeps it in memory; unparsable data is
      // ignored.
      if (raw != null) {
        try { latest = new JSONObject(raw); latestPhotos.put(entry, latest); }
        catch (@NonNull JSONException ignored) { }
      }
    }
    for (TranslationPhotoOutbox.Item queued : queuedPhotos) {
      // An outbox item with an equal or later capturedAt wins, so a queued photo at 100 replaces a
      // server photo at 100; the queued result is not stored in latestPhotos.
      if (entry.equals(queued.entry)
          && (latest == null || queued.capturedAt >= latest.optLong("capturedAt"))) {
        try { latest = queued.media(); } catch (@NonNull Exception skipped) { }
      }
    }
    return latest;
  }

  private void rememberPhoto(String session, @Nullable JSONObject photo) {
    if (!validPhoto(session, photo)) return;
    String entry = photo.optString("entryId");
    String id = photo.optString("id");
    String sha = photo.optString("sha256");
    // latestPhoto also considers outbox items, so a server photo older than a queued one is not
    // stored.
    JSONObject current = latestPhoto(entry);
    if (current != null) {
      long currentTime = current.optLong("capturedAt");
      long nextTime = photo.optLong("capturedAt");
      // Older photos are ignored, and at equal times the smaller id is ignored, so every caller
      // settles on the same photo.
      if (nextTime < currentTime
          || nextTime == currentTime && id.compareTo(current.optString("id")) < 0) {
        return;
      }
    }
    // The cached thumbnail is dropped only when the image content, by hash, actually changed.
    if (current == null || !sha.equals(current.optString("sha256"))) {
      thumbnails.remove(entry);
    }
    latestPhotos.put(entry, photo);
    cache.edit()
        .putBoolean("photo:" + entry, true)
        .putString("photo-meta:" + entry, photo.toString())
        .apply();
  }

  @Nullable Bitmap thumbnail(@NonNull String entry) {
    // Returns null until loadThumbnail has decoded one, and always after close().
    return closed ? null : thumbnails.get(entry);
  }

  void loadThumbnail(@NonNull String entry) {
    // Skips when a thumbnail is cached or a load for the entry is already running.
    if (closed || thumbnails.get(entry) != null || thumbnailPending.containsKey(entry)) return;
    JSONObject photo = latestPhoto(entry);
    if (photo == null) return;
    String sha = photo.optString("sha256");
    // The hash is recorded so the completion can tell whether a newer photo replaced this one
    // meanwhile.
    thumbnailPending.put(entry, sha);
    image(photo, new FileReply() {
      @Override
      public void ready(@NonNull File file) {
        if (closed) return;
        io.execute(() -> {
          Bitmap thumbnail = null;
          try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // The first pass reads only the dimensions; a file that is not an image leaves them
            // below 1 and fails.
            BitmapFactory.decodeFile(file.getPath(), bounds);
            if (bounds.outWidth < 1 || bounds.outHeight < 1) throw new IOException();
            BitmapFactory.Options decode = new BitmapFactory.Options();
            decode.inSampleSize = 1;
            // Doubles the sample size until the longer side is at most 192: 4000x3000 goes 1, 2,
            // 4, 8, 16, 32 and decodes at about 125x93.
            while (Math.max(bounds.outWidth, bounds.outHeight) / decode.inSampleSize > 192) {
              decode.inSampleSize *= 2;
            }
            Bitmap decoded = BitmapFactory.decodeFile(file.getPath(), decode);
            if (decoded == null) throw new IOException();
            // Then it scales so the longer side is at most 96, never up: 125x93 times 96/125 gives
            // 96x71 after rounding; max(1, ...) keeps very thin images at least one pixel wide.
            float scale = Math.min(1f, 96f / Math.max(
                decoded.getWidth(), decoded.getHeight()));
            thumbnail = Bitmap.createScaledBitmap(decoded,
                Math.max(1, Math.round(decoded.getWidth() * scale)),
                Math.max(1, Math.round(decoded.getHeight() * scale)),
                true);
            // createScaledBitmap can return the same bitmap when the size is unchanged, so the
            // source is recycled only when a copy was made.
            if (thumbnail != decoded) decoded.recycle();
          } catch (@NonNull Exception failure) {
          }
          final Bitmap result = thumbnail;
          main.post(() -> {
            thumbnailPending.remove(entry);
            if (closed) return;
            // If the latest photo's hash differs from the one decoded, the result is thrown away
            // and the newer photo is loaded instead.
            JSONObject current = latestPhoto(entry);
            if (current == null || !sha.equals(current.optString("sha256"))) {
              loadThumbnail(entry);
              return;
            }
            // A decode failure caches nothing; with the pending mark cleared, a later call can try
            // again.
            if (result == null) return;
            thumbnails.put(entry, result);
            if (listener != null) listener.changed(entry);
          });
        });
      }

      @Override
      public void failed() {
        thumbnailPending.remove(entry);
        JSONObject current = latestPhoto(entry);
        // A failure is retried only when a different photo has since become the latest.
        if (!closed && current != null && !sha.equals(current.optString("sha256"))) {
          loadThumbnail(entry);
        }
      }
    });
  }

  void mark(@NonNull String session, @NonNull String entry, boolean marked,
      @NonNull Reply reply) {
    if (closed || !markerPending.add(entry)) return;
    // The revision is strictly above the stored one even if the clock went back: stored 2000 and
    // now 1500 give 2001.
    long revision = Math.max(System.currentTimeMillis(),
        cache.getLong("revision:" + entry, 0L) + 1L);
    try {
      JSONObject body = new JSONObject()
          .put("version", 1)
          .put("marked", marked)
          .put("revision", revision);
      json(request(entryPath(session, entry) + "/marker")
          .put(RequestBody.create(body.toString(), MediaType.get("application/json"))).build(),
          new Reply() {
        @Override
        public void ready(@NonNull JSONObject response) {
          markerPending.remove(entry);
          // The local mark changes only after the server accepted it, so it is never set ahead of
          // the server.
          cache.edit()
              .putBoolean("mark:" + entry, marked)
              .putLong("revision:" + entry, revision)
              .apply();
          if (listener != null) listener.changed(entry);
          reply.ready(response);
        }

        @Override
        public void failed(int code) {
          markerPending.remove(entry);
          // On 409 the session is reloaded, which applies the server's markers by revision, and
          // the caller still gets 409 so it can redraw from the cache.
          if (code == 409) {
            load(session, new Reply() {
              @Override
              public void ready(@NonNull JSONObject loaded) {
                if (listener != null) listener.changed(entry);
                reply.failed(409);
              }

              @Override
              public void failed(int loadCode) {
                reply.failed(loadCode);
              }
            });
          } else {
            reply.failed(code);
          }
        }
      });
    } catch (@NonNull Exception failure) {
      // Reached when the session or entry id is rejected; the reply comes on the caller's thread.
      markerPending.remove(entry);
      reply.failed(0);
    }
  }

  void photo(@NonNull String session, @NonNull String entry, @NonNull File source,
      long capturedAt, long startedAtMilliseconds,
      @NonNull Reply reply) {
    // Each call gets a new random photo id.
    photo(session, entry, source, capturedAt, startedAtMilliseconds,
        UUID.randomUUID().toString(), reply);
  }

  void photo(@NonNull String session, @NonNull String entry, @NonNull File source,
      long capturedAt, long startedAtMilliseconds,
      @NonNull String id, @NonNull Reply reply) {
    // The id is checked before anything else, so a bad id gets failed(0) on the caller's thread.
    if (id == null || !id.matches("[A-Za-z0-9_-]{1,100}")) {
      reply.failed(0);
      return;
    }
    if (closed) return;
    // Hashing and the transfer in photoRequest block, so they run on io; the JSON reply and
    // retries then come back on the main thread.
    io.execute(() -> {
      try {
        String sha = hash(source);
        String path = entryPath(session, entry) + "/photos/" + id;
        Request upload = photoRequest(
            path, source, id, sha, capturedAt,
            Math.max(0L, startedAtMilliseconds), () -> !closed);
        jsonRetry(upload, 0, new Reply() {
          @Override
          public void ready(@NonNull JSONObject body) {
            JSONObject media = body.optJSONObject("media");
            rememberPhoto(session, media);
            // The confirmed photo joins the session's metadata; a session not yet loaded gets a
            // fresh set marked incomplete.
            if (validPhoto(session, media)) {
              SessionMedia loaded = sessionMedia.get(session);
              if (loaded == null) {
                loaded = new SessionMedia(false);
                sessionMedia.put(session, loaded);
              }
              loaded.put(media);
              persistSession(session, loaded);
            }
            cache.edit().putBoolean("photo:" + entry, true).apply();
            if (listener != null) listener.changed(entry);
            reply.ready(body);
          }

          @Override
          public void failed(int code) { reply.failed(code); }
        });
      } catch (@NonNull Exception failure) {
        main.post(() -> { if (!closed) reply.failed(0); });
      }
    });
  }

  private @NonNull Request photoRequest(@NonNull String path, @NonNull File source,
      @NonNull String id, @NonNull String sha, long capturedAt,
      long startedAtMilliseconds, @NonNull PrivateMediaTransfer.Current current)
      throws IOException {
    // The POST body is built by photoBody; the headers carry the hash, capture time and the
    // non-negative start offset.
    RequestBody body = photoBody(source, id, sha, current);
    return request(path)
        .header("X-Media-Sha256", sha)
        .header("X-Media-Captured-At", Long.toString(capturedAt))
        .header("X-Media-Start-Ms", Long.toString(startedAtMilliseconds))
        .method("POST", body).build();
  }

  private @NonNull RequestBody photoBody(@NonNull File source, @NonNull String id,
      @NonNull String sha, @NonNull PrivateMediaTransfer.Current current)
      throws IOException {
    // Opens a private upload session against the base's /v1/oss-uploads endpoint, passing the
    // current check through to it.
    PrivateOssUpload session = PrivateMediaTransfer.session(
        base + "/v1/oss-uploads", authorization, identity, http, current);
    activeOssPhotos.add(session);
    try {
      return PrivateMediaTransfer.upload(session,
          PrivateMediaTransfer.stableId("translation-photo\n" + id + "\n" + sha),
          "translation-photo", "photo.jpg", "image/jpeg",
          PrivateMediaTransfer.file(source), "application/json");
    } finally {
      // The session is removed in finally, so close() only cancels transfers still running.
      activeOssPhotos.remove(session);
    }
  }

  private void jsonRetry(@NonNull Request upload, int attempt, @NonNull Reply reply) {
    json(upload, new Reply() {
      @Override
      public void ready(@NonNull JSONObject body) { reply.ready(body); }

      @Override
      public void failed(int code) {
        // Up to three tries for transport failures, 429 and 503: a 503 on try 0 retries after 1000
        // ms, a failure on try 1 after 3000 ms, and a third failure goes to the caller.
        if (attempt < 2 && (code == 0 || code == 429 || code == 503)) {
          main.postDelayed(() -> {
            if (!closed) jsonRetry(upload, attempt + 1, reply);
          }, attempt == 0 ? 1000 : 3000);
        } else {
          reply.failed(code);
        }
      }
    });
  }

  void queuePhoto(@NonNull String session, @NonNull String entry, @NonNull File source,
      long capturedAt, long startedAtMilliseconds,
      @NonNull QueueReply reply) {
    // Starts at 507 so any failure not caught as a capacity error ends there.
    int status = 507;
    try {
      if (photoOutbox == null) throw new IOException();
      // The enqueue runs on the caller's thread with a new random id and a non-negative start
      // offset.
      photoOutbox.enqueue(session, entry, UUID.randomUUID().toString(), source,
          capturedAt, Math.max(0L, startedAtMilliseconds), System.currentTimeMillis());
      status = 0;
    } catch (TranslationPhotoOutbox.CapacityException full) {
      status = 413;
    } catch (@NonNull Exception failure) { status = 507; }
    // Only a successful enqueue refreshes the snapshot and asks for an upload pass.
    if (status == 0) {
      refreshQueuedPhotos();
      kickPhotoUploads();
    }
    final int result = status;
    // The reply is posted to the main thread and dropped after close().
    main.post(() -> { if (!closed) { if (result == 0) reply.queued(); else reply.failed(result); } });
  }

  void kickPhotoUploads() {
    if (closed || photoOutbox == null) return;
    // After close() the executor rejects work; that is ignored.
    try { photoUploads.execute(this::flushPhotoUploads); }
    catch (@NonNull RejectedExecutionException ignored) { }
  }

  private void watchPhotoNetwork() {
    try {
      connectivity =
          (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      if (connectivity == null) return;
      networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(@NonNull Network network) {
          kickPhotoUploads();
        }
      };
      // From API 24 the default network is watched; earlier versions watch any network with
      // internet capability.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        connectivity.registerDefaultNetworkCallback(networkCallback);
      } else {
        connectivity.registerNetworkCallback(new NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(),
            networkCallback);
      }
    } catch (@NonNull Exception ignored) {
      // On failure networkCallback is cleared so close() does not try to unregister it.
      networkCallback = null;
    }
  }

  private void refreshQueuedPhotos() {
    if (photoOutbox == null) return;
    List<TranslationPhotoOutbox.Item> next =
        Collections.unmodifiableList(photoOutbox.items());
    List<TranslationPhotoOutbox.Item> previous = queuedPhotos;
    queuedPhotos = next;
    Map<String, String> left = new HashMap<>();
    Map<String, String> right = new HashMap<>();
    for (TranslationPhotoOutbox.Item item : previous) {
      // Items are compared by id, hash and status, so only those changes notify listeners.
      left.put(item.id, item.sha + ":" + item.status);
    }
    for (TranslationPhotoOutbox.Item item : next) {
      right.put(item.id, item.sha + ":" + item.status);
    }
    if (left.equals(right)) return;
    main.post(() -> {
      if (closed) return;
      Set<String> entries = new HashSet<>();
      for (TranslationPhotoOutbox.Item item : previous) entries.add(item.entry);
      for (TranslationPhotoOutbox.Item item : next) entries.add(item.entry);
      // Every entry in the old or new snapshot loses its thumbnail and is announced, not only the
      // ones that changed.
      for (String entry : entries) {
        thumbnails.remove(entry);
        if (listener != null) listener.changed(entry);
      }
    });
  }

  private @NonNull JSONObject withPendingPhotos(
      @NonNull String session, @Nullable JSONObject body) {
    try {
      // A null body becomes a placeholder flagged remoteUnavailable; a real body is copied through
      // toString, so the caller's object is not changed.
      JSONObject result = body == null
          ? new JSONObject().put("version", 1).put("sessionId", session)
              .put("audio", new JSONArray()).put("markers", new JSONArray())
              .put("remoteUnavailable", true)
          : new JSONObject(body.toString());
      JSONArray photos = result.optJSONArray("photos");
      if (photos == null) photos = new JSONArray();
      Set<String> seen = new HashSet<>();
      for (int i = 0; i < photos.length(); ++i) {
        JSONObject photo = photos.optJSONObject(i);
        if (photo != null) seen.add(photo.optString("id"));
      }
      for (TranslationPhotoOutbox.Item item : queuedPhotos) {
        // Outbox photos for this session are appended only when the server list lacks their id.
        if (session.equals(item.session) && seen.add(item.id)) {
          photos.put(item.media());
        }
      }
      result.put("photos", photos);
      return result;
    } catch (@NonNull Exception ignored) {
      // On any failure the body is returned as it was, or an empty object when there was none.
      return body == null ? new JSONObject() : body;
    }
  }

  void retryPendingPhoto(@NonNull JSONObject media, @NonNull Reply reply) {
    if (closed || photoOutbox == null) {
      reply.failed(0);
      return;
    }
    try {
      // Runs on the images thread, so it waits behind any image copies or downloads already queued
      // there.
      images.execute(() -> {
        boolean changed = false;
        try {
          TranslationPhotoOutbox.Item item = photoOutbox.get(media.optString("id"));
          // The retry happens only when media is a valid acknowledgement shape for the outbox item
          // with that id and the outbox agrees to retry.
          if (item != null && TranslationPhotoOutbox.validAck(item, media)
              && photoOutbox.retryNow(item)) changed = true;
        } catch (@NonNull Exception ignored) { }
        refreshQueuedPhotos();
        kickPhotoUploads();
        final boolean result = changed;
        // Nothing changed is reported as 409; the snapshot is refreshed and a pass requested
        // either way.
        main.post(() -> { if (!closed) { if (result) reply.ready(new JSONObject()); else reply.failed(409); } });
      });
    } catch (@NonNull RejectedExecutionException failure) {
      reply.failed(0);
    }
  }

  private int photoEligibility(@NonNull TranslationPhotoOutbox.Item item) {
    // Blocks an upload thread while the history store answers on the main thread; called on the
    // main thread, the posted request could not run during the wait, so it would time out and
    // return 0.
    CountDownLatch latch = new CountDownLatch(1);
    int[] result = new int[1];
    main.post(() -> {
      if (closed) { latch.countDown(); return; }
      ConversationHistoryStore.get(context, scope)
          .photoUploadEligibility(item.session, item.entry,
              new ConversationHistoryStore.Callback<Integer>() {
        // A negative value drops the item, 0 skips it this pass and a positive value lets it
        // upload; an error leaves 0.
        @Override public void onResult(Integer value) { result[0] = value == null ? 0 : value; latch.countDown(); }
        @Override public void onError(String message) { latch.countDown(); }
      });
    });
    // A 10-second timeout or an interrupt is treated as 0; the interrupt flag is restored.
    try { if (!latch.await(10, TimeUnit.SECONDS)) return 0; }
    catch (@NonNull InterruptedException failure) { Thread.currentThread().interrupt(); return 0; }
    return closed ? 0 : result[0];
  }

  private void flushPhotoUploads() {
    if (closed || photoOutbox == null) return;
    // The refresh before the pass lets listeners see status changes made by earlier passes or
    // enqueues.
    refreshQueuedPhotos();
    int attempts = 0;
    for (TranslationPhotoOutbox.Item item : photoOutbox.items()) {
      // At most four items reach the upload step per pass; items skipped for eligibility or
      // retryAt do not count.
      if (closed || attempts >= 4) break;
      int eligibility = photoEligibility(item);
      if (closed) break;
      if (eligibility < 0) {
        // A negative answer means the item should no longer upload, so it leaves the outbox
        // without a failure record.
        photoOutbox.remove(item);
        continue;
      }
      if (eligibility == 0 || item.retryAt > System.currentTimeMillis()) continue;
      ++attempts;
      Call call = null;
      try {
        File source;
        try {
          // An unreadable or mismatched file is recorded as 422 and the pass moves on.
          source = photoOutbox.verifiedFile(item);
        } catch (@NonNull Exception unreadable) {
          photoOutbox.fail(item, 422, System.currentTimeMillis());
          continue;
        }
        JSONObject ack = item.ack;
        // An item acknowledged in an earlier pass skips the upload and goes straight to recording
        // metadata.
        boolean needsAck = !TranslationPhotoOutbox.validAck(item, ack);
        if (needsAck) {
          Request upload = photoRequest(
              item.path(), source, item.id, item.sha, item.capturedAt,
              item.startMs, () -> {
                return !closed && photoOutbox.isCurrent(item);
              });
          // Building the body can take long, so closing and replacement of the item are checked
          // again before the request runs.
          if (closed) break;
          call = http.newCall(upload);
          activePhotoCall = call;
          pending.add(call);
          if (closed || !photoOutbox.isCurrent(item)) {
            call.cancel();
            break;
          }
          try (Response response = call.execute()) {
            int code = response.code();
            if (!response.isSuccessful()) {
              // 410 drops the item; other failures are recorded with their code.
              if (code == 410) {
                photoOutbox.remove(item);
                continue;
              }
              photoOutbox.fail(item, code, System.currentTimeMillis());
              // Throttling and authorisation failures end this pass.
              if (code == 429 || code == 503 || code == 401 || code == 403) break;
              continue;
            }
            ResponseBody body = response.body();
            // The acknowledgement may be at most 16384 bytes; request(16385) catches longer bodies
            // of unknown length.
            if (body == null || body.contentLength() > 16384
                || body.source().request(16385L)) {
              throw new IOException("Invalid photo acknowledgement");
            }
            JSONObject response2 = new JSONObject(body.string());
            ack = response2.optJSONObject("media");
            // The reply must be version 1 and its media must match the item, otherwise the catch
            // records failure 0.
            if (response2.optInt("version") != 1
                || !TranslationPhotoOutbox.validAck(item, ack)) {
              throw new IOException("Photo acknowledgement mismatch");
            }
          }
          pending.remove(call);
          if (activePhotoCall == call) activePhotoCall = null;
          // When acknowledge returns false the item is left for a later pass.
          if (closed || !photoOutbox.acknowledge(item, ack)) continue;
        }
        // Eligibility is asked again because it may have changed while the upload ran.
        int currentEligibility = photoEligibility(item);
        if (closed) break;
        if (currentEligibility < 0) {
          photoOutbox.remove(item);
          continue;
        }
        if (currentEligibility == 0 || !photoOutbox.isCurrent(item)) continue;
        JSONObject confirmed = ack;
        // commit() writes at once and reports success, so the item is removed only after the
        // metadata is on disk; a failed write throws and the item stays queued.
        if (!cache.edit()
            .putBoolean("photo:" + item.entry, true)
            .putString("photo-meta:" + item.entry, confirmed.toString())
            .commit()) {
          throw new IOException("Photo metadata unavailable");
        }
        // In-memory state is updated on the main thread, where those maps are used.
        main.post(() -> {
          if (closed) return;
          rememberPhoto(item.session, confirmed);
          SessionMedia loaded = sessionMedia.get(item.session);
          if (loaded == null) {
            loaded = new SessionMedia(false);
            sessionMedia.put(item.session, loaded);
          }
          loaded.put(confirmed);
          persistSession(item.session, loaded);
          if (listener != null) listener.changed(item.entry);
        });
        photoOutbox.remove(item);
      } catch (@NonNull Exception failure) {
        // After close() no failure is recorded against the item.
        if (!closed) {
          try { photoOutbox.fail(item, 0, System.currentTimeMillis()); }
          catch (@NonNull Exception ignored) { }
        }
        // A failed upload ends this pass.
        break;
      } finally {
        if (call != null) {
          pending.remove(call);
          if (activePhotoCall == call) activePhotoCall = null;
        }
      }
    }
    // Publishes the outbox changes made by this pass.
    refreshQueuedPhotos();
  }

  void image(@NonNull JSONObject photo, @NonNull FileReply reply) {
    if (closed) return;
    String id;
    String sha;
    String path;
    try {
      // getString throws for missing fields, which ends in failed() on the caller's thread.
      id = photo.getString("id");
      sha = photo.getString("sha256");
      path = photo.getString("contentPath");
      if (!id.matches("[A-Za-z0-9_-]{1,100}") || !sha.matches("[a-f0-9]{64}")
          || !validMediaPath(path) || !path.endsWith("/photos/" + id)) {
        throw new IOException();
      }
    } catch (@NonNull Exception failure) {
      reply.failed();
      return;
    }
    images.execute(() -> {
      Call call = null;
      File temporary = null;
      try {
        if (closed) return;
        File directory = new File(context.getCacheDir(), namespace);
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException();
        // Files are named by hash, so identical content shares one cache file.
        File finalFile = new File(directory, sha + ".jpg");
        // Photos still in the outbox are served from the outbox's verified file, not the network.
        if (photo.optBoolean("pendingUpload") && photoOutbox != null) {
          TranslationPhotoOutbox.Item queued =
              photoOutbox.get(photo.optString("id"));
          if (queued == null || !TranslationPhotoOutbox.validAck(queued, photo)) {
            throw new IOException();
          }
          File source = photoOutbox.verifiedFile(queued);
          temporary = File.createTempFile(sha + "-", ".part", directory);
          try (InputStream in = new FileInputStream(source);
              OutputStream out = new FileOutputStream(temporary)) {
            byte[] buffer = new byte[16 * 1024];
            for (int read; (read = in.read(buffer)) != -1;) out.write(buffer, 0, read);
          }
          // The copy must hash to sha and the item must still be current before it replaces the
          // final file.
          if (!sha.equals(hash(temporary)) || !photoOutbox.isCurrent(queued)
              || (finalFile.exists() && !finalFile.delete())
              || !temporary.renameTo(finalFile)) throw new IOException();
          main.post(() -> { if (!closed) reply.ready(finalFile); });
          return;
        }
        // A cached file whose hash still matches is reused without a request.
        if (finalFile.isFile() && sha.equals(hash(finalFile))) {
          main.post(() -> { if (!closed) reply.ready(finalFile); });
          return;
        }
        call = http.newCall(request(path).get().build());
        pending.add(call);
        try (Response response = call.execute()) {
          if (!response.isSuccessful() || response.body() == null
              || response.body().contentLength() > 10L * 1024 * 1024) {
            throw new IOException();
          }
          temporary = File.createTempFile(sha + "-", ".part", directory);
          try (InputStream in = response.body().byteStream();
              OutputStream out = new FileOutputStream(temporary)) {
            byte[] buffer = new byte[16 * 1024];
            long total = 0;
            for (int read; (read = in.read(buffer)) != -1;) {
              total += read;
              // close() also stops a download part-way.
              if (total > 10L * 1024 * 1024 || closed) {
                throw new IOException();
              }
              out.write(buffer, 0, read);
            }
          }
          // Only content whose hash matches sha replaces the cached file.
          if (!sha.equals(hash(temporary))) throw new IOException();
        }
        if (finalFile.exists() && !finalFile.delete()
            || !temporary.renameTo(finalFile)) throw new IOException();
        main.post(() -> { if (!closed) reply.ready(finalFile); });
      } catch (@NonNull Exception failure) {
        main.post(() -> { if (!closed) reply.failed(); });
      } finally {
        if (call != null) pending.remove(call);
        // A leftover .part file is deleted on every path, failures included.
        if (temporary != null && temporary.exists()) temporary.delete();
      }
    });
  }

  /**
   * Returns the lowercase hex SHA-256 of the file, the same form the sha256 fields are checked
   * against.
   */
  private static @NonNull String hash(@NonNull File file) throws Exception {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    try (InputStream in = new FileInputStream(file)) {
      byte[] buffer = new byte[16 * 1024];
      for (int read; (read = in.read(buffer)) != -1;) digest.update(buffer, 0, read);
    }
    StringBuilder out = new StringBuilder();
    for (byte value : digest.digest()) out.append(String.format(Locale.ROOT, "%02x", value & 0xff));
    return out.toString();
  }

  @Override
  public void close() {
    // The flag is set first, so callbacks already running drop their results.
    closed = true;
    // Iterating a synchronized set needs its lock, the same one add() and remove() use.
    synchronized (activeOssPhotos) {
      for (PrivateOssUpload session : activeOssPhotos) session.cancel();
    }
    if (connectivity != null && networkCallback != null) {
      try { connectivity.unregisterNetworkCallback(networkCallback); }
      catch (@NonNull Exception ignored) { }
    }
    networkCallback = null;
    // shutdownNow interrupts running work and drops queued tasks on all three executors.
    photoUploads.shutdownNow();
    io.shutdownNow();
    images.shutdownNow();
    // Calls still running are cancelled, so their callbacks end in failure paths that check
    // closed.
    synchronized (pending) {
      for (Call call : pending) call.cancel();
      pending.clear();
    }
    // Only memory is cleared; SharedPreferences, cached files and the outbox are kept.
    queuedPhotos = Collections.emptyList();
    thumbnailPending.clear();
    latestPhotos.clear();
    sessionMedia.clear();
    cachedMetadataPending.clear();
    thumbnails.evictAll();
  }

  private static final class SessionMedia {
    /**
     * Entry id to photo id to photo JSON, both levels in insertion order.
     */
    final Map<String, Map<String, JSONObject>> photos = new LinkedHashMap<>();
    boolean complete;

    SessionMedia(boolean complete) { this.complete = complete; }

    /**
     * A photo with an id already present replaces the earlier one for that entry.
     */
    void put(@NonNull JSONObject photo) {
      String entry = photo.optString("entryId");
      Map<String, JSONObject> byId = photos.get(entry);
      if (byId == null) {
        byId = new LinkedHashMap<>();
        photos.put(entry, byId);
      }
      byId.put(photo.optString("id"), photo);
    }
  }
}
