/*
 * Remembers which conversation entries existed when live captions began, so later selections
 * return only newer ones. begin records every id present, and the last entry's id too if it is
 * incomplete. select walks from newest to oldest, keeping the carried entry and new entries within
 * count, age and size limits.
 */
package com.shop.fasttranslate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class CaptionLiveSnapshot {
    private final Set<String> before = new HashSet<>();
    private final Set<String> carried = new HashSet<>();
    private long startedAt;

    void begin(List<ConversationContextEntry> entries, long now) {
        clear();
        startedAt = now;
        for (ConversationContextEntry e : entries) before.add(e.id);
        if (!entries.isEmpty()) {
            ConversationContextEntry last = entries.get(entries.size() - 1);
            // An unfinished last entry may still grow, so it stays in the selection.
            if (!last.complete) carried.add(last.id);
        }
    }

    List<ConversationContextEntry> select(List<ConversationContextEntry> entries, long now) {
        ArrayList<ConversationContextEntry> out = new ArrayList<>();
        int chars = 0;
        for (int i = entries.size() - 1; i >= 0 && out.size() < 60; i--) {
            ConversationContextEntry e = entries.get(i);
            if (carried.contains(e.id)) {
                // The carried entry is copied with the start time, so the age test counts from
                // when captions began.
                e = new ConversationContextEntry(e.id, e.original, e.translation,
                        e.sourceLanguage, e.participant, startedAt, e.complete);
            } else if (before.contains(e.id) || e.at < startedAt - 5000) continue;
            if (e.at < now - 600000) continue;
            chars += e.original.length() + e.translation.length();
            // The entry that crosses 24000 characters is dropped and the walk ends.
            if (chars > 24000) break;
            // Inserting at the front restores oldest-first order.
            out.add(0, e);
        }
        return Collections.unmodifiableList(out);
    }

    void clear() { before.clear(); carried.clear(); startedAt = 0; }
}
