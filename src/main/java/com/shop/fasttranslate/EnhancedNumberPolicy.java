/*
 * Finds numeric quantities in Russian or Chinese text and judges whether a translation keeps them,
 * repairing a few simple mismatches. quantities sends text to a per-language scanner that turns
 * each number into a Span with a canonical decimal key or a power-of-ten order for vague amounts,
 * plus a context kind. conflict compares the sorted signatures of source and translation, and
 * normalizeUnique rewrites a lone mismatched amount or headcount. continuationYear rebuilds a year
 * spoken across two Russian fragments, and normalizeYearContinuation writes it into a Chinese
 * target. The only shared state is the word tables, filled once in the static initializer and only
 * read afterwards.
 */
package com.shop.fasttranslate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class EnhancedNumberPolicy {
    private EnhancedNumberPolicy() {}

    /**
     * Language "ru" selects the Russian scanner; any other value, null included, uses the Chinese
     * rules.
     */
    static ArrayList<Span> quantities(String text, String lang) {
        ArrayList<Span> values = new ArrayList<>();
        // Null or oversized input yields an empty list, which conflict treats as nothing to check.
        if (text == null || text.length() > 24_000) return values;
        if ("ru".equals(lang)) russian(text, values);
        else chinese(text, values);
        return values;
    }

    static boolean conflict(String probeText, String probeLang, String targetLang, String target) {
        ArrayList<Span> probe = quantities(probeText, probeLang);
        ArrayList<Span> translated = quantities(target, targetLang);
        // A source with no quantities never conflicts; a different count on the two sides always
        // does, even when some spans are invalid.
        if (probe.isEmpty()) return false;
        if (probe.size() != translated.size()) return true;
        ArrayList<String> left = new ArrayList<>(), right = new ArrayList<>();
        for (Span value : probe) {
            // An invalid source span, such as an unparsed range, makes the sides incomparable, so
            // no conflict is reported.
            if (!value.valid) return false;
            left.add(value.signature());
        }
        for (Span value : translated) {
            // An invalid span on the translated side counts as a conflict.
            if (!value.valid) return true;
            right.add(value.signature());
        }
        // Sorting makes the check order-insensitive but duplicate-sensitive: source 3 and 500
        // against target 500 and 3 are equal, while 3, 3 against 3, 500 differ. Kind is not part
        // of the signature.
        Collections.sort(left);
        Collections.sort(right);
        return !left.equals(right);
    }

    /**
     * When locked, zh→ru text with a Chinese offer and any ru→zh pair are judged by
     * ContinuousTranslationFacts; every other case uses the plain comparison.
     */
    static boolean conflict(String probeText, String probeLang, String targetLang, String target, boolean locked) {
        if (locked && "zh".equals(probeLang) && "ru".equals(targetLang) && ContinuousTranslationFacts.hasChineseOffer(probeText))
            return ContinuousTranslationFacts.chineseOfferConflict(probeText, target);
        if (locked && "ru".equals(probeLang) && "zh".equals(targetLang))
            return ContinuousTranslationFacts.numberConflict(probeText, target);
        return conflict(probeText, probeLang, targetLang, target);
    }

    // Year spelled across two fragments: a round spoken prefix ("... тысячи двадцать") followed by an ordinal ("первом году").
    static String continuationYear(String previous, String next) {
        if (previous == null || next == null || previous.length() > 240 || next.length() > 2000) return null;
        // Trailing punctuation is cut so YEAR_PREFIX's end anchor can meet the tens word, and ё is
        // folded to е.
        String prefix = previous.trim().replaceAll("[\\s.,!?;:…]+$", "").replace('ё', 'е').replace('Ё', 'Е');
        if (!YEAR_PREFIX.matcher(prefix).find()) return null;
        // next must start with one Cyrillic word followed by a form of год that ends at the text
        // end, a space or punctuation.
        Matcher matcher = Pattern.compile("(?iu)^\\s*([а-яё]+)\\s+год(?:у|а|ом|е)?(?=$|[\\s.,!?;:…])").matcher(next);
        // Any Russian quantity in next, or a second год word after the match, makes the year
        // ambiguous, so null is returned.
        if (!matcher.find() || !quantities(next, "ru").isEmpty()
                || Pattern.compile("(?iu)(?<![\\p{L}])год[а-яё]*(?![\\p{L}])").matcher(next.substring(matcher.end())).find())
            return null;
        String ordinal = matcher.group(1).toLowerCase(Locale.ROOT).replace('ё', 'е');
        String[] ordinals = {
                "первый первом первому первого первым",
                "второй втором второму второго вторым",
                "третий третьем третьему третьего третьим",
                "четвертый четвертом четвертому четвертого четвертым",
                "пятый пятом пятому пятого пятым",
                "шестой шестом шестому шестого шестым",
                "седьмой седьмом седьмому седьмого седьмым",
                "восьмой восьмом восьмому восьмого восьмым",
                "девятый девятом девятому девятого девятым"};
        int offset = 0;
        // The word must equal a whole space-bounded entry, so the offset is the row number:
        // "третьем" gives 3.
        for (int index = 0; index < 9; index++)
            if ((" " + ordinals[index] + " ").contains(" " + ordinal + " ")) offset = index + 1;
        if (offset == 0) return null;
        ArrayList<Span> values = quantities(prefix, "ru");
        // The prefix must give exactly one valid exact span (order -1); a span with order of zero
        // or more is a vague magnitude and is refused.
        if (values.size() != 1 || !values.get(0).valid || values.get(0).order >= 0) return null;
        try {
            int base = new BigDecimal(values.get(0).key).intValueExact();
            // Example: "две тысячи двадцать" parses as 2·1000 + 20 = 2020, and with "первом году"
            // gives "2021". A fractional or oversized base throws in intValueExact and yields
            // null.
            return base >= 1000 && base <= 9990 && base % 10 == 0 ? String.valueOf(base + offset) : null;
        } catch (RuntimeException ignored) { return null; }
    }

    /**
     * The result keeps the target and sets conflict when a year was found but no single slot in
     * the target could take it.
     */
    static Result normalizeYearContinuation(String previous, String next, String target) {
        String year = continuationYear(previous, next);
        if (year == null || target == null) return new Result(target, false, false);
        // A target that already has the year right before 年 is left as is, without conflict.
        if (hasYear(target, year)) return new Result(target, false, false);
        // The first form tried is 第 with one numeral and then 年; it is rewritten only when it
        // occurs exactly once, and a second occurrence reports a conflict.
        Matcher ordinal = Pattern.compile("第[一二三四五六七八九1-9]年").matcher(target);
        if (ordinal.find()) {
            int start = ordinal.start(), end = ordinal.end();
            if (ordinal.find()) return new Result(target, false, true);
            String rebuilt = target.substring(0, start) + year + "年" + target.substring(end);
            // If the rebuilt text is exactly 在, 1 to 40 characters, 的, the year, 年 and an optional
            // period, it is reordered so the year comes first and a 。 is added.
            Matcher place = Pattern.compile("^在(.{1,40})的" + year + "年[。.]?$").matcher(rebuilt);
            return new Result(place.matches() ? year + "年在" + place.group(1) + "。" : rebuilt, true, false);
        }
        // Next comes a standalone four-digit number before 年; exactly one is replaced by the year,
        // and none or several fall through to a conflict.
        Matcher numeric = Pattern.compile("(?<![0-9])[0-9]{4}年").matcher(target);
        if (numeric.find()) {
            int start = numeric.start(), end = numeric.end();
            if (!numeric.find()) return new Result(target.substring(0, start) + year + "年" + target.substring(end), true, false);
        }
        return new Result(target, false, true);
    }

    /**
     * True only for a valid Chinese span whose key equals the year and which is followed at once
     * by 年.
     */
    static boolean hasYear(String text, String year) {
        for (Span value : quantities(text, "zh"))
            if (value.valid && year.equals(value.key) && text.substring(value.end).startsWith("年")) return true;
        return false;
    }

    /**
     * Outcome of a repair: text is the target, rewritten or untouched; changed marks a rewrite;
     * conflict marks a mismatch that remains.
     */
    static final class Result { final String text; final boolean changed, conflict;
        Result(String text, boolean changed, boolean conflict) { this.text = text; this.changed = changed; this.conflict = conflict; }
    }

    /**
     * start and end are char offsets into the scanned text, end exclusive. key is the canonical
     * decimal string or null. order of zero or more is a vague magnitude as a power of ten, and -1
     * is an exact value. valid false means the span was found but cannot be compared.
     */
    static final class Span { final int start, end; final String raw, key, kind; final boolean valid; final int order;
        Span(int start, int end, String raw, String key, int order, String kind, boolean valid) {
            this.start = start; this.end = end; this.raw = raw; this.key = key;
            this.order = order; this.kind = kind; this.valid = valid;
        }
        /**
         * Vague spans compare by magnitude and exact ones by value, so "几百" matches "сотни" (both
         * order 2).
         */
        String signature() { return order >= 0 ? "order:" + order : key; }
    }

    /**
     * There are three alternatives after an optional sign, 负 included: digits grouped by spaces
     * with an optional fraction; at least two comma groups such as 1,000,000 (a single 1,000 falls
     * to the last branch); and runs of ASCII numbers mixed with Chinese numerals, units and 点.
     */
    private static final Pattern ZH_NUMBER = Pattern.compile(
            "[+\\-−负]?(?:[0-9]{1,3}(?:[ \\u00a0\\u202f][0-9]{3})+(?:[.,][0-9]+)?" +
                    "|[0-9]{1,3}(?:,[0-9]{3}){2,}(?![0-9])" +
                    "|(?:(?:[0-9]+(?:[.,][0-9]+)?)|[零〇一二两三四五六七八九十百千万亿兆点])+)");
    /**
     * 数 or 几 before a unit; compound units are listed first, so 几十万 is taken whole rather than as
     * 几十.
     */
    private static final Pattern ZH_APPROX = Pattern.compile(
            "(?:数|几)(?:十万|百万|千万|十亿|百亿|千亿|十|百|千|万|亿)");
    /**
     * A token is either a Cyrillic word or a signed number with space-grouped thousands and an
     * optional , or . fraction; everything else, Latin letters included, is only a gap.
     */
    private static final Pattern RU_TOKEN = Pattern.compile(
            "[А-Яа-яЁё]+|[+\\-−]?[0-9]+(?:[ \\u00a0\\u202f][0-9]{3})*(?:[.,][0-9]+)?");
    /**
     * A form of тысяча, then up to 100 characters without sentence-ending punctuation, then a tens
     * word at the very end, in any case.
     */
    private static final Pattern YEAR_PREFIX = Pattern.compile(
            "(?iu)(?:тысяча|тысячи|тысяч|тысячу|тысячей)[^.!?;]{0,100}" +
                    "(?:двадцать|тридцать|сорок|пятьдесят|шестьдесят|семьдесят|восемьдесят|девяносто)$");

    /**
     * SMALL maps each inflected number word to its value, and SCALE maps each form of the thousand
     * to trillion words to its multiplier.
     */
    private static final Map<String, Integer> SMALL = new HashMap<>();
    private static final Map<String, Long> SCALE = new HashMap<>();
    /**
     * Values larger than 10^15 in magnitude are rejected by bounded.
     */
    private static final BigDecimal LIMIT = new BigDecimal("1000000000000000");
    private static void words(int value, String text) { for (String word : text.split(" ")) SMALL.put(word, value); }
    private static void scale(long value, String text) { for (String word : text.split(" ")) SCALE.put(word, value); }
    static {
        words(0, "ноль нуль нуля нулю нулем нулём"); words(1, "один одна одно одну одного одной одному одним");
        words(2, "два две двух двум двумя"); words(3, "три трех трёх трем трём тремя");
        words(4, "четыре четырех четырёх четырем четырём четырьмя");
        words(5, "пять пяти пятью"); words(6, "шесть шести шестью"); words(7, "семь семи семью");
        words(8, "восемь восьми восемью восьмью"); words(9, "девять девяти девятью");
        words(10, "десять десяти десятью"); words(11, "одиннадцать одиннадцати одиннадцатью");
        words(12, "двенадцать двенадцати двенадцатью"); words(13, "тринадцать тринадцати тринадцатью");
        words(14, "четырнадцать четырнадцати четырнадцатью"); words(15, "пятнадцать пятнадцати пятнадцатью");
        words(16, "шестнадцать шестнадцати шестнадцатью"); words(17, "семнадцать семнадцати семнадцатью");
        words(18, "восемнадцать восемнадцати восемнадцатью"); words(19, "девятнадцать девятнадцати девятнадцатью");
        words(20, "двадцать двадцати двадцатью"); words(30, "тридцать тридцати тридцатью"); words(40, "сорок сорока");
        words(50, "пятьдесят пятидесяти пятьюдесятью"); words(60, "шестьдесят шестидесяти шестьюдесятью");
        words(70, "семьдесят семидесяти семьюдесятью"); words(80, "восемьдесят восьмидесяти восемьюдесятью");
        words(90, "девяносто девяноста"); words(100, "сто ста");
        words(200, "двести двухсот двумстам двумястами двухстах");
        words(300, "триста трехсот трёхсот тремстам трёмстам тремястами трехстах трёхстах");
        words(400, "четыреста четырехсот четырёхсот четыремстам четырёмстам четырьмястами");
        words(500, "пятьсот пятисот пятистам пятьюстами"); words(600, "шестьсот шестисот шестистам шестьюстами");
        words(700, "семьсот семисот семистам семьюстами"); words(800, "восемьсот восьмисот восьмистам восемьюстами");
        words(900, "девятьсот девятисот девятистам девятьюстами");
        scale(1_000, "тысяча тысячи тысяч тысячу тысячей тысячею тысяче тысячам тысячами тысячах");
        scale(1_000_000, "миллион миллиона миллионов миллиону миллионом миллионе миллионы миллионам миллионами миллионах");
        scale(1_000_000_000L, "миллиард миллиарда миллиардов миллиарду миллиардом миллиарде миллиарды миллиардам миллиардами миллиардах");
        scale(1_000_000_000_000L, "триллион триллиона триллионов триллиону триллионом триллионе триллионы");
    }
    /**
     * Classifies a span from up to 22 characters before it and 20 after it (leading spaces and
     * commas after it dropped). Checks run in order and the first hit wins: identifier labels or a
     * following / - : digit give protected, date and time words give protected, then people, then
     * currencies, then total words, else other. Example: "300 руб." gives amount:RUB.
     */
    private static String kind(String text, int start, int end) {
        String before = text.substring(Math.max(0, start - 22), start).toLowerCase(Locale.ROOT);
        // Both windows are lowercased with Locale.ROOT, so Latin labels match in any case.
        String after = text.substring(end, Math.min(text.length(), end + 20)).toLowerCase(Locale.ROOT).replaceFirst("^[\\s,]+", "");
        if (before.matches("(?s).*(?:телефон|номер|модель|бренд|название|называется|имя|марка|型号|电话|手机|微信|姓名|名字|名叫|叫做|公司|品牌|书名|whatsapp|telegram|vk|max)[\\s:：№-]*$")
                || after.matches("(?s)^(?:[/-][0-9]|[:：][0-9]).*")) return "protected";
        // Only these month stems, plus год and лет forms, mark a date after the number.
        if (after.matches("(?s)^(?:年|月|日|点|год[а-яё]*|лет|январ[а-яё]*|феврал[а-яё]*|март[а-яё]*).*")) return "protected";
        if (after.matches("(?s)^(?:人|位|名|человек[а-яё]*|люд[а-яё]*).*")) return "people";
        if (after.matches("(?s)^(?:元|块|人民币|юан[а-яё]*).*")) return "amount:CNY";
        if (after.matches("(?s)^(?:卢布|руб[а-яё]*).*")) return "amount:RUB";
        if (after.matches("(?s)^(?:美元|доллар[а-яё]*).*")) return "amount:USD";
        if (after.matches("(?s)^(?:欧元|евро).*")) return "amount:EUR";
        // A currency-less amount is recognized only when a total or sum word directly precedes the
        // number.
        if (before.matches("(?s).*(?:一共是?|加起来|合计|总计|总共|金额|价格|сумм[аеуы]|итого|всего)[\\s:：]*$"))
            return "amount:unspecified";
        return "other";
    }

    /**
     * True when the span touches an ASCII letter or digit before it, or an ASCII letter after it,
     * as in "A320" or "5G"; the number is then part of a code and is skipped.
     */
    private static boolean latinModel(String text, int start, int end) {
        return start > 0 && Character.isLetterOrDigit(text.charAt(start - 1)) && text.charAt(start - 1) < 128
                || end < text.length() && text.charAt(end) < 128 && Character.isLetter(text.charAt(end));
    }

    /**
     * Only a matching pair directly around the span counts, as in «2024»; a span at the very start
     * or end of the text never does.
     */
    private static boolean quoted(String text, int start, int end) {
        if (start == 0 || end == text.length()) return false;
        char left = text.charAt(start - 1), right = text.charAt(end);
        return left == '"' && right == '"' || left == '«' && right == '»'
                || left == '“' && right == '”' || left == '「' && right == '」'
                || left == '『' && right == '』' || left == '《' && right == '》';
    }

    /**
     * The first pass adds vague 数/几 spans, and the second adds numeric runs that do not overlap
     * them. Both stop at 32 spans, and the final sort restores text order.
     */
    private static void chinese(String text, ArrayList<Span> values) {
        Matcher approx = ZH_APPROX.matcher(text);
        while (approx.find() && values.size() < 32) {
            BigDecimal value = zhValue(approx.group().substring(1));
            if (value == null) continue;
            values.add(new Span(approx.start(), approx.end(), approx.group(), null,
                    value.precision() - value.scale() - 1, kind(text, approx.start(), approx.end()), true));
        }
        Matcher matcher = ZH_NUMBER.matcher(text);
        while (matcher.find() && values.size() < 32) {
            int start = matcher.start(), end = matcher.end();
            boolean overlaps = false;
            // Any overlap with a span already taken drops the run, so 几十万 is not read again as 十万.
            for (Span value : values) if (start < value.end && end > value.start) overlaps = true;
            if (overlaps || latinModel(text, start, end) || quoted(text, start, end)) continue;
            // A run right after 第 is an ordinal, not a quantity.
            if (start > 0 && text.charAt(start - 1) == '第') continue;
            String raw = matcher.group(), next = text.substring(end, Math.min(text.length(), end + 4));
            // Runs after 几 or 多, runs before 几, 多 or 来, the literal 万一, and 千万 before 别, 不 or 要
            // are skipped. So is a single non-ASCII numeral unless a listed counter or unit
            // follows: 三个 is kept and a bare 三 is not.
            if (start > 0 && "几多".indexOf(text.charAt(start - 1)) >= 0
                    || next.matches("^[几多来].*")
                    || raw.equals("万一") || raw.equals("千万") && next.matches("^[别不要].*")
                    || (raw.length() == 1 && !Character.isDigit(raw.charAt(0))
                    && !next.matches("^(?:个|位|人|名|年|月|天|日|小时|分钟|秒|元|块|卢布|美元|公斤|千克|吨|箱|件|条|类|次).*")))
                continue;
            // Two adjacent rising numerals such as 五六 are an approximate range, kept as an unparsed span.
            if (raw.matches("[一二两三四五六七八九]{2}") && digit(raw.charAt(1)) - digit(raw.charAt(0)) == 1) {
                values.add(new Span(start, end, raw, null, -1, kind(text, start, end), false));
                continue;
            }
            BigDecimal value = zhValue(raw);
            if (value == null) continue;
            String kind = kind(text, start, end);
            // A leading zero with more digits, or eight or more digits, marks the span protected
            // whatever its context, as in "012" or "12345678".
            if (raw.matches("[+]?0[0-9]+") || raw.matches("[+]?[0-9]{8,}")) kind = "protected";
            values.add(new Span(start, end, raw, decimal(value), -1, kind, true));
        }
        Collections.sort(values, (a, b) -> Integer.compare(a.start, b.start));
    }

    /**
     * Returns the value or null when the text cannot be parsed or exceeds LIMIT. It tries, in
     * order, plain ASCII numbers, bare digit strings, 点 decimals and unit positional notation.
     */
    static BigDecimal zhValue(String input) {
        String cleaned = input.replace(" ", "").replace("\u00a0", "").replace("\u202f", "")
                .replace('−', '-').replace("万亿", "兆");
        boolean negative = cleaned.startsWith("负") || cleaned.startsWith("-");
        // Only one leading sign is removed; 负 and - set negative, and + is simply dropped.
        if (cleaned.startsWith("负") || cleaned.startsWith("-") || cleaned.startsWith("+")) cleaned = cleaned.substring(1);
        if (cleaned.isEmpty()) return null;
        // Comma groups of three lose their commas ("12,345" gives 12345), while any other comma is
        // a decimal point ("3,5" gives 3.5).
        if (cleaned.matches("[0-9]+(?:[.,][0-9]+)?|[0-9]{1,3}(?:,[0-9]{3})+")) {
            String number = cleaned.matches("[0-9]{1,3}(?:,[0-9]{3})+")
                    ? cleaned.replace(",", "") : cleaned.replace(',', '.');
            try { return bounded(new BigDecimal((negative ? "-" : "") + number)); }
            catch (RuntimeException ignored) { return null; }
        }
        // Two or more numerals with no units are read digit by digit: 三〇五 gives 305.
        if (cleaned.matches("[零〇一二两三四五六七八九]{2,}")) {
            StringBuilder number = new StringBuilder();
            for (char item : cleaned.toCharArray()) number.append(digit(item));
            return bounded(new BigDecimal((negative ? "-" : "") + number));
        }
        int dot = cleaned.indexOf('点');
        // Exactly one 点 with something after it is allowed. The whole part is parsed recursively
        // and each fraction character must be one digit: 十二点五 gives 12.5. An empty whole part
        // makes the whole value null.
        if (dot >= 0) {
            if (dot == cleaned.length() - 1 || dot != cleaned.lastIndexOf('点')) return null;
            BigDecimal whole = zhValue(cleaned.substring(0, dot));
            StringBuilder fraction = new StringBuilder();
            for (char item : cleaned.substring(dot + 1).toCharArray()) {
                int value = digit(item);
                if (value < 0) return null;
                fraction.append(value);
            }
            if (whole == null) return null;
            try { return bounded(new BigDecimal((negative ? "-" : "") + decimal(whole) + "." + fraction)); }
            catch (RuntimeException ignored) { return null; }
        }
        // total holds finished large sections, section holds unit products inside the current one,
        // and number is the digit waiting for a unit; hasPending marks that such a digit exists.
        BigDecimal total = BigDecimal.ZERO, section = BigDecimal.ZERO, number = BigDecimal.ZERO;
        // restoreScale is the last small unit in the section and largeScale the last large unit;
        // each must strictly fall, so 十百 or 亿万亿 give null.
        long largeScale = Long.MAX_VALUE, restoreScale = 10_000;
        int position = 0;
        boolean hasNumber = false, hasPending = false;
        while (position < cleaned.length()) {
            char item = cleaned.charAt(position);
            if (Character.isDigit(item) && item < 128) {
                Matcher matcher = Pattern.compile("^[0-9]+(?:[.,][0-9]+)?").matcher(cleaned.substring(position));
                // An ASCII run cannot follow a digit still pending: 3万5千 parses, while 三5 gives
                // null.
                if (!matcher.find() || hasPending) return null;
                number = zhValue(matcher.group());
                if (number == null) return null;
                position += matcher.group().length();
                hasNumber = true;
                hasPending = true;
                continue;
            }
            int digit = digit(item);
            if (digit >= 0) {
                // A nonzero digit cannot follow a nonzero pending digit, but a 零 may sit between:
                // 一千零五 gives 1000 + 5 = 1005.
                if (hasPending && number.signum() != 0 && digit != 0) return null;
                number = BigDecimal.valueOf(digit);
                hasNumber = true;
                hasPending = true;
                position++;
                continue;
            }
            long unit = item == '十' ? 10 : item == '百' ? 100 : item == '千' ? 1_000 :
                    item == '万' ? 10_000 : item == '亿' ? 100_000_000 : item == '兆' ? 1_000_000_000_000L : 0;
            if (unit == 0) return null;
            // A bare small unit counts as one of it, so 十五 gives 10 + 5 = 15.
            if (unit < 10_000) {
                if (unit >= restoreScale) return null;
                if (!hasPending) number = BigDecimal.ONE;
                section = section.add(number.multiply(BigDecimal.valueOf(unit)));
                number = BigDecimal.ZERO;
                restoreScale = unit;
            } else {
                // A large unit multiplies the section plus any pending digit, and an empty section
                // counts as one, so a bare 万 gives 10000. 三万五千 gives 30000 and then 5000, for
                // 35000.
                if (unit >= largeScale) return null;
                if (!hasPending) number = BigDecimal.ZERO;
                BigDecimal current = section.add(number);
                if (current.signum() == 0) current = BigDecimal.ONE;
                total = total.add(current.multiply(BigDecimal.valueOf(unit)));
                section = BigDecimal.ZERO;
                number = BigDecimal.ZERO;
                restoreScale = 10_000;
                largeScale = unit;
            }
            hasPending = false;
            hasNumber = true;
            position++;
        }
        if (!hasNumber) return null;
        // The last section and any pending digit have no large unit after them, so they are added
        // at face value.
        total = total.add(section).add(hasPending ? number : BigDecimal.ZERO);
        return bounded(negative ? total.negate() : total);
    }

    /**
     * Gives 0–9 for Chinese numerals, including 〇 and 两, and for ASCII digits, and -1 otherwise,
     * which callers treat as rejection.
     */
    private static int digit(char item) {
        int index = "零一二三四五六七八九".indexOf(item);
        if (index >= 0) return index;
        if (item == '〇') return 0;
        if (item == '两') return 2;
        return item >= '0' && item <= '9' ? item - '0' : -1;
    }

    private static BigDecimal bounded(BigDecimal value) {
        return value.abs().compareTo(LIMIT) > 0 ? null : value;
    }

    /**
     * Canonical key: "1.50" and "1.5" both give "1.5", and 100 stays "100" instead of "1E+2".
     */
    private static String decimal(BigDecimal value) {
        return value.stripTrailingZeros().toPlainString();
    }

    /**
     * Tokens are lowercased with their offsets kept. Each run of adjacent number tokens becomes at
     * most one span, up to 32 spans.
     */
    private static void russian(String text, ArrayList<Span> values) {
        Matcher matcher = RU_TOKEN.matcher(text);
        ArrayList<String> tokens = new ArrayList<>();
        ArrayList<Integer> starts = new ArrayList<>(), ends = new ArrayList<>();
        while (matcher.find()) { tokens.add(matcher.group().toLowerCase(Locale.ROOT)); starts.add(matcher.start()); ends.add(matcher.end()); }
        for (int index = 0; index < tokens.size() && values.size() < 32; ) {
            String start = tokens.get(index);
            boolean tenFraction = start.matches("десятки|десятков|десяткам|десятками|десятках|сотни|сотен|сотням|сотнями|сотнях");
            // A run must start with a number word, a scale word, минус, a десятки/сотни form or a
            // numeric token; any other token is skipped on its own.
            if (!tenFraction && !SMALL.containsKey(start) && !SCALE.containsKey(start) && !start.equals("минус") && !start.matches("[+\\-−]?[0-9].*")) { index++; continue; }
            int end = index + 1;
            // A run grows only across gaps of whitespace or hyphens, so "двадцать-пять" joins and
            // a comma splits. минус and десятки/сотни forms never extend a run.
            while (end < tokens.size() && text.substring(ends.get(end - 1), starts.get(end)).matches("[\\s-]+")
                    && (SMALL.containsKey(tokens.get(end)) || SCALE.containsKey(tokens.get(end))
                    || tokens.get(end).matches("[+\\-−]?[0-9].*"))) end++;
            int rawStart = starts.get(index), rawEnd = ends.get(end - 1);
            String raw = text.substring(rawStart, rawEnd);
            // A run glued to Latin text or wrapped in quotes is skipped whole, and no span is
            // added for it.
            if (latinModel(text, rawStart, rawEnd) || quoted(text, rawStart, rawEnd)) { index = end; continue; }
            String kind = kind(text, rawStart, rawEnd);
            // A lone "сорока" or "семью" is kept only when its context gives it a kind other than "other".
            if ((start.equals("сорока") || start.equals("семью")) && end == index + 1 && kind.equals("other")) { index = end; continue; }
            if (tenFraction) {
                long scale = end > index + 1 && SCALE.containsKey(tokens.get(index + 1))
                        ? SCALE.get(tokens.get(index + 1)) : 1;
                // Order is 1 for десят- forms and 2 for сот- forms, plus log10 of a scale word
                // right after: "сотни тысяч" gives 2 + 3 = 5. The span is valid only if the run
                // has at most two tokens.
                int order = (start.startsWith("десят") ? 1 : 2) + (int) Math.round(Math.log10(scale));
                values.add(new Span(rawStart, rawEnd, raw, null, order, kind, end <= index + 2));
                index = end;
                continue;
            }
            // A lone plural or oblique scale word is a vague magnitude, so "тысячи" gives order 3.
            // Forms such as тысяча or миллиона fall through and parse exactly.
            if (end == index + 1 && start.matches("тысячи|тысяч|тысячам|тысячами|тысячах|миллионы|миллионов|миллионам|миллионами|миллионах|миллиарды|миллиардов|миллиардам|миллиардами|миллиардах|триллионы|триллионов")) {
                int order = (int) Math.round(Math.log10(SCALE.get(start)));
                values.add(new Span(rawStart, rawEnd, raw, null, order, kind, true));
                index = end;
                continue;
            }
            // A lone минус adds no span.
            if (start.equals("минус") && end == index + 1) { index = end; continue; }
            BigDecimal total = BigDecimal.ZERO, section = BigDecimal.ZERO;
            // restoreScale is the rank of the last small word (3 hundreds, 2 tens from 20, 1
            // teens, 0 units); 4 means none since the last scale word.
            long largeScale = Long.MAX_VALUE, restoreScale = 4;
            boolean negative = false, valid = true;
            String key = null;
            for (int item = index; item < end; item++) {
                String token = tokens.get(item);
                Long scaleValue = SCALE.get(token);
                Integer small = SMALL.get(token);
                if (token.equals("минус") && item == index) negative = true;
                else if (scaleValue != null) {
                    // Scale words must strictly fall, and an empty section counts as one: "тысяча
                    // двести" gives 1200, while "тысяча миллионов" is invalid.
                    if (scaleValue >= largeScale) { valid = false; break; }
                    if (section.signum() == 0) section = BigDecimal.ONE;
                    total = total.add(section.multiply(BigDecimal.valueOf(scaleValue)));
                    section = BigDecimal.ZERO;
                    largeScale = scaleValue;
                    restoreScale = 4;
                } else if (small != null) {
                    int k = small >= 100 ? 3 : small >= 20 ? 2 : small >= 10 ? 1 : 0;
                    // Each small word must rank strictly below the previous one, and nothing may
                    // follow a teen: "сто двадцать пять" gives 125, while "пять двадцать" is
                    // invalid.
                    if (k >= restoreScale || restoreScale == 1) { valid = false; break; }
                    section = section.add(BigDecimal.valueOf(small)); restoreScale = k;
                } else {
                    BigDecimal decimal = null;
                    try { decimal = bounded(new BigDecimal(token.replace(" ", "").replace("\u00a0", "").replace("\u202f", "")
                            .replace('−', '-').replace(',', '.'))); }
                    catch (RuntimeException ignored) { decimal = null; }
                    // A numeric token is accepted only first or right after a leading минус. Rank
                    // 0 then blocks later small words, while scale words still multiply: "1,5
                    // миллиона" gives 1500000.
                    if (decimal != null && (item == index || negative && item == index + 1)) {
                        // A single comma before exactly three digits, as in "1,000", is left
                        // unparsed and marked protected.
                        if (token.matches("[+\\-−]?[0-9]{1,3},[0-9]{3}")) { valid = false; kind = "protected"; break; }
                        section = decimal;
                        restoreScale = 0;
                    } else { valid = false; break; }
                }
            }
            // A sum past LIMIT makes the span invalid, and an invalid span keeps a null key.
            BigDecimal result = bounded(total.add(section));
            if (result == null) valid = false;
            else if (negative) result = result.negate();
            if (valid) key = decimal(result);
            // The same leading-zero and eight-digit rule as in the Chinese scanner.
            if (raw.matches("[+]?0[0-9]+") || raw.matches("[+]?[0-9]{8,}")) kind = "protected";
            values.add(new Span(rawStart, rawEnd, raw, key, -1, kind, valid));
            index = end;
        }
    }

    /**
     * Acts only when conflict holds, and then rewrites the one quantity in the target. The
     * conflict flag is recomputed on the rebuilt text, so a rewrite that still mismatches is
     * reported.
     */
    static Result normalizeUnique(String probeText, String probeLang, String targetLang, String target) {
        if (!conflict(probeText, probeLang, targetLang, target)) return new Result(target, false, false);
        ArrayList<Span> probe = quantities(probeText, probeLang), translated = quantities(target, targetLang);
        // With more than one quantity on either side, it is unclear which to repair, so the
        // conflict is reported and the target kept.
        if (probe.size() != 1 || translated.size() != 1) return new Result(target, false, true);
        Span source = probe.get(0), value = translated.get(0);
        // The source must be valid, both kinds must match and be an amount or people, and an
        // invalid target span that contains digits is not rewritten.
        if (!source.valid || !source.kind.equals(value.kind) || !(source.kind.startsWith("amount:") || source.kind.equals("people"))
                || (!value.valid && value.raw.matches(".*[0-9].*"))) return new Result(target, false, true);
        // An exact source copies its canonical key; a vague source is rendered as a
        // target-language magnitude phrase.
        String replacement = source.order >= 0 ? approximateText(source.order, targetLang, value.raw) : source.key;
        // A vague source cannot replace an exact target value, and orders outside 1–8 have no
        // phrase.
        if (replacement == null || source.order >= 0 && value.order < 0) return new Result(target, false, true);
        String rebuilt = target.substring(0, value.start) + replacement + target.substring(value.end);
        // Example: probe "500 рублей" (amount:RUB, key 500) against target "600卢布" gives "500卢布"
        // with changed true; conflict is computed again and is false.
        return new Result(rebuilt, !rebuilt.equals(target), conflict(probeText, probeLang, targetLang, rebuilt));
    }

    /**
     * Only orders 1 to 8 have wording; any other order returns null.
     */
    private static String approximateText(int order, String lang, String original) {
        if ("zh".equals(lang)) {
            // Chinese wording is one fixed phrase per order and ignores the original.
            if (order == 1) return "\u6570\u5341"; if (order == 2) return "\u6570\u767e"; if (order == 3) return "\u6570\u5343";
            if (order == 4) return "\u6570\u4e07"; if (order == 5) return "\u6570\u5341\u4e07"; if (order == 6) return "\u6570\u767e\u4e07";
            if (order == 7) return "\u6570\u5343\u4e07"; if (order == 8) return "\u6570\u4ebf"; return null;
        }
        String base, suffix = "";
        switch (order) {
            case 1: base = "десятки"; break;
            case 2: base = "сотни"; break;
            case 3: base = "тысячи"; break;
            case 4: base = "десятки"; suffix = " тысяч"; break;
            case 5: base = "сотни"; suffix = " тысяч"; break;
            case 6: base = "миллионы"; break;
            case 7: base = "десятки"; suffix = " миллионов"; break;
            case 8: base = "сотни"; suffix = " миллионов"; break;
            default: return null;
        }
        // The case form is taken from the first word of the original span; if it matches no ending
        // family, the first form is used. Example: order 4 with original "десятками" gives
        // "десятками тысяч", the suffix staying fixed.
        String firstWord = original.toLowerCase(Locale.ROOT).split("\\s+")[0];
        int form = firstWord.matches("десятков|сотен|тысяч|миллионов") ? 1
                : firstWord.matches("десяткам|сотням|тысячам|миллионам") ? 2
                : firstWord.matches("десятками|сотнями|тысячами|миллионами") ? 3
                : firstWord.matches("десятках|сотнях|тысячах|миллионах") ? 4 : 0;
        String[][] forms = {
                {"десятки", "десятков", "десяткам", "десятками", "десятках"},
                {"сотни", "сотен", "сотням", "сотнями", "сотнях"},
                {"тысячи", "тысяч", "тысячам", "тысячами", "тысячах"},
                {"миллионы", "миллионов", "миллионам", "миллионами", "миллионах"}};
        int area = base.equals("десятки") ? 0 : base.equals("сотни") ? 1 : base.equals("тысячи") ? 2 : 3;
        return forms[area][form] + suffix;
    }
}
