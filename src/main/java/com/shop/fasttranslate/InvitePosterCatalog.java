/*
 * Describes a fixed set of twelve invite posters by index, mapping each index to a slug, a Chinese
 * and a Russian title, a template asset path and a QR rectangle per language. Language strings are
 * normalized so that anything other than "ru" falls back to "zh". slug() doubles as the bounds
 * check that title, asset and fileName rely on. qrCover works backwards from an asset path to its
 * index and language, and shareUrl builds the link a QR code carries once the code passes
 * validCode.
 */
package com.shop.fasttranslate;

final class InvitePosterCatalog {
    static final int COUNT = 12;
    static final String PUBLIC_URL = "https://posters.example/";

    /**
     * SLUGS, both title arrays and QR_COVERS are indexed in parallel, so each must hold COUNT
     * entries in the same poster order.
     */
    private static final String[] SLUGS = {
            "01_intro", "02_meeting", "03_word_waterfall", "04_language_bridge",
            "05_cool_grandmother", "06_fashion", "07_relaxed", "08_cartoon_features",
            "09_shop_clerk", "10_travel_china", "11_cyberpunk", "12_before_after"
    };
    private static final String[] TITLES_ZH = {
            "轻松交流", "商务沟通", "语言瀑布", "跨越语言", "奶奶也会用", "大胆开聊",
            "轻松搞定", "七大功能", "店员同款", "旅行相伴", "未来交流", "沟通前后"
    };
    private static final String[] TITLES_RU = {
            "Общайтесь легко", "Деловое общение", "Поток слов", "Языковой мост",
            "Понятно каждому", "Говорите смелее", "Без суеты", "Семь функций",
            "Для продавцов", "В путешествии", "Общение будущего", "До и после"
    };
    // Per poster: QR area {left, top, right, bottom} for the zh and ru templates.
    private static final int[][][] QR_COVERS = {
            {{692, 1259, 952, 1508}, {694, 1272, 953, 1512}},
            {{725, 1232, 974, 1475}, {726, 1246, 973, 1476}},
            {{756, 1129, 982, 1353}, {756, 1129, 982, 1353}},
            {{710, 1201, 955, 1437}, {713, 1213, 954, 1442}},
            {{754, 1316, 950, 1506}, {756, 1318, 946, 1501}},
            {{754, 1231, 985, 1460}, {756, 1243, 983, 1466}},
            {{747, 1261, 967, 1476}, {746, 1264, 969, 1476}},
            {{746, 1242, 972, 1458}, {747, 1242, 972, 1458}},
            {{747, 1268, 969, 1486}, {749, 1275, 964, 1486}},
            {{769, 1329, 954, 1513}, {769, 1346, 942, 1513}},
            {{759, 1298, 962, 1500}, {760, 1307, 961, 1501}},
            {{748, 1282, 969, 1494}, {749, 1289, 969, 1496}}
    };

    static int size() {
        return COUNT;
    }

    static String language(String lang) {
        // equals is case-sensitive, so null, "en" and "RU" all yield "zh".
        return "ru".equals(lang) ? "ru" : "zh";
    }

    static String slug(int index) {
        if (index < 0 || index >= COUNT) throw new IllegalArgumentException("Unknown poster");
        return SLUGS[index];
    }

    static String title(int index, boolean ru) {
        // Called only for its range check: index 12 or -1 throws IllegalArgumentException before
        // the array lookup.
        slug(index);
        return (ru ? TITLES_RU : TITLES_ZH)[index];
    }

    static boolean validCode(String code) {
        // Exactly ten characters from A–Z and 2–9, so lowercase letters, 0 and 1 are rejected;
        // null fails before matching.
        return code != null && code.matches("[A-Z2-9]{10}");
    }

    static String shareUrl(String code, String lang) {
        if (!validCode(code)) throw new IllegalArgumentException("Invitation code required");
        return PUBLIC_URL + "experience.html?ref=" + code + "&lang=" + language(lang);
    }

    static String asset(int index, String lang) {
        return "invite-posters/" + slug(index) + "_" + language(lang) + ".png";
    }

    static int[] qrCover(String assetPath) {
        for (int index = 0; index < COUNT; index++) {
            for (String lang : new String[]{"zh", "ru"}) {
                // Tries all 24 asset paths, using inner index 0 for zh and 1 for ru; e.g.
                // "invite-posters/03_word_waterfall_ru.png" yields {756, 1129, 982, 1353}. The
                // clone keeps callers from altering the shared table.
                if (asset(index, lang).equals(assetPath)) return QR_COVERS[index]["ru".equals(lang) ? 1 : 0].clone();
            }
        }
        throw new IllegalArgumentException("Unknown poster");
    }

    static String fileName(int index, String lang, long timestamp) {
        // Negative timestamps are clamped to 0 so the name never carries a minus sign.
        return "Wan-Translate-" + slug(index) + "-" + language(lang) + "-" + Math.max(0L, timestamp) + ".png";
    }

    private InvitePosterCatalog() {}
}
