/*
 * Classifies why a Chinese or Russian source and its translation need review, and vets a proposed
 * corrected translation. reason() checks a leading Russian question word against the first Chinese
 * clause, then defers to SonioxReviewPolicy.reason, then falls back to numbers, qualifiers, units
 * or currency, and offers, in that order. correction() takes a correction from SonioxReviewPolicy
 * or, failing that, builds one from a JSON edit list via questionCorrection. It then refuses it if
 * it drops or adds a qualifier, is only cosmetic, or turns a Russian indirect statement into a
 * direct Chinese question. The only shared state is the immutable static patterns.
 */
package com.shop.fasttranslate;

import java.math.BigDecimal;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class UltimateReviewPolicy {
    /**
     * Signed integer with either space-grouped thousands or dot/comma groups; the lookbehind skips
     * digits glued to Latin or Cyrillic letters, so "A4" yields no number, and the lookahead stops
     * a match ending inside a digit run.
     */
    private static final Pattern NUMBER = Pattern.compile(
            "(?<![\\p{IsLatin}\\p{IsCyrillic}\\p{Nd}_])[-−+]?[0-9]+(?:(?:[ \\u00a0\\u202f][0-9]{3})+|(?:[.,][0-9]+)*)(?![\\p{Nd}])"
    );
    /**
     * Russian words sit between letter boundaries so they are not found inside longer words; the
     * case flags matter because losesQualification runs this on raw, not lowercased, text.
     */
    private static final Pattern NEGATION = Pattern.compile(
            "[不没未无]|并非|而非|免费|"
                    + "(?<![\\p{L}\\p{M}])(?:не|нет|без|нельзя|ни|никто|никого|никому|никем|никогда|ничего|ничто|ничем|нигде|никуда|запрещено|недопустимо)(?![\\p{L}\\p{M}])",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE
    );
    private static final Pattern CONDITION = Pattern.compile(
            "除非|如果|否则|要是|只要|(?<![\\p{L}\\p{M}])(?:если|иначе)(?![\\p{L}\\p{M}])|при условии|в случае",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE
    );
    private static final Pattern LIMIT = Pattern.compile(
            "[仅只]|除外|(?<![\\p{L}\\p{M}])(?:только|лишь|кроме)(?![\\p{L}\\p{M}])",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE
    );
    /**
     * Russian stems accept any letter ending, so declined forms such as "рублей" match; Chinese
     * numerals followed by a measure word count even when no digits appear.
     */
    private static final Pattern UNIT_CURRENCY = Pattern.compile(
            "[\\p{Sc}%％]|人民币|卢布|美元|欧元|元钱|公斤|千克|厘米|毫米|立方|每箱|每件|每盒|每吨|单价|总价|折扣|运费|[零〇一二两三四五六七八九十百千万亿]+(?:元|块|件|箱|盒|吨|米|斤|克|升|天|月|年)|"
                    + "(?<![\\p{L}\\p{M}])(?:руб[\\p{L}]*|юан[\\p{L}]*|доллар[\\p{L}]*|евро|кг|килограмм[\\p{L}]*|тонн[\\p{L}]*|процент[\\p{L}]*|стоимость|скидк[\\p{L}]*|доставк[\\p{L}]*)(?![\\p{L}\\p{M}])",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE
    );
    /**
     * A Russian dative pronoun followed by up to three words, the last ending like an infinitive,
     * or a Chinese offer phrase.
     */
    private static final Pattern OFFER = Pattern.compile(
            "(?<![\\p{L}\\p{M}])(?:вам|тебе|мне|нам)\\s+(?:[\\p{L}]+\\s+){0,2}[\\p{L}]+(?:ть|ти|чь)(?![\\p{L}\\p{M}])|"
                    + "要不要|需不需要|用不用|帮您|给您",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE
    );
    /**
     * Anchored at the start after an optional particle; group 1 is the question word that
     * leadingRussianQuestion maps to a code, and excluding a following hyphen keeps forms like
     * "кто-то" out.
     */
    private static final Pattern RUSSIAN_LEADING_QUESTION = Pattern.compile(
            "^\\s*(?:(?:а|ну|так)\\s+)?(что\\s+(?:это|такое|за)|кто|како[йяеи]|чей|чья|чьё|чье|чьи)(?![\\p{L}\\p{M}-])",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE
    );
    /**
     * Applied to the text after the question word: a comma followed by a demonstrative or "я
     * знаю"-style phrase, or an immediate "бы", marks a relative or hypothetical clause rather
     * than a direct question.
     */
    private static final Pattern RUSSIAN_RELATIVE = Pattern.compile(
            "[,，]\\s*(?:(?:именно|так)\\s+)?(?:тот|та|то|те|того|тому|тем|я\\s+(?:знаю|думаю)|мы\\s+знаем)(?![\\p{L}\\p{M}])|^\\s*бы(?![\\p{L}\\p{M}])",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE
    );
    private static final Pattern RUSSIAN_EXCLAMATION = Pattern.compile(
            "^\\s*(?:какой|какая|какое|какие)\\s+(?:чудесн[\\p{L}]*|прекрасн[\\p{L}]*|красив[\\p{L}]*|ужасн[\\p{L}]*|красота|счастье)(?![\\p{L}\\p{M}])",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE
    );
    /**
     * Source ending in a follow-up ", а это" with an optional final mark.
     */
    private static final Pattern RUSSIAN_FOLLOWUP_THIS = Pattern.compile(
            "[,，.!?]\\s*а\\s+это(?:[.!?]|\\s*)$",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE
    );
    private static final Pattern RUSSIAN_INDIRECT_STATEMENT = Pattern.compile(
            "^\\s*(?:я|мы|он|она|они|вы|ты)\\s+(?:зна[\\p{L}]*|дума[\\p{L}]*|понима[\\p{L}]*)(?![\\p{L}]).*[,，]\\s*что(?![\\p{L}\\p{M}])",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE
    );
    private static final Pattern CHINESE_QUANTITY_QUESTION = Pattern.compile(
            "多少|多大|多重|多长|多高|多宽|几(?:个|件|箱|盒|公斤|千克|克|斤|吨|米|厘米|毫米|升|天|小时|分钟|秒|岁|年|月|周|点|号|种|款|倍|成|折)"
    );

    private UltimateReviewPolicy() {
    }

    /**
     * Both texts must be non-blank and at most 2000 UTF-16 units, and language must be exactly
     * "zh" or "ru"; note the argument order differs from reason().
     */
    static boolean valid(String source, String language, String translation) {
        return source != null && translation != null && !source.trim().isEmpty()
                && !translation.trim().isEmpty() && source.length() <= 2000 && translation.length() <= 2000
                && ("zh".equals(language) || "ru".equals(language));
    }

    /**
     * Returns an empty string when the input is invalid or nothing needs flagging.
     */
    static String reason(String source, String translation, String language) {
        if (!valid(source, language, translation)) {
            return "";
        }
        // A recognised direct Russian question is flagged when the first Chinese clause lacks the
        // matching question word, or when the source ends with a follow-up "а это" even if it
        // matches.
        int russianQuestion = leadingRussianQuestion(source, language);
        if (russianQuestion != 0 &&
                (!firstChineseQuestionMatches(translation, russianQuestion) ||
                        RUSSIAN_FOLLOWUP_THIS.matcher(source.trim()).find())) {
            return "question_relation";
        }
        String generic = SonioxReviewPolicy.reason(source, translation, language);
        // A generic "question" reason is dropped when the source opens with a question word that
        // leadingRussianQuestion rejected, or when the translation already carries the matching
        // question word.
        boolean markedRussianQuestion = "ru".equals(language) && russianQuestion == 0 &&
                RUSSIAN_LEADING_QUESTION.matcher(source).find();
        boolean translationQuestionMatches = russianQuestion != 0 &&
                firstChineseQuestionMatches(translation, russianQuestion);
        if (!generic.isEmpty() && (markedRussianQuestion || translationQuestionMatches)
                && generic.equals("question")) {
            generic = "";
        }
        if (!generic.isEmpty()) {
            return generic;
        }
        String normalizedSource = Normalizer.normalize(source, Normalizer.Form.NFKC).toLowerCase(Locale.ROOT);
        List<String> sourceNumbers = numbers(source);
        List<String> targetNumbers = numbers(translation);
        // Any digit number in the source settles the reason; the ordered lists must be equal, so
        // source [2, 3] against target [3, 2] is a conflict, and the later checks are reached only
        // for sources without digits.
        if (!sourceNumbers.isEmpty()) {
            return sourceNumbers.equals(targetNumbers) ? "numbers" : "number_conflict";
        }
        if (NEGATION.matcher(normalizedSource).find() || CONDITION.matcher(normalizedSource).find()
                || LIMIT.matcher(normalizedSource).find()) {
            return "qualification";
        }
        if (UNIT_CURRENCY.matcher(normalizedSource).find()) {
            return "unit_currency";
        }
        if (OFFER.matcher(normalizedSource).find()) {
            return "speech_act";
        }
        return "";
    }

    /**
     * Canonicalises each number. "1,234,567" drops commas; "1.234,5" has its last comma after the
     * last dot, giving "1234.5"; a lone "1,5" becomes 1.5, so "1,234" reads as 1.234. BigDecimal
     * then strips trailing zeros, and an unparsable form like "1.2.3" is kept as written.
     */
    static List<String> numbers(String text) {
        ArrayList<String> result = new ArrayList<>();
        if (text == null) {
            return result;
        }
        Matcher matcher = NUMBER.matcher(Normalizer.normalize(text, Normalizer.Form.NFKC));
        while (matcher.find()) {
            String raw = matcher.group().replace('−', '-').replaceAll("[ \\u00a0\\u202f]", "");
            String value;
            if (raw.matches("[-+]?[0-9]{1,3}(?:,[0-9]{3}){2,}")) {
                value = raw.replace(",", "");
            } else if (raw.matches("[-+]?[0-9]{1,3}(?:\\.[0-9]{3}){2,}")) {
                value = raw.replace(".", "");
            } else if (raw.indexOf(',') >= 0 && raw.indexOf('.') >= 0) {
                value = raw.lastIndexOf(',') > raw.lastIndexOf('.')
                        ? raw.replace(".", "").replace(',', '.')
                        : raw.replace(",", "");
            } else {
                value = raw.replace(',', '.');
            }
            try {
                result.add(new BigDecimal(value).stripTrailingZeros().toPlainString());
            } catch (NumberFormatException e) {
                result.add(value);
            }
        }
        return result;
    }

    /**
     * Returns null when no acceptable correction exists.
     */
    static String correction(String source, String language, String translation, String response) {
        String correction = SonioxReviewPolicy.correction(source, language, translation, response);
        if (correction == null) {
            correction = questionCorrection(source, language, translation, response);
        }
        if (correction == null || losesQualification(source, translation, correction, NEGATION)
                || losesQualification(source, translation, correction, CONDITION)
                || losesQualification(source, translation, correction, LIMIT)) {
            return null;
        }
        if (cosmeticOnly(source, language, translation, correction)) {
            return null;
        }
        // For an indirect statement, or a leading question word that was rejected, a correction
        // that newly makes the first clause a direct question is refused.
        boolean requiresQuestion = "ru".equals(language) &&
                (RUSSIAN_INDIRECT_STATEMENT.matcher(source).find() ||
                        (leadingRussianQuestion(source, language) == 0 &&
                                RUSSIAN_LEADING_QUESTION.matcher(source).find()));
        if (requiresQuestion && !firstChineseDirectQuestion(translation)
                && firstChineseDirectQuestion(correction)) {
            return null;
        }
        return correction;
    }

    /**
     * Codes: 1 for что, 2 for кто, 3 for the какой family, 4 for the чей family, 0 for none. "что"
     * is tested before the generic "ч" check so it never gets code 4. The relative pattern runs
     * only on the remainder, so "Кто бы мог" gives 0.
     */
    private static int leadingRussianQuestion(String source, String language) {
        if (!"ru".equals(language) || source == null || RUSSIAN_EXCLAMATION.matcher(source).find()) {
            return 0;
        }
        Matcher matcher = RUSSIAN_LEADING_QUESTION.matcher(source);
        if (!matcher.find()
                || RUSSIAN_RELATIVE.matcher(source.substring(matcher.end())).find()) {
            return 0;
        }
        String marker = matcher.group(1).toLowerCase(Locale.ROOT);
        return marker.startsWith("что") ? 1
                : marker.equals("кто") ? 2
                : marker.startsWith("ч") ? 4
                : 3;
    }

    /**
     * Drops a leading 请问 with its following commas or spaces, then keeps text up to the first
     * separator; text starting with a separator yields an empty clause.
     */
    private static String firstChineseClause(String text) {
        return text.trim().replaceFirst("^请问[，,\\s]*", "")
                .split("[，,。.!?！？;；\\n]", 2)[0];
    }

    /**
     * Clauses that open with a knowing or not-knowing verb are reported speech and never match.
     * Code 4 needs 谁的, code 2 only 谁, and code 3 accepts 哪, 什么, 什么样 or a quantity question.
     */
    private static boolean firstChineseQuestionMatches(String text, int russianQuestion) {
        String clause = firstChineseClause(text);
        if (clause.matches("^(?:我|他|她|我们|他们)?(?:知道|不知道|不清楚|不确定|想知道).*$")) {
            return false;
        }
        return russianQuestion == 1 ? clause.contains("什么") :
                russianQuestion == 2 ? clause.contains("谁") :
                        russianQuestion == 4 ? clause.contains("谁的") :
                                clause.contains("哪") || clause.contains("什么样") || clause.contains("什么")
                                        || CHINESE_QUANTITY_QUESTION.matcher(clause).find();
    }

    /**
     * Broader than the matching check: any interrogative word or particle in the first clause
     * counts, and a question mark anywhere in the whole text also counts.
     */
    private static boolean firstChineseDirectQuestion(String text) {
        String clause = firstChineseClause(text);
        if (clause.matches("^(?:我|他|她|我们|他们)?(?:知道|不知道|不清楚|不确定|想知道).*$")) {
            return false;
        }
        return clause.matches(".*(?:什么|谁|哪|怎么|是否|吗|呢).*")
                || CHINESE_QUANTITY_QUESTION.matcher(clause).find()
                || text.indexOf('?') >= 0 || text.indexOf('？') >= 0;
    }

    /**
     * If the text differs beyond spacing and punctuation, or the numbers differ, the change is
     * cosmetic only when it adds or removes a single clause-initial 而. Otherwise it is cosmetic
     * unless punctuation made a required question appear or raised its clarity.
     */
    private static boolean cosmeticOnly(String source, String language, String translation, String correction) {
        String left = withoutSpacingAndPunctuation(translation);
        String right = withoutSpacingAndPunctuation(correction);
        if (!left.equals(right) || !numbers(translation).equals(numbers(correction))) {
            return oneConnectorOnly(translation, right) || oneConnectorOnly(correction, left);
        }
        int russianQuestion = leadingRussianQuestion(source, language);
        boolean requiresQuestion = source.indexOf('?') >= 0 || source.indexOf('？') >= 0
                || russianQuestion != 0;
        boolean gainedQuestion = requiresQuestion &&
                !firstChineseDirectQuestion(translation) && firstChineseDirectQuestion(correction);
        boolean clarityImproved = russianQuestion != 0 &&
                questionClarity(correction, russianQuestion,
                        RUSSIAN_FOLLOWUP_THIS.matcher(source.trim()).find()) >
                        questionClarity(translation, russianQuestion,
                                RUSSIAN_FOLLOWUP_THIS.matcher(source.trim()).find());
        return !gainedQuestion && !clarityImproved;
    }

    /**
     * True when deleting one 而 from text, at the start or after punctuation ignoring whitespace,
     * leaves exactly the stripped other text.
     */
    private static boolean oneConnectorOnly(String text, String withoutConnector) {
        for (int index = 0; index < text.length(); index++) {
            if (text.charAt(index) == '而') {
                int previous = index - 1;
                while (previous >= 0 && Character.isWhitespace(text.charAt(previous))) {
                    previous--;
                }
                if ((previous < 0 || ",，;；.!?。！？:\n".indexOf(text.charAt(previous)) >= 0)
                        && withoutSpacingAndPunctuation(text.substring(0, index) + text.substring(index + 1))
                        .equals(withoutConnector)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String withoutSpacingAndPunctuation(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFKC)
                .replaceAll("[\\p{P}\\p{Z}\\s]", "");
    }

    /**
     * Scores 0 without the matching question word, 3 if a question mark of either width comes
     * before the first comma of either width, else 2; with neither mark nor comma both are
     * MAX_VALUE, giving 2. A follow-up tail such as 那呢 adds 1, so "这是什么？" scores 3 and the maximum
     * is 4.
     */
    private static int questionClarity(String text, int russianQuestion, boolean followup) {
        if (!firstChineseQuestionMatches(text, russianQuestion)) {
            return 0;
        }
        int result;
        int questionMark = text.indexOf('？');
        if (questionMark < 0) {
            questionMark = Integer.MAX_VALUE;
        }
        int oldQuestionMark = text.indexOf('?');
        if (oldQuestionMark < 0) {
            oldQuestionMark = Integer.MAX_VALUE;
        }
        int mark = Math.min(questionMark, oldQuestionMark);
        int fullComma = text.indexOf('，');
        if (fullComma < 0) {
            fullComma = Integer.MAX_VALUE;
        }
        int halfComma = text.indexOf(',');
        if (halfComma < 0) {
            halfComma = Integer.MAX_VALUE;
        }
        int comma = Math.min(fullComma, halfComma);
        result = mark < comma ? 3 : 2;
        if (followup && text.matches("(?s).*(?:而|那|这)(?:这个|那个|个)?(?:呢|是什么)[？?。.]?\\s*$")) {
            result++;
        }
        return result;
    }

    /**
     * The response must be a JSON object whose only key is "edits", holding one or two objects
     * with exactly four string fields; a missing key or wrong type throws and ends in the catch
     * below.
     */
    private static String questionCorrection(String source, String language, String translation, String response) {
        if (!valid(source, language, translation) || response == null || response.length() > 8192) {
            return null;
        }
        int russianQuestion = leadingRussianQuestion(source, language);
        if (russianQuestion == 0) {
            return null;
        }
        boolean followup = RUSSIAN_FOLLOWUP_THIS.matcher(source.trim()).find();
        try {
            JSONObject result = new JSONObject(response);
            if (result.length() != 1) {
                return null;
            }
            JSONArray edits = result.getJSONArray("edits");
            if (edits.length() < 1 || edits.length() > 2) {
                return null;
            }
            ArrayList<QuestionEdit> parsed = new ArrayList<>();
            int changeSize = 0;
            int replaced = 0;
            for (int index = 0; index < edits.length(); index++) {
                JSONObject edit = edits.getJSONObject(index);
                if (edit.length() != 4
                        || !(edit.opt("old") instanceof String)
                        || !(edit.opt("replacement") instanceof String)
                        || !(edit.opt("sourceQuote") instanceof String)
                        || !(edit.opt("kind") instanceof String)) {
                    return null;
                }
                String old = edit.getString("old");
                String replacement = edit.getString("replacement");
                String sourceQuote = edit.getString("sourceQuote");
                String kind = edit.getString("kind");
                // The quoted source text must appear verbatim in the source and either open with a
                // direct Russian question itself or, for follow-up sources, contain "а это".
                if (old.isEmpty() || old.length() > 96 || replacement.length() > 96
                        || sourceQuote.trim().isEmpty() || sourceQuote.length() > 300
                        || !source.contains(sourceQuote)
                        || (!kind.equals("speech_act") && !kind.equals("omission") && !kind.equals("meaning"))
                        || leadingRussianQuestion(sourceQuote, language) == 0 && (!followup
                        || !sourceQuote.toLowerCase(Locale.ROOT).contains("а это"))) {
                    return null;
                }
                // old must occur exactly once in the translation; a second, even overlapping,
                // occurrence rejects the edit.
                int start = translation.indexOf(old);
                int end = start + old.length();
                if (start < 0 || translation.indexOf(old, start + 1) >= 0) {
                    return null;
                }
                // Spans are half-open, so edits may touch but not overlap.
                for (QuestionEdit previous : parsed) {
                    if (start < previous.end && end > previous.start) {
                        return null;
                    }
                }
                // Measures the real change as the longer length minus the shared prefix and suffix
                // in code points, with the suffix kept clear of the prefix. Example: 是谁 to 是谁的
                // shares a prefix of 2 and no suffix, so 1 change; 这是 to 那是 shares a suffix of 1,
                // so also 1.
                int[] oldPoints = points(old);
                int[] replacementPoints = points(replacement);
                int prefix = 0;
                while (prefix < oldPoints.length && prefix < replacementPoints.length
                        && oldPoints[prefix] == replacementPoints[prefix]) {
                    prefix++;
                }
                int suffix = 0;
                while (suffix < oldPoints.length - prefix && suffix < replacementPoints.length - prefix
                        && oldPoints[oldPoints.length - 1 - suffix] ==
                        replacementPoints[replacementPoints.length - 1 - suffix]) {
                    suffix++;
                }
                int editChanges = Math.max(oldPoints.length, replacementPoints.length) - prefix - suffix;
                if (editChanges == 0 || editChanges > 32) {
                    return null;
                }
                changeSize += editChanges;
                // Counts only original code points actually removed, used below to make sure
                // enough of the translation survives.
                replaced += oldPoints.length - prefix - suffix;
                parsed.add(new QuestionEdit(start, end, replacement));
            }
            ArrayList<QuestionEdit> sorted = parsed;
            // Apply from the end so earlier offsets stay valid
            Collections.sort(sorted, (first, second) -> Integer.compare(second.start, first.start));
            String corrected = translation;
            for (QuestionEdit edit : sorted) {
                corrected = corrected.substring(0, edit.start) + edit.replacement +
                        corrected.substring(edit.end);
            }
            int sourcePoints = translation.codePointCount(0, translation.length());
            int resultPoints = corrected.codePointCount(0, corrected.length());
            // Limit is two thirds of the longer text, clamped to 8..32; 30 points allow 20, 6
            // allow 8, 60 allow 32.
            int maxChange = Math.min(32, Math.max(8, Math.max(sourcePoints, resultPoints) * 2 / 3));
            if (corrected.equals(translation) || corrected.trim().isEmpty() || corrected.length() > 2000
                    || corrected.indexOf('\n') >= 0 || corrected.indexOf('\r') >= 0
                    || !corrected.matches("(?s).*[\\u3400-\\u9fff].*")
                    || changeSize > maxChange
                    || sourcePoints - replaced < Math.min(4, sourcePoints / 3)
                    || questionClarity(corrected, russianQuestion, followup) <=
                    questionClarity(translation, russianQuestion, followup)
                    || !questionContent(translation, russianQuestion)
                    .equals(questionContent(corrected, russianQuestion))) {
                return null;
            }
            // Digits are compared against the source, or against the translation when the source
            // has none.
            List<String> expectedNumbers = numbers(source);
            if (expectedNumbers.isEmpty()) {
                expectedNumbers = numbers(translation);
            }
            return expectedNumbers.equals(numbers(corrected)) ? corrected : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Filler characters depend on the question code; after NFKC, lowercasing and removal of
     * punctuation, separators, digits and whitespace, the rest is sorted so word order does not
     * matter.
     */
    private static List<Integer> questionContent(String text, int russianQuestion) {
        String filler = russianQuestion == 1 ? "这那它是什么么东西个的吗呢"
                : russianQuestion == 2 ? "这那它他她是谁个的吗呢"
                : russianQuestion == 4 ? "这那是谁的个吗呢"
                : "这那是哪一什么样种个的吗呢";
        String normalized = Normalizer.normalize(text, Normalizer.Form.NFKC)
                .toLowerCase(Locale.ROOT)
                .replaceAll("[\\p{P}\\p{Z}\\p{Nd}\\s]", "");
        ArrayList<Integer> result = new ArrayList<>();
        for (int point : points(normalized)) {
            if (filler.indexOf(point) < 0) {
                result.add(point);
            }
        }
        Collections.sort(result);
        return result;
    }

    /**
     * Works in code points so a surrogate pair counts as one character.
     */
    private static int[] points(String text) {
        int[] result = new int[text.codePointCount(0, text.length())];
        int index = 0;
        int count = 0;
        while (index < text.length()) {
            int point = text.codePointAt(index);
            result[count] = point;
            index += Character.charCount(point);
            count++;
        }
        return result;
    }

    static boolean unchanged(String correction) {
        return SonioxReviewPolicy.unchanged(correction);
    }

    /**
     * True when source and translation both carry the qualifier and the correction drops it, or
     * neither does and the correction adds one; a qualifier missing from the translation may be
     * restored freely.
     */
    private static boolean losesQualification(String source, String translation, String correction,
                                              Pattern pattern) {
        boolean inSource = pattern.matcher(source).find();
        boolean inTranslation = pattern.matcher(translation).find();
        boolean inCorrection = pattern.matcher(correction).find();
        return inSource && inTranslation && !inCorrection
                || !inSource && !inTranslation && inCorrection;
    }

    /**
     * A replacement for the half-open range [start, end) of the original translation, in UTF-16
     * indices.
     */
    private static final class QuestionEdit {
        final int start;
        final int end;
        final String replacement;

        QuestionEdit(int start, int end, String replacement) {
            this.start = start;
            this.end = end;
            this.replacement = replacement;
        }
    }
}
