/*
 * Checks Russian-to-Chinese translations, and Chinese discount offers rendered in Russian, for
 * changed protected facts: clock times, discount percentages, negations, numeric bounds and the
 * remaining plain quantities. parseSource pulls clock and discount Facts out of lowercased Russian
 * text with regexes, and parseTarget pulls matching Facts out of Chinese text. Each Fact's key
 * joins a relation prefix to a normalised value, and keys are compared in order. Text left after
 * masking the facts goes to EnhancedNumberPolicy for the other quantities. protectedConflict
 * routes by language pair, while uncertainty, uncertainTimeContinuation,
 * deferBareConditionalQuantity and safeStreamingPrefix serve streaming input by comparing
 * successive partial inputs or cutting a translated prefix.
 */
package com.shop.fasttranslate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ContinuousTranslationFacts {
    static final String VERIFY = "数字、时间或否定含义需确认，请对方再说一次。";
    static final String VERIFY_DISCOUNT_RU = "Пожалуйста, уточните условия скидки.";
    /**
     * Order matters: parseSource takes an ordinal's list index as the hour, and index 0 is turned
     * into 12. So "половина первого" gives 12:30 and "половина второго" gives 1:30.
     */
    private static final String ORDINALS = "первого второго третьего четвертого пятого шестого седьмого восьмого "
            + "девятого десятого одиннадцатого двенадцатого";
    /**
     * Turns the space-separated list into a regex alternation for RU_HALF.
     */
    private static final String ORDINAL = ORDINALS.replace(' ', '|');
    /**
     * Accepts cardinal hour words, one or two digits, and "час" on its own, which parseSource
     * reads as one o'clock.
     */
    private static final String RU_HOUR = "один|час|два|три|четыре|пять|шесть|семь|восемь|девять|десять|"
            + "одиннадцать|двенадцать|[0-9]{1,2}";
    /**
     * Matches an inflected "половина" followed by whitespace, or the prefix "пол" with an optional
     * hyphen written straight onto the ordinal.
     */
    private static final String HALF = "половин(?:а|е|у|ы|ой)\\s+|пол-?";
    private static final String ZH_NUMBER = "[零〇一二两三四五六七八九十百0-9]+";
    private static final String ZH_DECIMAL = ZH_NUMBER + "(?:[点.][零〇一二两三四五六七八九0-9]+)?";
    /**
     * Group 1 captures the amount: digits of at most three places with an optional fraction,
     * Chinese numerals, or one or two Cyrillic words. The lookahead after "процент" stops it from
     * matching inside a longer word.
     */
    private static final String RU_PERCENT = "([0-9]{1,3}(?:[.,][0-9]+)?|[零〇一二两三四五六七八九十百]+|[а-я]+(?:\\s+[а-я]+)?)\\s*"
            + "(?:%|процент(?:а|ов)?(?![\\p{L}]))";
    /**
     * Units after which a Chinese number counts as a quantity rather than a clock hour. The same
     * list drives DECIMAL_UNIT and WRITTEN_QUANTITY.
     */
    private static final String OTHER_UNIT = "(?:公斤|千克|克|吨|公里|千米|厘米|毫米|米|斤|升|毫升|元|块|角|卢布|美元|"
            + "箱|瓶|杯|张|件|辆|台|本|折|[%％])";
    /**
     * The preposition is captured, but only "до" and "после" later produce a before/after relation
     * prefix.
     */
    private static final String PREP = "(?:(после|до|в|к|с)\\s+)?";
    private static final String DAYPART = "(?:\\s+(утра|дня|вечера|ночи))?";
    private static final String RU_MODAL = "(?:долж(?:ен|н[аоы])|мож(?:ет|но)|могут)\\s+(?:быть\\s+)?";

    /**
     * Groups: 1 is the optional preposition, 2 is the ordinal hour, 3 is the optional part of day.
     */
    private static final Pattern RU_HALF = Pattern.compile("(?<![\\p{L}])" + PREP + "(?:" + HALF + ")("
            + ORDINAL + ")" + DAYPART + "(?![\\p{L}])");
    /**
     * A preposition is required here, unlike RU_HALF. "(?<=час)" lets the hour word "час" itself
     * stand in for the trailing hour noun. Groups: 1 preposition, 2 hour, 3 part of day.
     */
    private static final Pattern RU_CLOCK = Pattern.compile("(?<![\\p{L}])(в|к|после|до|с)\\s+(" + RU_HOUR
            + ")(?:\\s+час(?:а|ов)?|(?<=час))" + DAYPART + "(?![\\p{L}])");
    /**
     * Matches a half-hour phrase followed by a cardinal hour or digits instead of an ordinal, such
     * as "после половины 5". Callers treat such a time as unresolved.
     */
    private static final Pattern MALFORMED_HALF = Pattern.compile("(?<![\\p{L}])"
            + "(?:после\\s+половины|до\\s+половины|в\\s+половине|к\\s+половине)\\s+(?:" + RU_HOUR + ")"
            + "(?![\\p{L}0-9])");
    /**
     * Groups: 1 optional period word, 2 hour, 3 half or quarter word, 4 spoken minute number, 5
     * two-digit minutes after a colon.
     */
    private static final Pattern ZH_CLOCK = Pattern.compile("(凌晨|早上|早晨|上午|中午|下午|傍晚|晚上|晚间|夜里|午夜)?"
            + "(" + ZH_NUMBER + ")(?:"
            + "[点时](?:(半|一刻|三刻)|(" + ZH_NUMBER + ")分?)?|"
            + "[:：]([0-5][0-9]))");
    /**
     * Group 1 is a comparative after "не", optionally with a modal in between. Group 2 is a
     * standalone "максимум" or "минимум".
     */
    private static final Pattern RU_BOUND = Pattern.compile("(?<![\\p{L}])(?:не\\s+(?:" + RU_MODAL
            + ")?(превыш\\p{L}*|превыс\\p{L}*|более|больше|"
            + "выше|дороже|менее|меньше|ниже|дешевле)|(максимум|минимум))(?![\\p{L}])");
    private static final Pattern ZH_BOUND = Pattern.compile("(?:(?:不应|不能|不得|不要|不宜|不可|不能够|"
            + "不可以|不)(?:当|该)?(?:超过|超出|大于|多于|高于|贵于|少于|低于|小于)|"
            + "至少|起码|最多|至多|上限|下限|以内|及以下|及以上)");
    private static final Pattern RU_EXCLUSION = Pattern.compile("(?<![\\p{L}])(?:"
            + "не\\s+(?:вход\\p{L}*|включ\\p{L}*|содерж\\p{L}*)|"
            // In commerce, "без X" cancels an included option/fee.
            + "без\\s+(?:упаковки|доставки|налог\\p{L}*|сахара|комиссии|ндс))(?![\\p{L}])");
    private static final Pattern ZH_EXCLUSION = Pattern.compile("(?:不|未|没)(?:包括|包含|含有?|包邮|包运费|包|计入|算在|"
            + "在内|带|提供)|(?:另(?:行)?(?:收费|收取|付|算|计)|免税|免佣|无糖|无包装|没有包装|裸装)");
    /**
     * Run against Chinese output to find a digit followed by a Cyrillic word, which indicates an
     * untranslated leftover.
     */
    private static final Pattern MIXED_QUANTITY = Pattern.compile("([0-9]+(?:[.,][0-9]+)?)\\s+([А-Яа-яЁё]+)");
    /**
     * A number at the very end of the text, which may still be growing during streaming.
     */
    private static final Pattern BARE_QUANTITY = Pattern.compile("[0-9]+(?:[.,][0-9]+)?\\s*$");
    private static final Pattern CLOCK_FRAGMENT = Pattern.compile("они\\s+(сегодня|завтра|вчера)");
    /**
     * Group 1 is the day word and group 2 is whatever follows it. Group 2 is null when nothing
     * follows.
     */
    private static final Pattern CLOCK_OPENING = Pattern.compile("^они\\s+(сегодня|завтра|вчера)"
            + "(?:\\s+(.*))?$");
    private static final Pattern BARE_CONDITION = Pattern.compile("^если\\s+(?:только|лишь)\\s+(.+)$");
    /**
     * Punctuation that ends the clause searched for a day word in dayBefore.
     */
    private static final Pattern TIME_BOUNDARY = Pattern.compile("[.!?;,:。！？；，：]");

    private static final Pattern RU_NEGATIVE = Pattern.compile("(?<![\\p{L}])(?:не|нет|нельзя)(?![\\p{L}])");
    /**
     * Also lists bound words, so a Russian negation rendered as a Chinese limit still counts as
     * negated.
     */
    private static final Pattern ZH_NEGATIVE = Pattern.compile(
            "[不没无未别勿]|禁止|无需|免收|免费|至多|最多|至少|起码|以内|以上|以下|拒绝");
    /**
     * Anchored at the end, so it tests whether a number is immediately preceded by a negation.
     */
    private static final Pattern RU_NEGATED_NUMBER = Pattern.compile("(?<![\\p{L}])не\\s*$");
    private static final Pattern ZH_NEGATED_NUMBER = Pattern.compile("(?:不是|并非|而非|非|而不是|不要|并不是|并不等于)\\s*$");

    /**
     * Two lead-ins before the percentage: a discount noun with an optional preposition, or a
     * reduction verb followed lazily by up to 75 characters without sentence punctuation and then
     * "на". Group 1 is the amount from RU_PERCENT.
     */
    private static final Pattern RU_OFF = Pattern.compile(
            "(?<![\\p{L}])(?:"
            + "скидк[ауиоей]+\\s+(?:(?:на|в\\s+размере|составляет)\\s+)?"
            + "|(?:уменьш\\p{L}*|сниз\\p{L}*|сниж\\p{L}*|сократ\\p{L}*)"
            // Subject, temporal, and condition words may sit between the
            // directional verb and its discount percentage.
            + "\\s+[^.!?;,]{0,75}?(?<![\\p{L}])"
            + "на\\s+"
            + ")"
            + RU_PERCENT
    );

    /**
     * Group 1 is the folded number before 折, with or without a leading 打.
     */
    private static final Pattern ZH_FOLD = Pattern.compile(
            "(?:打)?(" + ZH_DECIMAL + ")折");
    /**
     * Group 1 is an optional negation and group 2 is the number. The lookbehinds reject a number
     * preceded by a sign or by digits, and the lookahead rejects 折 when it begins another word.
     */
    private static final Pattern ZH_OFFER = Pattern.compile(
            "(?<!一波)"
            + "(?<![负+\\-−0-9.点])"
            // An optional leading negation marks a rejected discount.
            + "((?:并不是|并非|而非|不是|不|没有|没)\\s*)?"
            + "(?:打(?:了|个)?)?"
            + "(" + ZH_DECIMAL + ")\\s*折(?![叠腾磨断服返旧损合弯射算纸线])"
    );
    /**
     * Anchored at the end, so it matches only a discount phrase that sits right before the number
     * being tested.
     */
    private static final Pattern RU_DISCOUNT_INTRO = Pattern.compile(
            "(?<![\\p{L}])(?:не\\s+)?скидк(?:а|у|и|ой|е)\\s*(?:[—–:]\\s*)?(?:(?:на|в\\s+размере|в|составляет)\\s+)?(?:не\\s+)?$"
    );
    /**
     * Anchored at the start of the text that follows a number span, to confirm the number is a
     * percentage.
     */
    private static final Pattern RU_PERCENT_UNIT = Pattern.compile(
            "^\\s*(?:%|процент(?:а|ов)?(?![\\p{L}]))"
    );
    /**
     * Lets a later percentage inherit the previous discount when it is joined only by "а", "но" or
     * "и", optionally negated.
     */
    private static final Pattern RU_DISCOUNT_CONTINUATION = Pattern.compile(
            "[\\s,;:—–-]*(?:а|но|и)\\s+(?:не\\s+)?(?:на\\s+|в\\s+)?"
    );
    /**
     * Any of these words left in the Russian remainder makes an offer impossible to verify, so
     * chineseOfferConflict reports a conflict.
     */
    private static final Pattern RU_UNBOUND_DISCOUNT = Pattern.compile(
            "(?<![\\p{L}])(?:не|нет|безо?|ни|нельзя|никак[а-я]*|отсутств[а-я]*|отмен[а-я]*|"
            + "только|минимум|максимум)(?![\\p{L}])"
    );

    private static final Pattern ZH_UNBOUND_DISCOUNT = Pattern.compile(
            "[不没非无未仅]|至少|最多|低至|高达|以上|以下|起步"
    );
    /**
     * Every part is optional, so an empty gap between two offers also matches.
     */
    private static final Pattern ZH_CONTRAST_LINK = Pattern.compile(
            "[\\s，,、；;—]*(?:而是|但是|而|是|但)?\\s*"
    );
    private static final Pattern RU_CONTRAST_LINK = Pattern.compile(
            "[\\s,;—–-]*(?:(?:а|но)\\s+)?"
    );
    /**
     * Any numeral character left in the Chinese remainder outside a recognised span marks an
     * unmatched quantity.
     */
    private static final Pattern ZH_RESIDUAL_NUMBER = Pattern.compile(
            "[0-9零〇一二两三四五六七八九十百千万亿半]"
    );
    private static final Pattern RU_DAY = Pattern.compile("(?<![\\p{L}])(завтра|сегодня|вчера)(?![\\p{L}])");
    private static final Pattern ZH_DAY = Pattern.compile("(明天|明日|今天|今日|昨天|昨日)");
    /**
     * Anchored at the start of the four characters after a Chinese clock match. A unit there shows
     * the match was a quantity.
     */
    private static final Pattern DECIMAL_UNIT = Pattern.compile("^" + OTHER_UNIT);
    /**
     * The lookahead keeps the unit out of the match, so only the number is replaced.
     */
    private static final Pattern WRITTEN_QUANTITY = Pattern.compile(
            "(" + ZH_DECIMAL + ")(?=" + OTHER_UNIT + ")");

    /**
     * Group 1 is the number after 百分之 and group 2 is the number before a percent sign.
     */
    private static final Pattern ZH_PERCENT = Pattern.compile(
            "(?:百分之(" + ZH_DECIMAL + ")|(" + ZH_DECIMAL + ")[%％])"
    );
    /**
     * Anchored at the end of the 14 characters before a percentage. A match means the percentage
     * is the amount taken off.
     */
    private static final Pattern OFF_PREFIX = Pattern.compile(
            "(?:优惠|减免|减价|降低|减少|下调|下降|便宜|节省|折扣|降价|减|降|打折)(?:幅度)?"
            + "(?:了|为|是|达|约|整整|正好|恰好|整)?$"
    );
    /**
     * A match means the percentage is the share still paid, so parseTarget stores 100 minus it as
     * the discount.
     */
    private static final Pattern PAID_PREFIX = Pattern.compile(
            "(?:降至|减至|降到|减到|按|为原价的|支付原价的|按原价的|收取原价的)$"
    );
    private static final Pattern OFF_SUFFIX = Pattern.compile("^的?(?:折扣|优惠|减免)");

    private ContinuousTranslationFacts() {
    }

    /**
     * Returns "" for null. Lowercasing with the root locale and folding ё to е lets the lowercase,
     * е-spelled patterns match.
     */
    private static String russian(String text) {
        return text == null ? "" : text.toLowerCase(Locale.ROOT).replace('ё', 'е');
    }

    /**
     * Returns a value only when the whole text is exactly one valid span with a negative order
     * that covers it from start to end. Otherwise it returns null.
     */
    private static BigDecimal ruNumber(String text) {
        List<EnhancedNumberPolicy.Span> spans = EnhancedNumberPolicy.quantities(text, "ru");
        return spans.size() != 1 || !spans.get(0).valid || spans.get(0).order >= 0
                || spans.get(0).start != 0 || spans.get(0).end != text.length()
                ? null : new BigDecimal(spans.get(0).key);
    }

    /**
     * Converts a 折 number into the percentage that is paid. "八" gives 8 and then 80, "八五" gives
     * 85, "十" gives 100, and "八点五" gives 8.5 and then 85. Any other value above ten yields null.
     */
    private static BigDecimal fold(String text) {
        BigDecimal value = EnhancedNumberPolicy.zhValue(text);
        if (value == null) return null;
        if (value.compareTo(BigDecimal.TEN) == 0) return BigDecimal.valueOf(100);
        // Two-digit forms such as "八五" already give the paid percentage;
        // single digits count in tenths.
        if (text.matches("[一二三四五六七八九1-9][零〇一二三四五六七八九0-9]")) return value;
        return value.compareTo(BigDecimal.TEN) <= 0 ? value.movePointRight(1) : null;
    }

    /**
     * Returns -1 for null, for a fraction, or for an int overflow. clockValue's range check then
     * rejects -1.
     */
    private static int intValue(BigDecimal value) {
        try { return value == null ? -1 : value.intValueExact(); } catch (ArithmeticException ex) { return -1; }
    }

    /**
     * Builds the key as "hour:minute" without zero padding, so 7 вечера with no minutes gives
     * "19:0". With a period word the hour must be 12 or less. Morning words map 12 to 0. Night
     * words add 12 only for 9 to 11, so 10 ночи gives 22 and 2 ночи stays 2. Any other period adds
     * 12, so 3 дня gives 15.
     */
    private static String clockValue(int hour, int minute, String period) {
        if (hour < 0 || hour > 23 || minute < 0 || minute > 59) return null;
        if (period != null) {
            if (hour > 12) return null;
            switch (period) {
                case "утра", "凌晨", "上午", "早上", "早晨", "午夜" -> hour %= 12;
                case "ночи", "夜里" -> hour = (hour % 12) + (hour >= 9 && hour <= 11 ? 12 : 0);
                default -> hour = (hour % 12) + 12;
            }
        }
        return hour + ":" + minute;
    }

    private static String relation(String word) {
        return "до".equals(word) ? "before:" : "после".equals(word) ? "after:" : "";
    }

    /**
     * The positions are used for masking and sorting. The key, made of relation plus value, is
     * what gets compared between sentences.
     */
    private static final class Fact {
        final int start;
        final int end;
        final String key;
        Fact(int start, int end, String relation, String value) {
            this.start = start;
            this.end = end;
            this.key = relation + value;
        }
    }

    /**
     * Holds a text together with the clock and discount facts found in it. Fact offsets must refer
     * to this same text.
     */
    private static final class Sentence {
        final String text;
        final List<Fact> clocks = new ArrayList<>();
        final List<Fact> discounts = new ArrayList<>();
        Sentence(String text) { this.text = text; }
        List<String> keys(List<Fact> source) {
            List<String> keys = new ArrayList<>();
            for (Fact fact : source) keys.add(fact.key);
            return keys;
        }
        /**
         * Overwrites each fact span with spaces instead of removing it, so offsets stay the same
         * and neighbouring numbers do not merge.
         */
        String remainder() {
            StringBuilder copy = new StringBuilder(text);
            for (Fact fact : clocks) mask(copy, fact);
            for (Fact fact : discounts) mask(copy, fact);
            return copy.toString();
        }
        private static void mask(StringBuilder text, Fact fact) {
            for (int i = fact.start; i < fact.end; i++) text.setCharAt(i, ' ');
        }
    }

    /**
     * Expects text already passed through russian(). Half-hour times and plain clock times are
     * found in two separate passes, which is why the clocks are sorted by start afterwards.
     */
    private static Sentence parseSource(String raw) {
        Sentence sentence = new Sentence(raw);
        Matcher half = RU_HALF.matcher(raw);
        List<String> ordinals = Arrays.asList(ORDINALS.split(" "));
        while (half.find()) {
            int hour = ordinals.indexOf(half.group(2));
            if (hour == 0) hour = 12;
            String value = clockValue(hour, 30, half.group(3));
            if (value != null) sentence.clocks.add(new Fact(half.start(), half.end(),
                    relation(half.group(1)), value));
        }
        Matcher clock = RU_CLOCK.matcher(raw);
        while (clock.find()) {
            // A bare "час" means one. Any other hour must parse through ruNumber, otherwise -1
            // makes clockValue return null and the match is dropped.
            int hour = clock.group(2).equals("час") ? 1 : intValue(ruNumber(clock.group(2)));
            String value = clockValue(hour, 0, clock.group(3));
            if (value != null) sentence.clocks.add(new Fact(clock.start(), clock.end(),
                    relation(clock.group(1)), value));
        }
        Collections.sort(sentence.clocks, (a, b) -> Integer.compare(a.start, b.start));
        Matcher off = RU_OFF.matcher(raw);
        while (off.find()) {
            // Tries Chinese numerals first, then Russian. The fact starts at group 1, so the
            // discount words themselves stay in the remainder.
            BigDecimal discount = EnhancedNumberPolicy.zhValue(off.group(1));
            if (discount == null) discount = ruNumber(off.group(1));
            if (validPercent(discount)) sentence.discounts.add(new Fact(off.start(1), off.end(),
                    "off:", decimal(discount)));
        }
        return sentence;
    }

    /**
     * Accepts 0 to 100 inclusive. A null value counts as invalid.
     */
    private static boolean validPercent(BigDecimal value) {
        return value != null && value.signum() >= 0 && value.compareTo(BigDecimal.valueOf(100)) <= 0;
    }

    /**
     * Normalises the key so that 20.0 and 20 compare equal. toPlainString avoids exponent forms
     * such as 1E+1.
     */
    private static String decimal(BigDecimal value) { return value.stripTrailingZeros().toPlainString(); }

    /**
     * The cheap character check skips the regex when 折 is absent.
     */
    static boolean hasChineseOffer(String source) {
        return source != null && source.indexOf('折') >= 0 && ZH_OFFER.matcher(source).find();
    }

    static boolean containsRussianDiscountNegation(String target) {
        return RU_UNBOUND_DISCOUNT.matcher(russian(target)).find();
    }

    // Checks that a Russian rendering keeps every Chinese discount and that
    // the remaining quantities agree one by one.
    static boolean chineseOfferConflict(String source, String target) {
        // A negated offer is keyed "not-off:". The value is the amount off: "八折" folds to 80 paid
        // and is keyed off:20. A fold outside 0 to 100 is reported as a conflict straight away.
        Sentence src = new Sentence(source);
        Matcher zh = ZH_OFFER.matcher(source);
        while (zh.find()) {
            BigDecimal folded = fold(zh.group(2));
            if (!validPercent(folded)) return true;
            String relation = zh.group(1) == null ? "off:" : "not-off:";
            src.discounts.add(new Fact(zh.start(), zh.end(), relation,
                    decimal(BigDecimal.valueOf(100).subtract(folded))));
        }

        // cursor stays at -1 until the first discount phrase is found. After that it marks the end
        // of the last target fact.
        Sentence tgt = new Sentence(russian(target));
        int cursor = -1;
        for (EnhancedNumberPolicy.Span span : EnhancedNumberPolicy.quantities(tgt.text, "ru")) {
            // Only number spans followed directly by a percent unit are treated as discounts.
            // Other spans stay in the remainder.
            Matcher percent = RU_PERCENT_UNIT.matcher(tgt.text.substring(span.end));
            if (!percent.find()) continue;
            String between = tgt.text.substring(Math.max(cursor, 0), span.start);
            Matcher intro = RU_DISCOUNT_INTRO.matcher(between);
            // Each percentage needs either a discount phrase since the last fact, or, after a
            // first discount, a bare continuation such as ", а не ". For example, "скидка 20%, а
            // не 30%" yields off:20 and then not-off:30.
            if (intro.find()) cursor = Math.max(cursor, 0) + intro.start();
            else if (cursor < 0 || !RU_DISCOUNT_CONTINUATION.matcher(between).matches()) return true;
            // An invalid span, or one with a non-negative order, cannot be compared, so it counts
            // as a conflict.
            if (!span.valid || span.order >= 0) return true;
            // Any Russian negation between the discount phrase and the number marks the offer as
            // rejected.
            String sourceRelation = RU_NEGATIVE.matcher(tgt.text.substring(cursor, span.start)).find()
                    ? "not-off:" : "off:";
            int end = span.end + percent.end();
            tgt.discounts.add(new Fact(cursor, end, sourceRelation, span.key));
            cursor = end;
        }
        if (!sameOfferRoles(src, tgt)) return true;

        // Both remainders have their offers masked. Any leftover limiting or negating word makes
        // the offers unverifiable.
        String sourceRest = src.remainder();
        String targetRest = tgt.remainder();
        if (ZH_UNBOUND_DISCOUNT.matcher(sourceRest).find()
                || RU_UNBOUND_DISCOUNT.matcher(targetRest).find()) return true;

        // Chinese amounts written before units are turned into digits, and then both sides must
        // have the same number of quantity spans, matching pairwise by kind and signature.
        sourceRest = explicitQuantities(sourceRest);
        List<EnhancedNumberPolicy.Span> sourceClauses = EnhancedNumberPolicy.quantities(sourceRest, "zh");
        List<EnhancedNumberPolicy.Span> targetClauses = EnhancedNumberPolicy.quantities(targetRest, "ru");
        if (sourceClauses.size() != targetClauses.size()) return true;
        int expectedStart = 0;
        for (int i = 0; i < sourceClauses.size(); i++) {
            EnhancedNumberPolicy.Span expected = sourceClauses.get(i);
            EnhancedNumberPolicy.Span actual = targetClauses.get(i);
            if (!expected.valid || !actual.valid || !expected.kind.equals(actual.kind)
                    || !expected.signature().equals(actual.signature())) return true;
            // Any numeral character in the Chinese text between spans, or after the last one, is
            // an unmatched quantity.
            if (ZH_RESIDUAL_NUMBER.matcher(sourceRest.substring(
                    expectedStart, expected.start)).find()) return true;
            expectedStart = expected.end;
        }
        return ZH_RESIDUAL_NUMBER.matcher(sourceRest.substring(expectedStart)).find();
    }

    /**
     * Identical key lists pass. Otherwise only a two-and-two swap passes, where exactly one side
     * is negated. For example, "不是八折，而是九折" gives not-off:20 and then off:10 with "，而是" between,
     * which ZH_CONTRAST_LINK accepts.
     */
    private static boolean sameOfferRoles(Sentence expected, Sentence actual) {
        List<String> left = expected.keys(expected.discounts);
        List<String> right = actual.keys(actual.discounts);
        if (left.equals(right)) return true;
        if (left.size() != 2 || right.size() != 2) return false;
        // A swapped negated/plain pair is accepted only when both sides join
        // it with a plain contrast link.
        if (left.get(0).startsWith("not-") == left.get(1).startsWith("not-")
                || !left.get(0).equals(right.get(1)) || !left.get(1).equals(right.get(0))) return false;
        String sourceBetween = expected.text.substring(expected.discounts.get(0).end,
                expected.discounts.get(1).start);
        String targetBetween = actual.text.substring(actual.discounts.get(0).end,
                actual.discounts.get(1).start);
        return ZH_CONTRAST_LINK.matcher(sourceBetween).matches()
                && RU_CONTRAST_LINK.matcher(targetBetween).matches();
    }

    /**
     * Chinese clocks are scanned only when the source has clocks, and discounts only when it has
     * discounts. Both lists therefore stay empty for a source without facts. "下午三点半" gives hour 3,
     * minute 30 and period 下午, which makes "15:30".
     */
    private static Sentence parseTarget(Sentence src, String raw) {
        Sentence tgt = new Sentence(raw);
        if (!src.clocks.isEmpty()) {
            Matcher m = ZH_CLOCK.matcher(raw);
            while (m.find()) {
                String value = clockValue(intValue(EnhancedNumberPolicy.zhValue(m.group(2))),
                        m.group(3) != null
                                ? "半".equals(m.group(3)) ? 30 : "一刻".equals(m.group(3)) ? 15 : 45
                                : m.group(4) != null ? intValue(EnhancedNumberPolicy.zhValue(m.group(4)))
                                : m.group(5) != null ? Integer.parseInt(m.group(5)) : 0,
                        m.group(1));
                // A unit within the four characters after the match marks a quantity, so it is
                // skipped. A 前 or 后 word there sets the before or after relation.
                String after = raw.substring(m.end(), Math.min(raw.length(), m.end() + 4));
                if (DECIMAL_UNIT.matcher(after).find()) continue;
                String relation = after.matches("^(?:之前|以前|前).*") ? "before:"
                        : after.matches("^(?:之后|以后|过后|后).*") ? "after:" : "";
                if (value != null) tgt.clocks.add(new Fact(m.start(), m.end(), relation, value));
            }
        }
        if (!src.discounts.isEmpty()) {
            Matcher m = ZH_FOLD.matcher(raw);
            while (m.find()) {
                BigDecimal folded = fold(m.group(1));
                if (validPercent(folded)) tgt.discounts.add(new Fact(m.start(), m.end(), "off:",
                        decimal(BigDecimal.valueOf(100).subtract(folded))));
            }
            // A percentage counts only with an off prefix or suffix, or a paid prefix, nearby.
            // "按80%" gives off:20, and "优惠20%" gives off:20.
            m = ZH_PERCENT.matcher(raw);
            while (m.find()) {
                BigDecimal volume = EnhancedNumberPolicy.zhValue(m.group(1) != null ? m.group(1) : m.group(2));
                if (!validPercent(volume)) continue;
                String before = raw.substring(Math.max(0, m.start() - 14), m.start());
                String after = raw.substring(m.end(), Math.min(raw.length(), m.end() + 4));
                BigDecimal off = volume;
                if (PAID_PREFIX.matcher(before).find()) off = BigDecimal.valueOf(100).subtract(volume);
                else if (!OFF_PREFIX.matcher(before).find() && !OFF_SUFFIX.matcher(after).find()) continue;
                tgt.discounts.add(new Fact(m.start(), m.end(), "off:", decimal(off)));
            }
            // Folds and percentages are found in separate passes, so discounts are put back into
            // text order.
            Collections.sort(tgt.discounts, (a, b) -> Integer.compare(a.start, b.start));
        }
        return tgt;
    }

    /**
     * Clock and discount key lists must match in order. Because they are equal, tgt.clocks has an
     * entry at every index used below.
     */
    private static boolean sameQuantities(Sentence src, Sentence tgt) {
        if (!src.keys(src.clocks).equals(tgt.keys(tgt.clocks))
                || !src.keys(src.discounts).equals(tgt.keys(tgt.discounts))) return false;
        // A day word in front of a source clock must match the day word in
        // front of the corresponding target clock.
        for (int i = 0; i < src.clocks.size(); i++) {
            String expected = dayBefore(src.text, src.clocks.get(i).start, RU_DAY);
            if (!expected.isEmpty() && !expected.equals(dayBefore(tgt.text,
                    tgt.clocks.get(i).start, ZH_DAY))) return false;
        }

        String sourceRemainder = src.remainder();
        // Chinese written quantities are compared in digit form.
        String targetRemainder = explicitQuantities(tgt.remainder());

        // The final line fails only when the source remainder has no quantities but the target
        // remainder does.
        if (EnhancedNumberPolicy.conflict(sourceRemainder, "ru", "zh", targetRemainder)) return false;
        return !EnhancedNumberPolicy.quantities(sourceRemainder, "ru").isEmpty()
                || EnhancedNumberPolicy.quantities(targetRemainder, "zh").isEmpty();
    }

    /**
     * Looks back at most 44 characters, starts after the last clause punctuation, and keeps the
     * last day word found. Chinese day words are mapped to their Russian forms so both sides
     * compare directly.
     */
    private static String dayBefore(String text, int start, Pattern day) {
        String clause = text.substring(Math.max(0, start - 44), start);
        int boundary = 0;
        Matcher marks = TIME_BOUNDARY.matcher(clause);
        while (marks.find()) boundary = marks.end();
        String value = "";
        Matcher m = day.matcher(clause.substring(boundary));
        while (m.find()) value = m.group(1);
        if (value.equals("明天") || value.equals("明日")) return "завтра";
        if (value.equals("今天") || value.equals("今日")) return "сегодня";
        if (value.equals("昨天") || value.equals("昨日")) return "вчера";
        return value;
    }

    /**
     * "三公斤" becomes "3公斤". A number that zhValue cannot read is not replaced, and
     * appendReplacement or appendTail copies it unchanged.
     */
    private static String explicitQuantities(String text) {
        Matcher m = WRITTEN_QUANTITY.matcher(text);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            BigDecimal value = EnhancedNumberPolicy.zhValue(m.group(1));
            if (value != null) m.appendReplacement(out, decimal(value));
        }
        m.appendTail(out);
        return out.toString();
    }

    /**
     * Collects the signatures of valid spans whose preceding 12 characters end in a negation.
     * Sorting makes the comparison independent of order.
     */
    private static List<String> rejectedQuantities(String text, String language, Pattern marker) {
        List<String> rejected = new ArrayList<>();
        for (EnhancedNumberPolicy.Span span : EnhancedNumberPolicy.quantities(text, language)) {
            if (span.valid && marker.matcher(text.substring(Math.max(0, span.start - 12), span.start)).find()) {
                rejected.add(span.signature());
            }
        }
        Collections.sort(rejected);
        return rejected;
    }

    /**
     * Checks run in this order: exclusions, bounds, any Russian negation, and finally numbers that
     * are specifically negated.
     */
    private static boolean negationConflict(String source, String target) {
        if (RU_EXCLUSION.matcher(source).find() && !ZH_EXCLUSION.matcher(target).find()) return true;
        if (boundConflict(source, target)) return true;
        if (!RU_NEGATIVE.matcher(source).find()) return false;
        // A Russian negation needs a Chinese one unless it is polite, additive,
        // or an idiom that Chinese renders positively.
        if (!ZH_NEGATIVE.matcher(target).find() && !politeOrAdditive(source)
                && !(source.contains("не забуд") && (target.contains("记得")
                || target.contains("记住")))
                && !(source.contains("не соглас") && target.contains("反对"))) return true;
        // Numbers negated in the source must be negated in the target as well.
        List<String> rejected = rejectedQuantities(source, "ru", RU_NEGATED_NUMBER);
        return !rejected.isEmpty() && !rejected.equals(rejectedQuantities(target, "zh", ZH_NEGATED_NUMBER));
    }

    /**
     * True only when the text contains "не могли бы" or "не только" and no other negation is left
     * once they are removed.
     */
    static boolean politeOrAdditive(String source) {
        String without = russian(source).replace("не могли бы", "").replace("не только", "");
        return !russian(source).equals(without) && !RU_NEGATIVE.matcher(without).find();
    }

    /**
     * Each flag is true for a lower bound, such as "минимум" or "не менее" in Russian and "至少" or
     * "不少于" in Chinese. Values are compared by index only when both sides have one. The flag lists
     * must then be equal.
     */
    private static boolean boundConflict(String source, String target) {
        Matcher ru = RU_BOUND.matcher(source);
        List<Boolean> sourceOver = new ArrayList<>();
        List<String> sourceValue = new ArrayList<>();
        while (ru.find()) {
            String word = ru.group(1) != null ? ru.group(1) : ru.group(2);
            sourceOver.add(word.equals("минимум") || word.equals("менее") || word.equals("меньше")
                    || word.equals("ниже") || word.equals("дешевле"));
            sourceValue.add(boundValue(source, "ru", ru.end()));
        }
        if (sourceOver.isEmpty()) return false;
        List<Boolean> targetOver = new ArrayList<>();
        int index = 0;
        Matcher zh = ZH_BOUND.matcher(target);
        while (zh.find()) {
            String word = zh.group();
            targetOver.add(word.endsWith("少于") || word.endsWith("低于") || word.endsWith("小于")
                    || word.equals("至少") || word.equals("起码") || word.equals("下限") || word.equals("及以上"));
            index = targetOver.size() - 1;
            String value = boundValue(target, "zh", zh.end());
            if (index < sourceValue.size() && value != null && sourceValue.get(index) != null
                    && !value.equals(sourceValue.get(index))) return true;
        }
        if (!sourceOver.equals(targetOver)) return true;
        // Kilograms in the source need a kilogram unit in the target. A leftover Russian word
        // after a number also counts as a conflict.
        if (source.matches("(?s).*(?<![\\p{L}])килограмм\\p{L}*(?![\\p{L}]).*")
                && !target.matches("(?is).*(?:公斤|千克|kg).*")) return true;
        return mixedQuantityStart(source, target) >= 0;
    }

    /**
     * Returns a signature only when a valid span begins right at the trimmed text after the bound
     * word. null makes the caller skip the value comparison.
     */
    private static String boundValue(String text, String language, int start) {
        List<EnhancedNumberPolicy.Span> spans = EnhancedNumberPolicy.quantities(
                text.substring(start).trim(), language);
        return spans.isEmpty() ? null : spans.get(0).start == 0 && spans.get(0).valid
                ? spans.get(0).signature() : null;
    }

    /**
     * Returns the start of the number so that safeStreamingPrefix can cut the prefix before it.
     * Returns -1 when none is found.
     */
    private static int mixedQuantityStart(String source, String target) {
        Matcher unit = MIXED_QUANTITY.matcher(target);
        while (unit.find()) {
            String word = russian(unit.group(2));
            // A source word left after a number in the target, other than a
            // measurement unit, is an untranslated leftover.
            if (!word.matches("кг|г|мг|м|см|мм|т|л|мл|руб") && source.contains(word))
                return unit.start(1);
        }
        return -1;
    }

    /**
     * A null translation is not a conflict. Without clocks or discounts, the unlowered source is
     * passed straight to EnhancedNumberPolicy.
     */
    static boolean numberConflict(String ru, String zh) {
        String text = russian(ru);
        if (zh == null) return false;
        Sentence src = parseSource(text);
        if (src.clocks.isEmpty() && src.discounts.isEmpty()) {
            // A Russian bound may be rendered as "最多"; compare it as an upper limit.
            if (RU_BOUND.matcher(text).find()) zh = zh.replace("最多", "上限");
            return EnhancedNumberPolicy.conflict(ru, "ru", "zh", zh);
        }
        return !sameQuantities(src, parseTarget(src, zh));
    }

    // Reports whether a translation changes protected clocks, discounts,
    // negations or plain amounts of the source.
    static boolean protectedConflict(String source, String sourceLanguage, String targetLanguage, String target) {
        // The Chinese-offer route is tried first. Every other pair except Russian to Chinese
        // reports no conflict, and so does a null text.
        if ("zh".equals(sourceLanguage) && "ru".equals(targetLanguage) && hasChineseOffer(source))
            return chineseOfferConflict(source, target);
        if (!"ru".equals(sourceLanguage) || !"zh".equals(targetLanguage)) return false;
        if (source == null || target == null) return false;
        String text = russian(source);
        if (negationConflict(text, target)) return true;
        Sentence src = parseSource(text);
        if (src.clocks.isEmpty() && src.discounts.isEmpty()) {
            // A plain-number conflict is reported only when every source span is valid with a
            // negative order, and at least one is an amount or a people count.
            if (!numberConflict(source, target)) return false;
            // Only well-formed plain numbers of money or people count here.
            List<EnhancedNumberPolicy.Span> spans = EnhancedNumberPolicy.quantities(source, sourceLanguage);
            for (EnhancedNumberPolicy.Span span : spans) if (!span.valid || span.order >= 0) return false;
            for (EnhancedNumberPolicy.Span span : spans)
                if (span.kind.startsWith("amount:") || "people".equals(span.kind)) return true;
            return false;
        }
        return !sameQuantities(src, parseTarget(src, target));
    }

    /**
     * Returns a Chinese prompt naming the uncertain fact, or null. A malformed half-hour time is
     * flagged even without a previous text. Earlier clocks, discounts and negations must survive
     * in the current text.
     */
    static String uncertainty(String previous, String current) {
        current = russian(current);
        if (MALFORMED_HALF.matcher(current).find()) return "时间需确认，请对方再说一次。";
        if (previous == null || russian(previous).equals(current)) return null;
        previous = russian(previous);
        Sentence before = parseSource(previous);
        Sentence after = parseSource(current);
        if (!stillPresent(before.keys(before.clocks), after.keys(after.clocks))) return "时间需确认，请对方再说一次。";
        if (!stillPresent(before.keys(before.discounts), after.keys(after.discounts)))
            return "折扣需确认，请对方再说一次。";
        if (RU_NEGATIVE.matcher(previous).find() && !RU_NEGATIVE.matcher(current).find())
            return "否定含义需确认，请对方再说一次。";
        return null;
    }

    /**
     * A subsequence test. Expected [a, b] against actual [a, x, b] passes, while against [b, a] it
     * fails.
     */
    private static boolean stillPresent(List<String> expected, List<String> actual) {
        int i = 0;
        for (String value : actual) if (i < expected.size() && value.equals(expected.get(i))) i++;
        return i == expected.size();
    }

    // Detects a translation that restates an unfinished half-hour time of the
    // source with a different day word.
    static boolean uncertainTimeContinuation(String raw, String translated) {
        return uncertainTimeContinuation(raw, translated, false);
    }

    /**
     * Needs a malformed half-hour time in the raw text with a day word before it. With incomplete
     * set, the translation may end in a partial half phrase after "они" and a different day.
     * Otherwise the translation must hold exactly one clock, preceded only by "они" and a
     * different day, and followed only by punctuation.
     */
    static boolean uncertainTimeContinuation(String raw, String translated, boolean incomplete) {
        raw = russian(raw);
        translated = russian(translated);
        Matcher unfinished = MALFORMED_HALF.matcher(raw);
        if (!unfinished.find()) return false;
        String day = dayBefore(raw, unfinished.start(), RU_DAY);
        if (day.isEmpty()) return false;
        if (incomplete) {
            String finished = translated.trim().replaceFirst("[.,!?…]+$", "").trim();
            Matcher opening = CLOCK_OPENING.matcher(finished);
            if (opening.matches() && !day.equals(opening.group(1))
                    && incompleteClock(opening.group(2))) return true;
        }
        Sentence parsed = parseSource(translated);
        if (parsed.clocks.size() != 1) return false;
        String before = translated.substring(0, parsed.clocks.get(0).start).trim();
        Matcher target = CLOCK_FRAGMENT.matcher(before);
        String after = translated.substring(parsed.clocks.get(0).end);
        return target.matches() && !target.group(1).equals(day)
                && after.matches("[\\s.,!?…]*");
    }

    /**
     * null or empty counts as incomplete. Otherwise the text must be a prefix of a half phrase,
     * such as "в пол", or a half phrase followed by a prefix of an ordinal, such as "в половине
     * вос".
     */
    private static boolean incompleteClock(String values) {
        if (values == null || values.isEmpty()) return true;
        String[] clocks = {
            "в половине", "к половине", "до половины", "после половины"
        };
        String[] hours = ORDINALS.split(" ");
        for (String clock : clocks) {
            if (clock.startsWith(values)) return true;
            if (!values.startsWith(clock + " ")) continue;
            String hour = values.substring(clock.length() + 1);
            for (String candidate : hours) if (candidate.startsWith(hour)) return true;
        }
        return false;
    }

    // Holds back an "если только/лишь" clause made only of numbers joined by
    // "и"/"или".
    static boolean deferBareConditionalQuantity(String raw) {
        // Trailing punctuation is dropped before matching, and clauses longer than 96 characters
        // are never held back.
        String value = russian(raw).trim().replaceFirst("[.,!?…]+$", "").trim();
        Matcher clause = BARE_CONDITION.matcher(value);
        if (!clause.matches()) return false;
        String rest = clause.group(1);
        if (rest.length() > 96) return false;
        int atoms = 0;
        String previous = "";
        // Each token must be a number, an "и"/"или" after at least one number, or an echo of the
        // number before it. "если только пять или шесть" is held back.
        for (String token : rest.split("\\s+")) {
            if (ruNumber(token) != null) { atoms++; previous = token; continue; }
            if (("и".equals(token) || "или".equals(token)) && atoms != 0) {
                previous = "";
                continue;
            }
            // A word built from a number followed by the ending of the previous
            // number counts as a repeat of that number.
            if (previous.length() > 2 && numericEcho(token, previous)) {
                previous = "";
                continue;
            }
            return false;
        }
        return atoms != 0;
    }

    /**
     * Both parts of the split keep at least two characters. The tail must end the previous number
     * and the head must parse as a number on its own.
     */
    private static boolean numericEcho(String word, String number) {
        for (int split = 2; split <= word.length() - 2; split++) {
            if (number.endsWith(word.substring(split)) && ruNumber(word.substring(0, split)) != null)
                return true;
        }
        return false;
    }

    /**
     * Returns null or empty input unchanged. An unresolved half-hour time in the source suppresses
     * everything.
     */
    static String safeStreamingPrefix(String source, String translated) {
        if (translated == null || translated.isEmpty()) return translated;
        source = russian(source);
        // An unfinished half-hour time in the source hides the whole prefix.
        if (MALFORMED_HALF.matcher(source).find()) return "";
        // With a Russian bound, the prefix is cut before a number followed by a leftover Russian
        // word, or else before a trailing number that may still grow.
        if (RU_BOUND.matcher(source).find()) {
            int mixed = mixedQuantityStart(source, translated);
            if (mixed >= 0) translated = translated.substring(0, mixed).trim();
            else {
                Matcher bare = BARE_QUANTITY.matcher(translated);
                if (bare.find()) translated = translated.substring(0, bare.start()).trim();
            }
        }
        Sentence src = parseSource(source);
        if (src.clocks.isEmpty() && src.discounts.isEmpty()) return translated;
        Sentence incomplete = parseTarget(src, translated);
        int end = translated.length();
        // The translated text is cut before the first clock or discount whose key does not appear
        // in the source.
        for (Fact clock : incomplete.clocks) if (!src.keys(src.clocks).contains(clock.key)) end = Math.min(end, clock.start);
        for (Fact discount : incomplete.discounts) if (!src.keys(src.discounts).contains(discount.key)) end = Math.min(end, discount.start);
        return translated.substring(0, end);
    }
}
