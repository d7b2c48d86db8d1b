package com.shop.fasttranslate;

/**
 * Local nickname rules: the cleaned name is what is sent, and the server must echo it exactly.
 * Error codes start with "NICKNAME_", like the server's nickname codes.
 */
final class NicknameInputPolicy {
    /** Longest nickname in code points, counted after normalize. */
    private static final int MAX_LENGTH = 20;

    private NicknameInputPolicy() {}

    /**
     * Turns every whitespace or space-separator character into a space, strips control and
     * format characters (Cc, Cf), collapses runs of spaces and trims. For example "  Анна<TAB>М. "
     * becomes "Анна М.".
     */
    static String normalize(String raw) {
        if (raw == null) return "";
        return raw.replaceAll("[\\s\\p{Z}]", " ").replaceAll("[\\p{Cc}\\p{Cf}]", "")
                .replaceAll(" {2,}", " ").trim();
    }

    /** Null when the name is acceptable, otherwise NICKNAME_EMPTY or NICKNAME_TOO_LONG. */
    static String inputError(String raw) {
        String name = normalize(raw);
        if (name.isEmpty()) return "NICKNAME_EMPTY";
        return length(name) > MAX_LENGTH ? "NICKNAME_TOO_LONG" : null;
    }

    /**
     * Text for a nickname code, or null for any code that does not start with "NICKNAME_", so the
     * caller can map it itself. Unknown nickname codes, such as server review reasons, get a
     * generic refusal.
     */
    static String feedback(String code, boolean russian) {
        if (code == null || !code.startsWith("NICKNAME_")) return null;
        if ("NICKNAME_EMPTY".equals(code)) return russian ? "Введите имя." : "请输入昵称。";
        if ("NICKNAME_TOO_LONG".equals(code)) {
            return russian ? "Имя не длиннее " + MAX_LENGTH + " символов."
                    : "昵称最多 " + MAX_LENGTH + " 个字符。";
        }
        return russian ? "Это имя нельзя использовать. Выберите другое."
                : "此昵称无法使用，请换一个。";
    }

    static String hint(boolean russian) {
        return russian ? "Имя: от 1 до " + MAX_LENGTH + " символов, лишние пробелы убираются."
                : "昵称 1–" + MAX_LENGTH + " 个字符，多余空格会自动去掉。";
    }

    /**
     * Whether replacing current[start, end) with inserted may go ahead. It may when the cleaned
     * result fits, or when it is no longer than before, so an over-long name can still be edited
     * down.
     */
    static boolean mayReplace(String current, int start, int end, String inserted) {
        int next = length(normalize(current.substring(0, start) + inserted + current.substring(end)));
        return next <= MAX_LENGTH || next <= length(normalize(current));
    }

    private static int length(String value) {
        return value.codePointCount(0, value.length());
    }
}
