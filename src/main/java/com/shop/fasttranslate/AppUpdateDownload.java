/*
 * Downloads an update artifact into a cache directory and exposes it at the target path only after
 * its length and SHA-256 digest match the expected values. receiveResumable checks its inputs and
 * paths and takes an exclusive lock. It then returns an already verified target, or resumes a
 * partial file with Range and If-Range using a validator saved in a small binary journal, or
 * downloads again from byte zero, with at most one forced restart per call. The journal ties the
 * partial bytes to one URL, size and hash, so a later call can tell whether they belong to the
 * same artifact. receive is a single-pass download for a request built by request, and it deletes
 * its partial file on any failure.
 */
package com.shop.fasttranslate;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Array;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.security.MessageDigest;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.Call;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.Timeout;

final class AppUpdateDownload {
    /**
     * Upper bound of 256 MiB (268,435,456 bytes), checked against the declared size in
     * receiveResumable and against streamed totals in receive.
     */
    private static final long MAX_ARTIFACT_BYTES = 256L * 1024L * 1024L;
    /**
     * Written as the first int of every journal; readJournal treats a file with any other leading
     * int as no journal.
     */
    private static final int JOURNAL_MAGIC = 0x57414E31;
    /**
     * Called with the bytes held so far and the expected total; a resumed download first reports
     * its starting offset, so progress does not begin at zero.
     */
    interface Progress { void received(long received, long total); }
    /**
     * cancelled() is polled between steps and chunks; active() receives the in-flight Call before
     * it executes and null once it finishes, so the caller can cancel it meanwhile.
     */
    interface Cancellation { boolean cancelled(); void active(Call call); }

    /**
     * Returns the target file once it holds exactly size bytes hashing to sha256; every other
     * outcome, including cancellation or a concurrent download holding the lock, ends in an
     * exception.
     */
    static File receiveResumable(Call.Factory factory, String requestedUrl,
            long size, String sha256, File part, File journal, File target,
            Progress progress, Cancellation cancellation) throws Exception {
        // The size must be between 1 and MAX_ARTIFACT_BYTES, the hash must be 64 hex digits in
        // either case, and the URL at most 2048 characters.
        if (factory == null || size < 1L || size > MAX_ARTIFACT_BYTES ||
                sha256 == null || !sha256.matches("[a-fA-F0-9]{64}") ||
                requestedUrl == null || requestedUrl.length() > 2048) {
            throw new IOException("Invalid artifact");
        }
        HttpUrl uri = HttpUrl.parse(requestedUrl);
        // URLs with user info or a fragment are rejected, and plain http is accepted only for the
        // literal loopback hosts in isLoopback.
        if (uri == null || requestedUrl.length() > 2048 ||
                !uri.username().isEmpty() || !uri.password().isEmpty() ||
                uri.fragment() != null ||
                (!uri.isHttps() && !isLoopback(uri.host()))) {
            throw new IOException("Invalid artifact URL");
        }
        // The parsed string form is what the journal stores and what a later call compares
        // against.
        String url = uri.toString();
        // Lowercased so it matches the lowercase hex from verified and the lowercase-only pattern
        // readJournal requires.
        String hash = sha256.toLowerCase(Locale.ROOT);
        File directory = artifactDirectory(part, journal, target);
        // The lock file is named after the journal, so callers sharing a journal are serialized,
        // while the lock itself lives only as long as this call.
        File lockFile = child(directory, journal.getName() + ".lock");
        Call.Factory publicFactory = publicTransport(factory);
        RandomAccessFile lockFile2 = new RandomAccessFile(lockFile, "rw");
        try (RandomAccessFile lockFile3 = lockFile2) {
            FileLock acquired;
            try {
                // tryLock returns null when another process holds the lock, and throws
                // OverlappingFileLockException when this JVM already does; both become "busy", so
                // a second download fails at once instead of waiting.
                acquired = lockFile3.getChannel().tryLock();
            } catch (OverlappingFileLockException exception) {
                throw new IOException("Artifact download busy", exception);
            }
            try (FileLock lock = acquired) {
            if (lock == null) throw new IOException("Artifact download busy");
            checkCancelled(cancellation);
            // A verified target ends the call without any network use; an unverified one is
            // deleted, because commit refuses to rename onto an existing file.
            if (target.exists()) {
                if (verified(target, size, hash, cancellation)) return target;
                if (!target.isFile() || !target.delete())
                    throw new IOException("Cannot reset unverified artifact target");
            }

            // Keep the partial file only when its journal describes the same artifact.
            Journal state = readJournal(journal);
            // The partial is dropped when the journal is missing or unreadable, describes another
            // URL, size or hash, or when the partial is not a regular file or is longer than the
            // artifact.
            if (state == null || !state.matches(url, size, hash) ||
                    !part.isFile() || part.length() > size) {
                reset(part, journal);
                state = null;
            }
            // A partial of full length is verified locally and committed with no request; a
            // mismatch discards it.
            if (part.length() == size) {
                if (!verified(part, size, hash, cancellation)) {
                    reset(part, journal);
                    state = null;
                } else return commit(part, journal, target, cancellation);
            }
            // Without a validator a partial file cannot be resumed safely.
            if (state == null || state.validator.isEmpty()) {
                reset(part, journal);
                state = null;
            }

            // Allows one restart from zero, after a 416 or a changed validator; a second such
            // event fails the call instead of looping.
            boolean restarted = false;
            for (;;) {
                checkCancelled(cancellation);
                // Resumes from the current partial length when a journal survived. For example,
                // 40,000 of 100,000 bytes held sends "Range: bytes=40000-".
                long offset = state == null ? 0L : part.length();
                Request.Builder request = new Request.Builder().url(uri)
                        .header("Accept", "application/octet-stream")
                        .header("Accept-Encoding", "identity")
                        .header("Cache-Control", "no-cache");
                // With If-Range, a server whose representation no longer matches the validator
                // answers 200 with the full body, which the 200 branch handles by truncating and
                // starting over.
                if (offset > 0L) request.header("Range", "bytes=" + offset + "-")
                        .header("If-Range", state.validator);
                Call call = publicFactory.newCall(request.build());
                // The call timeout is capped at five minutes. A client default of ten minutes
                // becomes five, two minutes stays two, and zero (no limit) becomes five.
                long ceiling = TimeUnit.MINUTES.toNanos(5L);
                long previous = call.timeout().timeoutNanos();
                Timeout timeout = call.timeout();
                timeout.timeout(previous > 0L ? Math.min(previous, ceiling) : ceiling,
                        TimeUnit.NANOSECONDS);
                try {
                    // Registering the call lets a cancelling caller abort a blocked read; the
                    // finally block clears it on every exit path.
                    if (cancellation != null) cancellation.active(call);
                    checkCancelled(cancellation);
                    try (Response response = call.execute()) {
                        checkCancelled(cancellation);
                        // A missing Content-Encoding defaults to "identity" and passes; any other
                        // encoding is rejected because the stored bytes must be exactly the bytes
                        // that are hashed.
                        if (!response.request().url().equals(uri) ||
                                response.body() == null ||
                                !response.header("Content-Encoding", "identity")
                                        .equalsIgnoreCase("identity")) {
                            throw new IOException("Artifact response changed");
                        }
                        // 416 means the requested start lies past the end, so the partial may
                        // already be complete. If it is not, one restart from zero is allowed.
                        if (response.code() == 416 && offset > 0L) {
                            // The partial file may already hold the whole artifact.
                            if (verified(part, size, hash, cancellation))
                                return commit(part, journal, target, cancellation);
                            if (restarted) throw new IOException("Artifact range unavailable");
                            restarted = true; reset(part, journal); state = null; continue;
                        }
                        long length;
                        boolean append;
                        // 206 is accepted only for a ranged request. Its Content-Range must start
                        // at the offset and end at size - 1, and the validator must be unchanged,
                        // or the download restarts once.
                        if (response.code() == 206 && offset > 0L) {
                            length = rangeLength(response.header("Content-Range"),
                                    offset, size);
                            if (!state.sameValidator(response)) {
                                if (restarted) throw new IOException("Artifact validator changed");
                                restarted = true; reset(part, journal); state = null; continue;
                            }
                            append = true;
                        } else if (response.code() == 200) {
                            if (response.header("Content-Range") != null)
                                throw new IOException("Unexpected artifact range");
                            length = size; append = false;
                            state = Journal.fromResponse(url, size, hash, response);
                        } else {
                            // Any other status fails the call, including redirects, which
                            // publicTransport leaves unfollowed for an OkHttpClient, and 206
                            // without a range request.
                            throw new IOException("Artifact download unavailable: " + response.code());
                        }
                        // contentLength is -1 when unknown; only the received count checked after
                        // the loop then guards the length.
                        long contentLength = response.body().contentLength();
                        if (contentLength >= 0L && contentLength != length)
                            throw new IOException("Wrong artifact response length");
                        // Truncating and writing the journal before any body byte means the
                        // journal on disk always describes the bytes being appended, so an
                        // interrupted body can be resumed by a later call.
                        if (!append) {
                            truncate(part); writeJournal(journal, state); offset = 0L;
                        }
                        boolean oversized = false;
                        long received = 0L;
                        try (InputStream in = response.body().byteStream();
                             FileOutputStream out = new FileOutputStream(part, append)) {
                            try {
                                if (progress != null) progress.received(offset, size);
                                byte[] buffer = new byte[64 * 1024];
                                for (int read; (read = in.read(buffer)) != -1; ) {
                                    checkCancelled(cancellation);
                                    if (call.isCanceled()) throw new IOException("Cancelled");
                                    // Each chunk must fit both the rest of this response and the
                                    // rest of the artifact. With size 100,000, offset 40,000,
                                    // length 60,000 and 59,000 received, a 2,000-byte read exceeds
                                    // the 1,000 left and is rejected.
                                    if (read > length - received || read > size - offset - received) {
                                        oversized = true;
                                        throw new IOException("Large artifact response");
                                    }
                                    out.write(buffer, 0, read); received += read;
                                    if (progress != null) progress.received(offset + received, size);
                                }
                            } finally {
                                // The sync runs even when reading fails, so bytes already written
                                // reach the disk for a later resume.
                                out.getFD().sync();
                            }
                        } catch (Exception exception) {
                            // Only an oversized response spoils the partial file; other
                            // failures keep it for a later resume.
                            if (oversized) reset(part, journal);
                            throw exception;
                        }
                        // A body that ends early keeps its partial and journal, so a later call
                        // can resume from the new length.
                        if (received != length) throw new IOException("Interrupted artifact download");
                        checkCancelled(cancellation);
                        if (call.isCanceled()) throw new IOException("Cancelled");
                        // The whole file is hashed, including any prefix kept from an earlier
                        // call; a mismatch discards both partial and journal.
                        if (!verified(part, size, hash, cancellation)) {
                            reset(part, journal);
                            throw new IOException("Artifact integrity failed");
                        }
                        return commit(part, journal, target, cancellation);
                    }
                } finally {
                    if (cancellation != null) cancellation.active(null);
                }
            }
            }
        }
    }

    /**
     * Only an OkHttpClient is reconfigured; any other factory is used unchanged. The derived
     * client follows no redirects, does no automatic retry, cookies, authentication or caching,
     * and has every interceptor removed.
     */
    private static Call.Factory publicTransport(Call.Factory factory) {
        if (!(factory instanceof OkHttpClient)) return factory;
        OkHttpClient base = (OkHttpClient) factory;
        OkHttpClient.Builder builder = base.newBuilder().followRedirects(false)
                .followSslRedirects(false).retryOnConnectionFailure(false)
                .cookieJar(CookieJar.NO_COOKIES).authenticator(Authenticator.NONE)
                .proxyAuthenticator(Authenticator.NONE).cache(null);
        builder.interceptors().clear(); builder.networkInterceptors().clear();
        return builder.build();
    }

    /**
     * Compares literal host strings only, so other loopback addresses or names do not qualify.
     */
    private static boolean isLoopback(String host) {
        return "localhost".equalsIgnoreCase(host) || "127.0.0.1".equals(host)
                || "::1".equals(host);
    }

    /**
     * Returns the canonical directory holding all three files, after requiring it to be named
     * app-updates inside a directory named cache; it creates the directory when missing.
     */
    private static File artifactDirectory(File part, File journal, File target)
            throws IOException {
        if (part == null || journal == null || target == null
                || part.getParentFile() == null) {
            throw new IOException("Invalid artifact files");
        }
        File directory = part.getParentFile().getCanonicalFile();
        if (!"app-updates".equals(directory.getName())
                || directory.getParentFile() == null
                || !"cache".equals(directory.getParentFile().getName())) {
            throw new IOException("Artifact outside update cache");
        }
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create update cache");
        }
        // Each name must be 1 to 160 characters starting with a letter or digit, and must resolve
        // canonically to exactly that name inside the directory, so a symbolic link pointing
        // elsewhere is rejected.
        for (File file : new File[] { part, journal, target }) {
            if (!file.getName().matches("[A-Za-z0-9][A-Za-z0-9._-]{0,159}") ||
                    !file.getCanonicalFile().equals(
                            new File(directory, file.getName()))) {
                throw new IOException("Invalid artifact path");
            }
        }
        if (part.getCanonicalFile().equals(journal.getCanonicalFile()) ||
                part.getCanonicalFile().equals(target.getCanonicalFile()) ||
                journal.getCanonicalFile().equals(target.getCanonicalFile())) {
            throw new IOException("Artifact paths overlap");
        }
        // The journal's .tmp and .lock siblings must not coincide with the partial or the target,
        // because writeJournal replaces the first and the lock holds the second open.
        for (String suffix : new String[] { ".tmp", ".lock" }) {
            File auxiliary = child(directory, journal.getName() + suffix);
            if (auxiliary.equals(part.getCanonicalFile()) ||
                    auxiliary.equals(target.getCanonicalFile())) {
                throw new IOException("Artifact auxiliary paths overlap");
            }
        }
        return directory;
    }

    /**
     * Resolves name under parent and rejects it when its canonical and absolute paths differ, as
     * they do when the entry is a symbolic link.
     */
    private static File child(File parent, String name) throws IOException {
        File file = new File(parent, name);
        if (!file.getCanonicalFile().equals(file.getAbsoluteFile())) {
            throw new IOException("Artifact path escaped cache");
        }
        return file;
    }

    /**
     * Reads the interrupt flag without clearing it, so the interrupt stays visible to the caller.
     */
    private static void checkCancelled(Cancellation cancellation) throws IOException {
        if (Thread.currentThread().isInterrupted()
                || (cancellation != null && cancellation.cancelled())) {
            throw new IOException("Cancelled");
        }
    }

    /**
     * Opening without append empties the file, and the sync makes that empty length durable before
     * the journal is rewritten.
     */
    private static void truncate(File file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.getFD().sync();
        }
    }

    /**
     * Missing files count as already reset. A partial that exists but is not a regular file, or
     * either file that cannot be deleted, raises an exception.
     */
    private static void reset(File part, File journal) throws IOException {
        if (part.exists() && (!part.isFile() || !part.delete())) {
            throw new IOException("Cannot reset artifact partial");
        }
        if (journal.exists() && !journal.delete()) {
            throw new IOException("Cannot reset artifact journal");
        }
    }

    /**
     * A length mismatch returns false before any hashing; the running total also catches a file
     * that grows while it is read. The result compares lowercase hex against the already
     * lowercased hash.
     */
    private static boolean verified(File file, long size, String hash,
            Cancellation cancellation) throws Exception {
        if (!file.isFile() || file.length() != size) return false;
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        long total = 0L;
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            for (int read; (read = in.read(buffer)) != -1; ) {
                checkCancelled(cancellation);
                if ((total += read) > size) return false;
                digest.update(buffer, 0, read);
            }
        }
        if (total != size) return false;
        StringBuilder builder = new StringBuilder();
        for (byte value : digest.digest()) {
            // Masking with 255 turns negative bytes into 0 to 255, so -1 prints as "ff" and not as
            // a sign-extended value.
            builder.append(String.format(Locale.ROOT, "%02x", value & 255));
        }
        return hash.contentEquals(builder);
    }

    /**
     * Renames the partial onto the target and never overwrites an existing target; the journal is
     * then removed on a best-effort basis.
     */
    private static File commit(File part, File journal, File target,
            Cancellation cancellation) throws IOException {
        checkCancelled(cancellation);
        if (target.exists() || !part.renameTo(target)) {
            throw new IOException("Cannot commit artifact");
        }
        if (journal.exists()) {
            // A leftover journal is harmless: future validation sees that the
            // verified target exists and ignores append state.
            journal.delete();
        }
        return target;
    }

    /**
     * For "bytes 40000-99999/100000" with offset 40,000 and total 100,000, the result is 99,999 -
     * 40,000 + 1 = 60,000. The pattern allows at most 12 digits per number, so parsing cannot
     * overflow a long.
     */
    private static long rangeLength(String header, long offset, long total)
            throws IOException {
        if (header == null || !header.matches("bytes [0-9]{1,12}-[0-9]{1,12}/[0-9]{1,12}")) {
            throw new IOException("Invalid artifact range");
        }
        try {
            int dash = header.indexOf('-');
            int slash = header.indexOf('/');
            long first = Long.parseLong(header.substring(6, dash));
            long last = Long.parseLong(header.substring(dash + 1, slash));
            long announced = Long.parseLong(header.substring(slash + 1));
            if (first != offset || announced != total || last != total - 1L
                    || last < first) {
                throw new IOException("Artifact range mismatch");
            }
            return last - first + 1L;
        } catch (NumberFormatException exception) {
            throw new IOException("Invalid artifact range", exception);
        }
    }

    /**
     * Any read failure, short file, trailing byte or inconsistent field yields null, which callers
     * treat as having no resumable state; files over 8192 bytes are not read.
     */
    private static Journal readJournal(File file) {
        if (!file.isFile() || file.length() > 8192) return null;
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            if (in.readInt() != JOURNAL_MAGIC) return null;
            Journal journal = new Journal(in.readUTF(), in.readLong(), in.readUTF(),
                    in.readUTF(), in.readUTF());
            // The kind must be "etag" with a strong ETag, "date" with a parseable date, or empty
            // with an empty validator.
            if (in.read() != -1 || journal.url.length() > 2048 ||
                    !journal.hash.matches("[a-f0-9]{64}") ||
                    (journal.kind.equals("etag") && !strongEtag(journal.validator)) ||
                    (journal.kind.equals("date") && date(journal.validator) < 0L) ||
                    (!journal.kind.isEmpty() && !journal.kind.equals("etag") &&
                            !journal.kind.equals("date")) ||
                    (journal.kind.isEmpty() && !journal.validator.isEmpty())) {
                return null;
            }
            return journal;
        } catch (IOException exception) { return null; }
    }

    /**
     * The journal is written to a .tmp sibling and synced, then renamed over the real file. When
     * the plain rename fails, Files.move with ATOMIC_MOVE and REPLACE_EXISTING is looked up and
     * invoked by reflection; its own failures arrive wrapped and are rethrown as IOException.
     */
    private static void writeJournal(File file, Journal state) throws IOException {
        File temp = child(file.getParentFile().getCanonicalFile(),
                file.getName() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(temp);
             DataOutputStream data = new DataOutputStream(out)) {
            data.writeInt(JOURNAL_MAGIC); data.writeUTF(state.url);
            data.writeLong(state.size); data.writeUTF(state.hash);
            data.writeUTF(state.kind); data.writeUTF(state.validator); data.flush();
            out.getFD().sync();
        }
        if (temp.renameTo(file)) return;
        // Fall back to an atomic replacing move when a plain rename fails.
        try {
            Class<?> path = Class.forName("java.nio.file.Path");
            Class<?> copyOption = Class.forName("java.nio.file.CopyOption");
            Class<?> standardCopyOption = Class.forName(
                    "java.nio.file.StandardCopyOption");
            Object options = Array.newInstance(copyOption, 2);
            Array.set(options, 0,
                    standardCopyOption.getField("ATOMIC_MOVE").get(null));
            Array.set(options, 1,
                    standardCopyOption.getField("REPLACE_EXISTING").get(null));
            Object source = File.class.getMethod("toPath").invoke(temp);
            Object destination = File.class.getMethod("toPath").invoke(file);
            Class.forName("java.nio.file.Files")
                    .getMethod("move", path, path, options.getClass())
                    .invoke(null, source, destination, options);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            throw new IOException("Cannot commit artifact journal", exception);
        }
    }

    /**
     * Accepts a quoted value of 2 to 256 characters with no inner quote, space or control
     * character; a weak W/"..." tag fails because it does not start with a quote.
     */
    private static boolean strongEtag(String value) {
        return value != null && value.length() >= 2 && value.length() <= 256 &&
                value.charAt(0) == '"' && value.charAt(value.length() - 1) == '"' &&
                value.substring(1, value.length() - 1).indexOf('"') < 0 &&
                !value.matches("(?s).*[\\x00-\\x20\\x7f].*");
    }

    /**
     * Parses only the strict "EEE, dd MMM yyyy HH:mm:ss GMT" form, requiring the whole string to
     * be consumed, and returns epoch milliseconds or -1.
     */
    private static long date(String value) {
        if (value == null || value.length() > 64) return -1L;
        SimpleDateFormat format = new SimpleDateFormat(
                "EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setLenient(false);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        ParsePosition position = new ParsePosition(0);
        Date parsed = format.parse(value, position);
        return parsed != null && position.getIndex() == value.length()
                ? parsed.getTime() : -1L;
    }

    /**
     * Builds a plain request for receive that asks for an Android package archive.
     */
    static Request request(AppUpdatePolicy policy) {
        return new Request.Builder().url(policy.downloadUrl)
                .header("Accept", "application/vnd.android.package-archive").build();
    }

    /**
     * Accepts only a 200 whose final URL equals the request URL, and hashes while writing. The
     * partial is deleted in the finally block unless the rename to the target succeeded.
     */
    static File receive(Call call, AppUpdatePolicy policy, File part, File target,
                        Progress progress) throws Exception {
        boolean committed = false;
        try (Response response = call.execute()) {
            if (response.code() != 200 || response.body() == null ||
                    !response.request().url().equals(call.request().url())) {
                throw new IOException("Download unavailable");
            }
            long length = response.body().contentLength();
            if (length >= 0L && length != policy.sizeBytes)
                throw new IOException("Wrong download length");
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long total = 0L;
            try (InputStream in = response.body().byteStream();
                 FileOutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[64 * 1024];
                for (int read; (read = in.read(buffer)) != -1; ) {
                    if (call.isCanceled() || Thread.currentThread().isInterrupted())
                        throw new IOException("Cancelled");
                    total += read;
                    // With sizeBytes 50,000, a stream reaching 50,001 bytes fails at once instead
                    // of being written to disk.
                    if (total > policy.sizeBytes ||
                            total > MAX_ARTIFACT_BYTES)
                        throw new IOException("Large download");
                    out.write(buffer, 0, read);
                    digest.update(buffer, 0, read);
                    progress.received(total, policy.sizeBytes);
                }
                out.getFD().sync();
            }
            StringBuilder checksum = new StringBuilder();
            for (byte value : digest.digest())
                checksum.append(String.format(Locale.ROOT, "%02x", value & 255));
            // The checksum is lowercase hex and is compared with policy.sha256 exactly, so the
            // expected value must also be lowercase.
            if (total != policy.sizeBytes ||
                    !checksum.toString().equals(policy.sha256))
                throw new IOException("Download integrity failed");
            if (call.isCanceled())
                throw new IOException("Cancelled");
            // As in commit, an existing target is never overwritten.
            if (target.exists() || !part.renameTo(target))
                throw new IOException("Cannot commit download");
            committed = true;
            return target;
        } finally {
            if (!committed) part.delete();
        }
    }

    /**
     * Immutable description of what the partial file holds; kind is "etag", "date" or empty, and
     * names which response header the validator came from.
     */
    private static final class Journal {
        final String url; final long size; final String hash; final String kind;
        final String validator;
        Journal(String url, long size, String hash, String kind, String validator) {
            this.url = url; this.size = size; this.hash = hash; this.kind = kind;
            this.validator = validator;
        }
        boolean matches(String url, long size, String hash) {
            return this.url.equals(url) && this.size == size &&
                    this.hash.equals(hash);
        }
        /**
         * Compares against ETag or Last-Modified according to kind; a missing header gives false
         * and forces a restart.
         */
        boolean sameValidator(Response response) {
            return validator.equals(response.header(kind.equals("etag")
                    ? "ETag" : "Last-Modified"));
        }
        /**
         * Prefers a strong ETag. A Last-Modified value is kept only when the server's Date is at
         * least 60 seconds later: Last-Modified 10:00:00 with Date 10:00:30 differ by 30,000 ms,
         * so no validator is stored and the next call cannot resume.
         */
        static Journal fromResponse(String url, long size, String hash,
                                    Response response) {
            String etag = response.header("ETag");
            if (AppUpdateDownload.strongEtag(etag)) return new Journal(url, size,
                    hash, "etag", etag);
            String modified = response.header("Last-Modified");
            long modifiedTime = AppUpdateDownload.date(modified);
            long served = AppUpdateDownload.date(response.header("Date"));
            if (modifiedTime >= 0L && served >= modifiedTime &&
                    served - modifiedTime >= 60_000L) {
                return new Journal(url, size, hash, "date", modified);
            }
            return new Journal(url, size, hash, "", "");
        }
    }
}
