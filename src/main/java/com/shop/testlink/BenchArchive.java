/*
 * Opens one diagnostic session in a ConversationLog when constructed, records bench events into
 * it, and ends it once. The constructor builds an uploader from a configuration read by
 * reflection; if any step of that throws, no uploader exists and one upload_not_configured event
 * is logged instead. With an uploader, closing the log is left to it: its state callback closes
 * the log on CLOSED, and closeSession asks it to finish. Without one, closeSession closes the log
 * itself. The public methods lock the instance, and after closeSession they do nothing.
 */
package com.shop.testlink;

import android.content.Context;
import android.content.SharedPreferences;

import com.shop.fasttranslate.AutoLogUploader;
import com.shop.fasttranslate.ConversationLog;

import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/** Owns one bench diagnostic session and its optional uploader. */
public final class BenchArchive implements AutoCloseable {
  private final ConversationLog log;
  private final AutoLogUploader uploader;
  private final String sessionId;
  /**
   * Set once by closeSession; event and sync check it and return early after that.
   */
  private boolean closed;

  public BenchArchive(Context context) {
    if (context == null) throw new IllegalArgumentException("Missing companion application context");
    Context appContext = context.getApplicationContext();
    // Falls back to the given context when getApplicationContext returns null.
    Context storageContext = appContext == null ? context : appContext;
    log = new ConversationLog(storageContext);
    // The session is opened before the uploader is configured, so a configuration failure can
    // still be logged into it.
    sessionId = log.beginSession();
    AutoLogUploader configuredUploader = null;
    try {
      // A missing class, a missing get method, bad JSON or a missing key all throw and end up in
      // the catch below.
      Class<?> configClass = Class.forName("com.shop.fasttranslate.TrialUploadConfig");
      String raw = (String) configClass.getMethod("get").invoke(null);
      JSONObject config = new JSONObject(raw);
      JSONObject tags = config.getJSONObject("fields");
      java.util.Map<String, String> fields = new java.util.LinkedHashMap<>();
      for (java.util.Iterator<String> keys = tags.keys(); keys.hasNext();) {
        String key = keys.next();
        fields.put(key, tags.getString(key));
      }
      String installationId;
      // The class-wide lock makes read, check and store one step, so two instances in one process
      // cannot each store a different id.
      synchronized (BenchArchive.class) {
        SharedPreferences preferences = storageContext.getSharedPreferences("diagnostic-installation", Context.MODE_PRIVATE);
        installationId = preferences.getString("id", "");
        // A missing or malformed id is replaced; a random UUID with its hyphens removed is exactly
        // 32 lowercase hex characters, which matches the pattern.
        if (installationId == null || !installationId.matches("[a-f0-9]{32}")) {
          installationId = UUID.randomUUID().toString().replace("-", "");
          preferences.edit().putString("id", installationId).apply();
        }
      }
      AutoLogUploader.TicketProvider provider = AutoLogUploader.staticPolicyProvider(
          config.getString("uploadUrl"), config.getString("allowedHost"), config.getString("prefix"),
          fields, config.getLong("expiresAtMs"), installationId);
      // This is the try block's last step, so if anything earlier throws, configuredUploader stays
      // null.
      configuredUploader = new AutoLogUploader(log, provider, state -> {
        // Only the terminal state closes the log.
        if (state == AutoLogUploader.State.CLOSED) log.close();
      });
    } catch (Exception misconfigured) {
      // Elapsed time 0 and source "bench" mark this as a setup event, not a caller event.
      log.eventInSession(sessionId, "bench_room", 0L, "bench", java.util.Collections.singletonMap("errorCode", "upload_not_configured"));
    }
    // The uploader is started only once the log session and the callback are fully set up.
    uploader = configuredUploader;
    if (uploader != null) uploader.start();
  }

  public synchronized void event(String type, long elapsedMs, Map<String, Object> attrs) {
    // Other types are dropped silently: "bench_latency" is accepted, while "Bench_x", "bench_1x"
    // and any type over 54 characters are not.
    if (closed || type == null || !type.matches("bench_[a-z][a-z0-9_]{0,47}")) return;
    java.util.Map<String, Object> mapped = new java.util.LinkedHashMap<>();
    if (attrs != null) {
      for (java.util.Map.Entry<String, Object> entry : attrs.entrySet()) {
        String key = entry.getKey();
        // Renames bench keys to log field names, and other keys pass through unchanged; the
        // LinkedHashMap keeps the caller's order, so if runId and requestId are both present,
        // whichever comes later in iteration overwrites the other.
        if ("runId".equals(key)) key = "requestId"; else if ("turnId".equals(key)) key = "sequence";
        else if ("scenario".equals(key)) key = "note"; else if ("referenceText".equals(key)) key = "original";
        else if ("referenceTranslation".equals(key)) key = "translation"; else if ("observedJson".equals(key)) key = "text";
        // Entries with a null key are skipped.
        if (key != null) mapped.put(key, entry.getValue());
      }
    }
    // A negative elapsed time is recorded as 0.
    log.eventInSession(sessionId, type, Math.max(0L, elapsedMs), "bench", mapped);
  }

  public synchronized void sync() { if (!closed && uploader != null) uploader.requestSync(); }

  public synchronized void closeSession() {
    if (closed) return;
    // The flag is set first, so a repeated call returns at once.
    closed = true;
    log.closeSession(sessionId);
    // Here the log is closed through the uploader's CLOSED callback rather than directly.
    if (uploader != null) uploader.finishAndClose();
    else log.close();
  }

  /**
   * Lets try-with-resources end the session through the same close-once path.
   */
  @Override public void close() { closeSession(); }
}
