/*
 * Records, for one hold identified by id and route, the time from release to the first caption
 * with text and to completion.
 */
package com.shop.fasttranslate;

/** 记录一次长按松手后首字与完整文本的耗时。 */
final class HoldTranslationTiming {
    final long id;
    final int route;
    final long releasedAt;
    long firstCaptionMs = -1L;
    long finalMs = -1L;

    HoldTranslationTiming(long id, int route, long releasedAt) {
        this.id = id;
        this.route = route;
        this.releasedAt = releasedAt;
    }

    /** 首个带文本的字幕记录首字耗时；completed 时记录完成耗时，之后不再更新。 */
    void caption(long arrivedAt, boolean hasText, boolean completed) {
        // Ignores captions from before the release and any after completion; released at 1000,
        // text at 1350 and completion at 1800 give 350 and 800.
        if (arrivedAt < releasedAt || finalMs >= 0) return;
        long elapsed = arrivedAt - releasedAt;
        if (hasText && firstCaptionMs < 0) firstCaptionMs = elapsed;
        if (completed) finalMs = elapsed;
    }
}
