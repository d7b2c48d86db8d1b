/*
 * Builds a short Chinese-language menu excerpt that answers a customer question within a character
 * budget. The menu JSON asset is parsed once into immutable rows and cached. Each question becomes
 * a Query holding its Han text, Russian stems, product types and flags. find then tries an exact
 * name match, then a Chinese base name, then a Russian name, and finally token scoring.
 * forQuestion wraps up to three of the top rows in a header with price caveats and notes, dropping
 * or shortening parts so the text fits the budget, and falls back to a plain message, or an empty
 * string, when it cannot.
 */
package com.shop.fasttranslate;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static-only helper; the private constructor and the shared cache mean the parsed menu lives for
 * the life of the class loader.
 */
final class AssistantMerchantCatalog {
    private static final String ASSET = "business/ura-menu.json";
    /**
     * Upper bound on the raw asset size in bytes (128 KiB); a larger asset makes load give up
     * rather than read on.
     */
    private static final int MAX_BYTES = 128 * 1024;
    private static final int DEFAULT_BUDGET = 560;
    /**
     * Budgets above this are clamped down, so callers cannot request an excerpt longer than 600
     * characters.
     */
    private static final int MAX_BUDGET = 600;
    private static final String POLICY =
            "金额为人民币元（юаней），不自动折算卢布；非实时价、库存未知。"
            + "团购须满足条件，非堂食价。规格照录，默认500ml与品名矛盾时须确认。"
            + "品名不证明成分、健康功效或酒精浓度。";
    /**
     * Written only inside the synchronized block in load; volatile lets the unsynchronized first
     * read in load see a fully built Menu.
     */
    private static volatile Menu cached;

    private AssistantMerchantCatalog() {}

    static String forQuestion(Context context, String question) {
        return forQuestion(context, question, DEFAULT_BUDGET);
    }

    /**
     * Assembles header, optional notes and up to three row lines, checking the running length at
     * each step so the result never exceeds the clamped budget.
     */
    static String forQuestion(Context context, String question, int budget) {
        // Clamps the budget into 0..600, e.g. 700 becomes 600 and -5 becomes 0.
        int safeBudget = Math.max(0, Math.min(MAX_BUDGET, budget));
        // Below 120 characters there is no room for a header plus a row, so only a refusal is
        // returned; with budget 0 fit turns even that into an empty string.
        if (safeBudget < 120) {
            return fit("菜单摘录空间不足，请按完整名称查询；不能据此报价。", safeBudget);
        }
        // A null result covers a missing context before first load, an oversized or malformed
        // asset, and any parse failure.
        Menu menu = load(context);
        if (menu == null) {
            return fit("菜单资料暂时无法读取，不能编造商品、价格或库存；请向门店确认。", safeBudget);
        }
        Query query = new Query(question);
        List<Row> results = find(menu, query);
        String header = "菜单节选 " + menu.date + "（非全单）。" + POLICY + '\n';
        if (results.isEmpty()) {
            return fit(header + "未匹配对应原行，请补充完整菜名或品类；不能据此推断有售或报价。",
                    safeBudget);
        }
        // An overview question names no specific item and no product type, so the popular-items
        // note and the category list are added.
        boolean overview = query.focusEmpty && query.types.isEmpty();
        String notes = "";
        if (overview) {
            notes = "店主确认热门：超能冰淇淋、96°西伯利亚冰咖、甜甜圈、恰巴塔、"
                    + "美式、拿铁、茶饮；无销量排序。分类："
                    + menu.categoryOverview + "。\n";
        }
        boolean specialTerm = query.special96;
        // Adds the 96° note if the question mentions 96 or any of the first three result rows has
        // 96 in its name, which are the only rows that can be printed.
        for (int index = 0; index < Math.min(3, results.size()); index++) {
            specialTerm |= results.get(index).name.contains("96");
        }
        if (specialTerm) {
            notes += "96°为商品及所配酒标识，非成品酒精浓度或温度；"
                    + "该特色冰咖可选是否加酒，瓶可留念，具体现场确认。\n";
        }
        // Leave room for menu rows: fall back to a shorter note when the header is long.
        if (header.length() + notes.length() > safeBudget - 100) {
            // Reserving 100 characters for rows: with a 560 budget, a header plus notes longer
            // than 460 characters switches to these one-line notes.
            notes = specialTerm
                    ? "96°非成品浓度或温度；特色冰咖可选加酒，具体现场确认。\n"
                    : "店主确认热门品类，无销量排序；以下仅列匹配菜单示例。\n";
        }
        // Computed after the note swap so the ambiguity warning survives even when the longer
        // notes were shortened.
        boolean ambiguous = ambiguous(results);
        if (ambiguous) {
            notes += "同名对应不同原中文商品与价格，请确认完整原名，不能任选单价。\n";
        }
        StringBuilder output = new StringBuilder(header);
        // Notes are all-or-nothing; if they would reach the budget they are dropped entirely
        // rather than cut mid-sentence.
        if (output.length() + notes.length() < safeBudget) {
            output.append(notes);
        }
        int shown = 0;
        for (Row row : results) {
            if (shown >= 3) break;
            String line = row.line();
            // The +1 accounts for the newline appended after each row line.
            if (output.length() + line.length() + 1 > safeBudget) break;
            output.append(line).append('\n');
            shown++;
        }
        // If rows sharing a name but with different prices could not all be shown, a partial list
        // could let a reader pick one price, so the whole excerpt is replaced by a warning.
        if (ambiguous && shown < Math.min(3, results.size())) {
            return fit(
                    header + "该名称对应多个原中文商品和不同单价；"
                            + "空间不足以完整列出，请按完整原名确认，暂不单独报价。",
                    safeBudget);
        }
        if (shown == 0) {
            return fit(
                    header + "已有匹配，但当前空间不足以完整列出商品、规格和价格；"
                            + "请缩小查询范围。",
                    safeBudget);
        }
        return output.toString();
    }

    /**
     * Tries matching stages in order of strictness and returns the first non-empty stage; only the
     * final scoring stage orders its results.
     */
    private static List<Row> find(Menu menu, Query query) {
        // An empty or whitespace-only question matches nothing, so forQuestion reports no match.
        if (query.normalized.isEmpty()) return Collections.emptyList();
        List<Row> exact = new ArrayList<>();
        // Stage one: the row's full normalized name appears verbatim inside the question.
        for (Row row : menu.rows) if (query.normalized.contains(row.normalizedName)) exact.add(row);
        if (!exact.isEmpty()) return exact;
        // Stage two needs a Chinese base of at least three Han characters, so a short fragment of
        // another name does not count as a hit.
        if (!query.han.isEmpty()) {
            for (Row row : menu.rows) {
                if (row.chineseBase.length() >= 3 && query.han.contains(row.chineseBase)) exact.add(row);
            }
            if (!exact.isEmpty()) return exact;
        }
        // Stage three uses containsWholeName, so a Russian name only matches as a whole word in
        // the question.
        if (!query.russian.isEmpty()) {
            for (Row row : menu.rows) {
                if (row.russianName.length() >= 4
                        && containsWholeName(query.normalized, row.russianName)) {
                    exact.add(row);
                }
            }
            if (!exact.isEmpty()) return exact;
        }
        // No direct name match: score rows where every Russian token matches.
        Map<Row, Integer> scores = new LinkedHashMap<>();
        for (Row row : menu.rows) {
            // Hard filters: 96 questions need 96 rows, group-buy questions need group-buy rows,
            // requested types must match, and any leftover Han focus must appear in the row's Han
            // text.
            if ((query.special96 && !row.name.contains("96"))
                    || (query.groupBuy && !row.groupBuyOnly)
                    || (!query.types.isEmpty() && !typeMatch(row, query.types))
                    || (!query.hanFocus.isEmpty() && !row.han.contains(query.hanFocus))) {
                continue;
            }
            int score = 0;
            boolean matched = true;
            for (String token : query.russian) {
                int tokenScore = tokenMatch(row, token);
                if (tokenScore == 0) {
                    matched = false;
                    break;
                }
                score += tokenScore;
            }
            // With no Russian tokens, matched stays true at score 0; a question with no focus,
            // type or general, 96 or group-buy cue is then rejected so unrelated rows are not
            // listed.
            if (!matched || query.focusEmpty && query.types.isEmpty() && !query.general
                    && !query.special96 && !query.groupBuy) {
                continue;
            }
            // Group-buy-only rows are kept out of plain type queries such as "coffee", since their
            // prices are not regular in-store prices.
            if (row.groupBuyOnly && !query.groupBuy && !query.special96 && !query.types.isEmpty()) {
                continue;
            }
            // Popularity bonus only for unfocused questions: the first featured item gets 30, the
            // seventh gets 12, and unlisted rows (rank 20) get max(0, -30) = 0.
            if (query.focusEmpty) score += Math.max(0, 30 - featuredRank(row) * 3);
            scores.put(row, score);
        }
        List<Row> rows = new ArrayList<>(scores.keySet());
        // Higher score first; ties keep the source sheet order via sourceRow.
        Collections.sort(rows, new Comparator<Row>() {
            @Override public int compare(Row a, Row b) {
                int byScore = Integer.compare(scores.get(b), scores.get(a));
                return byScore != 0 ? byScore : Integer.compare(a.sourceRow, b.sourceRow);
            }
        });
        return rows;
    }

    /**
     * Checks only the first three rows, the most that forQuestion prints. For example, two rows
     * with the same Chinese base and prices 18 and 22 count as ambiguous; the same name at the
     * same price does not.
     */
    private static boolean ambiguous(List<Row> rows) {
        for (int i = 0; i < Math.min(3, rows.size()); i++) {
            for (int j = i + 1; j < Math.min(3, rows.size()); j++) {
                Row a = rows.get(i), b = rows.get(j);
                if (!a.price.equals(b.price)
                        && ((!a.russianName.isEmpty() && a.russianName.equals(b.russianName))
                        || a.chineseBase.equals(b.chineseBase))) return true;
            }
        }
        return false;
    }

    private static final String[] FEATURED = {
            "俄罗斯超能冰淇淋", "俄罗斯西伯利亚96°北极冰咖", "俄式甜甜圈",
            "俄式全麦恰巴塔", "标准美式", "标准拿铁", "茉莉奶白"};

    /**
     * Returns the index of the first featured prefix the name starts with, or 20 so unlisted rows
     * earn no bonus.
     */
    private static int featuredRank(Row row) {
        for (int i = 0; i < FEATURED.length; i++) if (row.name.startsWith(FEATURED[i])) return i;
        return 20;
    }

    /**
     * Succeeds if any requested type matches. Some types look at name plus category, others only
     * at the category, and bread looks only at the name.
     */
    private static boolean typeMatch(Row row, List<String> types) {
        for (String type : types) {
            String text = row.name + row.category;
            if ("coffee".equals(type) && containsAny(text, "美式", "拿铁", "浓缩", "冰咖", "暖咖", "咖啡")) return true;
            if ("americano".equals(type) && row.category.contains("美式")) return true;
            if ("latte".equals(type) && row.category.contains("拿铁")) return true;
            if ("tea".equals(type) && row.category.contains("奶茶")) return true;
            if ("milk".equals(type) && row.category.contains("牛奶")) return true;
            if ("ice".equals(type) && containsAny(text, "冰淇淋", "圣代")) return true;
            if ("dessert".equals(type) && row.category.contains("甜点")) return true;
            if ("bread".equals(type) && containsAny(row.name, "面包", "包", "恰巴塔", "法棍", "贝果", "列巴", "甜甜圈")) return true;
            if ("snack".equals(type) && row.category.contains("下酒菜")) return true;
            if ("alcohol".equals(type) && containsAny(text, "酒水", "小酒", "啤酒")) return true;
        }
        return false;
    }

    /**
     * Scores one query stem against a row: 8 for a stem match with the row's own Russian tokens, 5
     * for a match through a Chinese name fragment, and 0 otherwise, which makes find reject the
     * row.
     */
    private static int tokenMatch(Row row, String token) {
        for (String candidate : row.russianTokens) if (sameStem(token, candidate)) return 8;
        if (token.equals("стандартный")) return row.chineseBase.startsWith("标准") ? 5 : 0;
        // Russian stems mapped to Chinese name fragments; "|" separates alternatives.
        String mapped = token.equals("круассан") ? "牛角包"
                : token.startsWith("морожен") ? "冰淇淋|圣代"
                : token.startsWith("сибир") ? "西伯利亚"
                : token.startsWith("супер") ? "超能"
                : token.startsWith("пончик") ? "甜甜圈"
                : token.startsWith("чиабат") ? "恰巴塔"
                : token.startsWith("берез") ? "桦树汁"
                : token.equals("сок") ? "汁"
                : token.equals("мед") ? "蜂蜜"
                : token.startsWith("сгущ") ? "炼乳"
                : token.startsWith("фисташ") ? "开心果"
                : token.startsWith("кокос") ? "生椰|烤椰|椰乳|纯椰"
                : token.startsWith("какао") ? "可可"
                : token.startsWith("матч") ? "抹茶" : null;
        if (mapped == null) return 0;
        // Any one alternative is enough, e.g. a coconut stem matches a name containing any of the
        // four listed fragments.
        for (String option : mapped.split("\\|")) if (row.name.contains(option)) return 5;
        return 0;
    }

    /**
     * Both stems must be at least four characters long for suffix matching, e.g. "сибир" and
     * "сибирск" differ by "ск" and match, while short stems must be equal.
     */
    private static boolean sameStem(String a, String b) {
        if (a.equals(b)) return true;
        if (Math.min(a.length(), b.length()) < 4) return false;
        // Stems match when one extends the other by a derivational suffix.
        String suffix = a.startsWith(b) ? a.substring(b.length())
                : b.startsWith(a) ? b.substring(a.length()) : "";
        // An empty suffix (neither string is a prefix of the other) never matches this pattern.
        return suffix.matches("ов|ев|н|ск|еск|ическ");
    }

    /**
     * Special-cases a few words whose forms the generic ending strip would split or distort, then
     * removes the first listed ending that leaves at least four characters.
     */
    private static String stem(String token) {
        if (token.matches("круассан(?:а|у|ом|е|ы|ов|ам|ами|ах)?")) return "круассан";
        if (token.matches("стандартн(?:ый|ая|ое|ые|ого|ому|ой|ую|ых|ым|ыми)")) return "стандартный";
        if (token.startsWith("морожен")) return "морожен";
        if (token.startsWith("эспресс")) return "эспресс";
        if (token.equals("кофе") || token.matches("кофейн(?:ый|ая|ое|ые|ого|ому|ой|ую|ых|ым|ыми)")) return "коф";
        if (token.matches("ча[яюеи]|чай|чаев|чаевый")) return "чай";
        if (token.matches("сок(?:а|у|ом|е|и|ов|ам|ами|ах)?")) return "сок";
        if (token.matches("мед(?:а|у|ом|е|ы|ов|ам|ами|ах)?")) return "мед";
        final String[] endings = {
                "ского", "скому", "скими", "ский", "ская", "ское", "ской", "скую", "ские",
                "ного", "ному", "ными", "ный", "ная", "ное", "ной", "ную", "ные",
                "него", "нему", "ими", "ыми", "ого", "его", "ами", "ями", "ая", "яя",
                "ое", "ее", "ые", "ие", "ый", "ий", "ой", "ых", "их", "ом", "ем",
                "ам", "ям", "ов", "ев", "ах", "ях", "ы", "и", "у", "ю", "а", "я", "е", "о"};
        for (String ending : endings) {
            // Endings are tried in list order, longest group first, e.g. "сибирский" loses "ский"
            // (leaving "сибир", five letters) before the shorter "ий" is tried.
            if (token.endsWith(ending) && token.length() - ending.length() >= 4) {
                return token.substring(0, token.length() - ending.length());
            }
        }
        return token;
    }

    /**
     * Padding both sides with spaces makes this a whole-word lookup, so "чай" is a stop word only
     * if listed exactly, not as a fragment of a longer word.
     */
    private static boolean russianStop(String token) {
        return " какой какие какого какая какую какое каких как что это сколько стоит стоят цена цены цену стоимость пожалуйста мне можно вас ваш вашего вашем здесь ура ула кафе маньчжурии меню ассортимент есть естьли или для про где хочу хотел хочуто попробова попробовать посоветуй посоветуйте порекомендуй порекомендуйте рекомендуете популярное популярные популярный напитки напиток ".contains(" " + token + " ");
    }

    /**
     * Broad category stems, which Query drops when a product type has already been detected.
     */
    private static boolean broadToken(String token) {
        return " американо американ латте латт коф чай молок молоч морожен десерт закуск выпечк алкогол алкоголь ".contains(" " + token + " ");
    }

    private static boolean containsAny(String source, String... values) {
        for (String value : values) if (source.contains(value)) return true;
        return false;
    }

    /**
     * Double-checked lazy load. Failures return null without caching, so a later call retries the
     * asset.
     */
    private static Menu load(Context context) {
        Menu result = cached;
        // Without a context the cached menu is returned, which is null until some earlier call has
        // loaded it.
        if (result != null || context == null) return result;
        synchronized (AssistantMerchantCatalog.class) {
            if (cached != null) return cached;
            try (InputStream input = context.getAssets().open(ASSET)) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int read; (read = input.read(buffer)) != -1; ) {
                    // Stops before the buffer passes 128 KiB, so an oversized asset is never fully
                    // read or parsed.
                    if (output.size() + read > MAX_BYTES) return null;
                    output.write(buffer, 0, read);
                }
                JSONObject source = new JSONObject(new String(output.toByteArray(), "UTF-8"));
                JSONArray items = source.getJSONArray("items");
                // An empty menu or one with more than 512 items is rejected outright.
                if (items.length() == 0 || items.length() > 512) return null;
                List<Row> rows = new ArrayList<>();
                Map<String, Integer> categories = new LinkedHashMap<>();
                for (int index = 0; index < items.length(); index++) {
                    // A single invalid row throws inside Row or field and is caught below, so the
                    // whole menu fails to load rather than loading partially.
                    Row row = new Row(items.getJSONObject(index));
                    rows.add(row);
                    // LinkedHashMap keeps categories in the order they first appear, which sets
                    // the order of the category overview.
                    categories.put(row.category, 1 + (categories.containsKey(row.category)
                            ? categories.get(row.category) : 0));
                }
                String date = source.optString("sourceDate", "日期未知");
                // Only a yyyy-MM-dd shaped value is printed; anything else becomes the
                // unknown-date text.
                if (!date.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) date = "日期未知";
                StringBuilder firstSection = new StringBuilder();
                for (String fullCategory : categories.keySet()) {
                    if (firstSection.length() > 0) firstSection.append('、');
                    // Keeps each category name only up to the first full-width opening
                    // parenthesis.
                    int paren = fullCategory.indexOf('（');
                    firstSection.append(paren >= 0 ? fullCategory.substring(0, paren) : fullCategory);
                }
                cached = new Menu(date, Collections.unmodifiableList(rows),
                        firstSection.toString());
                return cached;
            } catch (Exception ignored) {
                return null;
            }
        }
    }

    /**
     * The length check runs on the raw value before control and format characters are replaced
     * with spaces and the result is trimmed.
     */
    private static String field(String value, int limit) {
        if (value == null || value.length() > limit) throw new IllegalArgumentException("Invalid source field");
        return value.replaceAll("[\\p{Cc}\\p{Cf}]", " ").trim();
    }

    /**
     * NFKC folds full-width and compatibility forms, ё becomes е, and a combining acute accent is
     * removed, so stressed or differently typed Russian still compares equal.
     */
    private static String normalize(String value) {
        return Normalizer.normalize(value == null ? "" : value, Normalizer.Form.NFKC)
                .toLowerCase(Locale.ROOT).replace('ё', 'е').replace("\u0301", "")
                .replaceAll("\\s+", " ").trim();
    }

    /**
     * Checks every occurrence, e.g. "латте" matches in "хочу латте" but not in "латтемакиато",
     * where a letter follows.
     */
    private static boolean containsWholeName(String source, String name) {
        for (int start = source.indexOf(name); start >= 0;
                start = source.indexOf(name, start + 1)) {
            int end = start + name.length();
            boolean leftBoundary = start == 0
                    || !Character.isLetterOrDigit(source.codePointBefore(start));
            boolean rightBoundary = end == source.length()
                    || !Character.isLetterOrDigit(source.codePointAt(end));
            if (leftBoundary && rightBoundary) return true;
        }
        return false;
    }

    private static String chinese(String value) {
        return normalize(value).replaceAll("[^\\p{IsHan}]", "");
    }

    /**
     * Never truncates: text longer than the budget becomes an empty string.
     */
    private static String fit(String value, int budget) {
        return value.length() > budget ? "" : value;
    }

    private static final class Menu {
        final String date; final List<Row> rows; final String categoryOverview;
        Menu(String date, List<Row> rows, String categoryOverview) {
            this.date = date; this.rows = rows; this.categoryOverview = categoryOverview;
        }
    }

    /**
     * Parses one question into normalized text, Han-only text, Russian stems, detected product
     * types, a leftover Han focus and flags that steer find.
     */
    private static final class Query {
        final String normalized, han;
        final String[] promptHan = {
                "请问一下", "多少钱", "有什么", "有没有", "推荐一下", "给我推荐", "给我看看",
                "我想喝", "我想吃", "想喝点", "想吃点", "你们的", "你们", "请问", "可以",
                "适合", "推荐", "价钱", "价格", "售价", "菜单", "哪些", "什么", "一个",
                "一份", "一杯", "一小杯", "怎么样", "多少", "这里", "俄罗斯", "俄式",
                "中国", "乌拉咖啡馆", "咖啡馆", "乌拉",
                "请", "的", "吗", "呢", "啊", "呀", "和", "或", "想", "有", "喝", "吃"};
        final String[] typeHan = {
                "咖啡饮品", "咖啡", "美式", "拿铁", "奶茶", "花茶", "茶饮", "牛奶",
                "冰淇淋", "甜点", "蛋糕", "小吃", "下酒菜", "酒水", "饮品", "面包",
                "烘焙", "茶"};
        final List<String> russian = new ArrayList<>();
        final List<String> types = new ArrayList<>();
        final String hanFocus; final boolean special96, groupBuy, general, focusEmpty;

        /**
         * Building the fields in this order matters: types must exist before Russian stems are
         * filtered, and focusEmpty is derived last.
         */
        Query(String question) {
            String raw = normalize(question == null ? ""
                    : question.substring(0, Math.min(800, question.length())));
            // Two alternate Chinese renderings of one word are rewritten to the form used in the
            // menu, so the exact-name stage can match them.
            normalized = raw.replace("克鲁瓦桑", "牛角包").replace("可颂", "牛角包");
            han = chinese(normalized);
            special96 = normalized.contains("96");
            groupBuy = containsAny(normalized, "团购", "группов", "купон", "акци");
            general = containsAny(normalized, "推荐", "有什么", "菜单", "热门", "рекоменд", "посовет",
                    "меню", "ассортимент", "популяр");
            if (containsAny(normalized, "美式", "американо")) types.add("americano");
            if (containsAny(normalized, "拿铁", "латте", "капучино", "макиато")) types.add("latte");
            // Coffee is added only when neither americano nor latte was found, so a specific
            // coffee query is not widened to all coffee rows.
            if (containsAny(normalized, "咖啡", "коф") && types.isEmpty()) types.add("coffee");
            if (containsAny(normalized, "奶茶", "花茶", "茶饮", "茶", "чай", "чаю", "чая", "чае")) types.add("tea");
            if (containsAny(normalized, "牛奶", "молок", "молоч") && !types.contains("tea")) types.add("milk");
            if (containsAny(normalized, "冰淇淋", "морожен", "圣代")) types.add("ice");
            if (containsAny(normalized, "甜点", "蛋糕", "десерт")) types.add("dessert");
            if (containsAny(normalized, "面包", "烘焙", "выпечк")) types.add("bread");
            if (containsAny(normalized, "下酒菜", "小吃", "закуск")) types.add("snack");
            if (containsAny(normalized, "酒水", "алкогол", "пиво")) types.add("alcohol");
            String strippedHan = han;
            // Longer filler phrases come first in the arrays so they are removed before the single
            // characters inside them. Whatever Han text remains is treated as the item the user
            // actually named.
            for (String noise : promptHan) strippedHan = strippedHan.replace(noise, "");
            for (String noise : typeHan) strippedHan = strippedHan.replace(noise, "");
            if (special96) {
                for (String noise : new String[]{"西伯利亚", "冰咖啡", "冰咖", "北极", "度", "冰"})
                    strippedHan = strippedHan.replace(noise, "");
            }
            hanFocus = groupBuy ? strippedHan.replace("团购", "").replace("专享", "") : strippedHan;
            // Splits on anything outside Cyrillic, Latin and digits; tokens need three or more
            // characters and at least one Cyrillic letter, and must not be stop words.
            for (String token : normalized.split("[^а-яa-z0-9]+")) {
                if (token.length() < 3 || !token.matches(".*[а-я].*") || russianStop(token)) continue;
                String stem = stem(token);
                // Drops stems for country words (except Siberian ones), broad type words already
                // covered by types, degree words in 96 questions, group-buy words in group-buy
                // questions, and duplicates.
                if ((!containsAny(stem, "россий", "русск", "китай", "сибирск")
                        || stem.startsWith("сибир"))
                        && !(broadToken(stem) && !types.isEmpty())
                        && !(special96 && containsAny(stem, "градус", "безалкогол"))
                        && !(groupBuy && containsAny(stem, "групп", "купон", "акци"))
                        && !russian.contains(stem)) russian.add(stem);
            }
            // True when neither a Han focus nor a Russian stem survived, i.e. the question only
            // asks generally or by type.
            focusEmpty = hanFocus.isEmpty() && russian.isEmpty();
        }
    }

    /**
     * One validated menu item with precomputed normalized, Han-only and Russian forms used by the
     * matching stages.
     */
    private static final class Row {
        final String name, category, spec, price, normalizedName, han, chineseBase,
                russianName;
        final int sourceRow;
        final boolean groupBuyOnly;
        final List<String> russianTokens = new ArrayList<>();

        Row(JSONObject object) throws Exception {
            name = field(object.getString("name"), 180);
            category = field(object.getString("category"), 100);
            spec = field(object.optString("spec", ""), 100);
            price = object.getString("price");
            // Prices must be plain decimals with at most four fractional digits, e.g. "18" or
            // "18.5"; ambiguous compares them as strings.
            if (!price.matches("[0-9]+(?:\\.[0-9]{1,4})?")) throw new IllegalArgumentException("Invalid source amount");
            sourceRow = object.getInt("sourceRow");
            if (sourceRow < 1) throw new IllegalArgumentException("Invalid source row");
            // A row counts as group-buy-only if either the flag is set or its category text says
            // so.
            groupBuyOnly = object.optBoolean("groupBuyOnly", false) || category.contains("团购");
            normalizedName = normalize(name);
            han = chinese(name);
            // The Russian name is the text between the first full-width parentheses; with no
            // opening parenthesis it stays empty and the Chinese base is the whole name.
            int open = name.indexOf('（'), close = name.indexOf('）', open + 1);
            chineseBase = chinese(open >= 0 ? name.substring(0, open) : name);
            russianName = open >= 0 && close > open
                    ? normalize(name.substring(open + 1, close)) : "";
            for (String token : normalize(name).split("[^а-я]+")) {
                if (token.length() >= 3) russianTokens.add(stem(token));
            }
        }

        /**
         * Renders one row with its source row number, category, spec, price in yuan and warning
         * tags; a blank spec is shown as blank in the source, and an espresso listed at 500ml is
         * flagged for confirmation.
         */
        String line() {
            return "[" + sourceRow + "] " + name + "｜" + "分类:" + category
                    + "｜" + "规格:" + (spec.isEmpty() ? "源表空白" : spec)
                    + "｜" + "原金额:" + price + "元"
                    + (groupBuyOnly ? "〔团购专享，非堂食价〕" : "")
                    + (containsAny(name, "浓缩", "эспрессо") && spec.contains("500ml")
                    ? "〔默认容量矛盾，须确认〕" : "");
        }
    }
}
