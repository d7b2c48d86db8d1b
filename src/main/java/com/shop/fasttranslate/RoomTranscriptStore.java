package com.shop.fasttranslate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONObject;

/** Strict, bounded protocol helpers for room identifiers, text, and room records. */
public final class RoomTranscriptStore {
    public static final int LIMIT = 60;
    private final LinkedHashMap<String, Utterance> items = new LinkedHashMap<>();

    public synchronized boolean offer(Utterance utterance) {
        if (utterance == null) return false;
        Utterance previous = items.get(utterance.id);
        if (previous != null) {
            if (utterance.revision <= previous.revision) return false;
            if (!previous.participantId.equals(utterance.participantId)
                || previous.sequence != utterance.sequence
                || previous.startedAt != utterance.startedAt) {
                throw new IllegalArgumentException("Room identity changed");
            }
        }
        items.put(utterance.id, utterance);
        if (items.size() > LIMIT) {
            List<Utterance> ordered = snapshot();
            while (ordered.size() > LIMIT) items.remove(ordered.remove(0).id);
        }
        return true;
    }

    public synchronized List<Utterance> snapshot() {
        ArrayList<Utterance> result = new ArrayList<>(items.values());
        Collections.sort(result, Comparator
            .comparingLong((Utterance item) -> item.startedAt)
            .thenComparingLong(item -> item.sequence));
        return result;
    }

    public synchronized void clear() { items.clear(); }

    static String identifier(String value) {
        if (value == null || !value.matches("[A-Za-z0-9_-]{1,128}")) {
            throw new IllegalArgumentException("identifier");
        }
        return value;
    }

    static String utteranceIdentifier(String value) {
        if (value == null || !value.matches("[A-Za-z0-9_:-]{1,192}")) {
            throw new IllegalArgumentException("utterance identifier");
        }
        return value;
    }

    static String text(String value, int limit) {
        if (value == null || value.codePointCount(0, value.length()) > limit
            || value.indexOf('\u0000') >= 0) {
            throw new IllegalArgumentException("text");
        }
        for (int index = 0; index < value.length(); index++) {
            char current = value.charAt(index);
            if (Character.isHighSurrogate(current)) {
                if (++index >= value.length() || !Character.isLowSurrogate(value.charAt(index))) {
                    throw new IllegalArgumentException("unicode");
                }
            } else if (Character.isLowSurrogate(current)) {
                throw new IllegalArgumentException("unicode");
            }
        }
        return value;
    }

    public static final class Utterance {
        public final String id;
        public final String participantId;
        public final String name;
        public final String sourceLanguage;
        public final String sourceText;
        public final String translationZh;
        public final String translationRu;
        public final String translationError;
        public final long revision;
        public final long sequence;
        public final long startedAt;
        public final boolean sourceFinal;
        public final boolean translationFinal;

        private Utterance(JSONObject values) {
            id = utteranceIdentifier(values.optString("id", ""));
            participantId = identifier(values.optString("participantId", ""));
            name = text(values.optString("name", ""), 40);
            sourceLanguage = values.optString("sourceLanguage", "");
            if (!sourceLanguage.isEmpty() && !sourceLanguage.equals("zh")
                && !sourceLanguage.equals("ru")) {
                throw new IllegalArgumentException("language");
            }
            sourceText = text(values.optString("sourceText", ""), 1000);
            translationZh = text(values.optString("translationZh", ""), 2000);
            translationRu = text(values.optString("translationRu", ""), 2000);
            translationError = text(values.optString("translationError", ""), 160);
            revision = values.optLong("revision", -1L);
            sequence = values.optLong("sequence", -1L);
            startedAt = values.optLong("startedAt", -1L);
            if (revision < 1 || revision > 9007199254740991L || sequence < 1
                || sequence > 9007199254740991L || startedAt < 0) {
                throw new IllegalArgumentException("identity");
            }
            if (!(values.opt("sourceFinal") instanceof Boolean)
                || !(values.opt("translationFinal") instanceof Boolean)) {
                throw new IllegalArgumentException("flags");
            }
            sourceFinal = values.optBoolean("sourceFinal");
            translationFinal = values.optBoolean("translationFinal");
        }

        public static Utterance parse(JSONObject values) {
            if (values == null) throw new IllegalArgumentException("utterance");
            return new Utterance(values);
        }
    }
}
