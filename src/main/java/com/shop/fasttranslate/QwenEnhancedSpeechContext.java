/*
 * Keeps the last two confirmed Chinese or Russian lines for one owner string and returns those
 * that are still recent. Changing the owner wipes the rows, and confirm and snapshot act only for
 * the current owner.
 */
package com.shop.fasttranslate;

import java.util.ArrayList;
import java.util.List;

final class QwenEnhancedSpeechContext {
    static final class Row {
        final long id, at; final String language, text;
        Row(long id, long at, String language, String text) { this.id=id; this.at=at; this.language=language; this.text=text; }
    }
    private String owner = "";
    private final ArrayList<Row> rows = new ArrayList<>();

    synchronized void owner(String value) { String next = value == null ? "" : value; if (!owner.equals(next)) { rows.clear(); owner = next; } }
    synchronized void clear() { rows.clear(); owner = ""; }
    synchronized void confirm(String value, long id, String text, String language, long at) {
        // Text with any control character, including a newline, is rejected before trimming.
        if (owner.isEmpty() || !owner.equals(value) || id <= 0 || text == null || (!"zh".equals(language) && !"ru".equals(language)) || text.matches("(?s).*[\\x00-\\x1F\\x7F].*")) return;
        String clean = text.trim();
        if (clean.isEmpty() || clean.length() > 240) return;
        // Confirming an existing id again replaces its row and makes it the newest.
        for (int i = rows.size() - 1; i >= 0; i--) if (rows.get(i).id == id) rows.remove(i);
        rows.add(new Row(id, at, language, clean));
        while (rows.size() > 2) rows.remove(0);
    }
    synchronized List<Row> snapshot(String value, long now) {
        ArrayList<Row> out = new ArrayList<>();
        if (owner.isEmpty() || !owner.equals(value)) return out;
        int total = 0;
        for (int i = rows.size() - 1; i >= 0; i--) {
            Row row = rows.get(i);
            // Rows are scanned newest first. Rows from the future, rows older than 60 s, and rows
            // that would push the total past 320 characters are skipped, and older rows are still
            // tried. The output stays oldest first.
            if (now < row.at || now - row.at > 60_000 || total + row.text.length() > 320) continue;
            total += row.text.length(); out.add(0, row);
        }
        return out;
    }
}
