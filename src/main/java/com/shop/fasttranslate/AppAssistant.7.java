package com.shop.fasttranslate;
import java.util.Locale;

final class AppAssistant {
    private String promotionContext = "";

    private String promotionMediaFor(String input) {
        // Runs before the ownership check, so the topic is updated even when no media is returned.
        selectPromotionTopic(input);
        if (!ownsPromotionContext() || !promotionFollowUp(input)) return "";
        // Locale.ROOT keeps matching against the lowercase Latin and Cyrillic keywords independent
        // of device locale; null counts as empty.
        String text = input == null ? "" : input.toLowerCase(Locale.ROOT);
        boolean asksImage = contains(text, "照片", "图片", "看看", "看一下", "看一眼", "什么样",
                "фото", "картин", "покажи", "покажите", "выгляд");
        // Cafe item photos are only offered when the user explicitly asks to see something
        if ("cafe".equals(promotionContext) && asksImage) {
            // Most specific first: a message naming both a cup and a latte gets the cup photo.
            if (contains(text, "特色杯", "杯子", "造型杯", "чашк", "стакан", "кружк")) {
                return merchantMarker("special-cup");
            }
            if (contains(text, "冰淇淋", "冰激凌", "超能", "морожен")) {
                return merchantMarker("icecream");
            }
            if (contains(text, "96", "冰咖啡", "сибир", "айс")) {
                return merchantMarker("ice-coffee");
            }
            if (contains(text, "甜甜圈", "пончик")) {
                return merchantMarker("donuts");
            }
            if (contains(text, "恰巴塔", "чиабатт")) {
                return merchantMarker("ciabatta");
            }
            if (contains(text, "美式", "拿铁", "茶", "饮品",
                    "американо", "латте", "чай", "напит")) {
                return merchantMarker("drinks");
            }
        }
        // Checked before the generic photo and location keywords, so mentioning WeChat and a photo
        // yields the shop code.
        if (contains(text, "商城", "小程序", "微信", "二维码", "прилож", "wechat", "weixin", "qr")) {
            return merchantMarker("shop-code");
        }
        if ("shop".equals(promotionContext)
                && contains(text, "买", "网购", "购买", "куп", "заказ", "онлайн", "сайт")) {
            return merchantMarker("shop-code");
        }
        if (contains(text, "照片", "图片", "门头", "环境", "看看", "找不到", "位置", "在哪", "哪里",
                "怎么走", "怎么去", "地址", "фото", "интерьер", "где", "найт", "добра",
                "адрес", "покажи", "покажите")) {
            return merchantMarker("cafe".equals(promotionContext) ? "cafe" : "storefront");
        }
        return "";
    }

    private void appendMerchantMedia(String marker) {
        // Empty means nothing matched, so nothing is stored or recorded.
        if (marker == null || marker.isEmpty()) return;
        Message message = new Message(false, marker);
        boolean following = followingLatest();
        appendStoredMessage(message, following);
        emitConversationRecordOnce(message.id, "assistant", marker, lang());
    }
}
