/*
 * Runs a resumable multipart upload through a JSON control API and can then poll the resulting job
 * until it reaches a final state. transfer loops over the job's reported state. It calls control
 * for every API request and uploadMissing to get upload URLs for missing parts in batches. put
 * then streams each part from the Source to its URL. Every HTTP call goes through execute, which
 * stores the in-flight Call, and the open part stream is stored too, in shared atomics. This lets
 * cancel, from another thread, abort both. Progress goes to the Observer in 5% steps, and repeats
 * are dropped.
 */
package com.shop.fasttranslate;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.BufferedSource;

import org.json.JSONArray;
import org.json.JSONObject;

final class PrivateOssUpload {
    /**
     * length must equal the request's "bytes". open(offset) is called once per part and must
     * return a stream that starts at that byte offset.
     */
    interface Source {
        long length();
        InputStream open(long offset) throws IOException;
    }
    /**
     * When isCurrent returns false, work stops at the next check with a 401 Failure. progress gets
     * phase names such as uploading, queued, processing and complete.
     */
    interface Observer {
        void progress(String phase, int percent);
        boolean isCurrent();
    }
    /**
     * status is 0 for plain network errors and otherwise an HTTP-style code. terminal is set only
     * when the server reports the job itself as failed.
     */
    static final class Failure extends IOException {
        final int status; final String code; final boolean terminal;
        Failure(int status, String code) { this(status, code, false); }
        Failure(int status, String code, boolean terminal) { super(code); this.status = status; this.code = code; this.terminal = terminal; }
    }

    /**
     * Bodies are checked against this limit twice: through the declared length and by reading one
     * byte past it.
     */
    private static final int MAX_JSON_BYTES = 160 * 1024;
    private static final int MAX_PARTS = 128;
    /**
     * With a batch size of 8, twenty missing parts take three URL requests: 8, 8 and 4 parts.
     */
    private static final int MAX_SIGN_BATCH = 8;
    /**
     * This deadline covers the whole transfer call, including queue polling and retries.
     */
    private static final long MAX_JOB_WAIT_NANOS = TimeUnit.MINUTES.toNanos(25);
    /**
     * trustedOssUrl accepts only this host.
     */
    private static final String OSS_HOST = "storage-bucket.example";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private final String control;
    private final String authorization;
    private final String accountToken;
    private final OkHttpClient client;
    private final Observer observer;
    /**
     * The three atomics are shared with cancel, which may run on another thread while transfer is
     * blocked in I/O.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean();
    private final AtomicReference<Call> currentCall = new AtomicReference<>();
    private final AtomicReference<InputStream> currentInput = new AtomicReference<>();
    /**
     * Only report touches these two fields. The starting values make sure the first report is
     * always delivered.
     */
    private int lastPercent = -1;
    private String lastPhase;

    PrivateOssUpload(String control, String authorization, String accountToken, OkHttpClient client, Observer observer) {
        this.control = control; this.authorization = authorization; this.accountToken = accountToken;
        // The copied client does not follow redirects or retry on its own. So a request cannot
        // move to another host, and every retry goes through transfer's counted backoff.
        this.client = client.newBuilder().followRedirects(false).followSslRedirects(false).retryOnConnectionFailure(false).build();
        this.observer = observer;
    }

    /**
     * Creates the job once, then dispatches on its state: uploads missing parts, posts complete,
     * polls while queued or processing, and returns on complete. When waitForResult is false, it
     * returns as soon as the job is queued or processing.
     */
    JSONObject transfer(JSONObject request, Source source, boolean waitForResult) throws Failure {
        if ((accountToken == null || accountToken.isEmpty()) && !authorization.matches("Bearer wan1_[a-f0-9]{64}")) throw new Failure(401, "ACCOUNT_UNAUTHORIZED");
        long bytes = request.optLong("bytes");
        // bytes must be positive. If there is a source, its length must match exactly.
        if (bytes <= 0 || (source != null && source.length() != bytes)) throw new Failure(400, "INVALID_INPUT");
        // last is the latest job JSON, and null means it must be fetched again. id stays empty
        // until the creation response is verified.
        JSONObject last = null; String id = "";
        long deadline = System.nanoTime() + MAX_JOB_WAIT_NANOS;
        // attempt counts consecutive retryable failures. It resets to 0 after each state
        // transition that succeeds.
        for (int attempt = 0; ; ) {
            checkActive();
            if (System.nanoTime() >= deadline) throw new Failure(504, "ATTACHMENT_QUEUE_TIMEOUT");
            try {
                if (last == null) {
                    // After a retry, last is null but id is already set, so the job is re-read by
                    // GET instead of being created a second time.
                    if (id.isEmpty()) { last = control("", "POST", request); id = verifiedId(last, id); }
                    // A job in the uploading state is read again with GET, so uploadMissing works
                    // from that response's chunk size and uploaded-part list.
                    if (last == null || "uploading".equals(last.optString("state"))) last = control("/" + id, "GET", null);
                }
                // Every response must carry the same well-formed id. A changed id counts as
                // INVALID_RESULT.
                id = verifiedId(last, id);
                String state = last.optString("state");
                switch (state) {
                    case "queued":
                    case "processing":
                        report(state, 100);
                        if (!waitForResult) return last;
                        // The server's retryAfterMs is clamped to 700–5000 ms, with 1500 as the
                        // default. For example, 200 becomes 700 and 9000 becomes 5000.
                        sleep(Math.max(700L, Math.min(5000L, last.optLong("retryAfterMs", 1500L))));
                        last = control("/" + id, "GET", null); attempt = 0; continue;
                    case "uploading":
                        // The response to complete is dispatched again through the same switch.
                        uploadMissing(id, bytes, source, last); last = control("/" + id + "/complete", "POST", new JSONObject()); attempt = 0; continue;
                    case "complete":
                        report(state, 100); return last;
                    case "failed": {
                        JSONObject error = last.optJSONObject("error");
                        // The error can be an object with a code, or a plain string.
                        String code = error == null ? last.optString("error") : error.optString("code");
                        throw new Failure(statusFor(code), safeCode(code, "ATTACHMENT_FAILED"), true);
                    }
                    case "cancelled":
                        throw new Failure(410, "OSS_UPLOAD_EXPIRED");
                    default:
                        throw new Failure(502, "INVALID_RESULT");
                }
            } catch (Failure error) {
                // A job the server marked failed is never retried, even when its mapped status,
                // such as 502, would count as retryable.
                if (last != null && "failed".equals(last.optString("state"))) throw error;
                // There are at most four retries, with sleeps of 700, 1400, 2800 and 5600 ms. The
                // fifth consecutive retryable failure is thrown.
                if (!retryable(error) || attempt >= 4) throw error;
                // Clearing last forces a fresh GET, or a new creation if no id was verified yet.
                last = null; sleep(700L << attempt); attempt++;
            }
        }
    }

    /**
     * Checks the job's chunk layout and uploaded list, works out the missing part numbers, gets
     * their URLs in batches and sends each part in ascending order.
     */
    private void uploadMissing(String id, long bytes, Source source, JSONObject job) throws Failure {
        long chunk = job.optLong("chunkSize");
        // chunk must be between 100 KiB and 16 MiB, and there can be at most 128 parts. For
        // example, 1,000,000 bytes with a 307,200-byte chunk gives ceil(3.26) = 4 parts.
        if (chunk < 100 * 1024 || chunk > 16 * 1024 * 1024 || (bytes + chunk - 1) / chunk > MAX_PARTS) throw new Failure(502, "INVALID_RESULT");
        int total = (int) ((bytes + chunk - 1) / chunk);
        JSONArray complete = job.optJSONArray("uploaded");
        if (complete == null || complete.length() > total) throw new Failure(502, "INVALID_RESULT");
        // Uploaded part numbers must be in 1..total with no duplicates. acknowledged adds up their
        // sizes, so progress resumes from the bytes already stored.
        Set<Integer> uploaded = new HashSet<>(); long acknowledged = 0;
        for (int i = 0; i < complete.length(); i++) {
            int part = complete.optInt(i);
            if (part < 1 || part > total || !uploaded.add(part)) throw new Failure(502, "INVALID_RESULT");
            acknowledged += partBytes(bytes, chunk, part);
        }
        ArrayList<Integer> missing = new ArrayList<>();
        for (int part = 1; part <= total; part++) if (!uploaded.contains(part)) missing.add(part);
        // A null source is accepted only when nothing is left to upload.
        if (!missing.isEmpty() && source == null) throw new Failure(400, "OSS_SOURCE_MISSING");
        report("uploading", percent(acknowledged, bytes));
        for (int offset = 0; offset < missing.size(); offset += MAX_SIGN_BATCH) {
            JSONArray refs = new JSONArray(); Set<Integer> expected = new HashSet<>();
            for (int i = offset; i < missing.size() && i < offset + MAX_SIGN_BATCH; i++) { refs.put((int) missing.get(i)); expected.add(missing.get(i)); }
            JSONObject request = new JSONObject(); try { request.put("parts", refs); } catch (Exception error) { throw new AssertionError(error); }
            JSONArray parts = control("/" + id + "/parts", "POST", request).optJSONArray("parts");
            // The reply must list exactly the requested parts, in the requested order. Removing
            // each one from expected also rejects duplicates.
            if (parts == null || parts.length() != expected.size()) throw new Failure(502, "INVALID_RESULT");
            for (int i = 0; i < parts.length(); i++) {
                JSONObject part = parts.optJSONObject(i); if (part == null || part.optInt("partNumber") != missing.get(offset + i) || !expected.remove(part.optInt("partNumber"))) throw new Failure(502, "INVALID_RESULT");
                // The server's size must match the size computed here. The last part may be
                // shorter than chunk.
                long partBytes = partBytes(bytes, chunk, part.optInt("partNumber"));
                if (part.optLong("bytes") != partBytes) throw new Failure(502, "INVALID_RESULT");
                // A part's source offset is (partNumber − 1) × chunk, so part 3 with a
                // 307,200-byte chunk starts at 614,400. acknowledged is passed as the base, so
                // progress inside a part adds to the bytes already done.
                put(part, source, (part.optInt("partNumber") - 1) * chunk, partBytes, acknowledged, bytes);
                acknowledged += partBytes; report("uploading", percent(acknowledged, bytes));
            }
        }
    }

    /**
     * Checks the URL, method and headers the server returned for one part, then streams length
     * bytes from offset as a one-shot body.
     */
    private void put(final JSONObject part, final Source source, final long offset, final long length, final long base, final long total) throws Failure {
        String url = part.optString("url");
        if (!trustedOssUrl(url)) throw new Failure(502, "INVALID_OSS_URL");
        String method = part.optString("method", "PUT");
        if (!"POST".equals(method) && !"PUT".equals(method)) throw new Failure(502, "INVALID_OSS_URL");
        // At most six headers are allowed.
        JSONObject signed = part.optJSONObject("headers"); if (signed == null || signed.length() > 6) throw new Failure(502, "INVALID_OSS_URL");
        Request.Builder request = new Request.Builder().url(url);
        String type = signed.optString("content-type", "application/octet-stream");
        // The content type must be a lowercase type/subtype.
        if (type.length() > 80 || !type.matches("[a-z0-9+.-]+/[a-z0-9+.-]+")) throw new Failure(502, "INVALID_OSS_URL");
        final MediaType mediaType = MediaType.get(type);
        Iterator<String> names = signed.keys();
        while (names.hasNext()) {
            String name = names.next(), value = signed.optString(name);
            // content-length is only compared and never copied, because OkHttp takes the length
            // from contentLength. Only content-type, content-md5 and an x-oss-object-acl of
            // private are forwarded, each as printable ASCII up to 80 characters. Any other header
            // rejects the part.
            if ("content-length".equals(name)) {
                if (!Long.toString(length).equals(value)) throw new Failure(502, "INVALID_OSS_URL");
            } else if ("content-type".equals(name) || "content-md5".equals(name) || ("x-oss-object-acl".equals(name) && "private".equals(value))) {
                if (value.length() > 80 || !value.matches("[ -~]+")) throw new Failure(502, "INVALID_OSS_URL");
                request.header(name, value);
            } else throw new Failure(502, "INVALID_OSS_URL");
        }
        RequestBody body = new RequestBody() {
            @Override public MediaType contentType() { return mediaType; }
            @Override public long contentLength() { return length; }
            // A one-shot body is never replayed by OkHttp. Retries come only from transfer, which
            // re-reads the job first.
            @Override public boolean isOneShot() { return true; }
            @Override public void writeTo(BufferedSink sink) throws IOException {
                checkActive(); try (InputStream input = source.open(offset)) {
                    // The stream is published so cancel can close it and unblock a pending read.
                    // The compareAndSet in finally clears the slot only if cancel has not already
                    // taken it.
                    currentInput.set(input);
                    try {
                        byte[] buffer = new byte[32 * 1024]; long copied = 0;
                        while (copied < length) {
                            checkActive();
                            int read = input.read(buffer, 0, (int) Math.min(buffer.length, length - copied));
                            // If the source ends before length bytes, the part fails instead of
                            // sending a short body.
                            if (read <= 0) throw new IOException("source changed");
                            sink.write(buffer, 0, read); copied += read; report("uploading", percent(base + copied, total));
                        }
                    } finally { currentInput.compareAndSet(input, null); }
                }
            }
        };
        // 403, 409, 429 and 5xx become 503, which transfer retries. Other statuses become 400,
        // which it does not retry. Plain I/O errors become status 0, which is retryable.
        try (Response response = execute(request.method(method, body).build(), 125)) {
            if (!response.isSuccessful()) {
                int status = response.code();
                throw new Failure(status == 403 || status == 409 || status == 429 || status >= 500 ? 503 : 400, "OSS_PART_FAILED");
            }
        } catch (Failure error) { throw error; } catch (IOException error) { throw new Failure(0, "NETWORK_ERROR"); }
    }

    /**
     * Sends one request to the control base URL plus path and returns the parsed JSON. Every
     * failure becomes a Failure.
     */
    private JSONObject control(String path, String method, JSONObject body) throws Failure {
        checkActive(); Request.Builder request = new Request.Builder().url(control + path)
                .header("Authorization", authorization).header("Accept", "application/json");
        // The account token is sent as a separate header only when it is not already the bearer
        // credential.
        if (accountToken != null && !accountToken.isEmpty() && !authorization.equals("Bearer " + accountToken)) request.header("X-App-User-Token", accountToken);
        // POST needs a non-null body.
        if ("POST".equals(method)) request.post(RequestBody.create(body.toString(), JSON)); else request.get();
        // Timeouts (InterruptedIOException) map to 408, and other I/O errors map to 0. Both are
        // retryable.
        try (Response response = execute(request.build(), 24)) {
            if (observer.isCurrent()) AccountRequestHeaders.status(control, authorization, response.code());
            // If the body is unreadable, a non-2xx status is kept. A 2xx status becomes
            // INVALID_RESULT.
            JSONObject root; try { root = read(response.body()); } catch (Exception error) {
                if (!response.isSuccessful()) throw new Failure(response.code(), "ATTACHMENT_FAILED");
                throw new Failure(502, "INVALID_RESULT");
            }
            if (!response.isSuccessful()) {
                // The server's error code is used only if it passes safeCode.
                JSONObject error = root.optJSONObject("error"); throw new Failure(response.code(), safeCode(error == null ? "" : error.optString("code"), "ATTACHMENT_FAILED"));
            }
            return root;
        } catch (Failure error) { throw error; } catch (InterruptedIOException error) { throw new Failure(408, "NETWORK_ERROR"); } catch (IOException error) { throw new Failure(0, "NETWORK_ERROR"); }
    }

    /**
     * The timeout covers the whole call: 24 s for control requests and 125 s for parts.
     */
    private Response execute(Request request, long seconds) throws IOException {
        Call call = client.newCall(request); call.timeout().timeout(seconds, TimeUnit.SECONDS); currentCall.set(call);
        // This check runs after the call is stored. If cancel ran earlier, the flag is seen here;
        // if it ran later, cancel finds the call.
        if (cancelled.get() || !observer.isCurrent()) call.cancel();
        // compareAndSet clears only this call's entry.
        try { return call.execute(); } finally { currentCall.compareAndSet(call, null); }
    }

    /**
     * Can be called from any thread. Every later checkActive throws, and the in-flight call and
     * stream are aborted.
     */
    void cancel() { cancelled.set(true); Call call = currentCall.get(); if (call != null) call.cancel(); InputStream input = currentInput.getAndSet(null); if (input != null) try { input.close(); } catch (IOException ignored) {} }
    /**
     * Both cancellation and the observer no longer being current show up as 401. That status is
     * not retryable, so transfer ends.
     */
    private void checkActive() throws Failure { if (cancelled.get() || !observer.isCurrent()) throw new Failure(401, "ACCOUNT_UNAUTHORIZED"); }
    /**
     * Checking before and after the sleep makes a cancel during the wait take effect at once. An
     * interrupt restores the thread flag and becomes status 0.
     */
    private void sleep(long delay) throws Failure { checkActive(); try { Thread.sleep(delay); } catch (InterruptedException error) { Thread.currentThread().interrupt(); throw new Failure(0, "NETWORK_ERROR"); } checkActive(); }
    /**
     * A repeat of the same phase and percent is not sent to the observer.
     */
    private void report(String phase, int percent) { if (percent == lastPercent && phase.equals(lastPhase)) return; lastPhase = phase; lastPercent = percent; observer.progress(phase, percent); }

    /**
     * Accepts only https URLs on the default port of OSS_HOST, with no user info or fragment, a
     * non-empty query and a path longer than "/". Parse errors return false.
     */
    static boolean trustedOssUrl(String value) {
        if (value == null || value.length() > 8192) return false;
        try { URI url = new URI(value); return "https".equals(url.getScheme()) && OSS_HOST.equals(url.getHost()) && url.getPort() == -1 && url.getUserInfo() == null && url.getFragment() == null && url.getRawQuery() != null && url.getRawPath() != null && url.getRawPath().startsWith("/") && url.getRawPath().length() > 1; } catch (Exception ignored) { return false; }
    }
    /**
     * A 409 is retryable only for the two busy or missing-parts codes.
     */
    static boolean retryable(Failure error) { return error.status == 0 || error.status == 408 || error.status == 425 || error.status == 429 || error.status >= 500 || error.status == 409 && ("OSS_UPLOAD_BUSY".equals(error.code) || "OSS_UPLOAD_PARTS_MISSING".equals(error.code)); }
    /**
     * The id must have lowercase UUID form, and once known it must stay the same.
     */
    private static String verifiedId(JSONObject root, String known) throws Failure { String id = root.optString("id"); if (!id.matches("[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12}") || (!known.isEmpty() && !known.equals(id))) throw new Failure(502, "INVALID_RESULT"); return id; }
    /**
     * request returns true only when more than MAX_JSON_BYTES are available. So a body of exactly
     * 160 KiB passes, and one extra byte fails even without a length header.
     */
    private static JSONObject read(ResponseBody body) throws Exception { if (body == null || body.contentLength() > MAX_JSON_BYTES) throw new IOException("Invalid response"); BufferedSource source = body.source(); if (source.request(MAX_JSON_BYTES + 1L)) throw new IOException("Response too large"); return new JSONObject(source.readUtf8()); }
    /**
     * The result rounds down to a multiple of 5: 37 of 40 gives 92, then 90. total is positive
     * because transfer rejects bytes ≤ 0.
     */
    private static int percent(long value, long total) { return (int) Math.min(100, value * 100 / total) / 5 * 5; }
    /**
     * The last part gets the remainder. With 1,000,000 bytes and a 307,200-byte chunk, part 4 is
     * 1,000,000 − 921,600 = 78,400.
     */
    private static long partBytes(long bytes, long chunk, int part) { return Math.min(chunk, bytes - (long) (part - 1) * chunk); }
    private static String safeCode(String code, String fallback) { return code == null || !code.matches("[A-Z_0-9]{1,60}") ? fallback : code; }
    /**
     * Any unlisted code, including an empty one, maps to 502.
     */
    private static int statusFor(String code) { return "ATTACHMENT_FILE_TOO_LARGE".equals(code) || "PART_TOO_LONG".equals(code) ? 413 : "INSUFFICIENT_BALANCE".equals(code) ? 402 : "ATTACHMENT_FILE_UNREADABLE".equals(code) ? 422 : "ATTACHMENT_TIMEOUT".equals(code) ? 504 : 502; }
}
