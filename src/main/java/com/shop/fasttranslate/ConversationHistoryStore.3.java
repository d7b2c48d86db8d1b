/*
 * Keeps the local history of photo translations in SQLite and reconciles it with cloud snapshots.
 * savePhotoTranslation writes a photo's JPEG through photoFiles, then updates its entry rows, its
 * record, a version row and the photo_translations row. The revision number rises on every real
 * content change. photo_cloud_state holds the revision and digest last confirmed with the cloud;
 * the listing, sync-marking and restore methods compare it with the local row. All database work
 * is passed as lambdas to submit or submitTransaction, and results come back through Callback.
 */
package com.shop.fasttranslate;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds photoFiles, which reads and writes the JPEG files; rows in photo_translations point to
 * those files by jpeg_name.
 */
public final class ConversationHistoryStore implements AutoCloseable {
    private final PhotoHistoryFiles photoFiles;

    /**
     * Receives results from the database lambdas; onError has an empty default, so implementers
     * that ignore errors need not override it.
     */
    public interface Callback<T> {
        void onResult(T value);
        default void onError(String message) {}
    }

    /**
     * Confirmed cloud state for one photo; a photo with no photo_cloud_state row reads as revision
     * 0, empty digest and non-legacy.
     */
    private static final class PhotoCloudState {
        int revision;
        String digest = "";
        boolean legacy;
    }

    /**
     * In-memory copy of one photo_translations row, with resultDigest computed from resultJson
     * rather than stored.
     */
    private static final class StoredPhoto {
        String id;
        String jpegName;
        String imageSha;
        int revision;
        String resultJson;
        String resultDigest;
        long at;
        int width;
        int height;
    }

    /**
     * changed reports any local change, including merged visibility rows; applied is true only
     * when the remote result was written; skippedLocal is true only when the policy kept the local
     * version.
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
     * nextAfter is the cursor to pass as after for the next page; on an empty page it repeats the
     * previous cursor.
     */
    public static final class PhotoIdPage {
        public final List<String> ids;
        public final String nextAfter;
        public final boolean hasMore;

        PhotoIdPage(List<String> ids, String nextAfter, boolean hasMore) {
            // The view wraps a list that each page method builds fresh, so callers cannot alter
            // the page.
            this.ids = Collections.unmodifiableList(ids);
            this.nextAfter = nextAfter;
            this.hasMore = hasMore;
        }
    }

    /**
     * Validates the result, stores the image, then either only refreshes the image hash when the
     * content is unchanged, or writes a new revision across entries, photo_entries, records,
     * photo_translation_versions and photo_translations.
     */
    public void savePhotoTranslation(String photoId, long at, byte[] jpeg, int width, int height,
                                     JSONObject result, Callback<SessionSummary> callback) {
        // The copy and the serialised result are taken before the background lambda runs, so the
        // caller's later changes to the array or JSON object cannot reach the write.
        byte[] jpegCopy = jpeg == null ? null : jpeg.clone();
        String resultJson = result == null ? "" : result.toString();
        submitTransaction(database -> {
            requireId(photoId);
            // An at of zero or less is rejected because it seeds both the session time and the
            // entry timestamps.
            if (photoId.length() > 100 || at <= 0 || resultJson.length() > 100000)
                throw new IllegalArgumentException("照片记录异常");
            JSONObject value = new JSONObject(resultJson);
            JSONArray blocks = value.optJSONArray("blocks");
            JSONArray unplaced = value.optJSONArray("unplacedBlocks");
            PhotoHistorySnapshot.validateResult(value);
            if (blocks == null) throw new IllegalArgumentException("照片译文异常");
            if (unplaced == null) unplaced = new JSONArray();
            // Up to 24 blocks are allowed in total; entry ids are numbered by position across both
            // arrays, so 20 blocks plus 5 unplaced would be rejected.
            if (blocks.length() + unplaced.length() > 24)
                throw new IllegalArgumentException("照片译文过多");
            String sessionId = "photo:" + photoId;
            File saved = photoFiles.save(photoId, jpegCopy, width, height);
            int revision = 1;
            long savedAt = at;
            boolean exists = false;
            // Width and height of an existing photo must match; an identical canonical result
            // returns early, so no new revision, version row or entry change is written.
            try (Cursor old = database.query("photo_translations",
                    new String[]{"result_json", "width", "height", "at", "revision"},
                    "photo_id=?", new String[]{photoId}, null, null, null)) {
                if (old.moveToFirst()) {
                    if (width != old.getInt(1) || height != old.getInt(2))
                        throw new IllegalArgumentException("照片已有保存版本，请重新拍照");
                    if (canonical(new JSONObject(old.getString(0))).equals(canonical(value))) {
                        ContentValues image = new ContentValues();
                        image.put("image_sha256", PhotoHistorySnapshot.sha256(jpegCopy));
                        database.update("photo_translations", image, "photo_id=?", new String[]{photoId});
                        return findSession(database, sessionId);
                    }
                    // A changed result keeps the first save time, so the session keeps its place,
                    // and bumps the revision, so 2 becomes 3.
                    savedAt = old.getLong(3);
                    revision = old.getInt(4) + 1;
                    exists = true;
                }
            }
            // Every link for this photo is deactivated first; the loop below reactivates only the
            // current positions, so entries beyond a shorter new result stay inactive.
            ContentValues oldActive = new ContentValues();
            oldActive.put("active", 0);
            database.update("photo_entries", oldActive, "photo_id=?", new String[]{photoId});
            JSONArray items = new JSONArray();
            // Placed blocks come first, then unplaced ones, and this order fixes each item's index
            // i in its entry id.
            for (int i = 0; i < blocks.length(); i++) items.put(blocks.getJSONObject(i));
            for (int i = 0; i < unplaced.length(); i++) items.put(unplaced.getJSONObject(i));
            String title = "";
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                String source = item.getString("source");
                String target = item.getString("target");
                String original = item.getString("original");
                String translation = item.getString("translation");
                // Target must be zh or ru and differ from a source such as "en" or "pt-BR"; one
                // bad item throws and aborts the whole save.
                if (!source.matches("[a-z]{2,8}(?:-[A-Za-z0-9]{2,8})?")
                        || (!"zh".equals(target) && !"ru".equals(target))
                        || source.equals(target) || original.trim().isEmpty() || translation.trim().isEmpty())
                    throw new IllegalArgumentException("照片译文语种异常");
                requireText(original, 2000);
                requireText(translation, 2000);
                // The title comes from the first item: for source ru and target zh it is the
                // translation, and for source zh and target ru it is the original.
                if (title.isEmpty()) title = "zh".equals(source) || !"zh".equals(target)
                        ? original : translation;
                // Entry ids depend only on session and position, so a resave updates the same rows
                // rather than adding new ones.
                String entryId = sessionId + ":photo:" + i;
                ContentValues entry = new ContentValues();
                entry.put("language", source);
                entry.put("original", original);
                entry.put("translation", translation);
                entry.put("participant", "");
                entry.put("complete", 1);
                if (findEntry(database, entryId) == null) {
                    entry.put("id", entryId);
                    entry.put("session_id", sessionId);
                    // New entries get savedAt plus their index, so items sort in block order;
                    // updated entries keep their old at.
                    entry.put("at", savedAt + i);
                    database.insertOrThrow("entries", null, entry);
                } else {
                    database.update("entries", entry, "id=?", new String[]{entryId});
                }
                ContentValues link = new ContentValues();
                link.put("entry_id", entryId);
                link.put("photo_id", photoId);
                link.put("active", 1);
                database.insertWithOnConflict("photo_entries", null, link,
                        SQLiteDatabase.CONFLICT_REPLACE);
            }
            ContentValues record = new ContentValues();
            // Titles are cut to 28 characters by previewTitle; the default title is used only when
            // there were no items.
            record.put("title", title.isEmpty() ? "拍照翻译" : previewTitle(title, 28));
            record.put("status", "ready");
            // A first save creates the record with start and end equal to savedAt; a later save
            // bumps source_revision.
            if (!exists) {
                record.put("id", sessionId);
                record.put("kind", "photo");
                record.put("source_id", photoId);
                record.put("started_at", savedAt);
                record.put("ended_at", savedAt);
                database.insertOrThrow("records", null, record);
            } else {
                database.update("records", record, "id=?", new String[]{sessionId});
                database.execSQL("UPDATE records SET source_revision=source_revision+1 WHERE id=?",
                        new Object[]{sessionId});
            }
            // Every revision is also kept in photo_translation_versions, which
            // markPhotoSnapshotSynced later searches to confirm older revisions.
            ContentValues version = new ContentValues();
            version.put("photo_id", photoId);
            version.put("revision", revision);
            version.put("created_at", System.currentTimeMillis());
            version.put("result_json", resultJson);
            database.insertOrThrow("photo_translation_versions", null, version);
            // The REPLACE writes the whole row again, and the hash is taken from the bytes just
            // stored.
            ContentValues image = new ContentValues();
            image.put("photo_id", photoId);
            image.put("history_id", sessionId);
            image.put("jpeg_name", saved.getName());
            image.put("width", width);
            image.put("height", height);
            image.put("at", savedAt);
            image.put("revision", revision);
            image.put("result_json", resultJson);
            image.put("image_sha256", PhotoHistorySnapshot.sha256(jpegCopy));
            database.insertWithOnConflict("photo_translations", null, image,
                    SQLiteDatabase.CONFLICT_REPLACE);
            return findSession(database, sessionId);
        }, callback);
    }

    /**
     * The id is checked with findSession and then looked up as a history_id in photo_translations.
     */
    public void loadPhotoTranslation(String photoId, Callback<PhotoTranslation> callback) {
        submit(database -> {
            requireId(photoId);
            if (findSession(database, photoId) == null)
                throw new IllegalArgumentException("历史记录不存在");
            return photoTranslation(database, photoId);
        }, callback);
    }

    /**
     * Unlike loadPhotoTranslation, skips the findSession check and goes straight to the history_id
     * lookup.
     */
    public void loadPhotoTranslationForSync(String photoId, Callback<PhotoTranslation> callback) {
        submit(database -> {
            requireId(photoId);
            return photoTranslation(database, photoId);
        }, callback);
    }

    /**
     * Adds the "photo:" prefix that savePhotoTranslation uses for the session id before the
     * history_id lookup.
     */
    public void loadPhotoTranslationForArchive(String photoId, Callback<PhotoTranslation> callback) {
        loadPhotoTranslationForSync("photo:" + photoId, callback);
    }

    /**
     * Builds a PhotoTranslation from the row whose history_id matches, adding entry ids, visible
     * ids, image hash, result digest and cloud state.
     */
    private PhotoTranslation photoTranslation(SQLiteDatabase database, String sessionId) throws Exception {
        try (Cursor cursor = database.query("photo_translations", null, "history_id=?",
                new String[]{sessionId}, null, null, null)) {
            if (!cursor.moveToFirst()) throw new IllegalArgumentException("照片记录不存在");
            String id = text(cursor, "photo_id");
            String resultJson = text(cursor, "result_json");
            JSONObject value = new JSONObject(resultJson);
            // Counts blocks plus unplaced blocks to rebuild every entry id that
            // savePhotoTranslation made; a missing blocks array throws.
            int count = value.getJSONArray("blocks").length()
                    + (value.optJSONArray("unplacedBlocks") == null
                    ? 0 : value.getJSONArray("unplacedBlocks").length());
            ArrayList<String> entryIds = new ArrayList<>();
            LinkedHashSet<String> visibleIds = new LinkedHashSet<>();
            for (int i = 0; i < count; i++) {
                String entryId = sessionId + ":photo:" + i;
                entryIds.add(entryId);
                // An entry counts as visible only if visible_entries has its id; visibleIds keeps
                // the order of the blocks.
                try (Cursor visible = database.query("visible_entries", new String[]{"id"},
                        "id=?", new String[]{entryId}, null, null, null)) {
                    if (visible.moveToFirst()) visibleIds.add(entryId);
                }
            }
            // Computes and stores the image hash if the row has none yet, so this read path can
            // write to photo_translations.
            String imageSha = photoImageSha(database, id, text(cursor, "jpeg_name"),
                    text(cursor, "image_sha256"));
            PhotoCloudState state = photoCloudState(database, id);
            return new PhotoTranslation(id, photoFiles.read(text(cursor, "jpeg_name")),
                    (int) number(cursor, "width"), (int) number(cursor, "height"),
                    number(cursor, "at"), (int) number(cursor, "revision"), resultJson, entryIds,
                    visibleIds, imageSha, PhotoHistorySnapshot.digest(value),
                    state.revision, state.digest, state.legacy);
        }
    }

    /**
     * Keyset paging by photo_id: it fetches limit plus one rows to learn whether more exist
     * without a count query.
     */
    public void listPhotoIds(String after, int maximum, Callback<PhotoIdPage> callback) {
        String start = after == null ? "" : after;
        submit(database -> {
            if (!start.isEmpty()) requireId(start);
            // Limits maximum to 1..100, so 0 gives pages of 1 and 500 gives pages of 100.
            int limit = Math.max(1, Math.min(100, maximum));
            ArrayList<String> ids = new ArrayList<>();
            try (Cursor cursor = database.query("photo_translations", new String[]{"photo_id"},
                    "photo_id>?", new String[]{start}, null, null,
                    "photo_id ASC", Integer.toString(limit + 1))) {
                while (cursor.moveToNext()) ids.add(cursor.getString(0));
            }
            // With limit 100, a 101st row sets hasMore and is dropped, and nextAfter becomes the
            // 100th id.
            boolean more = ids.size() > limit;
            if (more) ids.remove(ids.size() - 1);
            return new PhotoIdPage(ids, ids.isEmpty() ? start : ids.get(ids.size() - 1), more);
        }, callback);
    }

    /**
     * Pages like listPhotoIds, but only over photos with no cloud state or whose confirmed
     * revision differs from the local one.
     */
    public void pendingPhotoIds(String after, int maximum, Callback<PhotoIdPage> callback) {
        String start = after == null ? "" : after;
        submit(database -> {
            if (!start.isEmpty()) requireId(start);
            int limit = Math.max(1, Math.min(100, maximum));
            ArrayList<String> ids = new ArrayList<>();
            try (Cursor cursor = database.rawQuery("SELECT p.photo_id FROM photo_translations p "
                    + "LEFT JOIN photo_cloud_state c ON c.photo_id=p.photo_id "
                    + "WHERE p.photo_id>? AND (c.photo_id IS NULL OR c.confirmed_revision<>p.revision) "
                    + "ORDER BY p.photo_id ASC LIMIT ?", new String[]{start, Integer.toString(limit + 1)})) {
                while (cursor.moveToNext()) ids.add(cursor.getString(0));
            }
            boolean more = ids.size() > limit;
            if (more) ids.remove(ids.size() - 1);
            return new PhotoIdPage(ids, ids.isEmpty() ? start : ids.get(ids.size() - 1), more);
        }, callback);
    }

    /**
     * Returns true only when confirmPhoto changed the cloud state; every rejected case returns
     * false rather than throwing.
     */
    public void markPhotoSnapshotSynced(String photoId, int revision, String resultJson,
                                        Callback<Boolean> callback) {
        String result = resultJson == null ? "" : resultJson;
        submitTransaction(database -> {
            requireId(photoId);
            if (revision < 1 || result.length() > 100000)
                throw new IllegalArgumentException("照片同步版本异常");
            String digest = PhotoHistorySnapshot.digest(new JSONObject(result));
            StoredPhoto current = storedPhoto(database, photoId);
            // A revision newer than the local one, or an unknown photo, cannot be confirmed.
            if (current == null || revision > current.revision) return false;
            // The current revision must match the local result digest; an older one must match a
            // digest kept for that revision in the versions or enrichments tables.
            if (revision == current.revision) {
                if (!digest.equals(current.resultDigest)) return false;
            } else {
                boolean known = false;
                for (String table : new String[]{"photo_translation_versions",
                        "photo_snapshot_enrichments"}) {
                    try (Cursor cursor = database.query(table, new String[]{"result_json"},
                            "photo_id=? AND revision=?",
                            new String[]{photoId, Integer.toString(revision)}, null, null, null)) {
                        while (cursor.moveToNext()) {
                            if (digest.equals(PhotoHistorySnapshot.digest(
                                    new JSONObject(cursor.getString(0))))) known = true;
                        }
                    }
                }
                if (!known) return false;
            }
            // A sync confirmation always records the state as non-legacy.
            return confirmPhoto(database, photoId, revision, digest, false);
        }, callback);
    }

    /**
     * Reports whether a remote snapshot should be downloaded; identity mismatches throw, and the
     * answer depends on the value returned by photoRestoreDecision.
     */
    public void needsPhotoRestore(JSONObject photo, Callback<Boolean> callback) {
        String json = photo == null ? "" : photo.toString();
        submit(database -> {
            PhotoHistorySnapshot remote = new PhotoHistorySnapshot(new JSONObject(json));
            StoredPhoto current = storedPhoto(database, remote.photoId);
            // A photo missing locally always needs a restore.
            if (current == null) return true;
            validatePhotoIdentity(current, remote);
            int decision = photoRestoreDecision(database, current, remote);
            // A decision of 3 means no restore; any value other than 2 or 3 means a restore.
            if (decision == 3) return false;
            if (decision != 2) return true;
            // For decision 2, a restore is still needed if the confirmed state lags the local row,
            // if a legacy confirmation would be replaced by a non-legacy remote, or if the local
            // JPEG cannot be read.
            PhotoCloudState cloud = photoCloudState(database, remote.photoId);
            if (cloud.revision != current.revision || !cloud.digest.equals(current.resultDigest)
                    || cloud.legacy && !remote.legacy) return true;
            try {
                photoFiles.read(current.jpegName);
                return false;
            } catch (Exception ignored) {
                return true;
            }
        }, callback);
    }

    /**
     * Merges visibility, checks the image hash and size, always saves the JPEG, then only confirms
     * (decision 2) or writes the remote result (other decisions except 3).
     */
    public void restorePhotoSnapshot(JSONObject photoResult, byte[] remoteJpeg,
                                     Callback<PhotoRestoreResult> callback) {
        String resultJson = photoResult == null ? "" : photoResult.toString();
        byte[] jpeg = remoteJpeg == null ? null : remoteJpeg.clone();
        submitTransaction(database -> {
            JSONObject value = new JSONObject(resultJson);
            PhotoHistorySnapshot remote = new PhotoHistorySnapshot(value);
            JSONArray visibility = value.optJSONArray("visibility");
            // Visibility rows are merged before the decision, so they apply even when the local
            // version is kept.
            boolean changed = visibility != null && mergeVisibilityRows(database, visibility.toString());
            StoredPhoto current = storedPhoto(database, remote.photoId);
            if (current != null) validatePhotoIdentity(current, remote);
            int decision = current == null ? 1 : photoRestoreDecision(database, current, remote);
            // Decision 3 returns before the image is checked, so a null or corrupt JPEG is
            // accepted in this case.
            if (decision == 3) return new PhotoRestoreResult(changed, false, true);
            // The downloaded bytes must hash to the snapshot's imageSha256 before anything is
            // written.
            if (jpeg == null || !remote.imageSha256.equals(PhotoHistorySnapshot.sha256(jpeg)))
                throw new IllegalArgumentException("云端照片校验失败，未替换本机结果");
            int[] actualSize = PhotoHistoryFiles.dimensions(jpeg);
            // A remote width or height of 0 falls back to the size read from the JPEG itself.
            int width = remote.width == 0 ? actualSize[0] : remote.width;
            int height = remote.height == 0 ? actualSize[1] : remote.height;
            if (current != null && (current.width != width || current.height != height))
                throw new IllegalArgumentException("照片尺寸与已保存版本不一致");
            // The image counts as changed only when a local row exists but its file cannot be
            // read; the save below then restores that file.
            boolean imageChanged = current != null;
            if (current != null) {
                try {
                    photoFiles.read(current.jpegName);
                    imageChanged = false;
                } catch (Exception ignored) {
                }
            }
            // The file is written for every decision except 3, including when only the
            // confirmation changes.
            File saved = photoFiles.save(remote.photoId, jpeg, width, height);
            changed |= imageChanged;
            // For decision 2 the local result stays, and changed is true only if visibility, the
            // image file or the cloud state moved.
            if (decision == 2) {
                changed |= confirmPhoto(database, remote.photoId, remote.revision,
                        remote.resultDigest, remote.legacy);
                return new PhotoRestoreResult(changed, false, false);
            }
            // The flags passed are whether a local row exists and whether the decision was 4.
            writeRestoredPhoto(database, remote, saved, width, height,
                    current != null, decision == 4);
            confirmPhoto(database, remote.photoId, remote.revision, remote.resultDigest, remote.legacy);
            return new PhotoRestoreResult(true, true, false);
        }, callback);
    }

    /**
     * Reads the confirmed cloud state, falling back to the defaults of PhotoCloudState when no row
     * exists.
     */
    private PhotoCloudState photoCloudState(SQLiteDatabase database, String photoId) {
        PhotoCloudState state = new PhotoCloudState();
        try (Cursor cursor = database.query("photo_cloud_state", null,
                "photo_id=?", new String[]{photoId}, null, null, null)) {
            if (cursor.moveToFirst()) {
                state.revision = (int) number(cursor, "confirmed_revision");
                state.digest = text(cursor, "confirmed_result_digest");
                state.legacy = number(cursor, "confirmed_legacy") != 0;
            }
        }
        return state;
    }

    /**
     * Moves the confirmed state forward only, returning whether a row was written.
     */
    private boolean confirmPhoto(SQLiteDatabase database, String photoId, int revision,
                                 String digest, boolean legacy) {
        PhotoCloudState current = photoCloudState(database, photoId);
        // An older revision never overwrites a newer confirmation.
        if (current.revision > revision) return false;
        // An equal revision and digest is a no-op, unless the stored state is legacy and the new
        // one is not: (3, d, legacy) confirmed with (3, d, non-legacy) rewrites the row with
        // legacy 0.
        if (current.revision == revision && current.digest.equals(digest)
                && (!current.legacy || legacy)) return false;
        ContentValues value = new ContentValues();
        value.put("photo_id", photoId);
        value.put("confirmed_revision", revision);
        value.put("confirmed_result_digest", digest);
        value.put("confirmed_legacy", legacy ? 1 : 0);
        database.insertWithOnConflict("photo_cloud_state", null, value,
                SQLiteDatabase.CONFLICT_REPLACE);
        return true;
    }

    /**
     * Returns null when the photo has no row; otherwise it also parses result_json, so a malformed
     * stored result throws.
     */
    private StoredPhoto storedPhoto(SQLiteDatabase database, String photoId) throws Exception {
        try (Cursor cursor = database.query("photo_translations", null,
                "photo_id=?", new String[]{photoId}, null, null, null)) {
            if (!cursor.moveToFirst()) return null;
            StoredPhoto photo = new StoredPhoto();
            photo.id = photoId;
            photo.jpegName = text(cursor, "jpeg_name");
            photo.imageSha = text(cursor, "image_sha256");
            photo.resultJson = text(cursor, "result_json");
            photo.resultDigest = PhotoHistorySnapshot.digest(new JSONObject(photo.resultJson));
            photo.revision = (int) number(cursor, "revision");
            photo.width = (int) number(cursor, "width");
            photo.height = (int) number(cursor, "height");
            photo.at = number(cursor, "at");
            // A missing hash is computed from the file and stored; if the file cannot be read the
            // error is swallowed and imageSha stays empty.
            if (photo.imageSha.isEmpty()) {
                try {
                    photo.imageSha = photoImageSha(database, photoId, photo.jpegName, "");
                } catch (Exception ignored) {
                }
            }
            return photo;
        }
    }

    /**
     * Returns the stored hash when present; otherwise hashes the file, writes the hash back to the
     * row and returns it.
     */
    private String photoImageSha(SQLiteDatabase database, String photoId, String jpegName,
                                 String saved) throws Exception {
        if (!saved.isEmpty()) return saved;
        String sha = PhotoHistorySnapshot.sha256(photoFiles.readBytes(jpegName));
        ContentValues value = new ContentValues();
        value.put("image_sha256", sha);
        database.update("photo_translations", value, "photo_id=?", new String[]{photoId});
        return sha;
    }

    /**
     * The capture time must always match, the image hash is compared only when the local one is
     * known, and the size only when the remote width is positive.
     */
    private void validatePhotoIdentity(StoredPhoto current, PhotoHistorySnapshot remote) {
        if (current.at != remote.at || !current.imageSha.isEmpty()
                && !current.imageSha.equals(remote.imageSha256)
                || remote.width > 0 && (current.width != remote.width || current.height != remote.height))
            throw new IllegalArgumentException("云端照片归属与已保存版本不一致");
    }

    /**
     * Passes local, confirmed and remote revisions and digests to PhotoRestorePolicy.decide,
     * together with whether both sides share a revision and have the same texts.
     */
    private int photoRestoreDecision(SQLiteDatabase database, StoredPhoto current,
                                     PhotoHistorySnapshot remote) throws Exception {
        PhotoCloudState cloud = photoCloudState(database, current.id);
        return PhotoRestorePolicy.decide(current.revision, current.resultDigest, cloud.revision,
                cloud.digest, cloud.legacy, remote.revision, remote.resultDigest, remote.legacy,
                current.revision == remote.revision && PhotoHistorySnapshot.sameTexts(
                        new JSONObject(current.resultJson), remote.result));
    }
}
