/*
 * Defines the data holders and the SQLite schema behind a translation history: conversation and
 * meeting records, their spoken entries, generated summaries, immutable summary archives and photo
 * translations. Helper builds schema version 8, either fresh in onCreate or step by step in
 * onUpgrade, and installs triggers that bump a record's source_revision and reset its generated
 * summary whenever its entries change, so derived titles and summaries can be detected as stale.
 * Hiding is stored as rows in visibility tables, and the visible_entries and visible_records views
 * filter on them. SummaryArchive rebuilds and checks an archive from its JSON payload. Job is the
 * unit of work that runs against an open SQLiteDatabase.
 */
package com.shop.fasttranslate;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements AutoCloseable, so an instance can be opened in a try-with-resources block.
 */
public final class ConversationHistoryStore implements AutoCloseable {

    /**
     * Results are delivered through onResult; onError has an empty default body, so a caller that
     * overrides only onResult silently drops failures.
     */
    public interface Callback<T> {
        void onResult(T result);
        default void onError(String message) {}
    }

    /**
     * Read-only row for a history list: every field is final and set once by the longest
     * constructor.
     */
    public static final class SessionSummary {
        public final String id, kind, title, meetingId, language, status;
        public final long startedAt, endedAt, sourceRevision;
        public final int entryCount;
        public final String titleZh, titleRu;
        public final String previewZh, previewRu;
        /**
         * The shorter constructors chain to the full one, filling sourceRevision with 0 and the
         * generated titles and previews with empty strings.
         */
        SessionSummary(String id, String kind, String title, String meetingId, String language,
                String status, long startedAt, long endedAt, int entryCount) {
            this(id, kind, title, meetingId, language, status, startedAt, endedAt, entryCount, 0L, "", "");
        }
        SessionSummary(String id, String kind, String title, String meetingId, String language,
                String status, long startedAt, long endedAt, int entryCount, long sourceRevision,
                String titleZh, String titleRu) {
            this(id, kind, title, meetingId, language, status, startedAt, endedAt, entryCount,
                    sourceRevision, titleZh, titleRu, "", "");
        }
        SessionSummary(String id, String kind, String title, String meetingId, String language,
                String status, long startedAt, long endedAt, int entryCount, long sourceRevision,
                String titleZh, String titleRu, String previewZh, String previewRu) {
            this.id = id; this.kind = kind; this.title = title; this.meetingId = meetingId;
            this.language = language; this.status = status; this.startedAt = startedAt;
            this.endedAt = endedAt; this.entryCount = entryCount;
            this.sourceRevision = sourceRevision;
            this.titleZh = titleZh; this.titleRu = titleRu;
            this.previewZh = previewZh; this.previewRu = previewRu;
        }
        /**
         * Analysis records count as meetings too, so both kinds take the meeting path wherever
         * this is checked.
         */
        public boolean isMeeting() { return "meeting".equals(kind) || "analysis".equals(kind); }
        public boolean isPhoto() { return "photo".equals(kind); }
        /**
         * True only when both the Chinese and the Russian generated titles pass usefulTitle; a
         * single useful language is not enough.
         */
        public boolean hasGeneratedTitle() {
            return usefulTitle(titleZh) && usefulTitle(titleRu);
        }
        /**
         * Any language other than "ru" selects the Chinese field; since && binds tighter than ||,
         * the stored title counts only when it also matches the display language.
         */
        public boolean hasSavedTitle(String displayLanguage) {
            return usefulTitle("ru".equals(displayLanguage) ? titleRu : titleZh)
                    || usefulTitle(title) && titleMatchesLanguage(title, displayLanguage);
        }
        // Prefers the generated title, then the stored title, then a preview built from the entries.
        public String displayTitle(String uiLanguage) {
            // Any uiLanguage other than "ru", including null, falls back to the Chinese fields.
            String generated = "ru".equals(uiLanguage) ? titleRu : titleZh;
            if (usefulTitle(generated)) return generated.trim();
            if (usefulTitle(title) && titleMatchesLanguage(title, uiLanguage)) return title.trim();
            // The preview gets a limit of 48 for Russian and 28 otherwise, so a Russian fallback
            // title may be longer than a Chinese one.
            return previewTitle("ru".equals(uiLanguage) ? previewRu : previewZh,
                    "ru".equals(uiLanguage) ? 48 : 28);
        }
    }

    /**
     * Archive of one summary together with the exact entries it was built from, parsed from the
     * stored payload JSON and checked during construction.
     */
    public static final class SummaryArchive {
        public final String id, historyId, meetingId, language, title, summaryJson, payloadJson,
                snapshotState;
        public final long createdAt, sourceRevision, sourceStartedAt, sourceEndedAt;
        public final boolean synced;
        public final String completionStatus;
        public final List<Entry> entries;
        /**
         * The only mutable field; it defaults to an empty string and is not read from the payload.
         */
        public String syncError = "";

        /**
         * getString, getLong and getJSONObject throw when a required key is missing, so a payload
         * without id, historyId, meetingId, language, the timestamps, summary or entries fails to
         * load.
         */
        SummaryArchive(JSONObject object, boolean synced) throws Exception {
            id = object.getString("id");
            historyId = object.getString("historyId");
            meetingId = object.getString("meetingId");
            language = object.getString("language");
            // Optional: optString gives an empty string when the key is absent.
            title = object.optString("title");
            createdAt = object.getLong("createdAt");
            sourceRevision = object.getLong("sourceRevision");
            sourceStartedAt = object.getLong("sourceStartedAt");
            sourceEndedAt = object.getLong("sourceEndedAt");
            summaryJson = object.getJSONObject("summary").toString();
            // Keeps the whole object re-serialized, entries and summary included, so the archive
            // can be written back as one payload.
            payloadJson = object.toString();
            // Payloads without sourceSnapshotState are treated as "exact".
            snapshotState = object.optString("sourceSnapshotState", "exact");
            this.synced = synced;
            completionStatus = SummaryCompletionStatus.read(object.getJSONObject("summary"));
            List<Entry> source = new ArrayList<>();
            JSONArray entryArray = object.getJSONArray("entries");
            for (int index = 0; index < entryArray.length(); index++) {
                JSONObject item = entryArray.getJSONObject(index);
                // Every entry takes the archive's meetingId instead of a per-item value; missing
                // optional fields become an empty string, 0 or false.
                source.add(new Entry(item.getString("id"), item.getString("sessionId"), meetingId,
                        item.optString("sourceLanguage"), item.optString("original"),
                        item.optString("translation"), item.optString("participant"),
                        item.optLong("at"), item.optBoolean("complete")));
            }
            // Wrapped read-only so callers cannot change the archived source.
            entries = Collections.unmodifiableList(source);
            JSONObject completionSummary = object.getJSONObject("summary");
            // The proof is optional: when present, the hash rebuilt from the raw entries array
            // must equal the stored sourceSnapshotSha256, otherwise construction fails with
            // IllegalArgumentException; archives without a proof skip this check.
            if (completionSummary.has("completionProof")) {
                String rebuilt = SummaryCompletionStatus.snapshotHash(entryArray);
                String expected = completionSummary.getJSONObject("completionProof")
                        .getString("sourceSnapshotSha256");
                if (!rebuilt.equals(expected)) {
                    throw new IllegalArgumentException("总结原话快照校验失败");
                }
            }
            // Runs last, after every field is assigned; any exception here or above aborts the
            // constructor, so no half-checked archive reaches a caller.
            SummaryChapters.validateSource(object.getJSONObject("summary"), entryArray);
        }
    }

    /**
     * One spoken or photo line, tied to a session and optionally to a meeting.
     */
    public static final class Entry {
        public final String id, sessionId, meetingId, sourceLanguage, original, translation, participant;
        public final long at;
        public final boolean complete;

        Entry(String id, String sessionId, String meetingId, String sourceLanguage, String original,
                String translation, String participant, long at, boolean complete) {
            this.id = id; this.sessionId = sessionId; this.meetingId = meetingId;
            this.sourceLanguage = sourceLanguage; this.original = original;
            this.translation = translation; this.participant = participant;
            this.at = at; this.complete = complete;
        }

        /**
         * Serializes only the fields a segment needs, leaving out sessionId, meetingId and
         * complete.
         */
        public JSONObject segment() throws Exception {
            return new JSONObject().put("id", id).put("sourceLanguage", sourceLanguage).put("original", original)
                    .put("translation", translation).put("participant", participant).put("at", at);
        }
    }

    /**
     * Mutable holder for one photo_translations row while it is being read.
     */
    private static final class StoredPhoto {
        String id, jpegName, resultJson, imageSha, resultDigest;
        long at;
        int revision, width, height;
    }

    /**
     * Starts at revision 0, an empty digest and not legacy, which a photo with no cloud state row
     * would keep.
     */
    private static final class PhotoCloudState {
        int revision; String digest = ""; boolean legacy;
    }

    /**
     * Photo translation with its JPEG file, result, entry ids and the last revision and digest the
     * cloud confirmed.
     */
    public static final class PhotoTranslation {
        public final String photoId, historyId, firstEntryId;
        public final File jpegFile;
        public final int width, height, revision, cloudConfirmedRevision;
        public final long at;
        public final String resultJson, imageSha256, resultDigest;
        private final String cloudConfirmedDigest;
        public final boolean cloudConfirmedLegacy;
        public final List<String> entryIds;
        public final Set<String> visibleEntryIds;

        PhotoTranslation(String photoId, File jpegFile, int width, int height, long at, int revision,
                String resultJson, List<String> entryIds, Set<String> visibleEntryIds,
                String imageSha256, String resultDigest, int cloudConfirmedRevision,
                String cloudConfirmedDigest, boolean cloudConfirmedLegacy) {
            // Ids are derived from photoId: for photoId "p1", historyId is "photo:p1" and
            // firstEntryId is "photo:p1:photo:0".
            this.photoId = photoId; historyId = "photo:" + photoId;
            firstEntryId = "photo:" + photoId + ":photo:0";
            this.jpegFile = jpegFile; this.width = width; this.height = height;
            this.at = at; this.revision = revision; this.resultJson = resultJson;
            // Collections.unmodifiable* wraps the given collections without copying them, so
            // changes the caller later makes to them still show through.
            this.entryIds = Collections.unmodifiableList(entryIds);
            this.visibleEntryIds = Collections.unmodifiableSet(visibleEntryIds);
            this.imageSha256 = imageSha256; this.resultDigest = resultDigest;
            this.cloudConfirmedRevision = cloudConfirmedRevision;
            this.cloudConfirmedDigest = cloudConfirmedDigest;
            this.cloudConfirmedLegacy = cloudConfirmedLegacy;
        }

        /**
         * Confirmed only when both the local revision and the result digest equal the cloud
         * values; a matching revision with a different digest counts as unconfirmed, and the
         * legacy flag is not consulted.
         */
        public boolean isCloudConfirmed() {
            return revision == cloudConfirmedRevision
                    && resultDigest.equals(cloudConfirmedDigest);
        }
    }

    /**
     * A unit of database work that may throw; it receives the open database and returns its
     * result.
     */
    private interface Job<T> { T run(SQLiteDatabase database) throws Exception; }

    private static final class Helper extends SQLiteOpenHelper {
        Helper(Context context, String name) {
            // Schema version 8 with no cursor factory; write-ahead logging lets reads go on while
            // a write is in progress.
            super(context, name, null, 8);
            setWriteAheadLoggingEnabled(true);
        }
        @Override public void onCreate(SQLiteDatabase database) {
            // Records of every kind share one table; source_id links a record to its meeting or
            // session, and source_revision counts changes to its source entries.
            database.execSQL("CREATE TABLE records(id TEXT PRIMARY KEY,kind TEXT NOT NULL,source_id TEXT NOT NULL,title TEXT NOT NULL,started_at INTEGER NOT NULL,ended_at INTEGER NOT NULL DEFAULT 0,language TEXT NOT NULL DEFAULT '',status TEXT NOT NULL DEFAULT '',summary_json TEXT NOT NULL DEFAULT '',error TEXT NOT NULL DEFAULT '',source_revision INTEGER NOT NULL DEFAULT 0)");
            database.execSQL("CREATE TABLE entries(id TEXT PRIMARY KEY,session_id TEXT NOT NULL,meeting_id TEXT,language TEXT NOT NULL,original TEXT NOT NULL,translation TEXT NOT NULL DEFAULT '',participant TEXT NOT NULL DEFAULT '',at INTEGER NOT NULL,complete INTEGER NOT NULL DEFAULT 0)");
            // The two indexes serve reads of one session's or one meeting's entries in time order.
            database.execSQL("CREATE INDEX entries_session ON entries(session_id,at)");
            database.execSQL("CREATE INDEX entries_meeting ON entries(meeting_id,at)");
            database.execSQL("CREATE TABLE settings(key TEXT PRIMARY KEY,value TEXT NOT NULL)");
            // A fresh install runs the same helpers as the upgrade path in the same order, which
            // matters: createAnalysisTables drops a trigger made by createVersionTables, and
            // createPhotoCloudTables alters a table made by createVisibilityAndPhotoTables.
            createVersionTables(database);
            createAnalysisTables(database);
            createTitleTables(database);
            createArchiveTables(database);
            createVisibilityAndPhotoTables(database);
            createPhotoCloudTables(database);
            // Called on both the create and the upgrade path.
            ConversationGroupState.create(database);
        }
        @Override public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            // Only upgrades from versions 1 through 7 to exactly 8 are handled; anything else
            // throws and the database is not opened.
            if (oldVersion < 1 || oldVersion > 7 || newVersion != 8)
                throw new IllegalStateException("Unsupported history database version");
            // Version 1 lacked source_revision; after adding it, existing zh and ru meeting
            // summaries with non-empty JSON are copied into summary_versions so they survive.
            if (oldVersion < 2) {
                database.execSQL("ALTER TABLE records ADD COLUMN source_revision INTEGER NOT NULL DEFAULT 0");
                createVersionTables(database);
                database.execSQL("INSERT INTO summary_versions(meeting_id,language,source_revision,summary_json) SELECT source_id,language,source_revision,summary_json FROM records WHERE kind='meeting' AND language IN ('zh','ru') AND summary_json<>''");
            }
            // The steps are cumulative: from version 4, for example, only the archive, visibility
            // and photo, and photo cloud steps run.
            if (oldVersion < 3) createAnalysisTables(database);
            if (oldVersion < 4) createTitleTables(database);
            if (oldVersion < 5) createArchiveTables(database);
            if (oldVersion < 6) createVisibilityAndPhotoTables(database);
            if (oldVersion < 7) createPhotoCloudTables(database);
            // Runs on every upgrade whatever the old version was.
            ConversationGroupState.create(database);
        }
        private static void createPhotoCloudTables(SQLiteDatabase database) {
            // Photo rows that already exist get an empty image_sha256.
            database.execSQL("ALTER TABLE photo_translations ADD COLUMN image_sha256 TEXT NOT NULL DEFAULT ''");
            database.execSQL("CREATE TABLE photo_cloud_state(photo_id TEXT PRIMARY KEY,confirmed_revision INTEGER NOT NULL,confirmed_result_digest TEXT NOT NULL,confirmed_legacy INTEGER NOT NULL DEFAULT 0)");
            database.execSQL("CREATE TABLE photo_snapshot_enrichments(photo_id TEXT NOT NULL,revision INTEGER NOT NULL,created_at INTEGER NOT NULL,result_json TEXT NOT NULL,PRIMARY KEY(photo_id,revision))");
            // Any UPDATE aborts, so an enrichment row can only be inserted or deleted, never
            // changed in place.
            database.execSQL("CREATE TRIGGER photo_enrichment_immutable BEFORE UPDATE ON photo_snapshot_enrichments BEGIN SELECT RAISE(ABORT,'Immutable photo enrichment'); END");
        }

        private static void createVisibilityAndPhotoTables(SQLiteDatabase database) {
            // Hiding is recorded as rows with a hidden time instead of deleting data, and the
            // views below filter on them.
            database.execSQL("CREATE TABLE entry_visibility(entry_id TEXT PRIMARY KEY,hidden_at INTEGER NOT NULL)");
            database.execSQL("CREATE TABLE history_visibility(history_id TEXT PRIMARY KEY,hidden_at INTEGER NOT NULL)");
            database.execSQL("CREATE TABLE photo_translations(photo_id TEXT PRIMARY KEY,history_id TEXT NOT NULL UNIQUE,jpeg_name TEXT NOT NULL,width INTEGER NOT NULL,height INTEGER NOT NULL,at INTEGER NOT NULL,revision INTEGER NOT NULL,result_json TEXT NOT NULL)");
            database.execSQL("CREATE TABLE photo_translation_versions(photo_id TEXT NOT NULL,revision INTEGER NOT NULL,created_at INTEGER NOT NULL,result_json TEXT NOT NULL,PRIMARY KEY(photo_id,revision))");
            database.execSQL("CREATE TRIGGER photo_version_immutable BEFORE UPDATE ON photo_translation_versions BEGIN SELECT RAISE(ABORT,'Immutable photo translation'); END");
            database.execSQL("CREATE TABLE photo_entries(entry_id TEXT PRIMARY KEY,photo_id TEXT NOT NULL,active INTEGER NOT NULL)");
            // An entry is visible unless it is hidden by id, its session or "meeting:" plus its
            // meeting_id is hidden, or it belongs to a photo marked inactive; an entry with
            // meeting_id "m1" disappears once "meeting:m1" is hidden.
            database.execSQL("CREATE VIEW visible_entries AS SELECT e.* FROM entries e WHERE NOT EXISTS(SELECT 1 FROM entry_visibility v WHERE v.entry_id=e.id) AND NOT EXISTS(SELECT 1 FROM history_visibility h WHERE h.history_id=e.session_id OR h.history_id='meeting:'||e.meeting_id) AND NOT EXISTS(SELECT 1 FROM photo_entries p WHERE p.entry_id=e.id AND p.active=0)");
            // A record is hidden by its own id; an analysis record also when a session linked to
            // its meeting in session_analyses is hidden; an archive record also when its meeting
            // or one of that meeting's archive history ids is hidden.
            database.execSQL("CREATE VIEW visible_records AS SELECT r.* FROM records r WHERE NOT EXISTS(SELECT 1 FROM history_visibility h WHERE h.history_id=r.id OR (r.kind='analysis' AND EXISTS(SELECT 1 FROM session_analyses l WHERE l.meeting_id=r.source_id AND l.session_id=h.history_id)) OR (r.kind='archive' AND (h.history_id='meeting:'||r.source_id OR EXISTS(SELECT 1 FROM summary_archives a WHERE a.meeting_id=r.source_id AND a.history_id=h.history_id))))");
        }
        private static void createArchiveTables(SQLiteDatabase database) {
            database.execSQL("CREATE TABLE summary_archives(id TEXT PRIMARY KEY,history_id TEXT NOT NULL,meeting_id TEXT NOT NULL,language TEXT NOT NULL,source_revision INTEGER NOT NULL,created_at INTEGER NOT NULL,entry_count INTEGER NOT NULL,payload_json TEXT NOT NULL,synced INTEGER NOT NULL DEFAULT 0,remote_sequence INTEGER NOT NULL DEFAULT 0,sync_error TEXT NOT NULL DEFAULT '')");
            database.execSQL("CREATE INDEX summary_archives_meeting ON summary_archives(meeting_id,created_at)");
            // Lets pending archives be read by sync state in creation order.
            database.execSQL("CREATE INDEX summary_archives_pending ON summary_archives(synced,created_at)");
            // The trigger covers only the content columns, so synced, remote_sequence and
            // sync_error can still be updated after an archive is written.
            database.execSQL("CREATE TRIGGER summary_archive_immutable BEFORE UPDATE OF id,history_id,meeting_id,language,source_revision,created_at,entry_count,payload_json ON summary_archives BEGIN SELECT RAISE(ABORT,'Immutable summary archive'); END");
        }
        private static void createTitleTables(SQLiteDatabase database) {
            // Generated titles in both languages, stamped with the source_revision they were made
            // from.
            database.execSQL("CREATE TABLE conversation_titles(record_id TEXT PRIMARY KEY,source_revision INTEGER NOT NULL,zh TEXT NOT NULL,ru TEXT NOT NULL)");
            // Any new entry bumps the revision of the conversation record whose id equals its
            // session_id, so titles stamped with the older revision no longer match.
            database.execSQL("CREATE TRIGGER history_title_insert AFTER INSERT ON entries BEGIN "
                    + "UPDATE records SET source_revision=source_revision+1 WHERE id=NEW.session_id AND kind='conversation'; END");
            // Fires only when a watched value really changes, so rewriting an entry with identical
            // content leaves the revision alone.
            database.execSQL("CREATE TRIGGER history_title_update AFTER UPDATE OF original,language,participant,translation,complete ON entries WHEN "
                    + "NEW.original<>OLD.original OR NEW.language<>OLD.language OR NEW.participant<>OLD.participant OR NEW.translation<>OLD.translation OR NEW.complete<>OLD.complete BEGIN "
                    + "UPDATE records SET source_revision=source_revision+1 WHERE id=NEW.session_id AND kind='conversation'; END");
            database.execSQL("CREATE TRIGGER history_title_delete AFTER DELETE ON entries BEGIN "
                    + "UPDATE records SET source_revision=source_revision+1 WHERE id=OLD.session_id AND kind='conversation'; END");
            // Deleting a record also removes its generated titles.
            database.execSQL("CREATE TRIGGER history_title_record_delete AFTER DELETE ON records BEGIN DELETE FROM conversation_titles WHERE record_id=OLD.id; END");
        }

        private static void createVersionTables(SQLiteDatabase database) {
            // Keeps one summary per meeting and language, and one research result per meeting and
            // fingerprint, each with the source_revision it was made from.
            database.execSQL("CREATE TABLE summary_versions(meeting_id TEXT NOT NULL,language TEXT NOT NULL,source_revision INTEGER NOT NULL,summary_json TEXT NOT NULL,PRIMARY KEY(meeting_id,language))");
            database.execSQL("CREATE TABLE research_results(meeting_id TEXT NOT NULL,fingerprint TEXT NOT NULL,language TEXT NOT NULL,source_revision INTEGER NOT NULL,result_json TEXT NOT NULL,PRIMARY KEY(meeting_id,fingerprint))");
            // Only entries with a meeting id revise a meeting record.
            database.execSQL("CREATE TRIGGER history_source_insert AFTER INSERT ON entries " +
                    "WHEN NEW.meeting_id IS NOT NULL BEGIN " + reviseMeeting("NEW.meeting_id") + " END");
            // This first form watches only original, language and participant;
            // createAnalysisTables replaces it with a wider one.
            database.execSQL("CREATE TRIGGER history_source_update AFTER UPDATE OF original, language, participant ON entries " +
                    "WHEN NEW.meeting_id IS NOT NULL AND " +
                    "(NEW.original<>OLD.original OR NEW.language<>OLD.language OR NEW.participant<>OLD.participant) BEGIN " +
                    reviseMeeting("NEW.meeting_id") + " END");
            database.execSQL("CREATE TRIGGER history_source_delete AFTER DELETE ON entries " +
                    "WHEN OLD.meeting_id IS NOT NULL BEGIN " + reviseMeeting("OLD.meeting_id") + " END");
        }

        // Trigger body that bumps the meeting's revision and resets its generated summary.
        private static String reviseMeeting(String meetingIdExpression) {
            // Matches the record with id "meeting:" plus the meeting id and clears its summary,
            // error and title; status stays when the meeting has not ended (ended_at is 0) or is
            // generating, otherwise it becomes pending.
            return "UPDATE records SET source_revision=source_revision+1,summary_json='',error=''," +
                    "title='AI对话记录',status=CASE WHEN ended_at=0 OR status='generating' THEN status ELSE 'pending' END " +
                    "WHERE id='meeting:'||" + meetingIdExpression + " AND kind='meeting';";
        }

        private static void createAnalysisTables(SQLiteDatabase database) {
            // session_id is the key and meeting_id is unique, so each session links to at most one
            // meeting and the reverse.
            database.execSQL("CREATE TABLE session_analyses(session_id TEXT PRIMARY KEY,meeting_id TEXT NOT NULL UNIQUE)");
            // Recreates history_source_update so that translation and complete changes also revise
            // the meeting, matching the conversation title triggers.
            database.execSQL("DROP TRIGGER history_source_update");
            database.execSQL("CREATE TRIGGER history_source_update AFTER UPDATE OF original,language,participant,translation,complete ON entries " +
                    "WHEN NEW.meeting_id IS NOT NULL AND " +
                    "(NEW.original<>OLD.original OR NEW.language<>OLD.language OR NEW.participant<>OLD.participant OR NEW.translation<>OLD.translation OR NEW.complete<>OLD.complete) BEGIN " +
                    reviseMeeting("NEW.meeting_id") + " END");
            // These fire for every entry change whatever its meeting id, updating the analysis
            // records linked to the entry's session.
            database.execSQL("CREATE TRIGGER history_analysis_insert AFTER INSERT ON entries BEGIN "
                    + reviseAnalysis("NEW.session_id") + " END");
            database.execSQL("CREATE TRIGGER history_analysis_update AFTER UPDATE OF original,language,participant,translation,complete ON entries " +
                    "WHEN NEW.original<>OLD.original OR NEW.language<>OLD.language OR NEW.participant<>OLD.participant OR " +
                    "NEW.translation<>OLD.translation OR NEW.complete<>OLD.complete BEGIN "
                    + reviseAnalysis("NEW.session_id") + " END");
            database.execSQL("CREATE TRIGGER history_analysis_delete AFTER DELETE ON entries BEGIN "
                    + reviseAnalysis("OLD.session_id") + " END");
        }

        // Trigger body that resets every analysis record linked to the session.
        private static String reviseAnalysis(String sessionIdExpression) {
            // Unlike reviseMeeting there is no ended_at check, so any analysis that is not
            // generating goes back to pending.
            return "UPDATE records SET source_revision=source_revision+1,summary_json='',error=''," +
                    "title='AI对话记录',status=CASE WHEN status='generating' THEN status ELSE 'pending' END " +
                    "WHERE kind='analysis' AND source_id IN (SELECT meeting_id FROM session_analyses WHERE session_id=" + sessionIdExpression + ");";
        }
    }

}
