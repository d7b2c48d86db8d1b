package com.shop.fasttranslate;

/*
 * Builds localized review messages for an image or text position, an action, and a review category.
 */
final class MarketDialog implements AutoCloseable {
    /**
     * Null or unknown locations fall through to the "place not determined" message. The
     * literal-first equals calls never throw on null.
     */
    private String reviewLocation(String location,boolean image){
        if("top_left".equals(location))return t("左上角","слева вверху");
        if("top_right".equals(location))return t("右上角","справа вверху");
        if("bottom_left".equals(location))return t("左下角","слева внизу");
        if("bottom_right".equals(location))return t("右下角","справа внизу");
        if("center".equals(location))return t("中间","в центре");
        // "whole" is the only location whose wording depends on the image flag.
        if("whole".equals(location))return t(image?"整张图片":"全文",image?"всё фото":"весь текст");
        return t("具体位置未确定","точное место не определено");
    }

    /**
     * Any action other than "edit" or "remove", null included, gets the "what to check" label.
     * Each label ends with a colon.
     */
    private String reviewAction(String action){
        if("edit".equals(action))return t("修改建议：","Как исправить: ");
        if("remove".equals(action))return t("移除建议：","Что убрать: ");
        return t("复核建议：","Что проверить: ");
    }

    private String reviewAdvice(String category,boolean image){
        // QR and CONTACT_INFO share one message, and only these two and SEXUAL differ between
        // images and text. Every other category gets the same text for both.
        if("QR".equals(category)||"CONTACT_INFO".equals(category))return image
                ? t("请移除或遮挡图中的二维码、网址和私号；需要保留的联系方式请写在正文，由AI单独提取并在预览中核对。","Уберите или закройте на фото QR-коды, ссылки и личные контакты. Нужные контакты напишите в тексте: ИИ выделит их отдельно, а вы проверите в предпросмотре.")
                : t("请把真实联系方式在正文中写清楚，去掉无关的引流信息；AI会单独提取，请在预览中核对。","Чётко укажите реальные контакты в тексте и уберите посторонние перенаправления. ИИ выделит контакты отдельно; проверьте их в предпросмотре.");
        if("SEXUAL".equals(category))return image
                ? t("请移除或更换疑似含裸露、性暗示等内容的图片，再提交审核。","Уберите или замените фото с возможной наготой или сексуальными намёками и отправьте заново.")
                : t("请移除露骨或性暗示描述，保留正常商品或服务信息后重新审核。","Уберите откровенные описания или сексуальные намёки. Оставьте обычное описание товара или услуги.");
        if("POLITICAL_SENSITIVE".equals(category))return t("请核对并去掉无关的政治宣传、煽动或敏感标识，保留与需求或商品直接相关的图文后重新审核。","Проверьте и уберите постороннюю политическую агитацию, призывы или чувствительную символику. Оставьте материал о товаре или запросе и отправьте заново.");
        if("GRAPHIC_VIOLENCE".equals(category))return t("请移除或更换涉及血腥、重伤或严重暴力的图文，使用正常商品或需求描述。","Уберите или замените сцены крови, тяжёлых травм или насилия. Используйте обычное описание товара или запроса.");
        if("VIOLENT_EXTREMISM".equals(category))return t("请移除涉及暴力极端主义宣传、鼓动或相关标识的图文，再提交正常的市场信息。","Уберите пропаганду насильственного экстремизма, призывы и связанную символику. Размещайте обычные рыночные объявления.");
        if("HATE".equals(category))return t("请去掉针对群体的侮辱、仇恨或威胁表述，使用中性、具体的需求描述。","Уберите оскорбления, ненависть и угрозы в адрес групп людей. Опишите запрос нейтрально и конкретно.");
        if("ILLEGAL_TRADE".equals(category))return t("请核对商品用途与描述，移除受限制的交易信息，仅保留可正常发布的商品或服务。","Проверьте назначение и описание товара. Уберите предложения ограниченных товаров; оставьте допустимые товары или услуги.");
        if("FRAUD".equals(category))return t("请去掉夸大保证、冒用身份或误导承诺，补充真实的数量、价格和交易条件。","Уберите преувеличенные гарантии, чужую личность и вводящие в заблуждение обещания. Укажите реальные количество, цену и условия.");
        if("PRIVACY".equals(category))return t("请遮挡或移除他人的证件、住址等隐私信息；自己的联系方式可写在正文供AI单独提取。","Закройте или уберите чужие документы, адреса и другие личные данные. Свои контакты можно написать в тексте для отдельного выделения ИИ.");
        // Any unmatched category, including null or a different letter case, ends here, because
        // matching is exact and case-sensitive.
        return t("AI没有确认具体类别。请核对图文，换用更清晰的图片或更明确的描述后重新审核。","ИИ не подтвердил конкретную категорию. Проверьте материал, используйте более чёткое фото или ясное описание и отправьте заново.");
    }
}
