/*
 * Validates a page of cloud conversation history received as JSON before it is used. validatePage
 * checks the page version and cursors, then builds a Row for every item through rows, and passes
 * each visibility entry to HistoryVisibilitySync.valid. Row reads one item and throws
 * IllegalArgumentException when its identity, language pair, timestamps, text limits or completion
 * state break the rules. Version 2 pages are checked in compatibility mode and version 1 pages are
 * not. The rows built here are discarded, so a caller learns only whether the page passed or which
 * exception it threw.
 */
package com.shop.fasttranslate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class ConversationHistoryProtocol {
    static final int PAGE_BYTES = 1048576;

    /**
     * One parsed conversation item; construction fails rather than producing a row that breaks any
     * of the checks below.
     */
    static final class Row {
        final boolean legacy;
        final String session;
        final String id;
        final String source;
        final String canonicalId;
        final String history;
        final String original;
        final String translation;
        final String participant;
        final String title;
        final long revision;
        final long at;
        final long updatedAt;
        final long startedAt;
        final boolean complete;

        Row(JSONObject item) throws Exception { this(item, true); }

        /**
         * With compatibility on, a non-legacy item may have a blank translation only if it carries
         * an explicit "complete" key, and that flag must then be false.
         */
        Row(JSONObject item, boolean compatibility) throws Exception {
            legacy = item.optBoolean("legacy");
            session = item.isNull("sessionId") ? "" : item.getString("sessionId");
            id = item.getString("id");
            source = legacy ? item.optString("sourceLanguage", "")
                    : item.getString("sourceLanguage");
            canonicalId = item.optString("canonicalId", "");
            // Legacy rows are keyed by canonical id and session rows by session id; for legacy
            // rows the item's historyId must equal this key.
            history = legacy ? "cloud:" + canonicalId : "session:" + session;
            original = item.getString("original");
            translation = item.getString("translation");
            participant = item.optString("participant", "");
            title = item.optString("title", "");
            revision = item.getLong("revision");
            at = item.getLong("at");
            updatedAt = item.getLong("updatedAt");
            startedAt = item.getLong("sessionStartedAt");
            // Without a "complete" key, a row counts as complete exactly when its translation has
            // non-blank text.
            complete = item.has("complete") ? item.getBoolean("complete") : !translation.trim().isEmpty();
            // Session ids must be a session name, a colon and a positive number with no leading
            // zero, so session "abc" accepts "abc:42" but rejects "abc:042" and "abc:0". Legacy
            // rows need an empty session, a "c_" id of 64 lowercase hex digits and mediaAvailable
            // explicitly false.
            boolean identity = legacy
                    ? session.isEmpty() && canonicalId.matches("c_[a-f0-9]{64}")
                    && history.equals(item.getString("historyId"))
                    && !item.optBoolean("mediaAvailable", true)
                    : session.matches("[A-Za-z0-9_-]{1,128}") && id.startsWith(session + ":")
                    && id.substring(session.length() + 1).matches("[1-9][0-9]{0,18}");
            // The language pair is only read once the identity checks have passed.
            boolean direction = identity && id.matches("[A-Za-z0-9._:-]{1,160}")
                    && (legacy ? validText(source, 40)
                    && validText(item.optString("targetLanguage", ""), 40)
                    : (("zh".equals(source) || "ru".equals(source))
                    && ("zh".equals(source) ? "ru" : "zh")
                    .equals(item.getString("targetLanguage"))));
            // Legacy rows need only one of original or translation to be non-blank. Session rows
            // need a non-blank original and a completion flag that agrees with the translation.
            // The session start may not be later than the item time.
            if (!identity || !id.matches("[A-Za-z0-9._:-]{1,160}") || !direction
                    || revision < 1L || revision > Integer.MAX_VALUE || at < 1L
                    || updatedAt < 1L || startedAt < 1L || startedAt > at
                    || !validText(original, 32768) || !validText(translation, 32768)
                    || (legacy ? original.trim().isEmpty() && translation.trim().isEmpty()
                    : original.trim().isEmpty()
                    || (translation.trim().isEmpty()
                    && (!compatibility || !item.has("complete")))
                    || complete != !translation.trim().isEmpty())
                    || !validText(participant, 80) || !validText(title, 200)) {
                throw new IllegalArgumentException("云端对话格式异常");
            }
            if (!legacy && Long.parseLong(id.substring(session.length() + 1)) < 1L) {
                throw new IllegalArgumentException("云端对话编号异常");
            }
        }
    }

    // Either the initial cursor "0" or "1:<offset>:<token>".
    static boolean cursor(String cursor) {
        // The offset allows at most 16 digits and the token may be empty, so "1:0:" passes while
        // "1:05:x" fails.
        return cursor != null && (cursor.equals("0")
                || cursor.matches("1:(?:0|[1-9][0-9]{0,15}):[A-Za-z0-9_-]{0,240}"));
    }

    /**
     * Length is counted in code points, so a surrogate pair counts once; C0 controls other than
     * tab, LF and CR are rejected, as is DEL.
     */
    static boolean validText(String value, int point_limit) {
        return value != null
                && value.codePointCount(0, value.length()) <= point_limit
                && !value.matches("(?s).*[\\x00-\\x08\\x0b\\x0c\\x0e-\\x1f\\x7f].*");
    }

    static List<Row> rows(JSONArray array) throws Exception {
        return rows(array, true);
    }

    static List<Row> rows(JSONArray array, boolean compatibility) throws Exception {
        // An empty array is accepted and yields an empty list.
        if (array == null || array.length() > 100) {
            throw new IllegalArgumentException("云端对话数量异常");
        }
        ArrayList<Row> result = new ArrayList<>();
        HashSet<String> ids = new HashSet<>();
        for (int i = 0; i < array.length(); i++) {
            Row row = new Row(array.getJSONObject(i), compatibility);
            // Set.add returns false for an id already seen, so the first duplicate aborts the
            // whole page.
            if (!ids.add(row.id)) throw new IllegalArgumentException("云端对话编号重复");
            result.add(row);
        }
        return result;
    }

    static void validatePage(JSONObject content, String requested) throws Exception {
        int protocol = content.getInt("version");
        if ((protocol != 1 && protocol != 2) || !cursor(content.getString("cursor"))) {
            throw new IllegalArgumentException("云端对话分页异常");
        }
        // A null nextCursor is treated the same as an empty one, which means there are no more
        // pages.
        String next = content.isNull("nextCursor") ? "" : content.getString("nextCursor");
        if (!next.isEmpty() && (!next.equals(content.getString("cursor"))
                || next.equals(requested) || !cursor(next))) {
            throw new IllegalArgumentException("云端对话分页未推进");
        }
        // Called only for its exceptions; compatibility mode applies only when the version is 2.
        rows(content.getJSONArray("items"), protocol == 2);
        JSONArray filters = content.getJSONArray("visibility");
        // A page missing the "visibility" array fails in getJSONArray, and more than 2000 entries
        // are rejected before any entry is checked.
        if (filters.length() > 2000) throw new IllegalArgumentException("云端删除标记过多");
        for (int i = 0; i < filters.length(); i++) {
            if (!HistoryVisibilitySync.valid(filters.getJSONObject(i))) {
                throw new IllegalArgumentException("云端删除标记异常");
            }
        }
    }
}
