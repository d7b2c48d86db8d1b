package com.shop.fasttranslate;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class MarketDialog implements AutoCloseable {
    /**
     * The size of this list bounds which imageIndex values an issue may reference.
     */
    private final List<byte[]> draftImages = new ArrayList<>();

    private String reviewReason(JSONObject preview) {
        JSONObject reason = preview.optJSONObject("reviewReason");
        // The reason object may sit at the top level or nested under "preview". The top level is
        // tried first.
        if (reason == null && preview.optJSONObject("preview") != null) {
            reason = preview.optJSONObject("preview").optJSONObject("reviewReason");
        }
        // A non-empty issues list takes precedence over any reason code below.
        String issueReason = reviewIssues(reason);
        if (!issueReason.isEmpty()) return issueReason;
        String code = "";
        if (reason == null) {
            code = preview.optString("reasonCode");
        } else {
            // A code inside the reason object wins over the top-level reasonCode, which is only
            // the fallback.
            code = reason.optString("code", preview.optString("reasonCode"));
        }
        // This is computed once and used only as the prefix for the IMAGE_* codes.
        String imageStatus = reviewImages(reason);
        if ("AI_SAFETY_REVIEW".equals(code) || "UNSAFE".equals(code)) {
            return t(
                    "AI尚未确认这条内容的安全性，未提供具体类别，可能存在误判。请核对图文并调整后重新审核；未扣发布费。",
                    "ИИ пока не подтвердил безопасность и не указал конкретную категорию. Возможна ошибка. Проверьте текст и фото и отправьте заново. Плата не списана.");
        }
        if ("IMAGE_SAFETY_REVIEW".equals(code)) {
            return imageStatus + t(
                    "的安全性尚未被AI确认，未提供具体类别。请核对或更换图片后重新审核；未扣发布费。",
                    ": ИИ пока не подтвердил безопасность и не указал конкретную категорию. Проверьте или замените фото. Плата не списана.");
        }
        if ("IMAGE_CONTACT".equals(code)) {
            return imageStatus + t("被AI识别为疑似含联系方式。",
                    ": ИИ предположил наличие контактных данных. ")
                    + reviewAdvice("CONTACT_INFO", true)
                    + reviewFeeNotice();
        }
        if ("IMAGE_QR".equals(code)) {
            return imageStatus + t("被AI识别为疑似含二维码。",
                    ": ИИ предположил наличие QR-кода. ")
                    + reviewAdvice("QR", true)
                    + reviewFeeNotice();
        }
        if ("IMAGE_UNCERTAIN".equals(code)) {
            return imageStatus + t(
                    "暂时无法清楚判断，请换用清晰图片后重试。未扣发布费。",
                    " пока не удалось проверить. Используйте более чёткие изображения. Плата не списана.");
        }
        if ("NUMBER_GROUNDING".equals(code)) {
            return t(
                    "AI译文中的数字与原文未能对应，请核对数量、价格等数字后重试。未扣发布费。",
                    "Числа в переводе не удалось сопоставить с оригиналом. Проверьте количество и цены. Плата не списана.");
        }
        if ("AI_UNCERTAIN".equals(code)) {
            return t(
                    "AI暂不能确认这条内容，请补充明确的信息后重试。未扣发布费。",
                    "ИИ пока не может проверить это объявление. Уточните информацию и повторите. Плата не списана.");
        }
        // Codes not matched above go to the String overload.
        return reviewReason(code);
    }

    private String reviewIssues(JSONObject reason) {
        JSONArray issues = reason == null ? null : reason.optJSONArray("issues");
        if (issues == null || issues.length() == 0) return "";
        StringBuilder builder = new StringBuilder();
        Set<String> seen = new LinkedHashSet<>();
        // Only the first 48 issues are read. A longer list still shows them, but adds the
        // partial-result warning.
        boolean invalid = issues.length() > 48;
        for (int index = 0; index < Math.min(48, issues.length()); index++) {
            JSONObject issue = issues.optJSONObject(index);
            if (issue == null) {
                invalid = true;
                continue;
            }
            String category = issue.optString("category", "");
            String issueText = reviewCategory(category);
            Object imageValue = issue.opt("imageIndex");
            boolean hasImage = imageValue instanceof Integer || imageValue instanceof Long;
            // An unknown category makes the issue unusable. A missing imageIndex key also counts
            // as unusable, because opt returns Java null, which is not JSONObject.NULL. Only an
            // explicit JSON null marks a text issue, and a fractional number is rejected too.
            if (issueText.isEmpty() || (!hasImage && imageValue != JSONObject.NULL)) {
                invalid = true;
                continue;
            }
            // Text issues get -1 here, but the value is read only when hasImage is true.
            long imageIndex = hasImage ? ((Number) imageValue).longValue() : -1;
            // Only the first three draft photos can be referenced
            if (hasImage && (imageIndex < 0 || imageIndex >= draftImages.size()
                    || imageIndex >= 3)) {
                invalid = true;
                continue;
            }
            String location = reviewLocation(issue.optString("location", "unknown"), hasImage);
            String target = hasImage
                    ? t("第", "Фото ") + (imageIndex + 1)
                    + t("张照片", "")
                    : t("正文", "Текст");
            String action = reviewAction(issue.optString("actionCode", "review"));
            String advice = reviewAdvice(category, hasImage);
            String item = target + " · " + location + "\n"
                    + t("AI检测：", "Оценка ИИ: ") + issueText + "\n"
                    + action + advice;
            // Two issues that render to identical text are shown once, in first-seen order.
            if (seen.add(item)) {
                if (builder.length() > 0) builder.append("\n\n");
                builder.append(item);
            }
        }
        // Issues were present but every one was skipped, so the generic incomplete message
        // replaces the list.
        if (builder.length() == 0) {
            return t("AI返回的检测信息不完整，暂不能确认具体原因。请核对图文后重新审核。",
                    "Результат проверки ИИ неполный; конкретная причина не подтверждена. "
                            + "Проверьте материал и отправьте заново.")
                    + "\n\n" + reviewFeeNotice();
        }
        if (invalid) {
            builder.append("\n\n").append(t(
                    "部分检测信息不完整，请同时核对整条图文。",
                    "Часть результатов неполная. Проверьте также весь текст и все фото."));
        }
        return t("AI检测到以下需要处理或复核的内容，可能存在误判：\n\n",
                "ИИ отметил следующие моменты. Возможна ошибка, нужна проверка:\n\n") + builder
                + "\n\n" + reviewFeeNotice();
    }

    /**
     * An empty result means the category is unrecognised, which causes reviewIssues to skip the
     * entry and flag the result as incomplete.
     */
    private String reviewCategory(String category) {
        if ("QR".equals(category)) {
            return t("疑似二维码", "возможный QR-код");
        }
        if ("CONTACT_INFO".equals(category)) {
            return t("疑似联系方式", "возможные контактные данные");
        }
        if ("SEXUAL".equals(category)) {
            return t("疑似色情或性暗示内容", "возможный сексуальный контент");
        }
        if ("POLITICAL_SENSITIVE".equals(category)) {
            return t(
                    "疑似政治敏感内容，需复核",
                    "возможно политически чувствительный материал; нужна проверка");
        }
        if ("GRAPHIC_VIOLENCE".equals(category)) {
            return t(
                    "疑似血腥或严重暴力画面",
                    "возможные сцены жестокости или тяжёлого насилия");
        }
        if ("VIOLENT_EXTREMISM".equals(category)) {
            return t(
                    "疑似暴力极端主义内容",
                    "возможный материал о насильственном экстремизме");
        }
        if ("HATE".equals(category)) {
            return t(
                    "疑似针对群体的仇恨内容",
                    "возможные высказывания ненависти к группе людей");
        }
        if ("ILLEGAL_TRADE".equals(category)) {
            return t(
                    "疑似受限制的交易信息",
                    "возможное предложение запрещённых или ограниченных товаров");
        }
        if ("FRAUD".equals(category)) {
            return t(
                    "疑似误导或欺诈风险",
                    "возможный риск обмана или вводящей в заблуждение информации");
        }
        if ("PRIVACY".equals(category)) {
            return t(
                    "疑似涉及他人隐私",
                    "возможные чужие личные данные");
        }
        if ("UNCERTAIN".equals(category) || "OTHER".equals(category)) {
            return t(
                    "AI暂不能确认具体问题，需复核",
                    "ИИ пока не может уточнить причину; нужна проверка");
        }
        return "";
    }

}
