/*
 * Decides, for each positive output id, whether newly displayed text is real growth rather than a
 * resend or a rewrite. Each text is reduced to a count and a running hash of its lowercased
 * letters and digits, so case, spacing and punctuation changes are invisible. Entries live in an
 * insertion-ordered map capped at 512, and once an id is marked complete, all later text for it is
 * ignored.
 */
package com.shop.fasttranslate;

import java.util.LinkedHashMap;

/** Tracks real visible-output change independently from keepalives. */
final class RealtimeOutputActivity {
    private static final long HASH_START = 0xcbf29ce484222325L;
    private static final long HASH_STEP = 0x100000001b3L;
    private static final int MAX_ENTRIES = 512;

    private static final class Entry {
        long hash;
        int length;
        int highWater;
        boolean complete;
    }

    private final LinkedHashMap<Long, Entry> entries =
            new LinkedHashMap<>();

    void clear() {
        entries.clear();
    }

    /**
     * Finishing an id that was never seen creates an empty completed entry, so any later displayed
     * call for that id returns false.
     */
    void finish(long id) {
        if (id <= 0) return;
        Entry entry = entries.get(id);
        if (entry == null) {
            // The map is bounded; the oldest inserted entry is evicted
            // first so it cannot grow without limit.
            entry = new Entry();
            entries.put(id, entry);
            trim();
        }
        entry.complete = true;
    }

    private void trim() {
        while (entries.size() > MAX_ENTRIES) {
            entries.remove(entries.keySet().iterator().next());
        }
    }

    boolean displayed(long id, String text, boolean complete) {
        if (id <= 0) return false;
        if (text == null) {
            if (complete) finish(id);
            return false;
        }
        Entry entry = entries.get(id);
        if (entry != null && entry.complete) return false;
        long hash = HASH_START;
        int length = 0;
        long previousHash = HASH_START;
        for (int index = 0; index < text.length(); ) {
            int code = text.codePointAt(index);
            index += Character.charCount(code);
            if (!Character.isLetterOrDigit(code)) continue;
            hash ^= Character.toLowerCase(code);
            hash *= HASH_STEP;
            // previousHash captures the hash after exactly as many counted characters as the
            // stored text had, giving the prefix to compare with the stored hash.
            if (++length == (entry == null ? 0 : entry.length)) {
                previousHash = hash;
            }
        }
        if (entry == null) {
            // Text with no letters or digits creates no entry; the first text that has any is
            // always reported as growth.
            if (length == 0) {
                if (complete) finish(id);
                return false;
            }
            entry = new Entry();
            entries.put(id, entry);
            trim();
            entry.hash = hash;
            entry.highWater = entry.length = length;
            entry.complete = complete;
            return true;
        }
        // A changed hash at the previous length is a correction, not
        // new speech. Equal hashes eliminate same-length keepalives.
        boolean grew = length > entry.highWater
                && (entry.length == 0 || previousHash == entry.hash);
        entry.hash = hash;
        entry.length = length;
        entry.highWater = Math.max(entry.highWater, length);
        entry.complete = complete;
        return grew;
    }
}
