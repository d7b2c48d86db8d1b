/*
 * Turns raw speech and translation error strings into short Chinese or Russian notices, and
 * throttles how often those notices appear. The speech and translation paths lowercase the error
 * and test ordered groups of substrings, and the first matching group picks the notice. An
 * exhausted balance is checked before any other group. Each Notice holds one language's text and a
 * key with a language suffix. A Gate then decides whether to show it, using the last time that key
 * was shown and the last time any notice was shown.
 */
package com.shop.fasttranslate;

import java.util.LinkedHashMap;
import java.util.Locale;

final class UserNoticePolicy {
    private UserNoticePolicy() {}

    /**
     * Branch order decides ambiguous errors. Any error that mentions soniox gets a Soniox notice,
     * even if it also mentions permission. The listening flag changes some texts and the important
     * flag. For example, "Soniox 未开通" with russian false gives key soniox_access:zh, a quiet time
     * of 8000 ms, and important set.
     */
    static Notice speech(String error, boolean listening, boolean russian) {
        if (isInsufficient(error)) return insufficient(russian);
        String normalized = normalized(error);
        if (has(normalized, "soniox")) {
            if (has(normalized, "达到上限")) {
                return notice("soniox_busy",
                        "Soniox 测试线路繁忙，请稍后再试",
                        "Soniox занят. Повторите позже", russian, 8_000L, true);
            }
            if (has(normalized, "未开通")) {
                return notice("soniox_access",
                        "请用已开通 Soniox 的测试账号",
                        "Войдите в тестовый аккаунт Soniox", russian, 8_000L, true);
            }
            return notice("soniox_connection",
                    "Soniox 暂时连不上，请检查网络或切回旧线",
                    "Не удалось подключиться к Soniox. Проверьте сеть или смените маршрут",
                    russian, 8_000L, true);
        }
        if (has(normalized, "权限", "允许麦克风", "开启麦克风", "permission")) {
            return notice("mic_permission", "请在设置中允许麦克风",
                    "Разрешите микрофон в настройках", russian, 10_000L, true);
        }
        if (has(normalized,
                "其他应用占用", "系统暂停", "系统静默", "系统静音",
                "系统暂时静音", "client silenced")) {
            return notice("mic_paused", "系统暂停了收音，请检查麦克风占用",
                    "Система приостановила микрофон. Проверьте его доступность",
                    russian, 15_000L, listening);
        }
        // This branch must stay ahead of the next one, because "未能释放" also contains "释放" and would
        // otherwise become the generic mic_unavailable notice.
        if (listening && has(normalized, "安全释放", "未能释放")) {
            return notice("mic_release_failed",
                    "麦克风未释放，请重新打开应用",
                    "Микрофон не освобождён. Перезапустите приложение",
                    russian, 15_000L, true);
        }
        if (has(normalized, "释放", "占用",
                "静音", "静默", "其他应用", "silenc")) {
            return notice("mic_unavailable", "麦克风暂不可用，请重试",
                    "Микрофон недоступен. Повторите", russian, 10_000L, listening);
        }
        if (has(normalized, "口令", "激活", "授权", "鉴权",
                "配置", "密钥", "余额", "unauthoriz")) {
            return notice("speech_service", "语音服务未连接，请点头像检查",
                    "Проверьте подключение через портрет", russian, 12_000L, listening);
        }
        // This is checked before the connection group, so "连接准备" reports that the service is
        // preparing and not a dropped connection.
        if (has(normalized, "连接准备", "服务准备", "初始化")) {
            return notice("speech_preparing",
                    "语音服务准备中，请稍候",
                    "Готовим распознавание. Подождите", russian, 4_000L, false);
        }
        if (has(normalized, "超时", "网络", "断开", "中断", "连接",
                "timeout", "network")) {
            return notice("speech_connection",
                    listening ? "语音连接已停止，请重新开始"
                              : "语音连接不稳，请重试",
                    listening
                    ? "Связь прервалась. Включите перевод снова"
                    : "Нестабильная связь. Повторите фразу",
                    russian, 10_000L, listening);
        }
        if (has(normalized, "完成上一句", "等待完成", "稍候再按")) {
            return notice("speech_wait", "正在完成上一句，请稍候",
                    "Завершаем предыдущую фразу", russian, 4_000L, false);
        }
        // This only applies while not listening. While listening, the same words fall through to
        // speech_failed.
        if (!listening && has(normalized, "语种", "听清",
                "未能完整识别", "recognition_empty", "language_unknown")) {
            return unclear(russian);
        }
        return notice("speech_failed",
                listening ? "语音暂不可用，请重新开始"
                          : "这句没听清，请再说一次",
                listening
                ? "Речь недоступна. Включите перевод снова"
                : "Не расслышала. Повторите фразу",
                russian, 12_000L, listening);
    }

    /**
     * Both speech and translation use this, so an unheard phrase shows the same key in either
     * path.
     */
    static Notice unclear(boolean russian) {
        return notice("speech_unclear",
                "这句没听清，请用中文或俄语再说一次",
                "Не расслышала. Повторите по-китайски или по-русски",
                russian, 15_000L, false);
    }

    static Notice translation(String error, boolean russian) {
        if (isInsufficient(error)) return insufficient(russian);
        String normalized = normalized(error);
        // Empty or unheard results are caught before the length, service and busy groups.
        if (has(normalized, "听清", "为空", "empty")) return unclear(russian);
        if (has(normalized, "太长", "缩短", "短句", "too long")) {
            return notice("translation_long",
                    "这句太长，请分成短句",
                    "Разделите длинную фразу на части", russian, 5_000L, false);
        }
        if (has(normalized, "口令", "激活", "授权", "鉴权",
                "管理员", "密钥", "余额", "unauthoriz")) {
            return notice("translation_service",
                    "翻译服务暂不可用，请点头像检查",
                    "Проверьте подключение через портрет", russian, 12_000L, true);
        }
        if (has(normalized, "排队", "等待较多", "繁忙", "busy")) {
            return notice("translation_busy",
                    "翻译繁忙，这句原文已保留",
                    "Сервис занят. Исходная фраза сохранена",
                    russian, 10_000L, false);
        }
        if (has(normalized, "超时", "耗时过长", "timeout")) {
            return notice("translation_timeout",
                    "这句翻译超时，原文已保留，请重试",
                    "Перевод задержался. Фраза сохранена — повторите",
                    russian, 8_000L, false);
        }
        if (has(normalized, "校验", "检查", "repair")) {
            return notice("translation_check",
                    "这句译文未通过检查，请重试",
                    "Не удалось проверить перевод. Повторите",
                    russian, 8_000L, false);
        }
        return notice("translation_failed",
                "这句未译完，原文已保留，请重试",
                "Перевод не завершён. Фраза сохранена — повторите",
                russian, 8_000L, false);
    }

    /**
     * The lowercased Russian message begins with a phrase that isInsufficient looks for, and the
     * Chinese message contains one too. So if this text comes back as an error, it is recognised
     * again.
     */
    static String insufficientMessage(boolean russian) {
        return russian
                ? "Лимит перевода исчерпан. Пополните баланс через аватар или подождите до завтра."
                : "翻译额度已用完。点头像充值，或明天领取免费额度。";
    }

    /**
     * A null error becomes an empty string, which matches no needle and returns false.
     */
    static boolean isInsufficient(String error) {
        return has(normalized(error),
                "翻译额度不足", "翻译额度已用完", "insufficient_balance",
                "лимит перевода исчерпан");
    }

    static Notice insufficient(boolean russian) {
        // Both language texts are passed in, and Notice keeps only the one that russian selects.
        return notice("account_insufficient",
                insufficientMessage(false), insufficientMessage(true),
                russian, 10_000L, true);
    }

    private static Notice notice(String keyBase, String zh, String ru,
                                 boolean russian, long quietMs, boolean important) {
        return new Notice(keyBase, zh, ru, russian, quietMs, important);
    }

    private static String normalized(String value) {
        // Locale.ROOT keeps lowercasing independent of the device locale. Mapping null to an empty
        // string lets has run without a null check.
        return value == null ? "" : value.toLowerCase(Locale.ROOT);
    }
    /**
     * Returns true on the first needle found anywhere in source, using a plain substring test.
     */
    private static boolean has(String source, String... needles) {
        for (String needle : needles) {
            if (source.contains(needle)) return true;
        }
        return false;
    }

    static final class Notice {
        final String key;
        final String text;
        final long quietMs;
        final boolean important;

        Notice(String keyBase, String zh, String ru,
               boolean russian, long quietMs, boolean important) {
            // For example, speech_wait with russian true becomes speech_wait:ru, so the two
            // languages are throttled under separate keys.
            this.key = keyBase + (russian ? ":ru" : ":zh");
            this.text = russian ? ru : zh;
            this.quietMs = quietMs;
            this.important = important;
        }
    }

    static final class Gate {
        /**
         * Entries stay in insertion order. Removing a key and putting it back moves it to the end,
         * so eviction drops the key that was allowed least recently.
         */
        private final LinkedHashMap<String, Long> seen = new LinkedHashMap<>();
        /**
         * Long.MIN_VALUE marks that nothing has been allowed since creation or since the last
         * clock reset.
         */
        private long lastAt = Long.MIN_VALUE;
        private final long globalQuietMs;

        Gate(long globalQuietMs) {
            // A negative value is clamped to zero, which turns off the gap between different
            // notices.
            this.globalQuietMs = Math.max(0L, globalQuietMs);
        }

        boolean allow(Notice notice, long now) {
            return allow(notice.key, now, notice.quietMs, notice.important);
        }

        /**
         * Example with globalQuietMs 3000: non-important key A at 0 is allowed. Non-important key
         * B at 1000 is refused by the global gap. A again at 5000 with quietMs 8000 is refused by
         * its own key time.
         */
        boolean allow(String key, long now, long quietMs, boolean important) {
            // A clock that went backwards invalidates all remembered times.
            if (lastAt != Long.MIN_VALUE && now < lastAt) {
                seen.clear();
                lastAt = Long.MIN_VALUE;
            }
            Long previous = seen.get(key);
            // A refused notice changes no stored time, so its quiet window still counts from its
            // last allowed display.
            if (previous != null && now - previous < quietMs) return false;
            // Important notices skip the global gap but still obey their own per-key quiet time.
            if (!important && lastAt != Long.MIN_VALUE
                    && now - lastAt < globalQuietMs) return false;
            seen.remove(key);
            seen.put(key, now);
            while (seen.size() > 32) seen.remove(seen.keySet().iterator().next());
            // Only allowed notices move the global timestamp.
            lastAt = now;
            return true;
        }
    }
}
