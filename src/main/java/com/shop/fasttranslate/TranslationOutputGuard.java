/*
 * Detects Chinese-to-Russian and Russian-to-Chinese translations that left source-language words
 * untranslated, and vets candidate repairs. needsRepair scans a zh→ru output for whole Han runs
 * that are listed connectives, appear in the source, and are neither quoted nor introduced as
 * names. enhancedNeedsRepair adds the word-coverage, number and continuous-fact policies, a
 * bare-pronoun check and a ru→zh check for leftover Russian function words. The two acceptable
 * methods pass a candidate only if it is non-empty, at most 24000 characters, contains
 * target-language script and no longer trips the matching detector, with numbers or negation also
 * checked. All shared state is static patterns and sets.
 */
package com.shop.fasttranslate;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TranslationOutputGuard {
    /**
     * A Han run must equal an entry exactly, so "预计" is flagged but the merged run "预计需要" is not.
     */
    private static final Set<String> FUNCTION_WORDS = new HashSet<String>(Arrays.asList(
        "预计", "大约", "大概", "可能", "应该", "需要", "已经", "还没", "还没有", "尚未",
        "但是", "不过", "因为", "所以", "因此", "如果", "否则", "另外", "然后", "请问",
        "包括", "不包括", "不含", "不能", "可以", "必须", "至少", "最多", "最少"
    ));
    /**
     * Covers CJK Extension A and the main ideograph block; matches are maximal, so adjacent
     * characters form a single word.
     */
    private static final Pattern HAN_RUN = Pattern.compile("[\\u3400-\\u9FFF]+");
    private static final Pattern CYRILLIC = Pattern.compile("[\\u0400-\\u052F]");
    /**
     * Unlike CYRILLIC, which only tests presence, this yields whole words for lookup in
     * RU_FUNCTION_WORDS.
     */
    private static final Pattern RU_WORD = Pattern.compile("[\\u0400-\\u052F]+");
    /**
     * Looked up after lowercasing with Locale.ROOT; both spellings "ещё" and "еще" are listed.
     */
    private static final Set<String> RU_FUNCTION_WORDS = new HashSet<String>(Arrays.asList(
        "вообще", "почему", "поэтому", "например", "сейчас", "нужно",
        "нельзя", "возможно", "пожалуйста", "потому", "чтобы", "конечно",
        "наверное", "однако", "только", "уже", "ещё", "еще", "вот"
    ));
    /**
     * Matched against the entire translation once spaces and punctuation are stripped, not against
     * single runs.
     */
    private static final Set<String> SHORT_HAN_WORDS = new HashSet<String>(Arrays.asList(
        "我", "你", "他", "她", "它", "我们", "你们", "他们", "她们", "它们",
        "他他", "她她", "你你", "我我"
    ));
    /**
     * The letter lookarounds force whole words, so the "нет" inside "монета" does not count as
     * negation.
     */
    private static final Pattern RU_NEGATION = Pattern.compile("(?iu)(?<![\\p{L}])(?:не|нет|нельзя|без)(?![\\p{L}])");
    private static final Pattern ZH_NEGATION = Pattern.compile("[不没无未别]|禁止");
    /**
     * Anchored at the end and applied to the 40 characters before a source word, so the cue must
     * directly precede it.
     */
    private static final Pattern RU_NAMING_SOURCE = Pattern.compile(
        "(?iu)(?:бренд|название|имя|называется|называют|компания)\\s*[:：—-]?\\s*$"
    );
    /**
     * "1,5" and "1.500.000" each form one token, keeping decimal and grouping separators in the
     * signature.
     */
    private static final Pattern NUMBER = Pattern.compile("[0-9]+(?:[.,][0-9]+)*");
    /**
     * Up to 12 characters, with no sentence or clause punctuation, may sit between the cue and the
     * end of the 24-character window.
     */
    private static final Pattern NAMING_SOURCE = Pattern.compile(
        "(?:品牌|商标|名字|姓名|名称|公司|商店|店铺|产品|型号|简称|叫做|名叫|叫|名为|称为)[^。！？!?，,;；]{0,12}$"
    );
    private static final Pattern NAMING_TARGET = Pattern.compile(
        "(?:бренд|марк[аиу]|компани[яию]|названи[ея]|имен[ие]|имя|модел[ьи]|называется)\\s*[:：—-]?\\s*$",
        Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE
    );

    private TranslationOutputGuard() {}

    public static boolean needsRepair(String source, String sourceLang, String targetLang, String translation) {
        // A translation with no Cyrillic at all returns false here; enhancedNeedsRepair handles
        // that case through its pronoun check.
        if (!"zh".equals(sourceLang)
            || !"ru".equals(targetLang)
            || source == null
            || translation == null
            || !CYRILLIC.matcher(translation).find()) {
            return false;
        }
        Matcher matcher = HAN_RUN.matcher(translation);
        while (matcher.find()) {
            String word = matcher.group();
            // Cheap set lookup first; the word must also occur in the source, so Han text the
            // source lacks is ignored.
            if (FUNCTION_WORDS.contains(word)
                && !isQuoted(translation, matcher.start(), matcher.end())
                && !isNamedTarget(translation, matcher.start())
                && !isNamedSource(source, word)
                && source.contains(word)) {
                return true;
            }
        }
        return false;
    }

    static boolean acceptableRepair(String source, String sourceLang, String targetLang, String candidate) {
        return acceptableRepair(source, sourceLang, targetLang, null, candidate);
    }

    static boolean acceptableRepair(String source, String sourceLang, String targetLang,
                                    String reference, String candidate) {
        // Numbers in order, e.g. "3.5公斤2件" gives "3.5|2|"; the reference is used only when the
        // source has no numbers, and an empty signature skips the comparison.
        String signature = numericSignature(source);
        if (signature.isEmpty()) {
            signature = numericSignature(reference);
        }
        return candidate != null
            && !candidate.trim().isEmpty()
            && candidate.length() <= 24000
            && CYRILLIC.matcher(candidate).find()
            && !needsRepair(source, sourceLang, targetLang, candidate)
            && (signature.isEmpty() || signature.equals(numericSignature(candidate)));
    }

    public static boolean enhancedNeedsRepair(String source, String sourceLang, String targetLang, String translation) {
        return enhancedNeedsRepair(source, sourceLang, targetLang, translation, false);
    }

    static boolean enhancedNeedsRepair(String source, String sourceLang, String targetLang,
                                       String translation, boolean continuous) {
        // The cheaper zh→ru check runs first; the external policies below apply to every language
        // pair.
        if (needsRepair(source, sourceLang, targetLang, translation)) {
            return true;
        }
        if (source == null || translation == null) {
            return false;
        }
        if (EnhancedWordCoveragePolicy.needsRepair(source, sourceLang, targetLang, translation)) {
            return true;
        }
        if (EnhancedNumberPolicy.conflict(source, sourceLang, targetLang, translation, continuous)) {
            return true;
        }
        if (continuous && ContinuousTranslationFacts.protectedConflict(
            source, sourceLang, targetLang, translation
        )) {
            return true;
        }
        // Reached only when every earlier check passed; any Cyrillic in the output means it is
        // treated as translated.
        if ("zh".equals(sourceLang) && "ru".equals(targetLang)) {
            if (CYRILLIC.matcher(translation).find()) {
                return false;
            }
            // A bare pronoun copied from the source instead of being translated
            String stripped = translation.replaceAll("[\\s\\p{Punct}。！？、，；：]+", "");
            return SHORT_HAN_WORDS.contains(stripped)
                && source.contains(stripped)
                && !isNamedSource(source, stripped);
        }
        // Flags a listed Russian word left unquoted in the output when at least one source
        // occurrence is unquoted and lacks a naming cue.
        if ("ru".equals(sourceLang) && "zh".equals(targetLang)) {
            Matcher matcher = RU_WORD.matcher(translation);
            while (matcher.find()) {
                String word = matcher.group().toLowerCase(Locale.ROOT);
                if (RU_FUNCTION_WORDS.contains(word)
                    && !isQuoted(translation, matcher.start(), matcher.end())) {
                    Matcher sourceMatcher = RU_WORD.matcher(source);
                    while (sourceMatcher.find()) {
                        if (!word.equals(sourceMatcher.group().toLowerCase(Locale.ROOT))) {
                            continue;
                        }
                        // A 40-character window before the source word is checked for cues such as
                        // "бренд:".
                        int start = Math.max(0, sourceMatcher.start() - 40);
                        String context = source.substring(start, sourceMatcher.start());
                        if (!isQuoted(source, sourceMatcher.start(), sourceMatcher.end())
                            && !RU_NAMING_SOURCE.matcher(context).find()) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }
        return false;
    }

    static boolean acceptableEnhancedRepair(String source, String sourceLang, String targetLang,
                                            String reference, String candidate) {
        return acceptableEnhancedRepair(source, sourceLang, targetLang, reference, candidate, false);
    }

    static boolean acceptableEnhancedRepair(String source, String sourceLang, String targetLang,
                                            String reference, String candidate, boolean continuous) {
        // The candidate must first clear every detector that flags the original translation.
        if (candidate == null
            || candidate.trim().isEmpty()
            || candidate.length() > 24000
            || enhancedNeedsRepair(source, sourceLang, targetLang, candidate, continuous)) {
            return false;
        }
        // For a non-Russian target the candidate must contain at least one Han character.
        if ("ru".equals(targetLang) ? !CYRILLIC.matcher(candidate).find()
            : !HAN_RUN.matcher(candidate).find()) {
            return false;
        }
        if (EnhancedNumberPolicy.conflict(source, sourceLang, targetLang, candidate, continuous)) {
            return false;
        }
        // Despite its name, the flag holds for either source language, tested with that language's
        // own pattern.
        boolean ruNegation = "ru".equals(sourceLang)
            ? RU_NEGATION.matcher(source).find()
            : ZH_NEGATION.matcher(source).find();
        // Continuous ru→zh output skips the negation check when the source is polite or additive,
        // or lacks a standalone "без".
        if (continuous
            && "ru".equals(sourceLang)
            && "zh".equals(targetLang)
            && (ContinuousTranslationFacts.politeOrAdditive(source)
            || !source.toLowerCase(Locale.ROOT).matches("(?s).*(?<![\\p{L}])без(?![\\p{L}]).*"))) {
            return true;
        }
        // A negated source must keep its negation in the candidate
        return !ruNegation
            || ("ru".equals(targetLang)
            ? RU_NEGATION.matcher(candidate).find()
            : ZH_NEGATION.matcher(candidate).find());
    }

    /**
     * Null gives ""; the separator keeps "12" ("12|") distinct from "1" then "2" ("1|2|").
     */
    private static String numericSignature(String text) {
        if (text == null) return "";
        Matcher matcher = NUMBER.matcher(text);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) out.append(matcher.group()).append('|');
        return out.toString();
    }

    // True when some occurrence of the word is quoted or follows a naming cue such as "brand"
    private static boolean isNamedSource(String source, String word) {
        int index = source.indexOf(word);
        while (index >= 0) {
            if (isQuoted(source, index, index + word.length())) return true;
            // Only the 24 characters before each occurrence are examined for a naming cue.
            int start = Math.max(0, index - 24);
            String context = source.substring(start, index);
            if (NAMING_SOURCE.matcher(context).find()) return true;
            // The search resumes after the current match, so overlapping occurrences are not
            // examined.
            index = source.indexOf(word, index + word.length());
        }
        return false;
    }

    private static boolean isNamedTarget(String text, int index) {
        int start = Math.max(0, index - 32);
        // Only the 32 characters preceding the Han run are lowercased and matched against the
        // Russian naming cues.
        String context = text.substring(start, index).toLowerCase(Locale.ROOT);
        return NAMING_TARGET.matcher(context).find();
    }

    private static boolean isQuoted(String text, int start, int end) {
        // Only the immediately adjacent characters count, so a word at the very start or end of
        // the text is never quoted.
        if (start <= 0 || end >= text.length()) return false;
        char before = text.charAt(start - 1);
        char after = text.charAt(end);
        // Opening and closing marks must pair up; mismatched marks such as « with ” do not count.
        return (before == '"' && after == '"')
            || (before == '\'' && after == '\'')
            || (before == '“' && after == '”')
            || (before == '‘' && after == '’')
            || (before == '«' && after == '»')
            || (before == '「' && after == '」')
            || (before == '『' && after == '』');
    }
}
