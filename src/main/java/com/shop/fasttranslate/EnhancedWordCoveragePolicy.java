/*
 * Detects ordinary English words left untranslated in a Russian-to-Chinese translation, and
 * accepts a reviewer's JSON edits only when they swap exactly those words for short Chinese
 * phrases. residuals gates the language pair, sizes and scripts, then scans Latin tokens in the
 * translation and discards those that are quoted, in addresses, after naming cues or present in
 * the source. needsRepair reports whether any remain. applyReview recomputes the same list, checks
 * each edit against source and translation, uses projectWords and matchSlots to pull one Chinese
 * slot per word from each edit, and splices only those slots in before rechecking.
 */
package com.shop.fasttranslate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

final class EnhancedWordCoveragePolicy {
    /**
     * TOKEN takes a Latin word plus any segments joined by . + @ : / or -, so text like a.price is
     * one token and fails the bare lowercase word test applied later.
     */
    private static final Pattern HAN = Pattern.compile("[\\u3400-\\u9FFF]"), CYRILLIC =
            Pattern.compile("[\\u0400-\\u052F]"), TOKEN = Pattern.compile(
            "[A-Za-z][A-Za-z0-9_]*(?:[.+@:/-][A-Za-z0-9_]+)*"),
            LEXICAL_DISCUSSION = Pattern.compile("(?iu)"
                    + "(?:что\\s+(?:означает|значит)|как\\s+переводится|слово|термин|"
                    + "по-английски|английское|названи|называ|бренд|марк[аиу]|модель|"
                    + "имя|имени|фамили)");
    /**
     * Matched against at most the 24 characters before a token and anchored to their end, so a
     * word directly after a naming cue, with an optional linking verb and colon or dash, counts as
     * a name and is kept.
     */
    private static final Pattern NAMED_TARGET = Pattern.compile("(?:品牌|牌子|公司|店铺|商店|名字|姓名|名称|"
            + "型号|简称|标题|片名|软件|应用|平台|用户名|账号)(?:叫做|名叫|叫|是|为|名为)?"
            + "\\s*[:：—-]?\\s*$");
    /**
     * A slot for a word without its own rule in addsRelation is rejected if it contains any of
     * these terms.
     */
    private static final Pattern EXTRA_RELATION =
            Pattern.compile("大概|可能|也许|似乎|必须|应该|承诺|保证|已经|可以|从不|从未|"
                    + "绝不|不|没|无|未|别|如果|除非|否则|至少|最多|今天|明天|昨天|后天|"
                    + "我|你|您|他|她");
    /**
     * Only tokens in this set can become residuals; any other English word in the translation is
     * left alone.
     */
    private static final Set<String> ORDINARY = new HashSet<>(Arrays.asList("popularity", "popular",
            "availability", "available", "necessary", "important", "possible", "impossible",
            "because", "therefore", "however", "although", "already", "usually", "probably",
            "without", "never", "today", "tomorrow", "yesterday", "information", "meaning",
            "translation", "difference", "relationship", "development", "reconstruction",
            "renovation", "education", "charity", "health", "safety", "support", "price",
            "payment", "delivery", "quantity", "quality", "discount", "demand", "supply",
            "amount", "cost", "balance", "refund", "profit", "loss", "benefit", "revenue",
            "agreement", "address", "deadline", "schedule", "requirement", "requirements",
            "condition", "conditions", "included", "excluded", "required", "responsibility",
            "permission", "destination", "transport", "meeting"));

    private EnhancedWordCoveragePolicy() {
    }

    static boolean needsRepair(String source, String from, String to, String translation) {
        return !residuals(source, from, to, translation).isEmpty();
    }

    /**
     * Yields one or two distinct words, or an empty list when the pair is not ru to zh, an input
     * is null or too long, a required script is missing, a short source discusses words or names,
     * any candidate occurs twice, or more than two distinct candidates appear.
     */
    private static ArrayList<String> residuals(String source, String from, String to,
            String translation) {
        ArrayList<String> result = new ArrayList<>();
        if (!"ru".equals(from) || !"zh".equals(to) || source == null || translation == null
                || source.length() > 2000
                || translation.length() > 24000
                || !CYRILLIC.matcher(source).find() || !HAN.matcher(translation).find()
                || source.length() <= 180 && LEXICAL_DISCUSSION.matcher(source).find()) {
            return result;
        }
        Matcher matcher = TOKEN.matcher(translation);
        while (matcher.find()) {
            String token = matcher.group();
            if (!token.matches("[a-z]{3,24}") || !ORDINARY.contains(token)
                    || quoted(translation, matcher.start(), matcher.end())
                    || sourceContains(source, token) || inAddress(translation, matcher.start())
                    || NAMED_TARGET.matcher(translation.substring(
                    Math.max(0, matcher.start() - 24), matcher.start())).find()) {
                continue;
            }
            // indexOf matches substrings, so a second occurrence anywhere, even inside a longer
            // word, abandons the whole check; applyReview depends on each residual occurring
            // exactly once.
            if (translation.indexOf(token) != translation.lastIndexOf(token)) return new ArrayList<>();
            if (!result.contains(token)) {
                result.add(token);
                if (result.size() > 2) return new ArrayList<>();
            }
        }
        return result;
    }

    /**
     * Returns the repaired translation, the translation unchanged when edits is empty, or null for
     * everything else: no residuals, oversized or malformed JSON, extra keys or trailing text,
     * more than two edits, or a repair that still has residuals.
     */
    static String applyReview(String source, String from, String to, String translation, String text) {
        ArrayList<String> residual = residuals(source, from, to, translation);
        if (residual.isEmpty() || text == null || text.length() > 4096) return null;
        try {
            JSONTokener tokener = new JSONTokener(text);
            Object parsed = tokener.nextValue();
            if (!(parsed instanceof JSONObject) || tokener.nextClean() != 0) return null;
            JSONObject object = (JSONObject) parsed;
            if (object.length() != 1 || !object.has("edits")) return null;
            JSONArray edits = object.getJSONArray("edits");
            if (edits.length() == 0) return translation;
            if (edits.length() > 2) return null;
            Map<String, String> replacements = new HashMap<>();
            ArrayList<int[]> spans = new ArrayList<>();
            for (int i = 0; i < edits.length(); i++) {
                JSONObject edit = edits.getJSONObject(i);
                // Four keys, three of them typed strings and kind set to meaning or omission,
                // leaves no room for any other key.
                if (edit.length() != 4 || !(edit.opt("old") instanceof String)
                        || !(edit.opt("replacement") instanceof String)
                        || !(edit.opt("sourceQuote") instanceof String) || (!"meaning".equals(edit.opt("kind"))
                        && !"omission".equals(edit.opt("kind")))) return null;
                String old = edit.getString("old"), replacement = edit.getString("replacement"),
                        quote = edit.getString("sourceQuote");
                // The quote must be a real Cyrillic passage of the source, 4 to 200 characters
                // long.
                if (old.isEmpty() || old.length() > 360 || replacement.length() > 360
                        || quote.length() < 4 || quote.length() > 200 || !CYRILLIC.matcher(quote).find()
                        || !source.contains(quote)) return null;
                // old must occur once in the translation and edits may not overlap, so each edit
                // names one unambiguous region.
                int start = translation.indexOf(old), end = start + old.length();
                if (start < 0 || start != translation.lastIndexOf(old)) return null;
                for (int[] span : spans) if (start < span[1] && end > span[0]) return null;
                spans.add(new int[]{start, end});
                Map<String, String> projected = projectWords(old, replacement, residual);
                if (projected == null || projected.isEmpty()) return null;
                for (Map.Entry<String, String> entry : projected.entrySet())
                    if (replacements.put(entry.getKey(), entry.getValue()) != null) return null;
            }
            if (!replacements.keySet().containsAll(residual)) return null;
            String result = translation;
            // Only the word itself is replaced, not the edit's whole old text; the position is
            // searched again in result each time because an earlier replacement shifts later
            // offsets.
            for (String word : residual) {
                int start = result.indexOf(word);
                result = result.substring(0, start) + replacements.get(word)
                        + result.substring(start + word.length());
            }
            return needsRepair(source, from, to, result) ? null : result;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Splits oldText into trimmed literal anchors around its residual words, then needs exactly
     * one reading of replacement as those anchors with a Han slot per word. Example: old 支付
     * payment 失败 gives anchors 支付 and 失败; replacement 支付款项失败 reads only with slot 款项, so payment
     * maps to 款项. Returns null for zero or more than two words, zero or several readings, or a
     * slot addsRelation rejects.
     */
    private static Map<String, String> projectWords(String oldText, String replacement,
            ArrayList<String> words) {
        ArrayList<String> anchors = new ArrayList<>(), ordered = new ArrayList<>();
        Matcher matcher = TOKEN.matcher(oldText);
        int cursor = 0;
        while (matcher.find()) {
            if (!words.contains(matcher.group())) continue;
            anchors.add(oldText.substring(cursor, matcher.start()).trim());
            ordered.add(matcher.group());
            cursor = matcher.end();
        }
        anchors.add(oldText.substring(cursor).trim());
        if (ordered.isEmpty() || ordered.size() > 2) return null;
        ArrayList<ArrayList<String>> solutions = new ArrayList<>();
        matchSlots(replacement.trim(), anchors, 0, 0, new ArrayList<>(), solutions);
        if (solutions.size() != 1) return null;
        Map<String, String> result = new HashMap<>();
        for (int i = 0; i < ordered.size(); i++) {
            String word = ordered.get(i), slot = solutions.get(0).get(i);
            if (addsRelation(word, slot)) return null;
            result.put(word, slot);
        }
        return result;
    }

    /**
     * True means reject: words listed here must map to exactly one of their given Chinese forms,
     * and any other word fails when its slot contains an EXTRA_RELATION term.
     */
    private static boolean addsRelation(String word, String slot) {
        if ("possible".equals(word)) return !slot.matches("可能|可行");
        if ("impossible".equals(word)) return !slot.matches("不可能|不可行");
        if ("necessary".equals(word) || "required".equals(word)) return !slot.matches("必要|必需|要求|必须");
        if ("without".equals(word)) return !slot.matches("没有|不含|无需");
        if ("never".equals(word)) return !slot.matches("从不|从未|绝不");
        if ("today".equals(word)) return !"今天".equals(slot);
        if ("tomorrow".equals(word)) return !"明天".equals(slot);
        if ("yesterday".equals(word)) return !"昨天".equals(slot);
        if ("already".equals(word)) return !slot.matches("已经|已");
        return EXTRA_RELATION.matcher(slot).find();
    }

    /**
     * Depth-first search: each anchor must start at offset, a slot of 1 to 18 Han characters
     * follows before the next anchor, and a reading counts only if the last anchor ends exactly at
     * the text end. It stops once two solutions exist, which already proves ambiguity.
     */
    private static void matchSlots(String text, ArrayList<String> anchors, int anchor, int offset,
            ArrayList<String> current, ArrayList<ArrayList<String>> solutions) {
        if (solutions.size() > 1 || !text.startsWith(anchors.get(anchor), offset)) return;
        int next = offset + anchors.get(anchor).length();
        if (anchor == anchors.size() - 1) {
            if (next == text.length()) solutions.add(new ArrayList<>(current));
            return;
        }
        for (int end = next + 1; end <= text.length() && end <= next + 18; end++) {
            char ch = text.charAt(end - 1);
            // A non-Han character ends the slot, and every longer slot would contain it too, so
            // the loop returns instead of skipping it.
            if (ch < 0x3400 || ch > 0x9FFF) return;
            current.add(text.substring(next, end));
            matchSlots(text, anchors, anchor + 1, end, current, solutions);
            current.remove(current.size() - 1);
        }
    }

    private static boolean sourceContains(String source, String token) {
        Matcher matcher = TOKEN.matcher(source);
        while (matcher.find()) if (matcher.group().toLowerCase(Locale.ROOT).equals(token)) return true;
        return false;
    }

    private static boolean inAddress(String text, int start) {
        int firstLongWord = start;
        while (firstLongWord > 0 && text.charAt(firstLongWord - 1) < 0x80
                && !Character.isWhitespace(text.charAt(firstLongWord - 1))) firstLongWord--;
        String prefix = text.substring(firstLongWord, start).toLowerCase(Locale.ROOT);
        return prefix.contains("://") || prefix.contains("www.") || prefix.contains("@");
    }

    /**
     * A token at either end of the text is never quoted; otherwise the two neighbouring characters
     * must form one matching pair.
     */
    private static boolean quoted(String text, int start, int end) {
        if (start <= 0 || end >= text.length()) return false;
        char before = text.charAt(start - 1), after = text.charAt(end);
        return before == '"' && after == '"' || before == '\'' && after == '\''
                || before == '“' && after == '”' || before == '‘' && after == '’' || before == '«'
                && after == '»' || before == '「' && after == '」';
    }
}
