/*
 * Runs one background worker that reads ready diagnostic bundles from the log, gets a signed
 * upload ticket for each one, streams the bundle as a multipart POST to the ticket's host, and
 * then acknowledges it in the log. Public calls only set flags under the gate lock, so at most one
 * pass is queued or running at a time. runScheduledPass turns each pass result into either a reset
 * or an exponential backoff delay. Each failure is reduced to a short code in lastError. Tickets
 * from both providers pass the same validation before any bytes are sent, and finishAndClose ends
 * the cycle with one last pass and a worker shutdown.
 */
package com.shop.fasttranslate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Uploads ready diagnostic bundles as private OSS objects and acknowledges them in the log.
 *
 * <p>{@link #brokerProvider} requests upload tickets from an HTTPS broker, and {@link
 * #staticPolicyProvider} uses a fixed policy obtained out of band.
 *
 * <p>Public methods may be called from any thread; upload and disk work run on one background
 * daemon thread, and the listener is called from that thread.
 */
public final class AutoLogUploader implements AutoCloseable {
    /**
     * Interval between the periodic requestSync calls that start sets up.
     */
    private static final long POLL_MS = 25_000L;
    /**
     * First backoff delay; it doubles with each further consecutive failure, up to MAX_RETRY_MS.
     */
    private static final long FIRST_RETRY_MS = 5_000L;
    private static final long MAX_RETRY_MS = 5 * 60_000L;
    /**
     * A bundle of zero bytes or more than 25 MiB (26,214,400 bytes) is rejected before a ticket is
     * requested.
     */
    private static final long MAX_FILE_BYTES = 25L * 1024L * 1024L;
    /**
     * The package-private constructor and one brokerProvider overload accept another factory in
     * place of this one.
     */
    private static final ConnectionFactory NETWORK = url -> (HttpURLConnection) url.openConnection();

    /**
     * The name is also written into the multipart filename header, so quotes, spaces and line
     * breaks are excluded.
     */
    private static final Pattern SAFE_FILENAME = Pattern.compile("[A-Za-z0-9_.-]{1,180}\\.zip");
    /**
     * Field names are written inside name="..." in the multipart body, so only these characters
     * are allowed.
     */
    private static final Pattern SAFE_FIELD = Pattern.compile("[A-Za-z0-9_-]{1,80}");
    /**
     * Applies to object keys and prefixes; path segments are checked separately.
     */
    private static final Pattern SAFE_KEY = Pattern.compile("[A-Za-z0-9_./-]{1,1024}");
    /**
     * Checked both when validating snapshots and by the static provider before it builds an object
     * key.
     */
    private static final Pattern SESSION_ID =
            Pattern.compile("[0-9]{8}T[0-9]{6}\\.[0-9]{3}Z-[a-f0-9]{8}");

    /** Supplies a signed upload ticket for one bundle; called on the upload thread. */
    public interface TicketProvider {
        /**
         * fileSize is the bundle length read just before this call; other exceptions are recorded
         * by the pass as ticket_request_failed.
         */
        Ticket acquire(ConversationLog.Snapshot snapshot, long fileSize) throws IOException;
    }

    /** Callback for status changes; called on the upload thread. */
    public interface Listener {
        /**
         * emit catches and ignores exceptions thrown here.
         */
        void onStateChanged(State state);
    }

    /**
     * SYNCING while a pass runs, IDLE after a successful regular pass, BACKOFF after a failed one,
     * and CLOSED after the final pass.
     */
    public enum State { IDLE, SYNCING, BACKOFF, CLOSED }

    /** Signed OSS POST policy for one private object. */
    public static final class Ticket {
        /**
         * Must use https on the default port or 443, with a host equal to allowedUploadHost and no
         * user info, query or fragment.
         */
        public final String uploadUrl;
        public final String key;
        public final Map<String, String> fields;
        /**
         * Epoch milliseconds; a ticket is refused once fewer than 5 seconds remain before this
         * time.
         */
        public final long expiresAtMs;
        public final String allowedUploadHost;

        public Ticket(String uploadUrl, String key, Map<String, String> fields,
                      long expiresAtMs, String allowedUploadHost) {
            this.uploadUrl = uploadUrl;
            this.key = key;
            // The ordered read-only copy keeps later changes to the caller's map out of the
            // ticket; a null map becomes empty and then fails the private ACL check.
            this.fields = fields == null ? Collections.<String, String>emptyMap()
                    : Collections.unmodifiableMap(new LinkedHashMap<>(fields));
            this.expiresAtMs = expiresAtMs;
            this.allowedUploadHost = allowedUploadHost;
        }
    }

    /**
     * readyBundles is read at the start and end of every pass and once more after the final pass.
     */
    interface LogStore {
        List<ConversationLog.Snapshot> readyBundles() throws IOException;
        void markUploaded(String sessionId, long revision) throws IOException;
    }

    interface ConnectionFactory {
        HttpURLConnection open(URL url) throws IOException;
    }

    /** Failure carrying a stable error code. */
    private static final class DeliveryFailure extends IOException {
        /**
         * Copied into lastError when a pass fails.
         */
        final String code;

        DeliveryFailure(String code) {
            super(code);
            this.code = code;
        }
    }

    private final LogStore store;
    private final TicketProvider provider;
    private final Listener listener;
    private final ConnectionFactory connections;
    /**
     * Guards the scheduling fields below; a pass releases it during network and disk work.
     */
    private final Object gate = new Object();
    private final long pollMs;
    private final long firstRetryMs;
    private final long maxRetryMs;
    /**
     * A single thread, so passes and the final pass never overlap.
     */
    private final ScheduledThreadPoolExecutor worker;

    private ScheduledFuture<?> periodic;
    /**
     * Holds the one queued pass, if any; the pass clears it as soon as it begins.
     */
    private ScheduledFuture<?> pending;
    /**
     * Consumed when a pass starts, so several requests made during a wait collapse into one pass.
     */
    private boolean requested;
    private boolean running;
    /**
     * Set once by finishAndClose; it blocks new requests until closed becomes true.
     */
    private boolean finishing;
    private volatile boolean closed;
    /**
     * Number of consecutive failed passes, capped at 30; it sizes the backoff.
     */
    private int failures;
    /**
     * Wall-clock time before which no pass may start; 0 means no wait.
     */
    private long nextAllowedAt;
    private volatile State state = State.IDLE;
    private volatile String lastError = "";

    public AutoLogUploader(ConversationLog log, TicketProvider provider, Listener listener) {
        this(adapter(log), provider, listener, NETWORK, POLL_MS, FIRST_RETRY_MS, MAX_RETRY_MS);
    }

    AutoLogUploader(LogStore store, TicketProvider provider, Listener listener,
                    ConnectionFactory connections, long pollMs, long firstRetryMs, long maxRetryMs) {
        if (store == null || provider == null || connections == null) {
            throw new IllegalArgumentException("Uploader collaborators are required");
        }
        this.store = store;
        this.provider = provider;
        this.listener = listener;
        this.connections = connections;
        // Intervals are clamped: a pollMs of 0 becomes 10 ms, and a maxRetryMs below firstRetryMs
        // is raised to it.
        this.pollMs = Math.max(10L, pollMs);
        this.firstRetryMs = Math.max(10L, firstRetryMs);
        this.maxRetryMs = Math.max(this.firstRetryMs, maxRetryMs);
        ThreadFactory factory = runnable -> {
            Thread thread = new Thread(runnable, "conversation-auto-upload");
            // A daemon thread, so a pending upload does not keep the JVM alive.
            thread.setDaemon(true);
            return thread;
        };
        this.worker = new ScheduledThreadPoolExecutor(1, factory);
        // Cancelled tasks leave the queue at once; after shutdown, any delayed or periodic tasks
        // still queued are dropped instead of run.
        worker.setRemoveOnCancelPolicy(true);
        worker.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        worker.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
    }

    private static LogStore adapter(final ConversationLog log) {
        if (log == null) throw new IllegalArgumentException("Diagnostic logger is required");
        return new LogStore() {
            @Override public List<ConversationLog.Snapshot> readyBundles() throws IOException {
                return log.readyBundles();
            }

            @Override public void markUploaded(String sessionId, long revision) throws IOException {
                log.markUploaded(sessionId, revision);
            }
        };
    }

    /**
     * Starts the poll only if none is active and asks for an immediate pass; after finishAndClose
     * it does nothing.
     */
    public void start() {
        synchronized (gate) {
            if (closed || finishing) return;
            if (periodic == null || periodic.isCancelled()) {
                periodic = worker.scheduleWithFixedDelay(
                        this::requestSync, pollMs, pollMs, TimeUnit.MILLISECONDS);
            }
            requested = true;
            scheduleLocked();
        }
    }

    /** Cancels only the periodic pass; already requested passes still run. */
    public void pausePeriodic() {
        synchronized (gate) {
            if (periodic != null) periodic.cancel(false);
            periodic = null;
        }
    }

    /**
     * Marks a pass as wanted; during backoff that pass still waits until nextAllowedAt.
     */
    public void requestSync() {
        synchronized (gate) {
            if (closed || finishing) return;
            requested = true;
            scheduleLocked();
        }
    }

    /**
     * The caller must hold gate. Queues a pass delayed until nextAllowedAt; for example, with
     * nextAllowedAt 20,000 ms ahead the pass runs 20,000 ms later, and a time already past gives a
     * delay of 0.
     */
    private void scheduleLocked() {
        if (running || pending != null || !requested || closed || finishing) return;
        long delay = Math.max(0L, nextAllowedAt - System.currentTimeMillis());
        pending = worker.schedule(this::runScheduledPass, delay, TimeUnit.MILLISECONDS);
    }

    /**
     * Flags change under the lock, but the pass itself runs without it, so callers can request a
     * follow-up meanwhile.
     */
    private void runScheduledPass() {
        synchronized (gate) {
            pending = null;
            if (closed || finishing) return;
            // Cleared before the pass, so requests arriving during it schedule a follow-up pass.
            requested = false;
            running = true;
        }
        boolean ok = performPass(false);
        synchronized (gate) {
            running = false;
            if (ok) {
                failures = 0;
                nextAllowedAt = 0L;
            } else {
                // The delay is firstRetryMs doubled once per earlier consecutive failure and
                // capped at maxRetryMs. With 5,000 and 300,000, failures 1, 2 and 3 give 5,000,
                // 10,000 and 20,000 ms, and failure 7 gives min(320,000, 300,000) = 300,000.
                failures = Math.min(30, failures + 1);
                long delay = firstRetryMs;
                for (int i = 1; i < failures && delay < maxRetryMs; i++) delay = Math.min(maxRetryMs, delay * 2L);
                nextAllowedAt = System.currentTimeMillis() + delay;
                // A failed pass is retried after the delay even if no new request arrives.
                requested = true;
            }
            if (!closed && !finishing) scheduleLocked();
        }
        // emit runs outside the lock, so the listener never runs while gate is held.
        if (!ok && !finishing) emit(State.BACKOFF);
    }

    /** Stops new scheduling and performs one best-effort last pass without blocking the caller. */
    public void finishAndClose() {
        // Holds the caller only long enough to drop periodic and queued work and hand the final
        // pass to the worker; a second call returns at once.
        synchronized (gate) {
            if (closed || finishing) return;
            finishing = true;
            if (periodic != null) periodic.cancel(false);
            periodic = null;
            if (pending != null) pending.cancel(false);
            pending = null;
            requested = false;
            // On the single worker, this runs after any pass already in progress ends.
            worker.execute(() -> {
                try {
                    // The final pass ignores finishing, emits no IDLE, and is not retried.
                    performPass(true);
                } finally {
                    // If this extra read fails, log_flush_failed is recorded only when no earlier
                    // error code is stored.
                    try { store.readyBundles(); } catch (Exception ignored) {
                        if (lastError.isEmpty()) lastError = "log_flush_failed";
                    }
                    synchronized (gate) {
                        // closed becomes true only here, so isClosed reports false while the final
                        // pass runs.
                        closed = true;
                        running = false;
                    }
                    emit(State.CLOSED);
                    // This running task finishes; delayed tasks still queued are discarded by the
                    // constructor's policies.
                    worker.shutdown();
                }
            });
        }
    }

    @Override
    public void close() {
        finishAndClose();
    }

    public String getLastError() {
        return lastError;
    }

    public State getState() {
        return state;
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Bundles are uploaded in list order. The first failure aborts the rest of the pass, because
     * each error is thrown as a DeliveryFailure and becomes a code plus false at the end.
     */
    private boolean performPass(boolean finalPass) {
        emit(State.SYNCING);
        try {
            List<ConversationLog.Snapshot> ready;
            try { ready = store.readyBundles(); } catch (Exception ignored) {
                throw new DeliveryFailure("log_export_failed");
            }
            if (ready == null) throw new DeliveryFailure("log_export_failed");
            Set<String> accepted = new HashSet<>();
            for (ConversationLog.Snapshot snapshot : ready) {
                // A regular pass stops taking bundles once finishAndClose begins and leaves them
                // to the final pass.
                synchronized (gate) { if (finishing && !finalPass) break; }
                File bundle = validateBundle(snapshot);
                // Size and modification time are captured before the ticket request and compared
                // after the upload, to catch a file rewritten in the meantime.
                long length = bundle.length();
                long modifiedAt = bundle.lastModified();
                Ticket ticket;
                try {
                    ticket = provider.acquire(snapshot, length);
                } catch (DeliveryFailure e) {
                    // Rethrown unchanged so that codes raised inside a provider keep their
                    // meaning.
                    throw e;
                } catch (Exception e) {
                    throw new DeliveryFailure("ticket_request_failed");
                }
                validateTicket(ticket);
                upload(ticket, bundle, length);
                if (!bundle.isFile() || bundle.length() != length
                        || bundle.lastModified() != modifiedAt) {
                    throw new DeliveryFailure("bundle_changed_during_upload");
                }
                // The bundle is acknowledged only after a success response and an unchanged file.
                try { store.markUploaded(snapshot.sessionId, snapshot.revision); }
                catch (Exception e) { throw new DeliveryFailure("ack_save_failed"); }
                accepted.add(snapshot.sessionId + ':' + snapshot.revision);
            }
            List<ConversationLog.Snapshot> afterAcks;
            try { afterAcks = store.readyBundles(); } catch (Exception e) {
                throw new DeliveryFailure("log_flush_failed");
            }
            if (afterAcks == null) throw new DeliveryFailure("log_flush_failed");
            // An acknowledged entry missing from the reread list shows that the log took the ack.
            // For example, after A:1 and B:2 are uploaded, a reread holding only C:1 leaves {A:1,
            // B:2} and requests another pass. A reread still holding both empties the set, so no
            // pass is re-requested for the same bundles.
            if (!finalPass && !afterAcks.isEmpty() && !accepted.isEmpty()) {
                for (ConversationLog.Snapshot snapshot : afterAcks) {
                    if (snapshot == null) continue;
                    accepted.remove(snapshot.sessionId + ':' + snapshot.revision);
                }
                if (!accepted.isEmpty()) {
                    synchronized (gate) {
                        // Acknowledged uploads made progress and bundles are still ready:
                        // run another pass.
                        if (!closed && !finishing) requested = true;
                    }
                }
            }
            lastError = "";
            if (!finalPass) emit(State.IDLE);
            return true;
        } catch (DeliveryFailure failure) {
            lastError = failure.code;
            return false;
        } catch (Exception unexpected) {
            // Any exception the specific catches do not handle maps to this generic code.
            lastError = "upload_failed";
            return false;
        }
    }

    /**
     * Rejects a malformed session ID, a negative revision, a missing file, or a file that is not
     * regular, is misnamed, is empty or is over MAX_FILE_BYTES.
     */
    private static File validateBundle(ConversationLog.Snapshot snapshot) throws DeliveryFailure {
        if (snapshot == null || snapshot.sessionId == null
                || !SESSION_ID.matcher(snapshot.sessionId).matches() || snapshot.revision < 0L
                || snapshot.bundle == null) {
            throw new DeliveryFailure("invalid_snapshot");
        }
        File bundle = snapshot.bundle;
        if (!bundle.isFile() || !SAFE_FILENAME.matcher(bundle.getName()).matches()
                || bundle.length() <= 0L || bundle.length() > MAX_FILE_BYTES) {
            throw new DeliveryFailure("invalid_bundle");
        }
        return bundle;
    }

    /**
     * Returns the upload URL. Both providers, the pass and upload all call this, so every route
     * applies the same rules, and each rejection carries its own code.
     */
    private static URL validateTicket(Ticket ticket) throws DeliveryFailure {
        // A ticket that expires at now plus 5,000 ms is already refused.
        if (ticket == null || ticket.expiresAtMs <= System.currentTimeMillis() + 5_000L) {
            throw new DeliveryFailure("expired_upload_ticket");
        }
        URL url;
        try {
            URI uri = new URI(ticket.uploadUrl);
            String allowedHost = normalizedOssHost(ticket.allowedUploadHost);
            boolean validAuthority = "https".equalsIgnoreCase(uri.getScheme())
                    && uri.getHost() != null && uri.getHost().equalsIgnoreCase(allowedHost)
                    && uri.getUserInfo() == null
                    && (uri.getPort() == -1 || uri.getPort() == 443)
                    && uri.getFragment() == null && uri.getRawQuery() == null;
            // Any mismatch or URI error, including a host that fails normalizedOssHost, is
            // reported as untrusted_upload_endpoint.
            if (!validAuthority) throw new IllegalArgumentException();
            url = uri.toURL();
        } catch (Exception e) {
            throw new DeliveryFailure("untrusted_upload_endpoint");
        }
        // Rejects absolute keys, empty segments and parent references; the loop below also rejects
        // single-dot segments such as a/./b.
        if (ticket.key == null || !SAFE_KEY.matcher(ticket.key).matches()
                || ticket.key.startsWith("/") || ticket.key.contains("//")
                || ticket.key.contains("..")) {
            throw new DeliveryFailure("invalid_object_key");
        }
        for (String part : ticket.key.split("/")) {
            if (part.equals(".") || part.equals("..")) {
                throw new DeliveryFailure("invalid_object_key");
            }
        }

        Map<String, String> fields = ticket.fields;
        if (!"private".equals(fields.get("x-oss-object-acl"))) {
            throw new DeliveryFailure("private_acl_required");
        }
        // The equality test rejects tickets carrying fields of both schemes as well as tickets
        // carrying neither.
        boolean signatureVersionOne = fields.containsKey("OSSAccessKeyId") || fields.containsKey("Signature");
        boolean signatureVersionFour = fields.containsKey("x-oss-signature-version")
                || fields.containsKey("x-oss-credential") || fields.containsKey("x-oss-date")
                || fields.containsKey("x-oss-signature");
        if (signatureVersionOne == signatureVersionFour || !has(fields, "policy")) {
            throw new DeliveryFailure("ambiguous_upload_signature");
        }
        if (signatureVersionOne && (!has(fields, "OSSAccessKeyId") || !has(fields, "Signature"))) {
            throw new DeliveryFailure("invalid_v1_ticket");
        }
        if (signatureVersionFour && (!"OSS4-HMAC-SHA256".equals(fields.get("x-oss-signature-version"))
                || !has(fields, "x-oss-credential") || !has(fields, "x-oss-date")
                || !has(fields, "x-oss-signature"))) {
            throw new DeliveryFailure("invalid_v4_ticket");
        }
        // upload sets the key part to ticket.key, so a differing key field is refused rather than
        // silently replaced.
        if (fields.containsKey("key") && !ticket.key.equals(fields.get("key"))) {
            throw new DeliveryFailure("object_key_mismatch");
        }
        if (fields.containsKey("success_action_redirect")) {
            throw new DeliveryFailure("upload_redirect_not_allowed");
        }
        // Values are written verbatim into the multipart body, so a CR or LF could break the part
        // framing; at most 40 fields are allowed.
        if (fields.size() > 40) throw new DeliveryFailure("invalid_ticket_fields");
        for (Map.Entry<String, String> field : fields.entrySet()) {
            if (field.getKey() == null || !SAFE_FIELD.matcher(field.getKey()).matches()
                    || field.getValue() == null || field.getValue().length() > 16_384
                    || field.getValue().indexOf('\r') >= 0 || field.getValue().indexOf('\n') >= 0) {
                throw new DeliveryFailure("invalid_ticket_fields");
            }
        }
        return url;
    }

    /**
     * A missing, null or empty value counts as absent.
     */
    private static boolean has(Map<String, String> fields, String name) {
        return fields.get(name) != null && !fields.get(name).isEmpty();
    }

    /**
     * Lowercases with Locale.ROOT and requires 2 to 221 allowed characters before the fixed domain
     * suffix, with no double dot. The IllegalArgumentException it throws becomes each caller's own
     * error.
     */
    private static String normalizedOssHost(String host) {
        if (host == null) throw new IllegalArgumentException("Upload host is required");
        String normalized = host.toLowerCase(Locale.ROOT);
        if (!normalized.matches("[a-z0-9][a-z0-9.-]{1,220}\\.aliyuncs\\.com")
                || normalized.contains("..")) {
            throw new IllegalArgumentException("An explicit OSS host is required");
        }
        return normalized;
    }

    /**
     * Writes every ticket field, then key, then the file part last, and streams the file instead
     * of buffering it.
     */
    private void upload(Ticket ticket, File bundle, long bundleLength) throws DeliveryFailure {
        // Validated again to get the URL and to recheck expiry just before sending.
        URL url = validateTicket(ticket);
        String boundary = "ShopDiagnostic" + UUID.randomUUID().toString().replace("-", "");
        Map<String, String> parts = new LinkedHashMap<>(ticket.fields);
        // If a key field exists, this replaces its value in place; otherwise key is appended after
        // the other fields.
        parts.put("key", ticket.key);
        ByteArrayOutputStream headerOut = new ByteArrayOutputStream();
        try {
            for (Map.Entry<String, String> part : parts.entrySet()) {
                headerOut.write((
                        "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + part.getKey()
                                + "\"\r\n\r\n" + part.getValue() + "\r\n")
                        .getBytes(StandardCharsets.UTF_8));
            }
            headerOut.write((
                    "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
                            + bundle.getName() + "\"\r\nContent-Type: application/zip\r\n\r\n")
                    .getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // ByteArrayOutputStream writes do not fail in practice.
            throw new DeliveryFailure("multipart_build_failed");
        }
        byte[] headers = headerOut.toByteArray();
        byte[] footer = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
        // The body length is fixed up front. For example, 900 header bytes, a 1,000,000-byte file
        // and the 54-byte footer (its boundary is 46 characters) declare 1,000,954 bytes.
        long declaredLength = headers.length + bundleLength + footer.length;
        HttpURLConnection connection = null;
        try {
            connection = connections.open(url);
            configure(connection);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            connection.setDoOutput(true);
            // Fixed-length streaming must receive exactly the declared number of bytes, so the
            // copy below counts what it writes.
            connection.setFixedLengthStreamingMode(declaredLength);
            try (FileInputStream in = new FileInputStream(bundle); OutputStream out = connection.getOutputStream()) {
                out.write(headers);
                byte[] buffer = new byte[32 * 1024];
                long copied = 0L;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    copied += count;
                    // A file that grew or shrank after its length was read fails here instead of
                    // producing a body of the wrong size.
                    if (copied > bundleLength) {
                        throw new DeliveryFailure("bundle_changed_during_upload");
                    }
                    out.write(buffer, 0, count);
                }
                if (copied != bundleLength) {
                    throw new DeliveryFailure("bundle_changed_during_upload");
                }
                out.write(footer);
            }
            int status = connection.getResponseCode();
            // Only 200, 201 and 204 succeed; a 403 becomes upload_http_403. Redirects are not
            // followed, so a 3xx response also fails.
            if (status != 200 && status != 201 && status != 204) {
                throw new DeliveryFailure("upload_http_" + status);
            }
        } catch (DeliveryFailure e) {
            throw e;
        } catch (Exception e) {
            throw new DeliveryFailure("upload_network_failed");
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Used for both upload and broker requests: redirects are not followed, connections time out
     * after 10 s and reads after 30 s, and caching is off.
     */
    private static void configure(HttpURLConnection connection) {
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(30_000);
        connection.setUseCaches(false);
    }

    /**
     * Creates a provider for a fixed policy obtained out of band. Object keys are derived from the
     * prefix, installation ID, session ID and revision.
     */
    public static TicketProvider staticPolicyProvider(String uploadUrl, String allowedUploadHost,
            String objectPrefix, Map<String, String> fields, long expiresAtMs,
                                                      String deviceId) {
        // Configuration is checked when the provider is created, so bad settings fail at once
        // instead of on the worker.
        final String host = normalizedOssHost(allowedUploadHost);
        if (deviceId == null || !deviceId.matches("[a-f0-9]{32}")) {
            throw new IllegalArgumentException("An anonymous 32-hex installation ID is required");
        }
        if (objectPrefix == null || objectPrefix.isEmpty()
                || !SAFE_KEY.matcher(objectPrefix).matches() || objectPrefix.startsWith("/")
                || objectPrefix.contains("..") || objectPrefix.contains("//")) {
            throw new IllegalArgumentException("A safe diagnostic object prefix is required");
        }
        if (fields == null) {
            throw new IllegalArgumentException("Static policy fields must not contain a fixed object key");
        }
        if (fields.containsKey("key")) {
            throw new IllegalArgumentException("Static policy fields must not contain a fixed object key");
        }
        // Adds a trailing slash once: diag becomes diag/, and diag/ stays as it is.
        final String prefix = objectPrefix.endsWith("/") ? objectPrefix : objectPrefix + "/";
        final Map<String, String> immutableFields =
                Collections.unmodifiableMap(new LinkedHashMap<>(fields));
        // Each call builds a key from the prefix, installation ID, session ID and revision
        // (revision 3 ends in /r3.zip) and reuses the same fields and expiry.
        return (snapshot, fileSize) -> {
            if (snapshot == null || snapshot.sessionId == null
                    || !SESSION_ID.matcher(snapshot.sessionId).matches() || snapshot.revision < 0L
                    || fileSize <= 0L || fileSize > MAX_FILE_BYTES) {
                throw new IOException("Invalid diagnostic upload request");
            }
            String key = prefix + deviceId + '/' + snapshot.sessionId
                    + "/r" + snapshot.revision + ".zip";
            Ticket ticket = new Ticket(uploadUrl, key, immutableFields, expiresAtMs, host);
            // Failures here reach the pass as their own DeliveryFailure codes.
            validateTicket(ticket);
            return ticket;
        };
    }

    /**
     * Creates a provider that requests upload tickets from an HTTPS broker.
     * @param brokerUrl HTTPS broker endpoint
     */
    public static TicketProvider brokerProvider(String brokerUrl, String applicationToken,
                                                String allowedUploadHost) {
        return brokerProvider(
                brokerUrl, applicationToken, allowedUploadHost, "unknown");
    }

    /** Sends the given app version name with each ticket request. */
    public static TicketProvider brokerProvider(String brokerUrl, String applicationToken,
            String allowedUploadHost, String appVersionName) {
        // Each provider built by this overload gets its own random 32-hex installation ID.
        return brokerProvider(brokerUrl, applicationToken, allowedUploadHost,
                appVersionName, UUID.randomUUID().toString().replace("-", ""), NETWORK);
    }

    /** Creates a broker provider using a caller-owned 32-hex installation identifier. */
    public static TicketProvider brokerProvider(String brokerUrl, String applicationToken,
            String allowedUploadHost, String appVersionName, String deviceId) {
        return brokerProvider(brokerUrl, applicationToken, allowedUploadHost,
                appVersionName, deviceId, NETWORK);
    }

    static TicketProvider brokerProvider(final String brokerUrl, final String applicationToken,
            final String allowedUploadHost, final String appVersionName, ConnectionFactory connections) {
        return brokerProvider(brokerUrl, applicationToken, allowedUploadHost,
                appVersionName, UUID.randomUUID().toString().replace("-", ""), connections);
    }

    static TicketProvider brokerProvider(final String brokerUrl, final String applicationToken,
            final String allowedUploadHost, final String appVersionName,
            final String deviceId, ConnectionFactory connections) {
        // Unlike the upload URL, the broker URL may carry a query string.
        final String allowedHost = normalizedOssHost(allowedUploadHost);
        final URL endpoint;
        try {
            URI uri = new URI(brokerUrl);
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
                    || uri.getUserInfo() != null
                    || uri.getFragment() != null
                    || !(uri.getPort() == -1 || uri.getPort() == 443)) {
                throw new IllegalArgumentException();
            }
            endpoint = uri.toURL();
        } catch (Exception e) {
            throw new IllegalArgumentException("An HTTPS broker endpoint is required");
        }
        // The token goes into the Authorization header, so CR and LF are refused and its length is
        // capped at 4,096.
        if (applicationToken == null || applicationToken.isEmpty()
                || applicationToken.length() > 4096
                || applicationToken.indexOf('\r') >= 0 || applicationToken.indexOf('\n') >= 0) {
            throw new IllegalArgumentException("A broker application token is required");
        }
        final ConnectionFactory actualConnections = connections;
        if (actualConnections == null) {
            throw new IllegalArgumentException("Connection factory is required");
        }
        if (deviceId == null || !deviceId.matches("[a-f0-9]{32}")) {
            throw new IllegalArgumentException("An anonymous 32-hex installation ID is required");
        }
        final String finalVersionName = appVersionName == null || appVersionName.isEmpty()
                ? "unknown" : appVersionName;
        // Expects HTTP 200 and a JSON body of at most 64 KiB with uploadUrl, key, fields and
        // expiresAt. Every failure, including validation codes, becomes a plain IOException, which
        // the pass records as ticket_request_failed.
        return (snapshot, fileSize) -> {
            HttpURLConnection connection = null;
            try {
                JSONObject request = new JSONObject();
                request.put("sessionId", snapshot.sessionId);
                request.put("revision", snapshot.revision);
                request.put("fileSize", fileSize);
                request.put("appVersion", finalVersionName);
                request.put("sessionClosed", snapshot.sessionClosed);
                request.put("deviceId", deviceId);
                byte[] body = request.toString().getBytes(StandardCharsets.UTF_8);
                connection = actualConnections.open(endpoint);
                configure(connection);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setRequestProperty("Authorization", "Bearer " + applicationToken);
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
                if (connection.getResponseCode() != 200) throw new IOException("Broker request failed");
                JSONObject response;
                try (InputStream in = connection.getInputStream()) {
                    response = new JSONObject(new String(readLimited(in, 64 * 1024), StandardCharsets.UTF_8));
                }
                // A missing member makes getJSONObject or getString throw, and that ends in the
                // generic IOException below.
                JSONObject rawFields = response.getJSONObject("fields");
                LinkedHashMap<String, String> fields = new LinkedHashMap<>();
                Iterator<String> names = rawFields.keys();
                while (names.hasNext()) {
                    String name = names.next();
                    Object value = rawFields.get(name);
                    // Only string field values are accepted.
                    if (!(value instanceof String)) throw new IOException("Broker ticket format was invalid");
                    fields.put(name, (String) value);
                }
                Ticket ticket = new Ticket(response.getString("uploadUrl"), response.getString("key"),
                        fields, parseExpiry(response.get("expiresAt")), allowedHost);
                validateTicket(ticket);
                return ticket;
            } catch (Exception e) {
                throw new IOException("Unable to obtain a private upload ticket");
            } finally {
                if (connection != null) connection.disconnect();
            }
        };
    }

    /**
     * Fails as soon as the running total would pass limit; exactly limit bytes is accepted.
     */
    private static byte[] readLimited(InputStream input, int limit) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = input.read(buffer)) != -1) {
            if (out.size() + count > limit) throw new IOException("Broker response exceeded the limit");
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    /**
     * Numbers below 10,000,000,000 are read as seconds: 2,000,000,000 becomes 2,000,000,000,000
     * ms, while 20,000,000,000 is kept as milliseconds.
     */
    private static long parseExpiry(Object value) throws IOException {
        if (value instanceof Number) {
            long raw = ((Number) value).longValue();
            return raw < 10_000_000_000L ? raw * 1000L : raw;
        }
        String raw = String.valueOf(value);
        // A digit string is handled as a number; 16 digits always fit in a long.
        if (raw.matches("[0-9]{1,16}")) {
            try { return parseExpiry(Long.parseLong(raw)); }
            catch (NumberFormatException e) { throw new IOException("Invalid expiry"); }
        }
        // Strict UTC timestamps, with and without milliseconds.
        String[] patterns = {"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'"};
        for (String pattern : patterns) {
            // A new formatter for each attempt, since SimpleDateFormat keeps mutable parse state.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ROOT);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date parsed = format.parse(raw, position);
            // The whole string must be consumed, so trailing text after a valid time is rejected.
            if (parsed != null && position.getIndex() == raw.length()) return parsed.getTime();
        }
        throw new IOException("Invalid expiry");
    }

    /**
     * Listener exceptions are swallowed so they cannot fail a pass or the close sequence.
     */
    private void emit(State next) {
        state = next;
        if (listener != null) {
            try { listener.onStateChanged(next); } catch (Exception ignored) { }
        }
    }
}
