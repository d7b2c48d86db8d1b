/*
 * Defines the value types a conversation-history store hands out and uses inside itself:
 * transcript entries, meetings, paged detail and list views, media scopes, and restore and upload
 * page results. Most carriers wrap their lists and maps in unmodifiable views when built, so
 * callers can read them but not change them. ListReadContext holds one database handle plus caches
 * that fill as they are needed, so one listing pass reads each history's archive and the two
 * visibility tables on first need and then reuses them. Paging types pair a list with either a
 * numeric offset or a nextAfter key, plus a hasMore flag telling the caller whether to ask again.
 */
package com.shop.fasttranslate;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONObject;

public final class ConversationHistoryStore implements AutoCloseable {

    public static final class Entry {
        public final String id;
        public final String sessionId;
        public final String meetingId;
        public final String sourceLanguage;
        public final String original;
        public final String translation;
        public final String participant;
        public final long at;
        public final boolean complete;

        Entry(String id, String sessionId, String meetingId, String sourceLanguage,
              String original, String translation, String participant, long at, boolean complete) {
            this.id = id;
            this.sessionId = sessionId;
            this.meetingId = meetingId;
            this.sourceLanguage = sourceLanguage;
            this.original = original;
            this.translation = translation;
            this.participant = participant;
            this.at = at;
            this.complete = complete;
        }

        /**
         * Leaves out sessionId, meetingId and complete. Android's JSONObject.put removes the key
         * when the value is null, so a null original or participant is simply absent from the
         * object rather than stored as null.
         */
        public JSONObject segment() throws Exception {
            return new JSONObject()
                    .put("id", id)
                    .put("sourceLanguage", sourceLanguage)
                    .put("original", original)
                    .put("translation", translation)
                    .put("participant", participant)
                    .put("at", at);
        }
    }

    public static final class Meeting {
        public final String id;
        public final String historyId;
        public final String language;
        public final String status;
        public final String summaryJson;
        public final String error;
        public final long startedAt;
        public final long endedAt;
        public final int entryCount;
        public final long sourceRevision;

        Meeting(String id, String language, String status, String summaryJson,
                String error, long startedAt, long endedAt, int entryCount, long sourceRevision) {
            this.id = id;
            // Derived from id rather than passed in: an id of "m1" gives "meeting:m1". This is the
            // same prefixed style that visibility checks use for sessions as "session:" plus the
            // id.
            this.historyId = "meeting:" + id;
            this.language = language;
            this.status = status;
            this.summaryJson = summaryJson;
            this.error = error;
            this.startedAt = startedAt;
            this.endedAt = endedAt;
            this.entryCount = entryCount;
            this.sourceRevision = sourceRevision;
        }

        /**
         * Only an endedAt of exactly zero means active. Any other value, even a negative one,
         * marks the meeting as ended.
         */
        public boolean isActive() {
            return endedAt == 0;
        }
    }

    public static final class Detail {
        public final SessionSummary session;
        public final Meeting meeting;
        public final List<Entry> entries;
        public final int totalEntries;
        public final int nextOffset;
        public final boolean hasMore;
        public final boolean tooLargeForSummary;

        Detail(SessionSummary session, Meeting meeting, List<Entry> entries, int totalEntries,
               int nextOffset, boolean hasMore, boolean tooLargeForSummary) {
            this.session = session;
            this.meeting = meeting;
            // This is a read-only view, not a copy. Anything the creator later does to the passed
            // list still shows through here, so the list must not be changed after it is handed
            // over.
            this.entries = Collections.unmodifiableList(entries);
            this.totalEntries = totalEntries;
            this.nextOffset = nextOffset;
            this.hasMore = hasMore;
            this.tooLargeForSummary = tooLargeForSummary;
        }
    }

    /**
     * A mutable scratch holder whose text fields start as empty strings, so any field never
     * assigned reads as "" rather than null.
     */
    private static final class Legacy {
        long at;
        String original = "";
        String translation = "";
        String language = "";
        String zh = "";
        String ru = "";
    }

    /**
     * Nothing in this class ever clears its caches. It fits a single read pass over db; a context
     * kept longer would not see rows changed after they were first loaded.
     */
    private static final class ListReadContext {
        final SQLiteDatabase db;
        final Map<String, SummaryArchive> archives = new LinkedHashMap<>();
        Set<String> hiddenEntries;
        Set<String> hiddenHistories;

        ListReadContext(SQLiteDatabase db) {
            this.db = db;
        }

        /** Loads each history's latest archive once per context. */
        SummaryArchive archive(String historyId) throws Exception {
            // Checks containsKey rather than testing the value for null. That way a null from
            // latestArchive is cached too, and a history with no archive is not queried again.
            if (!archives.containsKey(historyId)) {
                archives.put(historyId, latestArchive(db, historyId));
            }
            return archives.get(historyId);
        }

        /** Reads the hidden entry and history ids on first use. */
        void visibility() {
            // hiddenEntries doubles as the loaded marker. Both sets are assigned before either
            // query runs, and every later call returns here at once.
            if (hiddenEntries != null) {
                return;
            }
            hiddenEntries = new LinkedHashSet<>();
            hiddenHistories = new LinkedHashSet<>();
            try (Cursor cursor = db.query("entry_visibility",
                    new String[]{"entry_id"}, null, null, null, null, null)) {
                while (cursor.moveToNext()) hiddenEntries.add(cursor.getString(0));
            }
            try (Cursor cursor = db.query("history_visibility",
                    new String[]{"history_id"}, null, null, null, null, null)) {
                while (cursor.moveToNext()) hiddenHistories.add(cursor.getString(0));
            }
        }

        /**
         * Drops an archive entry if its own id is hidden, or if its session is hidden under either
         * key form. For example, sessionId "s1" is hidden by a history_visibility row of
         * "session:s1" or of plain "s1". The visibility tables are loaded before the null check,
         * so even a null archive, which gives an empty list, triggers that first read.
         */
        List<Entry> visible(SummaryArchive archive) {
            visibility();
            ArrayList<Entry> result = new ArrayList<>();
            if (archive == null) return result;
            for (Entry e : archive.entries) {
                if (hiddenEntries.contains(e.id)) continue;
                if (hiddenHistories.contains("session:" + e.sessionId)
                        || hiddenHistories.contains(e.sessionId)) continue;
                result.add(e);
            }
            return result;
        }
    }

    public static final class MediaScope {
        public final String historyId;
        public final Map<String, Set<String>> entriesBySession;
        public final boolean hasSummary;
        public final boolean restrictAudio;
        public final long audioStartAt;
        public final long audioEndAt;

        /**
         * Shorthand for a scope with no audio restriction: restrictAudio is false and both audio
         * bounds are zero.
         */
        MediaScope(String historyId, Map<String, Set<String>> entriesBySession, boolean hasSummary) {
            this(historyId, entriesBySession, hasSummary, false, 0, 0);
        }

        MediaScope(String historyId, Map<String, Set<String>> entriesBySession, boolean hasSummary,
                   boolean restrictAudio, long audioStartAt, long audioEndAt) {
            this.historyId = historyId;
            // Copies deeply: each set goes into a fresh LinkedHashSet that keeps its order and is
            // then made read-only. Later edits to the caller's map or sets therefore cannot reach
            // this scope. A null set value would make the LinkedHashSet constructor throw.
            LinkedHashMap<String, Set<String>> copy = new LinkedHashMap<>();
            for (Map.Entry<String, Set<String>> e : entriesBySession.entrySet()) {
                LinkedHashSet<String> ids = new LinkedHashSet<>(e.getValue());
                copy.put(e.getKey(), Collections.unmodifiableSet(ids));
            }
            this.entriesBySession = Collections.unmodifiableMap(copy);
            this.hasSummary = hasSummary;
            this.restrictAudio = restrictAudio;
            this.audioStartAt = audioStartAt;
            this.audioEndAt = audioEndAt;
        }
    }

    public static final class HistoryPage {
        public final List<SessionSummary> rows;
        public final int totalCount;
        public final boolean hasMore;

        HistoryPage(List<SessionSummary> rows, int totalCount, int offset) {
            this.rows = Collections.unmodifiableList(rows);
            this.totalCount = totalCount;
            // Worked once, at construction. With offset 20, 10 rows and totalCount 35, the sum 30
            // is less than 35, so hasMore is true; with totalCount 30 it is false. The offset
            // itself is not kept.
            hasMore = offset + rows.size() < totalCount;
        }
    }

    /**
     * changed, applied and skippedLocal are separate flags, so any mix of them can be reported for
     * one photo.
     */
    public static final class PhotoRestoreResult {
        public final boolean changed;

        public final boolean applied;

        public final boolean skippedLocal;

        PhotoRestoreResult(boolean changed, boolean applied, boolean skippedLocal) {
            this.changed = changed;
            this.applied = applied;
            this.skippedLocal = skippedLocal;
        }
    }

    /**
     * Carries a nextAfter key instead of a numeric offset, next to the ids and the hasMore flag.
     */
    public static final class PhotoIdPage {
        public final List<String> ids;
        public final String nextAfter;
        public final boolean hasMore;

        PhotoIdPage(List<String> ids, String nextAfter, boolean hasMore) {
            this.ids = Collections.unmodifiableList(ids);
            this.nextAfter = nextAfter;
            this.hasMore = hasMore;
        }
    }

    /**
     * Unlike PhotoRestoreResult, applied and skippedLocal are counts here, and visibilityChanged
     * is reported apart from changed.
     */
    public static final class ConversationRestoreResult {
        public final boolean changed;
        public final boolean visibilityChanged;
        public final int applied;
        public final int skippedLocal;

        ConversationRestoreResult(boolean changed, boolean visibilityChanged,
                                  int applied, int skippedLocal) {
            this.changed = changed;
            this.visibilityChanged = visibilityChanged;
            this.applied = applied;
            this.skippedLocal = skippedLocal;
        }
    }

    /**
     * Same shape as PhotoIdPage, but the items are JSON objects and only this package can see it.
     */
    static final class ConversationMetadataPage {
        final List<JSONObject> items;
        final String nextAfter;
        final boolean hasMore;

        ConversationMetadataPage(List<JSONObject> items, String nextAfter, boolean hasMore) {
            this.items = Collections.unmodifiableList(items);
            this.nextAfter = nextAfter;
            this.hasMore = hasMore;
        }
    }

    /**
     * Carries an id with its fingerprint, an int revision and the JSON event to send. All four are
     * final and stored exactly as passed.
     */
    static final class ConversationUpload {
        final String id;
        final String fingerprint;
        final int revision;
        final JSONObject event;

        ConversationUpload(String id, String fingerprint, int revision, JSONObject event) {
            this.id = id;
            this.fingerprint = fingerprint;
            this.revision = revision;
            this.event = event;
        }
    }

    static final class ConversationUploadPage {
        final List<ConversationUpload> items;
        final String nextAfter;
        final boolean hasMore;

        ConversationUploadPage(List<ConversationUpload> items, String nextAfter, boolean hasMore) {
            this.items = Collections.unmodifiableList(items);
            this.nextAfter = nextAfter;
            this.hasMore = hasMore;
        }
    }

    /**
     * Two flags for the restore screen: whether restoring has completed, and whether cached rows
     * exist to show in the meantime.
     */
    static final class HistoryRestoreUiState {
        final boolean completed;
        final boolean hasCachedRows;

        HistoryRestoreUiState(boolean completed, boolean hasCachedRows) {
            this.completed = completed;
            this.hasCachedRows = hasCachedRows;
        }
    }

}
