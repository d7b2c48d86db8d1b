/*
 * Keeps a per-account, per-endpoint queue of photos on disk that are waiting to be uploaded.
 * enqueue copies the photo into a .part file, checks its SHA-256, writes a JSON index and then
 * renames the copy to .jpg. items and get read the indexes back and check them, verifiedFile
 * returns the checked photo, and acknowledge, fail, retryNow and expedite rewrite the index.
 * remove leaves a .deleted marker that hides the id for good. Every index write goes through a
 * .new/.bak swap, and read repairs a swap that was cut short.
 */
package com.shop.fasttranslate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

final class TranslationPhotoOutbox {
    /**
     * Counts only the indexes that items() can read back for this owner.
     */
    static final int MAX_ITEMS = 100;
    /**
     * 64 MiB (67,108,864 bytes), summed over .jpg and .part files only; index files are not
     * counted.
     */
    static final long MAX_BYTES = 64L * 1024L * 1024L;
    /**
     * 10 MiB (10,485,760 bytes) per photo, checked before the copy, during it, and again whenever
     * an index is read.
     */
    static final long MAX_PHOTO_BYTES = 10L * 1024L * 1024L;
    /**
     * Static, so outboxes on the same directory within one process serialize; every method that
     * reads or changes the directory, apart from the private helpers they call, runs under it.
     */
    private static final Object LOCK = new Object();
    private final File directory;
    private final String owner;
    /**
     * Hash of the endpoint, stored in each index and compared on read, so an index from another
     * endpoint is rejected.
     */
    private final String origin;

    TranslationPhotoOutbox(File base, String account, String endpoint) throws Exception {
        // The account must be 36 characters of lowercase hex digits or hyphens.
        if (account == null || !account.matches("[a-f0-9-]{36}")) {
            throw new IllegalArgumentException("Photo account required");
        }
        owner = account;
        origin = digest(endpoint.getBytes(StandardCharsets.UTF_8));
        File root = new File(base, "conversation-photo-outbox");
        // The folder name is the SHA-256 of account, newline and endpoint, so each account and
        // endpoint pair gets its own directory.
        directory = new File(root, digest((account + "\n" + endpoint).getBytes(StandardCharsets.UTF_8)));
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Photo outbox unavailable");
        }
    }

    /**
     * Idempotent: enqueuing the same id again with identical session, entry, content, capture
     * time, offset and size returns the stored item rather than a copy.
     */
    Item enqueue(String session, String entry, String id, File source, long capturedAt, long offsetMs,
                 long now) throws Exception {
        synchronized (LOCK) {
            validateIds(session, entry, id);
            // offsetMs is capped at 604,800,000 ms, which is seven days.
            if (capturedAt <= 0L || offsetMs < 0L || offsetMs > 604_800_000L
                    || source == null || !source.isFile() || source.length() < 1L
                    || source.length() > MAX_PHOTO_BYTES) {
                throw new IOException("Invalid photo");
            }
            // Once removed, an id can never be queued again.
            if (new File(directory, id + ".deleted").exists()) {
                throw new IOException("Photo cancelled");
            }
            Item current = get(id);
            // The source is hashed even on a repeat call, because the content hash is part of the
            // identity check.
            String sha = digest(source);
            if (current != null) {
                if (!current.session.equals(session) || !current.entry.equals(entry) || !current.sha.equals(sha)
                        || current.capturedAt != capturedAt || current.startMs != offsetMs
                        || current.size != source.length()) {
                    throw new IOException("Photo identity conflict");
                }
                return current;
            }
            List<Item> items = items();
            long bytes = 0L;
            // Stale .part files left by interrupted copies still count. For example, 60 MiB
            // already stored plus a 5 MiB photo makes 65 MiB, which exceeds the limit and throws
            // CapacityException.
            for (File file : list()) {
                if (file.getName().endsWith(".jpg") || file.getName().endsWith(".part")) {
                    bytes += file.length();
                }
            }
            if (items.size() >= MAX_ITEMS || bytes + source.length() > MAX_BYTES) {
                throw new CapacityException();
            }
            File part = new File(directory, id + ".part");
            File durable = file(id);
            boolean committed = false;
            try {
                try (InputStream input = new FileInputStream(source);
                     FileOutputStream output = new FileOutputStream(part)) {
                    byte[] buffer = new byte[16 * 1024];
                    long total = 0L;
                    // The size is checked again while copying, because the source can grow after
                    // the length check above.
                    for (int read; (read = input.read(buffer)) != -1; ) {
                        total += read;
                        if (total > MAX_PHOTO_BYTES) {
                            throw new IOException("Photo too large");
                        }
                        output.write(buffer, 0, read);
                    }
                    output.getFD().sync();
                }
                // The copy must match the hash taken earlier, so a source that changed between
                // hashing and copying is rejected.
                if (part.length() != source.length() || !sha.equals(digest(part))) {
                    throw new IOException("Photo changed");
                }
                // A .jpg with no index for this id is treated as a conflict rather than
                // overwritten.
                if (durable.exists()) {
                    throw new IOException("Photo identity conflict");
                }
                JSONObject item = new JSONObject().put("version", 1).put("owner", owner).put("origin", origin)
                        .put("id", id).put("sessionId", session).put("entryId", entry).put("sha256", sha)
                        .put("sizeBytes", part.length()).put("capturedAt", capturedAt).put("startMs", offsetMs)
                        .put("queuedAt", now).put("attempt", 0).put("retryAt", 0).put("status", 0);
                // The index is committed before the rename. From this point the .part is kept,
                // because verifiedFile can promote it.
                write(index(id), item);
                committed = true;
                // A part file left behind here is promoted later by verifiedFile.
                part.renameTo(durable);
                return new Item(item);
            } finally {
                // Before the index is committed, any failure deletes the .part so it stops
                // counting toward MAX_BYTES.
                if (!committed) {
                    part.delete();
                }
            }
        }
    }

    /**
     * First pass: reading the index beside each .bak finishes or rolls back an interrupted swap.
     * Second pass: loads the indexes and silently skips any that are cancelled, unreadable,
     * invalid or belong to another owner or endpoint.
     */
    List<Item> items() {
        synchronized (LOCK) {
            for (File file : list()) {
                if (file.getName().matches("[A-Za-z0-9_-]{1,100}\\.json\\.bak")) {
                    try {
                        // Dropping the four characters of ".bak" turns "x.json.bak" into "x.json".
                        read(new File(directory, file.getName().substring(0, file.getName().length() - 4)));
                    } catch (Exception ignored) {
                    }
                }
            }
            ArrayList<Item> result = new ArrayList<>();
            for (File file : list()) {
                if (file.getName().matches("[A-Za-z0-9_-]{1,100}\\.json")) {
                    try {
                        result.add(readItem(file));
                    } catch (Exception ignored) {
                    }
                }
            }
            // Sorted oldest capture first, with ties broken by id; two items captured at 1000 with
            // ids "b" and "a" come back as a, then b.
            result.sort((a, b) -> {
                int compare = Long.compare(a.capturedAt, b.capturedAt);
                return compare == 0 ? a.id.compareTo(b.id) : compare;
            });
            return result;
        }
    }

    /**
     * Returns null for a malformed id and for any read or validation failure, cancellation
     * included, so callers treat null as gone.
     */
    Item get(String id) {
        synchronized (LOCK) {
            if (id == null || !id.matches("[A-Za-z0-9_-]{1,100}")) {
                return null;
            }
            try {
                return readItem(index(id));
            } catch (Exception ignored) {
                return null;
            }
        }
    }

    private Item readItem(File index) throws Exception {
        // Ids cannot contain dots, so only the ".json" suffix is replaced.
        if (new File(directory, index.getName().replace(".json", ".deleted")).exists()) {
            throw new IOException("Photo cancelled");
        }
        JSONObject item = read(index);
        if (item.getInt("version") != 1 || !owner.equals(item.getString("owner"))
                || !origin.equals(item.getString("origin"))) {
            throw new IOException("Photo owner mismatch");
        }
        Item value = new Item(item);
        validateIds(value.session, value.entry, value.id);
        // The file name must equal the stored id, so an index renamed to another id is rejected.
        if (!index.getName().equals(value.id + ".json") || !value.sha.matches("[a-f0-9]{64}")
                || value.size < 1L || value.size > MAX_PHOTO_BYTES || value.capturedAt <= 0L
                || value.startMs < 0L || value.startMs > 604_800_000L) {
            throw new IOException("Photo index invalid");
        }
        return value;
    }

    /**
     * The caller's item must still match the stored index. If the process stopped between the
     * index write and the rename in enqueue, a .part with the right size and hash is promoted
     * here. The .jpg is hashed again on every call.
     */
    File verifiedFile(Item item) throws Exception {
        synchronized (LOCK) {
            if (!same(item, get(item.id))) {
                throw new IOException("Photo cancelled");
            }
            File durable = file(item.id);
            File part = new File(directory, item.id + ".part");
            if (!durable.exists() && part.isFile() && part.length() == item.size && item.sha.equals(digest(part))) {
                part.renameTo(durable);
            }
            if (!durable.isFile() || durable.length() != item.size || !item.sha.equals(digest(durable))) {
                throw new IOException("Photo unavailable");
            }
            return durable;
        }
    }

    boolean isCurrent(Item item) {
        synchronized (LOCK) {
            return same(item, get(item.id));
        }
    }

    /**
     * Returns false when the item is stale or the ack fails validAck. The ack is stored as a copy
     * made through a text round trip. retryAt and status are cleared, but attempt is kept.
     */
    boolean acknowledge(Item expected, JSONObject ack) throws Exception {
        synchronized (LOCK) {
            Item current = get(expected.id);
            if (!same(expected, current) || !validAck(expected, ack)) {
                return false;
            }
            JSONObject item = read(index(expected.id));
            item.put("ack", new JSONObject(ack.toString())).put("retryAt", 0).put("status", 0);
            write(index(expected.id), item);
            return true;
        }
    }

    boolean fail(Item expected, int status, long now) throws Exception {
        synchronized (LOCK) {
            if (!same(expected, get(expected.id))) {
                return false;
            }
            JSONObject item = read(index(expected.id));
            // attempt is capped at 16.
            int attempt = Math.min(16, item.optInt("attempt") + 1);
            // Retryable delay: 5,000 ms doubled once per attempt, with the shift capped at 6 and
            // the result at 300,000 ms. Attempt 1 gives 5,000, attempt 3 gives 20,000, and attempt
            // 7 gives 320,000, which is capped to 300,000. Any other status waits 1,800,000 ms and
            // is stored, which makes blocked() true.
            long delay = retryable(status)
                    ? Math.min(300_000L, 5_000L << Math.min(6, attempt - 1))
                    : 1_800_000L;
            item.put("attempt", attempt).put("status", status).put("retryAt", now + delay);
            write(index(expected.id), item);
            return true;
        }
    }

    boolean remove(Item expected) {
        synchronized (LOCK) {
            if (!same(expected, get(expected.id))) {
                return false;
            }
            // The marker is synced before anything is deleted, so an interruption part-way through
            // still leaves the id hidden. If the marker cannot be written, nothing is deleted and
            // false is returned.
            try (FileOutputStream marker = new FileOutputStream(new File(directory, expected.id + ".deleted"))) {
                marker.write(1);
                marker.getFD().sync();
            } catch (IOException ignored) {
                return false;
            }
            // The results of these deletes are ignored; the marker alone already makes the id
            // unreadable.
            File index = index(expected.id);
            index.delete();
            new File(index.getPath() + ".bak").delete();
            new File(index.getPath() + ".new").delete();
            file(expected.id).delete();
            new File(directory, expected.id + ".part").delete();
            return true;
        }
    }

    void expedite(long now) throws Exception {
        synchronized (LOCK) {
            for (Item item : items()) {
                // Brings every future retry forward to now; blocked items keep their long delay.
                if (!item.blocked() && item.retryAt > now) {
                    JSONObject json = read(index(item.id));
                    json.put("retryAt", now);
                    write(index(item.id), json);
                }
            }
        }
    }

    boolean retryNow(Item expected) throws Exception {
        synchronized (LOCK) {
            if (!same(expected, get(expected.id))) {
                return false;
            }
            JSONObject item = read(index(expected.id));
            // Clearing status also unblocks an item that had a non-retryable failure.
            item.put("retryAt", 0).put("status", 0);
            write(index(expected.id), item);
            return true;
        }
    }

    static boolean retryable(int status) {
        // 0 is also the stored "no failure" status, so an item in that state is never blocked.
        return status == 0 || status == 408 || status == 429
                || status == 500 || status == 502 || status == 503 || status == 504;
    }

    /**
     * Each field must echo the item. Missing numbers default to -1, which can never match, because
     * size is at least 1, capturedAt is positive and startMs is not negative. The session is
     * checked through contentPath.
     */
    static boolean validAck(Item item, JSONObject ack) {
        return ack != null
                && item.id.equals(ack.optString("id"))
                && "photo".equals(ack.optString("kind"))
                && "image/jpeg".equals(ack.optString("contentType"))
                && ack.optLong("durationMs", -1L) == 0L
                && item.entry.equals(ack.optString("entryId"))
                && item.sha.equals(ack.optString("sha256"))
                && item.size == ack.optLong("sizeBytes", -1L)
                && item.capturedAt == ack.optLong("capturedAt", -1L)
                && item.startMs == ack.optLong("startMs", -1L)
                && item.path().equals(ack.optString("contentPath"));
    }

    /**
     * Compares identity only; retryAt, attempt, status and ack are ignored, so a retry or ack
     * update does not make the caller's copy stale.
     */
    static boolean same(Item a, Item b) {
        return a != null && b != null && a.id.equals(b.id) && a.session.equals(b.session)
                && a.entry.equals(b.entry) && a.sha.equals(b.sha) && a.capturedAt == b.capturedAt
                && a.startMs == b.startMs && a.size == b.size;
    }

    private static void validateIds(String session, String entry, String id) {
        // Only the entry may contain a colon, which path() encodes.
        if (session == null || !session.matches("[A-Za-z0-9_-]{1,128}") || entry == null
                || !entry.matches("[A-Za-z0-9_:-]{1,240}") || id == null
                || !id.matches("[A-Za-z0-9_-]{1,100}")) {
            throw new IllegalArgumentException("Photo identity invalid");
        }
    }

    private File[] list() {
        File[] files = directory.listFiles();
        // listFiles returns null when the directory cannot be listed; an empty array lets callers
        // loop without a check.
        return files == null ? new File[0] : files;
    }

    private File index(String id) {
        return new File(directory, id + ".json");
    }

    private File file(String id) {
        return new File(directory, id + ".jpg");
    }

    /**
     * A leftover .bak with no index beside it is the last committed index, since the swap stopped
     * before the new index was moved into place. It is restored before reading, and if that fails
     * the read aborts. When the index exists, the swap already committed, so the .bak is dropped.
     */
    private static JSONObject read(File index) throws Exception {
        File backup = new File(index.getPath() + ".bak");
        if (backup.isFile()) {
            if (index.isFile()) {
                backup.delete();
            } else if (!backup.renameTo(index)) {
                throw new IOException("Photo recovery failed");
            }
        }
        // Two bytes is the smallest possible object ("{}"), and 16,384 bytes bounds the memory
        // used for reading.
        if (!index.isFile() || index.length() < 2L || index.length() > 16384L) {
            throw new IOException("Photo index unavailable");
        }
        try (InputStream input = new FileInputStream(index); ByteArrayOutputStream text = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            for (int read; (read = input.read(buffer)) != -1; ) {
                // The limit is enforced again while reading, because the file can grow after its
                // length was checked.
                if (text.size() + read > 16384) {
                    throw new IOException();
                }
                text.write(buffer, 0, read);
            }
            return new JSONObject(new String(text.toByteArray(), StandardCharsets.UTF_8));
        }
    }

    /**
     * The swap writes and syncs .new, moves the index to .bak, moves .new into place and then
     * drops .bak. At every step either the index or the .bak holds a complete copy.
     */
    private static void write(File index, JSONObject item) throws Exception {
        File backup = new File(index.getPath() + ".bak");
        File temp = new File(index.getPath() + ".new");
        boolean committed = false;
        try {
            try (FileOutputStream output = new FileOutputStream(temp)) {
                output.write(item.toString().getBytes(StandardCharsets.UTF_8));
                output.getFD().sync();
            }
            // A leftover backup is deleted first, so the rename has a free target.
            if (index.exists() && ((backup.exists() && !backup.delete()) || !index.renameTo(backup))) {
                throw new IOException("Photo backup failed");
            }
            if (!temp.renameTo(index)) {
                throw new IOException("Photo index commit failed");
            }
            committed = true;
            backup.delete();
        } finally {
            temp.delete();
            if (!committed && backup.isFile()) {
                index.delete();
                backup.renameTo(index);
            }
        }
    }

    /**
     * Streams the file in 16 KiB chunks and returns 64 lowercase hex characters, the form readItem
     * requires.
     */
    static String digest(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[16 * 1024];
            for (int read; (read = input.read(buffer)) != -1; ) {
                digest.update(buffer, 0, read);
            }
        }
        return hex(digest.digest());
    }

    private static String digest(byte[] data) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256").digest(data));
    }

    private static String hex(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        for (byte value : bytes) {
            // Each byte becomes two digits, high nibble first; 0x3c becomes "3c".
            result.append(Character.forDigit((value & 0xff) >>> 4, 16)).append(Character.forDigit(value & 0x0f, 16));
        }
        return result.toString();
    }

    /**
     * An IOException subtype, so callers can tell a full outbox apart from other I/O failures.
     */
    static final class CapacityException extends IOException {
        CapacityException() {
            super("Photo outbox full");
        }
    }

    /**
     * An immutable snapshot of one index. Missing retry fields read as 0, and a missing ack reads
     * as null.
     */
    static final class Item {
        final String id;
        final String session;
        final String entry;
        final String sha;
        final long capturedAt;
        final long startMs;
        final long size;
        final long retryAt;
        final int attempt;
        final int status;
        final JSONObject ack;

        Item(JSONObject item) throws Exception {
            id = item.getString("id");
            session = item.getString("sessionId");
            entry = item.getString("entryId");
            sha = item.getString("sha256");
            capturedAt = item.getLong("capturedAt");
            startMs = item.getLong("startMs");
            size = item.getLong("sizeBytes");
            retryAt = item.optLong("retryAt");
            attempt = item.optInt("attempt");
            status = item.optInt("status");
            ack = item.optJSONObject("ack");
        }

        boolean blocked() {
            // For example, status 404 blocks the item, while 503 or 0 does not.
            return status != 0 && !retryable(status);
        }

        /**
         * Describes the queued photo in the same fields that validAck later expects back, with
         * pendingUpload always true.
         */
        JSONObject media() throws Exception {
            return new JSONObject().put("id", id).put("kind", "photo").put("entryId", entry)
                    .put("sha256", sha).put("sizeBytes", size).put("capturedAt", capturedAt)
                    .put("startMs", startMs).put("durationMs", 0).put("contentType", "image/jpeg")
                    .put("contentPath", path()).put("pendingUpload", true)
                    .put("uploadBlocked", blocked());
        }

        String path() {
            // Colons in the entry are encoded as %3A, so "a:b" becomes "a%3Ab"; the other
            // characters allowed in ids need no escaping.
            return "/v1/translation-media/sessions/" + session + "/entries/"
                    + entry.replace(":", "%3A") + "/photos/" + id;
        }
    }
}
