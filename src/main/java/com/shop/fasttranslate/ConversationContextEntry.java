/*
 * Holds one conversation row as final fields set once in the constructor, and serializes it to a
 * JSONObject with one key per field.
 */
package com.shop.fasttranslate;

import org.json.JSONObject;

/** A conversation row with its original and translated text. */
final class ConversationContextEntry {
    final String id;
    final String original;
    final String translation;
    final String sourceLanguage;
    final String participant;
    /**
     * A long value that json() writes under "at" unchanged.
     */
    final long at;
    final boolean complete;

    ConversationContextEntry(
            String id,
            String original,
            String translation,
            String sourceLanguage,
            String participant,
            long at,
            boolean complete) {
        this.id = id;
        this.original = original;
        this.translation = translation;
        this.sourceLanguage = sourceLanguage;
        this.participant = participant;
        this.at = at;
        this.complete = complete;
    }

    /** Serializes this entry to JSON; null values are omitted. */
    JSONObject json() throws Exception {
        // The constructor checks none of its inputs, so id and the text fields may be null; at and
        // complete are primitives and always appear in the output.
        return new JSONObject()
                .put("id", this.id)
                .put("original", this.original)
                .put("translation", this.translation)
                .put("sourceLanguage", this.sourceLanguage)
                .put("participant", this.participant)
                .put("at", this.at)
                .put("complete", this.complete);
    }
}
