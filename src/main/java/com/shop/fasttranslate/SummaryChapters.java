/*
 * Checks a version-2 summary's chapter list against strict rules and, when the source entries are
 * given, against those entries too. validate checks shape, counts, text limits and ids. It also
 * checks that each chapter's completionStatus agrees with the progress block and with the
 * summary-level completionStatus. validateSource first collects the entry ids and runs validate
 * with them, then requires the chapters to tile the entries in order with matching counts, times
 * and evidence positions. Every failure in the checks this class makes is thrown as an
 * IOException, while summaries that available rejects pass without checks.
 */
package com.shop.fasttranslate;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class SummaryChapters {
    /**
     * Caps both the chapters array length and progress.total, which must equal that length.
     */
    static final int MAX_CHAPTERS = 96;

    private SummaryChapters() {}

    /**
     * Only a version that optInt reads as 2 turns the checks on; a null summary or any other
     * version makes both validators return at once.
     */
    static boolean available(JSONObject value) {
        return value != null && value.optInt("version") == 2;
    }

    /**
     * sourceIds may be null, in which case segment and evidence ids are checked only for format,
     * not for membership in the source.
     */
    static void validate(JSONObject summary, Set<String> sourceIds)
            throws Exception {
        if (!available(summary)) return;
        Object chapterValue = summary.opt("chapters");
        if (!(chapterValue instanceof JSONArray)) {
            throw new IOException("Missing summary chapters");
        }
        JSONArray chapters = (JSONArray) chapterValue;
        if (chapters.length() == 0 || chapters.length() > MAX_CHAPTERS) {
            throw new IOException("Invalid summary chapter count");
        }
        Object progressValue = summary.opt("progress");
        if (!(progressValue instanceof JSONObject)) {
            throw new IOException("Missing summary progress");
        }
        JSONObject progress = (JSONObject) progressValue;
        // keys requires exactly these four names, with no extras and none missing.
        if (!keys(progress, "total", "completed", "failed", "overviewStatus")) {
            throw new IOException("Invalid summary progress");
        }
        // total is bounded first so that completed and failed can use it as their maximum.
        int total = integer(progress, "total", 1, MAX_CHAPTERS);
        int completed = integer(progress, "completed", 0, total);
        int failed = integer(progress, "failed", 0, total);
        String overviewStatus = string(progress, "overviewStatus", 16, false);
        // Example: 3 chapters with completed 2 and failed 1 pass, but completed 2 and failed 0
        // fail, because every chapter must be counted as one or the other.
        if (total != chapters.length() || completed + failed != total
                || (!"verified".equals(overviewStatus)
                && !"pending".equals(overviewStatus))) {
            throw new IOException("Invalid summary progress totals");
        }
        Set<String> identities = new HashSet<>();
        int verified = 0;
        for (int index = 0; index < chapters.length(); index++) {
            Object chapterValue2 = chapters.get(index);
            if (!(chapterValue2 instanceof JSONObject)) {
                throw new IOException("Invalid summary chapter");
            }
            JSONObject chapter = (JSONObject) chapterValue2;
            if (!keys(chapter, "id", "title", "overview", "topics",
                    "startSegmentId", "endSegmentId", "startedAt", "endedAt",
                    "entryCount", "evidenceIds", "completionStatus")) {
                throw new IOException("Invalid summary chapter shape");
            }
            String identity = string(chapter, "id", 40, false);
            // Ids must run chapter-1, chapter-2 and so on in array order, and the set also rejects
            // repeats.
            if (!identity.equals("chapter-" + (index + 1))
                    || !identities.add(identity)) {
                throw new IOException("Invalid chapter identity");
            }
            string(chapter, "title", 100, false);
            String overview = string(chapter, "overview", 1500, true);
            String startId = identifier(chapter, "startSegmentId");
            String endId = identifier(chapter, "endSegmentId");
            // Membership is checked only when sourceIds is given; format was already enforced by
            // identifier.
            if (sourceIds != null && (!sourceIds.contains(startId)
                    || !sourceIds.contains(endId))) {
                throw new IOException("Unknown chapter range");
            }
            long startedAt = timestamp(chapter, "startedAt");
            long endedAt = timestamp(chapter, "endedAt");
            if (endedAt < startedAt) {
                throw new IOException("Invalid chapter chronology");
            }
            // The 10000 bound matches the entry limit in validateSource, where entryCount is also
            // compared with the real range size.
            integer(chapter, "entryCount", 1, 10000);
            JSONArray topics = array(chapter, "topics", 12);
            for (int topic = 0; topic < topics.length(); topic++) {
                text(topics.get(topic), 350, false);
            }
            JSONArray evidenceIds = array(chapter, "evidenceIds", 16);
            Set<String> evidence = new HashSet<>();
            for (int evidenceIndex = 0; evidenceIndex < evidenceIds.length();
                 evidenceIndex++) {
                Object evidenceValue = evidenceIds.get(evidenceIndex);
                // Each evidence id must be a string, well-formed, unique within its chapter and,
                // when sourceIds is given, a known entry.
                if (!(evidenceValue instanceof String)
                        || !validId((String) evidenceValue)
                        || !evidence.add((String) evidenceValue)
                        || sourceIds != null
                        && !sourceIds.contains((String) evidenceValue)) {
                    throw new IOException("Unknown chapter evidence");
                }
            }
            String status = string(chapter, "completionStatus", 16, false);
            // A verified chapter needs a non-blank overview and at least one evidence id; any
            // other status must be failed, with an empty overview and no topics or evidence.
            if ("verified".equals(status)) {
                if (overview.trim().isEmpty() || evidenceIds.length() == 0) {
                    throw new IOException("Missing verified chapter content");
                }
                verified++;
            } else if (!"failed".equals(status) || !overview.isEmpty()
                    || topics.length() != 0 || evidenceIds.length() != 0) {
                throw new IOException("Unverified chapter content");
            }
        }
        // Since completed + failed equals total and each chapter is verified or failed, this also
        // fixes the failed count.
        if (verified != completed) {
            throw new IOException("Invalid chapter completion count");
        }
        // A verified summary needs every chapter verified and a verified overview; partial needs
        // at least one verified chapter and a pending overview; degraded needs none verified and a
        // pending overview; any other value is rejected.
        String status = summary.optString("completionStatus");
        if ("verified".equals(status)) {
            if (completed != total || !"verified".equals(overviewStatus)) {
                throw new IOException("Incomplete whole summary");
            }
        } else if ("partial".equals(status)) {
            if (completed == 0 || !"pending".equals(overviewStatus)) {
                throw new IOException("Invalid partial summary");
            }
        } else if (!"degraded".equals(status) || completed != 0
                || !"pending".equals(overviewStatus)) {
            throw new IOException("Invalid chapter summary state");
        }
    }

    /**
     * Each entry must be an object with a string id and a numeric at; the org.json getters throw
     * JSONException otherwise.
     */
    static void validateSource(JSONObject summary, JSONArray entries)
            throws Exception {
        if (!available(summary)) return;
        if (entries == null || entries.length() == 0
                || entries.length() > 10000) {
            throw new IOException("Missing chapter sources");
        }
        Map<String, Integer> indexes = new HashMap<>();
        Set<String> identities = new HashSet<>();
        for (int index = 0; index < entries.length(); index++) {
            String id = entries.getJSONObject(index).getString("id");
            if (!identities.add(id)) {
                throw new IOException("Duplicate chapter source");
            }
            indexes.put(id, index);
        }
        // Running the shape checks first means the getters below read fields that are already
        // known to exist and be well-formed.
        validate(summary, identities);
        JSONArray chapters = summary.getJSONArray("chapters");
        // expectedStart is the first entry index not yet covered, and each chapter must begin
        // there, so chapters leave no gaps or overlaps. Example: 5 entries split over indexes 0-1
        // and 2-4 need entryCount 2 and 3 and leave expectedStart at 5.
        int expectedStart = 0;
        for (int chapterIndex = 0; chapterIndex < chapters.length();
             chapterIndex++) {
            JSONObject chapter = chapters.getJSONObject(chapterIndex);
            Integer start = indexes.get(chapter.getString("startSegmentId"));
            Integer end = indexes.get(chapter.getString("endSegmentId"));
            if (start == null || end == null || start != expectedStart
                    || end < start
                    || chapter.getInt("entryCount") != end - start + 1) {
                throw new IOException("Chapter source range mismatch");
            }
            // The times are the minimum and maximum at within the range, not those of the first
            // and last entry, so entries need not be in time order.
            long firstAt = Long.MAX_VALUE;
            long lastAt = 0;
            for (int position = start; position <= end; position++) {
                long at = entries.getJSONObject(position).getLong("at");
                firstAt = Math.min(firstAt, at);
                lastAt = Math.max(lastAt, at);
            }
            if (chapter.getLong("startedAt") != firstAt
                    || chapter.getLong("endedAt") != lastAt) {
                throw new IOException("Chapter source time mismatch");
            }
            JSONArray evidence = chapter.getJSONArray("evidenceIds");
            for (int item = 0; item < evidence.length(); item++) {
                Integer position = indexes.get(evidence.getString(item));
                // Evidence must point inside its own chapter's range, not just anywhere in the
                // source.
                if (position == null || position < start || position > end) {
                    throw new IOException("Chapter evidence range mismatch");
                }
            }
            expectedStart = end + 1;
        }
        // The last chapter must end at the final entry.
        if (expectedStart != entries.length()) {
            throw new IOException("Incomplete chapter source coverage");
        }
    }

    private static boolean validId(String value) {
        // matches needs the whole string to fit: 1 to 160 letters, digits, dots, underscores,
        // colons or hyphens.
        return value.matches("[A-Za-z0-9._:-]{1,160}");
    }

    private static String identifier(JSONObject object, String key)
            throws Exception {
        String value = string(object, key, 160, false);
        if (!validId(value)) {
            throw new IOException("Invalid chapter source id");
        }
        return value;
    }

    private static int integer(JSONObject object, String key, int min,
                               int max) throws Exception {
        // Reuses the timestamp checks, so a value must be a non-negative whole number; 3.0 passes
        // and is narrowed to 3 after the range check.
        long value = timestamp(object, key);
        if (value < min || value > max) {
            throw new IOException("Invalid chapter number");
        }
        return (int) value;
    }

    private static long timestamp(JSONObject object, String key)
            throws Exception {
        Object value = object.opt(key);
        if (!(value instanceof Number)) {
            throw new IOException("Invalid chapter time");
        }
        // The double view rejects fractions such as 1.5 while accepting whole numbers that the
        // JSON parser stored as doubles.
        double number = ((Number) value).doubleValue();
        // Upper bound is the largest integer a double represents exactly.
        if (Double.isNaN(number) || Double.isInfinite(number) || number < 0
                || number != Math.floor(number)
                || number > 9_007_199_254_740_991D) {
            throw new IOException("Invalid chapter time");
        }
        return ((Number) value).longValue();
    }

    private static String string(JSONObject object, String key, int max,
                                 boolean allowEmpty) throws Exception {
        return text(object.opt(key), max, allowEmpty);
    }

    private static String text(Object value, int max, boolean allowEmpty)
            throws Exception {
        if (!(value instanceof String)) {
            throw new IOException("Invalid chapter text");
        }
        String text = (String) value;
        // Length is counted in code points, so a surrogate pair counts once toward max; blank text
        // is rejected unless allowEmpty.
        if (text.codePointCount(0, text.length()) > max
                || !allowEmpty && text.trim().isEmpty()) {
            throw new IOException("Invalid chapter text");
        }
        // Rejects NUL characters and any high or low surrogate that is not part of a proper pair.
        for (int index = 0; index < text.length(); index++) {
            char current = text.charAt(index);
            if (current == 0) {
                throw new IOException("Invalid chapter text");
            }
            if (Character.isHighSurrogate(current)) {
                if (index + 1 >= text.length()
                        || !Character.isLowSurrogate(text.charAt(index + 1))) {
                    throw new IOException("Invalid chapter Unicode");
                }
                index++;
            } else if (Character.isLowSurrogate(current)) {
                throw new IOException("Invalid chapter Unicode");
            }
        }
        return text;
    }

    private static JSONArray array(JSONObject object, String key, int max)
            throws Exception {
        Object value = object.opt(key);
        if (!(value instanceof JSONArray)
                || ((JSONArray) value).length() > max) {
            throw new IOException("Invalid chapter list");
        }
        return (JSONArray) value;
    }

    private static boolean keys(JSONObject object, String... expected) {
        // With no repeated names in expected, equal sizes plus every key being expected prove that
        // the key set equals the expected names.
        if (object.length() != expected.length) return false;
        Set<String> names = new HashSet<>();
        Collections.addAll(names, expected);
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            if (!names.contains(keys.next())) return false;
        }
        return true;
    }
}
