/*
 * Keeps local SQLite state for conversation groups and prepares it for cloud sync. Each group has
 * a conversation_groups row, a "group:"-prefixed records row, entry membership rows and optional
 * hide markers. create installs triggers so that edits to member entries mark the group dirty and
 * bump record revisions. The pending methods page out what still needs upload, and
 * acknowledgeGroup and importGroup store cloud replies under "group-cloud:" and "group-ack:"
 * settings keys. Changes are detected by SHA-256 digests: fingerprint covers member entries, and
 * hash covers the group payload.
 */
package com.shop.fasttranslate;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Only static helpers with no fields, so all state lives in the database passed by the caller;
 * nothing here opens a transaction.
 */
final class ConversationGroupState {

	/**
	 * The triggers attach to the entries table, so that table must exist before this runs.
	 */
	static void create(SQLiteDatabase database) {
		database.execSQL("CREATE TABLE conversation_groups("
			+ "group_id TEXT PRIMARY KEY,"
			+ "mode TEXT NOT NULL,"
			+ "last_activity_at INTEGER NOT NULL,"
			+ "cloud_sequence INTEGER NOT NULL DEFAULT 0,"
			+ "cloud_hash TEXT NOT NULL DEFAULT '',"
			+ "hide_ack INTEGER NOT NULL DEFAULT 0,"
			+ "dirty INTEGER NOT NULL DEFAULT 1)");
		database.execSQL("CREATE TABLE conversation_group_entries("
			+ "entry_id TEXT PRIMARY KEY,"
			+ "group_id TEXT NOT NULL,"
			+ "acked INTEGER NOT NULL DEFAULT 0)");
		database.execSQL("CREATE INDEX conversation_group_members"
			+ " ON conversation_group_entries(group_id,entry_id)");
		// Makes membership permanent: once an entry has a group, changing either column aborts.
		// bind relies on this to treat any existing row as the entry's sole owner.
		database.execSQL("CREATE TRIGGER conversation_group_member_fixed"
			+ " BEFORE UPDATE OF entry_id,group_id ON conversation_group_entries BEGIN"
			+ " SELECT RAISE(ABORT,'Immutable conversation group owner'); END");
		// A membership row can exist before its entry row. When that entry arrives, the group is
		// marked dirty, its record revision rises, and any analysis records tied to the group's
		// session reset to pending with an empty summary.
		database.execSQL("CREATE TRIGGER conversation_group_source_insert"
			+ " AFTER INSERT ON entries BEGIN"
			+ " UPDATE conversation_groups SET dirty=1"
			+ " WHERE group_id IN(SELECT group_id FROM conversation_group_entries WHERE entry_id=NEW.id);"
			+ "UPDATE records SET source_revision=source_revision+1"
			+ " WHERE id IN(SELECT 'group:'||group_id FROM conversation_group_entries WHERE entry_id=NEW.id);"
			+ "UPDATE records SET source_revision=source_revision+1,summary_json='',status='pending'"
			+ " WHERE kind='analysis' AND source_id IN(SELECT a.meeting_id FROM session_analyses a"
			+ " JOIN conversation_group_entries g ON a.session_id='group:'||g.group_id"
			+ " WHERE g.entry_id=NEW.id); END");
		// Same effects as the insert trigger, but the WHEN clause limits it to updates that
		// actually change one of the listed columns.
		database.execSQL("CREATE TRIGGER conversation_group_source_update"
			+ " AFTER UPDATE OF original,language,participant,translation,complete ON entries"
			+ " WHEN NEW.original<>OLD.original OR NEW.language<>OLD.language OR NEW.participant<>OLD.participant"
			+ " OR NEW.translation<>OLD.translation OR NEW.complete<>OLD.complete BEGIN"
			+ " UPDATE conversation_groups SET dirty=1"
			+ " WHERE group_id IN(SELECT group_id FROM conversation_group_entries WHERE entry_id=NEW.id);"
			+ "UPDATE records SET source_revision=source_revision+1"
			+ " WHERE id IN(SELECT 'group:'||group_id FROM conversation_group_entries WHERE entry_id=NEW.id);"
			+ "UPDATE records SET source_revision=source_revision+1,summary_json='',status='pending'"
			+ " WHERE kind='analysis' AND source_id IN(SELECT a.meeting_id FROM session_analyses a"
			+ " JOIN conversation_group_entries g ON a.session_id='group:'||g.group_id"
			+ " WHERE g.entry_id=NEW.id); END");
	}

	/**
	 * Idempotent. CONFLICT_IGNORE keeps an existing group's mode and start time, and ended_at 0
	 * marks an unfinished record. A new group starts with dirty=1 from the column default, so it
	 * is pending upload.
	 */
	static void prepare(
		SQLiteDatabase database,
		String groupId,
		String mode,
		long startedAt
	) {
		validId(groupId);
		if ((!"realtime".equals(mode) && !"manual".equals(mode)) || startedAt <= 0L) {
			throw new IllegalArgumentException("Conversation group input");
		}
		ContentValues group = new ContentValues();
		group.put("group_id", groupId);
		group.put("mode", mode);
		group.put("last_activity_at", startedAt);
		database.insertWithOnConflict(
			"conversation_groups", null, group, SQLiteDatabase.CONFLICT_IGNORE
		);
		ContentValues record = new ContentValues();
		record.put("id", "group:" + groupId);
		record.put("kind", "group");
		record.put("source_id", groupId);
		record.put("title", "对话记录");
		record.put("started_at", startedAt);
		record.put("ended_at", 0);
		database.insertWithOnConflict(
			"records", null, record, SQLiteDatabase.CONFLICT_IGNORE
		);
	}

	/**
	 * Does nothing when the group record is absent. The end time is clamped to at least
	 * started_at, and SQL MAX keeps it from moving backwards. Example: started 1000, endedAt 900
	 * gives 1000; a stored 1500 stays 1500.
	 */
	static void finish(SQLiteDatabase database, String groupId, long endedAt) {
		validId(groupId);
		try (Cursor cursor = database.rawQuery(
			"SELECT started_at FROM records WHERE id=? AND kind='group'",
			new String[] { "group:" + groupId }
		)) {
			if (!cursor.moveToFirst()) {
				return;
			}
			long end = Math.max(cursor.getLong(0), endedAt);
			database.execSQL(
				"UPDATE records SET ended_at=MAX(ended_at,?) WHERE id=?",
				new Object[] { end, "group:" + groupId }
			);
			database.execSQL(
				"UPDATE conversation_groups SET dirty=1,last_activity_at=MAX(last_activity_at,?) WHERE group_id=?",
				new Object[] { end, groupId }
			);
		}
	}

	/**
	 * Returns true only when a new membership row is inserted. The entry id allows ':' and up to
	 * 160 characters, unlike group ids. An entry already owned by another group throws.
	 */
	static boolean bind(SQLiteDatabase database, String groupId, String entryId, boolean acked) {
		validId(groupId);
		if (entryId == null || !entryId.matches("[A-Za-z0-9._:-]{1,160}")) {
			throw new IllegalArgumentException("Conversation group member");
		}
		try (Cursor cursor = database.query(
			"conversation_group_entries",
			new String[] { "group_id", "acked" },
			"entry_id=?",
			new String[] { entryId },
			null,
			null,
			null
		)) {
			if (cursor.moveToFirst()) {
				if (!groupId.equals(cursor.getString(0))) {
					throw new IllegalArgumentException("Conversation entry owner conflict");
				}
				// acked only moves from 0 to 1 and is never cleared here.
				if (acked && cursor.getInt(1) == 0) {
					database.execSQL(
						"UPDATE conversation_group_entries SET acked=1 WHERE entry_id=?",
						new Object[] { entryId }
					);
				}
				// Re-applying the hide is harmless because hideEntry ignores rows that already
				// exist.
				hideLateMember(database, groupId, entryId);
				return false;
			}
		}
		ContentValues values = new ContentValues();
		values.put("entry_id", entryId);
		values.put("group_id", groupId);
		values.put("acked", acked ? 1 : 0);
		database.insertOrThrow("conversation_group_entries", null, values);
		hideLateMember(database, groupId, entryId);
		// The entries triggers do not fire for a membership insert, so the revision bump and dirty
		// flag are set by hand here.
		database.execSQL(
			"UPDATE records SET source_revision=source_revision+1 WHERE id=?",
			new Object[] { "group:" + groupId }
		);
		database.execSQL(
			"UPDATE conversation_groups SET dirty=1 WHERE group_id=?",
			new Object[] { groupId }
		);
		return true;
	}

	/**
	 * If the group is already hidden, an entry that joins later gets the group's hidden_at, so it
	 * does not reappear in history.
	 */
	private static void hideLateMember(
		SQLiteDatabase database,
		String groupId,
		String entryId
	) {
		try (Cursor cursor = database.query(
			"history_visibility",
			new String[] { "hidden_at" },
			"history_id=?",
			new String[] { "group:" + groupId },
			null,
			null,
			null
		)) {
			if (cursor.moveToFirst()) {
				hideEntry(database, entryId, cursor.getLong(0));
			}
		}
	}

	/**
	 * Returns true when the group had no earlier hide marker. The hide time only moves forward:
	 * stored 500 and new 300 keeps 500. With acked set, hide_ack catches up and pendingHides stops
	 * listing the group; importGroup passes true because the cloud already has the hide.
	 */
	static boolean hide(SQLiteDatabase database, String groupId, long hiddenAt, boolean acked) {
		validId(groupId);
		boolean inserted;
		ContentValues value = new ContentValues();
		value.put("history_id", "group:" + groupId);
		value.put("hidden_at", hiddenAt);
		try (Cursor cursor = database.query(
			"history_visibility",
			new String[] { "hidden_at" },
			"history_id=?",
			new String[] { "group:" + groupId },
			null,
			null,
			null
		)) {
			// The hidden_at put above is overwritten below with the possibly larger merged value.
			inserted = !cursor.moveToFirst();
			if (!inserted) {
				hiddenAt = Math.max(hiddenAt, cursor.getLong(0));
			}
		}
		value.put("hidden_at", hiddenAt);
		database.insertWithOnConflict(
			"history_visibility", null, value, SQLiteDatabase.CONFLICT_REPLACE
		);
		// Every current member gets the group's hide time; later members are covered by
		// hideLateMember.
		try (Cursor cursor = database.query(
			"conversation_group_entries",
			new String[] { "entry_id" },
			"group_id=?",
			new String[] { groupId },
			null,
			null,
			null
		)) {
			while (cursor.moveToNext()) {
				hideEntry(database, cursor.getString(0), hiddenAt);
			}
		}
		if (acked) {
			database.execSQL(
				"UPDATE conversation_groups SET hide_ack=MAX(hide_ack,?) WHERE group_id=?",
				new Object[] { hiddenAt, groupId }
			);
		}
		return inserted;
	}

	/**
	 * CONFLICT_IGNORE keeps the first hide time recorded for an entry.
	 */
	private static void hideEntry(SQLiteDatabase database, String entryId, long hiddenAt) {
		ContentValues value = new ContentValues();
		value.put("entry_id", entryId);
		value.put("hidden_at", hiddenAt);
		database.insertWithOnConflict(
			"entry_visibility", null, value, SQLiteDatabase.CONFLICT_IGNORE
		);
	}

	/**
	 * Returns a fragment with one placeholder, to be paired with value(). Example: "group:abc"
	 * selects members and binds "abc"; any other identifier, including null, matches session_id
	 * and binds the identifier as is.
	 */
	static String where(String identifier) {
		return identifier != null && identifier.startsWith("group:")
			? "id IN(SELECT entry_id FROM conversation_group_entries WHERE group_id=?)"
			: "session_id=?";
	}

	static String value(String identifier) {
		return identifier != null && identifier.startsWith("group:")
			? identifier.substring("group:".length())
			: identifier;
	}

	/**
	 * The fragment expects the outer query to alias entries as e.
	 */
	static String ungrouped() {
		return "NOT EXISTS(SELECT 1 FROM conversation_group_entries g WHERE g.entry_id=e.id)";
	}

	/**
	 * An empty cursor yields the first page, since every valid group id sorts after "".
	 */
	static JSONArray pendingGroups(SQLiteDatabase database) throws Exception {
		return pendingGroups(database, "").getJSONArray("items");
	}

	/**
	 * Keyset paging: it fetches 21 rows, serves 20, and sets hasMore when the 21st exists.
	 * nextAfter is the last group id read, including skipped or blocked ones, so the next call
	 * resumes after it. Only dirty groups with a row in visible_records are considered.
	 */
	static JSONObject pendingGroups(SQLiteDatabase database, String after) throws Exception {
		JSONArray items = new JSONArray();
		JSONArray blocked = new JSONArray();
		boolean more = false;
		String next = after;
		try (Cursor cursor = database.rawQuery(
			"SELECT g.group_id,r.status FROM conversation_groups g"
				+ " JOIN visible_records r ON r.id='group:'||g.group_id"
				+ " WHERE g.dirty=1 AND g.group_id>? ORDER BY g.group_id LIMIT 21",
			new String[] { after }
		)) {
			int count = 0;
			while (cursor.moveToNext()) {
				// count reaches 20 before the 21st row is handled, so that row only signals more.
				if (count++ >= 20) {
					more = true;
					break;
				}
				String groupId = cursor.getString(0);
				next = groupId;
				try {
					JSONObject payload = payload(database, groupId);
					if (payload == null) {
						continue;
					}
					String remote = setting(database, "group-cloud:" + groupId);
					JSONObject ack = remote.isEmpty() ? null : new JSONObject(remote);
					// A restored group whose local members do not yet match the cloud fingerprint
					// is held back, so a partial restore is not uploaded.
					if (ack != null
						&& "restored".equals(cursor.getString(1))
						&& !restoredComplete(database, groupId, ack)) {
						blocked.put(new JSONObject()
							.put("groupId", groupId)
							.put("code", "GROUP_SOURCE_RESTORE_PENDING"));
					} else if (ack != null && titleConflict(payload, ack)) {
						blocked.put(new JSONObject()
							.put("groupId", groupId)
							.put("code", "GROUP_TITLE_CONFLICT"));
					} else if (!payload.getString("contentHash").equals(
						setting(database, "group-ack:" + groupId)
					)) {
						items.put(payload);
					} else {
						database.execSQL(
							"UPDATE conversation_groups SET dirty=0 WHERE group_id=?",
							new Object[] { groupId }
						);
					}
				} catch (Exception ignored) {
					blocked.put(new JSONObject()
						.put("groupId", groupId)
						.put("code", "GROUP_LOCAL_METADATA_INVALID"));
				}
			}
		}
		return page(items, blocked, next, more);
	}

	/**
	 * Returns null when the group or its visible record is missing. baseSequence is the last cloud
	 * sequence; hash reads a fixed field list without it, so contentHash ignores the sequence.
	 */
	static JSONObject payload(SQLiteDatabase database, String groupId) throws Exception {
		try (Cursor cursor = database.rawQuery(
			"SELECT g.mode,r.started_at,r.ended_at,g.last_activity_at,g.cloud_sequence,"
				+ "COALESCE(t.zh,''),COALESCE(t.ru,'') FROM conversation_groups g"
				+ " JOIN visible_records r ON r.id='group:'||g.group_id"
				+ " LEFT JOIN conversation_titles t ON t.record_id=r.id"
				+ " WHERE g.group_id=?",
			new String[] { groupId }
		)) {
			if (!cursor.moveToFirst()) {
				return null;
			}
			JSONObject payload = new JSONObject()
				.put("groupId", groupId)
				.put("baseSequence", cursor.getLong(4))
				.put("mode", cursor.getString(0))
				.put("startedAt", cursor.getLong(1))
				.put("endedAt", cursor.getLong(2))
				.put("lastActivityAt", cursor.getLong(3))
				.put("titleZh", cursor.getString(5))
				.put("titleRu", cursor.getString(6))
				.put("sourceFingerprint", fingerprint(database, groupId));
			payload.put("contentHash", hash(payload));
			return payload;
		}
	}

	static JSONArray pendingMembers(SQLiteDatabase database) throws Exception {
		return pendingMembers(database, "").getJSONArray("items");
	}

	/**
	 * Lists unacknowledged members, but only in groups the cloud has confirmed (cloud_sequence
	 * above 0) and whose entry row exists. Pages hold 100 and are keyed by entry_id, with the same
	 * 101-row look-ahead.
	 */
	static JSONObject pendingMembers(SQLiteDatabase database, String after) throws Exception {
		JSONArray items = new JSONArray();
		JSONArray blocked = new JSONArray();
		boolean more = false;
		String next = after;
		try (Cursor cursor = database.rawQuery(
			"SELECT g.group_id,g.entry_id FROM conversation_group_entries g"
				+ " JOIN entries e ON e.id=g.entry_id JOIN conversation_groups p ON p.group_id=g.group_id"
				+ " WHERE g.acked=0 AND p.cloud_sequence>0 AND g.entry_id>? ORDER BY g.entry_id LIMIT 101",
			new String[] { after }
		)) {
			int count = 0;
			while (cursor.moveToNext()) {
				if (count++ >= 100) {
					more = true;
					break;
				}
				String entryId = cursor.getString(1);
				next = entryId;
				String groupId = cursor.getString(0);
				try {
					// A missing upload setting becomes an empty object, so its ackFingerprint is
					// empty and the member is reported as pending.
					String stored = setting(database, "conversation-upload:" + entryId);
					JSONObject upload = stored.isEmpty() ? new JSONObject() : new JSONObject(stored);
					if (upload.optString("ackFingerprint").isEmpty()) {
						blocked.put(new JSONObject()
							.put("groupId", groupId)
							.put("entryId", entryId)
							.put("code", "GROUP_ENTRY_UPLOAD_PENDING"));
						continue;
					}
				} catch (Exception ignored) {
					blocked.put(new JSONObject()
						.put("groupId", groupId)
						.put("entryId", entryId)
						.put("code", "GROUP_LOCAL_ACK_INVALID"));
					continue;
				}
				items.put(new JSONObject()
					.put("groupId", groupId)
					.put("entryId", entryId));
			}
		}
		return page(items, blocked, next, more);
	}

	static JSONArray pendingHides(SQLiteDatabase database) throws Exception {
		return pendingHides(database, "").getJSONArray("items");
	}

	/**
	 * Lists hides newer than the last acknowledged one (hide_ack below hidden_at). This listing
	 * has no blocked cases, so that array is always empty.
	 */
	static JSONObject pendingHides(SQLiteDatabase database, String after) throws Exception {
		JSONArray result = new JSONArray();
		boolean more = false;
		String next = after;
		try (Cursor cursor = database.rawQuery(
			"SELECT g.group_id,h.hidden_at FROM conversation_groups g"
				+ " JOIN history_visibility h ON h.history_id='group:'||g.group_id"
				+ " WHERE g.hide_ack<h.hidden_at AND g.group_id>? ORDER BY g.group_id LIMIT 21",
			new String[] { after }
		)) {
			int count = 0;
			while (cursor.moveToNext()) {
				if (count++ >= 20) {
					more = true;
					break;
				}
				next = cursor.getString(0);
				result.put(new JSONObject()
					.put("groupId", next)
					.put("hiddenAt", cursor.getLong(1)));
			}
		}
		return page(result, new JSONArray(), next, more);
	}

	/**
	 * The shared result shape for every paged listing.
	 */
	private static JSONObject page(
		JSONArray items,
		JSONArray blocked,
		String next,
		boolean more
	) throws Exception {
		return new JSONObject()
			.put("items", items)
			.put("blocked", blocked)
			.put("nextAfter", next)
			.put("hasMore", more);
	}

	/**
	 * names and sql are matched by index. The last query uses the same condition as pendingHides.
	 */
	static JSONObject syncInventory(SQLiteDatabase database) throws Exception {
		JSONObject value = new JSONObject();
		String[] names = new String[] {
			"groups",
			"dirtyGroups",
			"unconfirmedGroups",
			"members",
			"unconfirmedMembers",
			"pendingHides",
		};
		String[] sql = new String[] {
			"SELECT COUNT(*) FROM conversation_groups",
			"SELECT COUNT(*) FROM conversation_groups WHERE dirty=1",
			"SELECT COUNT(*) FROM conversation_groups WHERE cloud_sequence=0",
			"SELECT COUNT(*) FROM conversation_group_entries",
			"SELECT COUNT(*) FROM conversation_group_entries WHERE acked=0",
			"SELECT COUNT(*) FROM conversation_groups g"
				+ " JOIN history_visibility h ON h.history_id='group:'||g.group_id"
				+ " WHERE g.hide_ack<h.hidden_at",
		};
		for (int index = 0; index < names.length; index++) {
			try (Cursor cursor = database.rawQuery(sql[index], null)) {
				if (cursor.moveToFirst()) {
					value.put(names[index], cursor.getLong(0));
				}
			}
		}
		return value;
	}

	/**
	 * Only checks restored group records. Other ids, missing records and any other status return
	 * without error. It throws when there is no cloud ack or the restore does not match it.
	 */
	static void requireCompleteForSummary(SQLiteDatabase database, String sessionId)
		throws Exception {
		if (sessionId == null || !sessionId.startsWith("group:")) {
			return;
		}
		String groupId = sessionId.substring("group:".length());
		try (Cursor cursor = database.query(
			"records",
			new String[] { "status" },
			"id=? AND kind='group'",
			new String[] { sessionId },
			null,
			null,
			null
		)) {
			if (!cursor.moveToFirst() || !"restored".equals(cursor.getString(0))) {
				return;
			}
			String value = setting(database, "group-cloud:" + groupId);
			if (value.isEmpty() || !restoredComplete(database, groupId, new JSONObject(value))) {
				throw new IllegalArgumentException("对话分组仍在恢复，请同步完成后再生成总结");
			}
		}
	}

	/**
	 * True when local members match the cloud's restore state: restoreComplete is not false, the
	 * fingerprint matches, and the visible count matches when one is given.
	 */
	private static boolean restoredComplete(
		SQLiteDatabase database,
		String groupId,
		JSONObject remote
	) throws Exception {
		// The fallback argument is evaluated first, so a missing sourceFingerprint throws even
		// when restoreFingerprint is present.
		String restored = remote.optString(
			"restoreFingerprint",
			remote.getString("sourceFingerprint")
		);
		if (remote.has("restoreComplete") && !remote.optBoolean("restoreComplete")) {
			return false;
		}
		if (!restored.matches("[a-f0-9]{64}")
			|| !fingerprint(database, groupId).equals(restored)) {
			return false;
		}
		// Without a visibleEntryCount, a matching fingerprint is enough.
		if (!remote.has("visibleEntryCount")) {
			return true;
		}
		try (Cursor cursor = database.rawQuery(
			"SELECT COUNT(*) FROM visible_entries e"
				+ " JOIN conversation_group_entries g ON g.entry_id=e.id"
				+ " WHERE g.group_id=?",
			new String[] { groupId }
		)) {
			return cursor.moveToFirst()
				&& cursor.getLong(0) == remote.optLong("visibleEntryCount", -1L);
		}
	}

	/**
	 * The remote reply must pass validate and match the local id and hash. dirty is cleared only
	 * if a freshly built payload still hashes the same, so edits made while the upload was in
	 * flight keep the group pending.
	 */
	static void acknowledgeGroup(
		SQLiteDatabase database,
		JSONObject local,
		JSONObject remote
	) throws Exception {
		validate(remote);
		if (!local.getString("groupId").equals(remote.getString("groupId"))
			|| !local.getString("contentHash").equals(remote.getString("contentHash"))) {
			throw new IllegalArgumentException("Conversation group acknowledgement");
		}
		String groupId = local.getString("groupId");
		database.execSQL(
			"UPDATE conversation_groups SET cloud_sequence=?,cloud_hash=? WHERE group_id=?",
			new Object[] { remote.getLong("sequence"), remote.getString("contentHash"), groupId }
		);
		put(database, "group-cloud:" + groupId, remote.toString());
		put(database, "group-ack:" + groupId, local.getString("contentHash"));
		JSONObject current = payload(database, groupId);
		if (current != null && current.getString("contentHash").equals(local.getString("contentHash"))) {
			database.execSQL("UPDATE conversation_groups SET dirty=0 WHERE group_id=?", new Object[] { groupId });
		}
	}

	/**
	 * Returns false for a stale item whose sequence is below the local cloud_sequence; an equal
	 * sequence is applied again. For an existing group, prepare keeps its stored mode and start.
	 */
	static boolean importGroup(SQLiteDatabase database, JSONObject item) throws Exception {
		validate(item);
		String groupId = item.getString("groupId");
		boolean created;
		try (Cursor cursor = database.query(
			"conversation_groups",
			new String[] { "cloud_sequence" },
			"group_id=?",
			new String[] { groupId },
			null,
			null,
			null
		)) {
			created = !cursor.moveToFirst();
			if (!created && cursor.getLong(0) > item.getLong("sequence")) {
				return false;
			}
		}
		prepare(database, groupId, item.getString("mode"), item.getLong("startedAt"));
		database.execSQL(
			"UPDATE conversation_groups SET cloud_sequence=MAX(cloud_sequence,?),cloud_hash=?,last_activity_at=MAX(last_activity_at,?) WHERE group_id=?",
			new Object[] {
				item.getLong("sequence"),
				item.getString("contentHash"),
				item.getLong("lastActivityAt"),
				groupId,
			}
		);
		// A new group takes the cloud times and is marked restored; an existing one only widens
		// its time range.
		if (created) {
			database.execSQL(
				"UPDATE records SET status='restored',started_at=?,ended_at=? WHERE id=?",
				new Object[]{item.getLong("startedAt"), item.getLong("endedAt"), "group:" + groupId}
			);
		} else {
			database.execSQL(
				"UPDATE records SET started_at=MIN(started_at,?),ended_at=MAX(ended_at,?) WHERE id=?",
				new Object[]{item.getLong("startedAt"), item.getLong("endedAt"), "group:" + groupId}
			);
		}
		put(database, "group-cloud:" + groupId, item.toString());
		put(database, "group-ack:" + groupId, item.getString("contentHash"));
		if (item.optLong("hiddenAt") > 0L) {
			hide(database, groupId, item.getLong("hiddenAt"), true);
		}
		applyTitles(database, groupId, item);
		return true;
	}

	/**
	 * Reapplies the stored cloud state to every group, then sets dirty by comparing the current
	 * payload hash with the stored cloud hash.
	 */
	static void applyKnown(SQLiteDatabase database) throws Exception {
		try (Cursor cursor = database.query(
			"conversation_groups",
			new String[] { "group_id" },
			null,
			null,
			null,
			null,
			null
		)) {
			while (cursor.moveToNext()) {
				String groupId = cursor.getString(0);
				String remote = setting(database, "group-cloud:" + groupId);
				if (remote.isEmpty()) {
					continue;
				}
				JSONObject item = new JSONObject(remote);
				applyTitles(database, groupId, item);
				JSONObject current = payload(database, groupId);
				if (current != null) {
					database.execSQL(
						"UPDATE conversation_groups SET dirty=? WHERE group_id=?",
						new Object[] {
							current.getString("contentHash").equals(item.getString("contentHash")) ? 0 : 1,
							groupId,
						}
					);
				}
			}
		}
	}

	/**
	 * Skips unless the local fingerprint equals the cloud's sourceFingerprint or restoredComplete
	 * holds. Each non-empty local title is kept, and cloud titles fill only empty ones. Nothing is
	 * written when both end up empty.
	 */
	private static void applyTitles(SQLiteDatabase database, String groupId, JSONObject item)
		throws Exception {
		if (!fingerprint(database, groupId).equals(item.getString("sourceFingerprint"))
			&& !restoredComplete(database, groupId, item)) {
			return;
		}
		String zh = "";
		String ru = "";
		try (Cursor cursor = database.query(
			"conversation_titles",
			new String[] { "zh", "ru" },
			"record_id=?",
			new String[] { "group:" + groupId },
			null,
			null,
			null
		)) {
			if (cursor.moveToFirst()) {
				zh = cursor.getString(0);
				ru = cursor.getString(1);
			}
		}
		if (zh.isEmpty()) {
			zh = item.getString("titleZh");
		}
		if (ru.isEmpty()) {
			ru = item.getString("titleRu");
		}
		if (zh.isEmpty() && ru.isEmpty()) {
			return;
		}
		ContentValues value = new ContentValues();
		value.put("record_id", "group:" + groupId);
		value.put("source_revision", 0);
		value.put("zh", zh);
		value.put("ru", ru);
		database.insertWithOnConflict(
			"conversation_titles", null, value, SQLiteDatabase.CONFLICT_REPLACE
		);
	}

	/**
	 * An empty title on either side never conflicts. Example: local titleZh "A" and remote ""
	 * gives false; "A" and "B" gives true.
	 */
	static boolean titleConflict(JSONObject local, JSONObject remote) {
		for (String key : new String[] { "titleZh", "titleRu" }) {
			if (!local.optString(key).isEmpty()
				&& !remote.optString(key).isEmpty()
				&& !local.optString(key).equals(remote.optString(key))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Members are digested in id order after a fixed prefix. A translation counts only once
	 * complete is nonzero, so unfinished translations do not change the fingerprint. Only visible
	 * entries count.
	 */
	static String fingerprint(SQLiteDatabase database, String groupId) throws Exception {
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		digest.update("conversation-source-v1\n".getBytes(StandardCharsets.UTF_8));
		try (Cursor cursor = database.rawQuery(
			"SELECT e.id,e.language,e.original,"
				+ "CASE WHEN e.complete<>0 THEN e.translation ELSE '' END "
				+ "FROM visible_entries e JOIN conversation_group_entries g ON g.entry_id=e.id"
				+ " WHERE g.group_id=? ORDER BY e.id",
			new String[] { groupId }
		)) {
			while (cursor.moveToNext()) {
				field(digest, cursor.getString(0));
				field(digest, cursor.getString(1));
				field(digest, cursor.getString(2));
				field(digest, cursor.getString(3));
			}
		}
		return hex(digest.digest());
	}

	/**
	 * Digests the listed fields in this fixed order; any other field, such as baseSequence,
	 * sequence or hiddenAt, does not affect the result.
	 */
	static String hash(JSONObject item) throws Exception {
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		digest.update("conversation-group-v1\n".getBytes(StandardCharsets.UTF_8));
		for (String name : new String[] {
			"groupId",
			"mode",
			"startedAt",
			"endedAt",
			"lastActivityAt",
			"titleZh",
			"titleRu",
			"sourceFingerprint",
		}) {
			field(digest, item.getString(name));
		}
		return hex(digest.digest());
	}

	/**
	 * The byte-length prefix keeps field boundaries unambiguous: "ab","c" digests "2:ab1:c", while
	 * "a","bc" digests "1:a2:bc".
	 */
	private static void field(MessageDigest digest, String value) {
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		digest.update((bytes.length + ":").getBytes(StandardCharsets.UTF_8));
		digest.update(bytes);
	}

	/**
	 * The &0xff stops negative bytes from sign-extending. A 32-byte SHA-256 gives 64 lowercase
	 * characters, matching the patterns in validate.
	 */
	private static String hex(byte[] bytes) {
		StringBuilder result = new StringBuilder();
		for (byte value : bytes) {
			result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
		}
		return result.toString();
	}

	/**
	 * Recomputes contentHash, so any change to a hashed field fails. Title limits count code
	 * points, so a surrogate pair counts as one.
	 */
	static void validate(JSONObject item) throws Exception {
		validId(item.getString("groupId"));
		String mode = item.getString("mode");
		String zh = item.getString("titleZh");
		String ru = item.getString("titleRu");
		if ((!"realtime".equals(mode) && !"manual".equals(mode))
			|| item.getLong("startedAt") <= 0L
			|| item.getLong("endedAt") < 0L
			|| item.getLong("lastActivityAt") < item.getLong("startedAt")
			|| item.getLong("sequence") <= 0L
			|| !item.getString("sourceFingerprint").matches("[0-9a-f]{64}")
			|| zh.codePointCount(0, zh.length()) > 160
			|| ru.codePointCount(0, ru.length()) > 160
			|| !hash(item).equals(item.getString("contentHash"))) {
			throw new IllegalArgumentException("Conversation group metadata");
		}
		// Inventory fields are checked only when restoreFingerprint is present. restoreComplete
		// must then be a boolean, memberCount must lie in 0 to 200000, and visibleEntryCount must
		// lie in 0 to memberCount.
		if (item.has("restoreFingerprint")
			&& (!item.getString("restoreFingerprint").matches("[0-9a-f]{64}")
			|| !(item.opt("restoreComplete") instanceof Boolean)
			|| item.optLong("memberCount", -1L) < 0L
			|| item.optLong("memberCount") > 200000L
			|| item.optLong("visibleEntryCount", -1L) < 0L
			|| item.optLong("visibleEntryCount") > item.optLong("memberCount"))) {
			throw new IllegalArgumentException("Conversation group inventory");
		}
	}

	/**
	 * Allows 1 to 100 letters, digits, '.', '_' or '-'. Ids have no colon, so removing the
	 * "group:" prefix gives back the id exactly.
	 */
	static void validId(String groupId) {
		if (groupId == null || !groupId.matches("[A-Za-z0-9._-]{1,100}")) {
			throw new IllegalArgumentException("Conversation group id");
		}
	}

	/**
	 * Returns "" when the key is absent, and callers treat empty as missing.
	 */
	static String setting(SQLiteDatabase database, String key) {
		try (Cursor cursor = database.query(
			"settings",
			new String[] { "value" },
			"key=?",
			new String[] { key },
			null,
			null,
			null
		)) {
			return cursor.moveToFirst() ? cursor.getString(0) : "";
		}
	}

	/**
	 * CONFLICT_REPLACE overwrites the earlier value when key is declared unique.
	 */
	static void put(SQLiteDatabase database, String key, String value) {
		ContentValues data = new ContentValues();
		data.put("key", key);
		data.put("value", value);
		database.insertWithOnConflict(
			"settings", null, data, SQLiteDatabase.CONFLICT_REPLACE
		);
	}
}
