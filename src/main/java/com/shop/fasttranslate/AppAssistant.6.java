package com.shop.fasttranslate;

import android.app.Activity;
import android.app.Dialog;
import android.widget.LinearLayout;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;

final class AppAssistant {
    private final Activity host; private final Host actions;
    private final AssistantAttachmentUi attachments; private AssistantChatClient chatClient;
    private String accountRecordOwner = "";
    private Dialog dialog; private LinearLayout chatRegion;
    private static final class ChatTurn {
        final String question; final String reply;
        ChatTurn(String question, String reply) { this.question = question; this.reply = reply; }
    }
    private final ArrayList<ChatTurn> chatTurns = new ArrayList<>(); private String turnScope = "";
    private String rememberedScope = "";
    private String promotionContext = ""; private String promotionContextOwner = ""; private String promotionContextScope = "";
    private JSONArray rememberedTurns = new JSONArray(); private String lastOrdinaryQuestion = "";
    private String failedQuestion; private boolean pendingWebSearch; private boolean failedWebSearch;
    private int chatFailure; private int ordinaryRequests;
    private boolean closed; private void showPromotion() {
        if (actions.requiredUpdateBlocked() || closed || dialog == null || chatRegion == null) return;
        if (paymentInFlight()) {
            AppNotice.show(host, t("支付处理中，请稍候", "Платёж обрабатывается. Подождите")); return;
        }
        // Voice, attachments and any chat in flight are stopped first, so a late reply cannot land
        // after the local answer.
        stopVoice(); attachments.stop(); cancelChat(); leaveAttachmentConversation();
        failedQuestion = null; pendingWebSearch = false; failedWebSearch = false; chatFailure = 0; showChatSection();
        // The Russian UI gets the cafe context and any other UI gets the shop context. The marker
        // below names the shop context "storefront".
        String question = t("买俄货？", "В Маньчжурии?"), reply = promotionReply(russian()); promotionContext = russian() ? "cafe" : "shop";
        promotionContextOwner = accountRecordOwner; promotionContextScope = chatClient == null ? "" : chatClient.contextScope();
        // A local merchant answer advances the same request state as a model answer and drops remembered turns.
        ordinaryRequests++; lastOrdinaryQuestion = question; rememberedTurns = new JSONArray(); rememberedScope = "";
        if (chatClient != null && chatClient.isAuthenticated()) {
            // Only authenticated sessions keep history: at most three turns, oldest dropped first,
            // with replies cut to 450.
            if (chatTurns.size() == 3) chatTurns.remove(0);
            chatTurns.add(new ChatTurn(question, truncate(reply, 450))); turnScope = chatClient.contextScope();
        }
        appendMessage(true, question); refreshChatState(); answer(reply, null, true, merchantMarker(russian() ? "cafe" : "storefront"));
    }
    static String promotionReply(boolean russian) {
        if (!russian) return "买俄货？来万俄！俄国直营，国际连锁，优选1万+俄国好物！\n\n逛万俄优选，买俄国好货，一店全俄扫货！乌拉！\n\n客服电话/微信：13800000000";
        return "В Маньчжурии? Загляните в кофейню «Ура»!\n\nЗдесь вас ждут ароматный кофе, вкусные десерты и выпечка. На втором этаже — уютное пространство для отдыха, общения и деловых встреч.\n\nМы находимся на Третьей улице, в пешеходной зоне «Шуанцзыцзо» (三道街双子座步行街).\n\nПриходите за кофе и хорошим настроением! Если не можете нас найти, напишите, где вы сейчас — помогу сориентироваться.";
    }
    private void clearPromotionContext() { promotionContextScope = ""; promotionContextOwner = ""; promotionContext = ""; }
    /**
     * Follow-ups reuse the context only while it is non-empty and still belongs to the same
     * account owner and client scope. A null client counts as the empty scope.
     */
    private boolean ownsPromotionContext() {
        return !promotionContext.isEmpty() && promotionContextOwner.equals(accountRecordOwner)
                && promotionContextScope.equals(chatClient == null ? "" : chatClient.contextScope());
    }

    static boolean promotionFollowUp(String question) {
        // A null question is treated as empty and matches nothing.
        String q = question == null ? "" : question.toLowerCase(Locale.ROOT).trim();
        return contains(q, "万俄", "俄货", "商城", "小程序", "微信", "二维码", "qr", "购物", "店", "买",
                "咖啡", "乌拉", "满洲里", "三道街", "双子座", "导航", "地址", "位置", "路线", "找不到",
                "怎么找", "怎么到", "怎么去", "怎么走", "在哪",
                "哪里", "几点", "营业", "联系方式", "电话", "客服", "甜点", "面包", "菜单", "多少钱",
                "价格", "超能", "冰淇淋", "冰激凌", "甜甜圈", "恰巴塔", "美式", "拿铁", "茶饮", "96",
                "照片", "图片", "门头", "环境", "看看", "десерт", "выпеч", "кофе", "кафе",
                "маньчжур", "магазин", "товар", "куп", "заказ", "достав", "прилож", "wechat", "weixin",
                "адрес", "найт", "найд", "доехать", "дойти", "улиц", "добра", "как пройти",
                "как доехать", "где", "навигац", "карт", "время", "работ", "открыт", "закрыт",
                "сколько", "стоит", "цен", "меню", "сайт", "онлайн", "контакт", "телефон", "фото",
                "интерьер", "морожен", "пончик", "чиабатт", "американо", "латте", "чай", "напит")
                || matches(q, "继续", "详细点", "具体说说", "还有吗", "怎么操作", "是吗", "да",
                "подробнее", "ещё", "еще", "продолжай", "покажи", "покажите");
    }

    static String promotionFacts(String context) {
        // Any other context, including empty, yields no facts.
        if (!"shop".equals(context) && !"cafe".equals(context)) return "";
        return "已确认商家资料，仅回答当前商家追问，按界面语言回复；不编价格、库存、营业时间、原料、配送承诺、地图坐标、路程或链接。"
                + "万俄优选：俄国直营、国际连锁、1万+俄国好物，客服/微信13800000000。"
                + "微信小程序准确名“万俄优选商城”：微信搜索→小程序→输入该名，可复制名称搜索。"
                + "未给AppID或实体店详细地址，勿套咖啡馆地址。"
                + "乌拉咖啡馆/кофейня «Ура»在满洲里三道街双子座步行街，提供咖啡、甜点、面包，二楼适合休闲商务。"
                + "地图搜“乌拉咖啡馆 满洲里 三道街双子座步行街”，先问当前地标；无实时定位，不保证某地图商家匹配。"
                + "热销：超能冰淇淋、96°西伯利亚冰咖啡、甜甜圈、恰巴塔、美式、拿铁、茶饮，可按冷热/口味介绍。"
                + "96°可选择是否添加酒，适合拍照打卡，瓶可带走留念；不是饮品浓度或温度，不说默认无酒精，不给未成年推荐含酒版本。"
                + "菜单金额单位为人民币元/юани，不换算卢布；须注明所给规格和团购条件，以店员确认为准。";
    }

    private void selectPromotionTopic(String question) {
        if (!ownsPromotionContext()) return;
        String q = question == null ? "" : question.toLowerCase(Locale.ROOT);
        // Shop keywords are tested before cafe ones, so a question matching both picks shop. A
        // question matching neither keeps the current context.
        if (contains(q, "万俄", "俄货", "商城", "小程序", "магазин", "wechat", "weixin", "qr")) {
            promotionContext = "shop";
        } else if (contains(q, "乌拉", "咖啡", "甜甜圈", "恰巴塔", "冰淇淋", "冰激凌", "超能", "96", "美式",
                "拿铁", "茶饮", "饮品", "面包", "甜点", "菜单", "кофе", "кафе", "морожен",
                "пончик", "чиабатт", "американо", "латте", "чай", "напит", "выпеч", "меню")) {
            promotionContext = "cafe";
        }
    }

    private String promotionRequestFacts(String question) {
        StringBuilder facts = new StringBuilder(promotionFacts(promotionContext));
        // Catalog lines are added only for the cafe context.
        if ("cafe".equals(promotionContext)) {
            // The budget is 1000 minus the facts so far, minus one for the newline that joins the
            // first catalog line. A zero or negative remainder is clamped to 0.
            String catalog = AssistantMerchantCatalog.forQuestion(host, question, Math.max(0, 1000 - facts.length() - 1));
            if (catalog != null) {
                for (String line : catalog.split("\\r?\\n")) {
                    if (line.isEmpty()) continue;
                    // The facts are held to 1000 code points, and each catalog line costs its
                    // length plus one newline. This is a break, not a skip, so once one line does
                    // not fit, every later line is dropped even if it is shorter.
                    if (facts.codePointCount(0, facts.length()) + line.codePointCount(0, line.length()) + 1 > 1000) break;
                    facts.append('\n').append(line);
                }
            }
        }
        return facts.toString();
    }

    private static String merchantMarker(String context) { return "[WAN_MERCHANT_MEDIA_V1:" + context + ']'; }
}
