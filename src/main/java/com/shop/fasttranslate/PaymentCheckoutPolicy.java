package com.shop.fasttranslate;

import java.net.URI;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/** Pure payment boundary checks kept independent of Android UI classes. */
final class PaymentCheckoutPolicy {
    private PaymentCheckoutPolicy() {}

    /** Returns the complete HTTPS cashier URL only when it is this API's cashier route. */
    static String safeCashierUrl(String baseUrl, String cashierUrl) {
        if (baseUrl == null || cashierUrl == null || cashierUrl.length() > 2048) return null;
        try {
            URI base = new URI(baseUrl);
            URI checkout = new URI(cashierUrl);
            if (!"https".equals(base.getScheme()) || !"https".equals(checkout.getScheme()) ||
                base.getHost() == null || checkout.getHost() == null ||
                !base.getHost().equalsIgnoreCase(checkout.getHost()) ||
                (base.getPort() < 0 ? 443 : base.getPort()) != (checkout.getPort() < 0 ? 443 : checkout.getPort()) ||
                checkout.getUserInfo() != null || checkout.getRawQuery() != null ||
                checkout.getRawFragment() != null) return null;
            String prefix = base.getRawPath() + "/pay/checkout/";
            String path = checkout.getRawPath();
            if (path == null || !path.startsWith(prefix) ||
                !path.substring(prefix.length()).matches("[A-Za-z0-9_-]{24,256}")) return null;
            return checkout.toASCIIString();
        } catch (Exception invalid) {
            return null;
        }
    }

    /** True only for a server-reconciled real payment, never an explicit test mode. */
    static boolean confirmedRealPayment(String status, boolean reconciled, boolean test) {
        return "paid".equals(status) && reconciled && !test;
    }

    /** Checks that an Alipay AppPay order string has the expected fields and format. */
    static boolean validAlipayOrder(String order) {
        // 300 to 65536 characters with no control characters, where (?s) makes line breaks count
        // too.
        if (order == null || order.length() < 300 || order.length() > 65536 ||
            order.matches("(?s).*\\p{Cntrl}.*")) return false;
        try {
            Map<String, String> params = new HashMap<>();
            int start = 0;
            while (start <= order.length()) {
                int separator = order.indexOf('&', start);
                if (separator < 0) separator = order.length();
                String pair = order.substring(start, separator);
                int equals = pair.indexOf('=');
                // An empty pair, such as one after a trailing '&', or a pair without a key rejects
                // the whole order.
                if (equals <= 0) return false;
                String key = URLDecoder.decode(pair.substring(0, equals), "UTF-8");
                // URLDecoder turns a literal '+' into a space, so a sign value passes only when
                // its '+' characters arrive as %2B.
                String value = URLDecoder.decode(pair.substring(equals + 1), "UTF-8");
                // Duplicate keys are rejected rather than letting the later value win.
                if (!key.matches("[a-z_]+") || params.put(key, value) != null) return false;
                start = separator + 1;
            }
            String signature = params.get("sign");
            String bizContent = params.get("biz_content");
            // biz_content is only checked for surrounding braces, not parsed.
            return "YOUR_ALIPAY_APP_ID".equals(params.get("app_id")) &&
                "alipay.trade.app.pay".equals(params.get("method")) &&
                "RSA2".equals(params.get("sign_type")) &&
                "utf-8".equalsIgnoreCase(params.get("charset")) &&
                "1.0".equals(params.get("version")) && signature != null &&
                signature.matches("[A-Za-z0-9+/]{256,684}={0,2}") &&
                bizContent != null && bizContent.startsWith("{") &&
                bizContent.endsWith("}");
        } catch (Exception invalid) {
            return false;
        }
    }

    /** Return Alipay's status only when it is one of the known status codes. */
    static String safeSdkStatus(String value) {
        // Any other value, including null, becomes UNAVAILABLE.
        if ("9000".equals(value) || "8000".equals(value) || "6001".equals(value) ||
            "6002".equals(value) || "4000".equals(value) || "6004".equals(value)) return value;
        return "UNAVAILABLE";
    }

    /** SDK results after which the server's payment state has to be awaited. */
    static boolean shouldWaitForServer(String status) {
        // Every other status is treated as final without waiting for the server.
        return "9000".equals(status) || "8000".equals(status) || "6004".equals(status);
    }
}
