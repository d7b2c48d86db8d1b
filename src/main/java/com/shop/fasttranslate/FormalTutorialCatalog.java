/*
 * Defines the fixed chapter list of the assistant's tutorial: three chapters shared with
 * TutorialCatalog, followed by a social chapter declared here, each with Chinese and Russian text.
 */
package com.shop.fasttranslate;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The tutorial the assistant opens: the basic chapters plus the social features of the signed-in
 * app (the same areas as the quick guide's social steps).
 */
final class FormalTutorialCatalog {
    private FormalTutorialCatalog() {}

    /**
     * Four topics with ids social-1 to social-4, each giving a Chinese and a Russian title, then a
     * Chinese and a Russian sentence.
     */
    static final TutorialCatalog.Chapter SOCIAL = new TutorialCatalog.Chapter(
            "social", "助手与社交", "Помощник и общение",
            new TutorialCatalog.Topic("social-1", "小万助手", "Помощник",
                    "点置顶的一行打开助手，下面是好友私聊。",
                    "Закреплённая строка открывает помощника, ниже — личные чаты."),
            new TutorialCatalog.Topic("social-2", "附近译友", "Люди рядом",
                    "查看附近的人并私聊，也可以切换为隐身。",
                    "Найдите собеседников поблизости и напишите им или скройте себя."),
            new TutorialCatalog.Topic("social-3", "中俄市场", "Рынок",
                    "浏览帖子，点作者头像免费私聊。发布新帖会扣额度。",
                    "Смотрите объявления и пишите авторам бесплатно. Своя публикация платная."),
            new TutorialCatalog.Topic("social-4", "我的资料", "Профиль",
                    "管理资料、通知和黑名单，查看二维码和礼物。",
                    "Профиль, уведомления, чёрный список, QR-код и подарки."));

    /**
     * The list order is the chapter order, with SOCIAL last; the list is unmodifiable, so callers
     * cannot reorder or extend it.
     */
    static final List<TutorialCatalog.Chapter> CHAPTERS = Collections.unmodifiableList(Arrays.asList(
            TutorialCatalog.SPEECH, TutorialCatalog.SCREEN, TutorialCatalog.MORE, SOCIAL));
}
