/*
 * Pins the rules in PaymentCheckoutPolicy with literal inputs. These cover which cashier URLs may
 * open for a relay base, which app-pay order strings are accepted, and how a server payment state
 * and SDK result codes are read. Each assertion names one accepted or refused case.
 */
package com.shop.fasttranslate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PaymentCheckoutPolicyTest {
    private static final String BASE = "https://relay.example";
    private static final String ORDER_ID = "ord_0123456789abcdefABCDEF";
    /**
     * The signature holds '+' characters, so the order must write them as %2B to survive form
     * decoding.
     */
    private static final String SIGN = "Ab+/".repeat(86) + "==";

    @Test
    public void cashierOpensOnlyOnThisRelaysCheckoutRoute() {
        // Accepted only as https on the base's host and default port, with /pay/checkout/ followed
        // by the order id and nothing after it. An explicit :443 is returned as given.
        String cashier = BASE + "/pay/checkout/" + ORDER_ID;
        assertEquals(cashier, PaymentCheckoutPolicy.safeCashierUrl(BASE, cashier));
        assertEquals("https://relay.example:443/pay/checkout/" + ORDER_ID,
                PaymentCheckoutPolicy.safeCashierUrl(BASE, "https://relay.example:443/pay/checkout/" + ORDER_ID));
        // Each entry breaks one rule: null, plain http, a longer host, another port, user info, a
        // query, a fragment, an extra segment, the id missing its first three characters, a
        // dot-dot segment, or the wrong path.
        String[] refused = {null, "http://relay.example/pay/checkout/" + ORDER_ID,
                "https://relay.example.evil.example/pay/checkout/" + ORDER_ID,
                "https://relay.example:8443/pay/checkout/" + ORDER_ID,
                "https://u@relay.example/pay/checkout/" + ORDER_ID,
                cashier + "?next=x", cashier + "#x", cashier + "/x",
                BASE + "/pay/checkout/" + ORDER_ID.substring(3),
                BASE + "/pay/checkout/../checkout/" + ORDER_ID,
                BASE + "/pay/" + ORDER_ID};
        for (String url : refused) assertNull(url, PaymentCheckoutPolicy.safeCashierUrl(BASE, url));
        // An http base does not make an http URL acceptable.
        assertNull(PaymentCheckoutPolicy.safeCashierUrl("http://relay.example", "http://relay.example/pay/checkout/" + ORDER_ID));
    }

    @Test
    public void appPayOrderMustCarryTheExpectedSignedFields() {
        // The valid order writes each '+' of the signature as %2B.
        String order = order(SIGN.replace("+", "%2B"));
        assertTrue(PaymentCheckoutPolicy.validAlipayOrder(order));
        assertFalse(PaymentCheckoutPolicy.validAlipayOrder(order(SIGN)));  // '+' decodes to a space
        // A trailing '&', a repeated method field, a different sign_type, a newline before a
        // field, or a different app_id each make the order invalid.
        assertFalse(PaymentCheckoutPolicy.validAlipayOrder(order + "&"));
        assertFalse(PaymentCheckoutPolicy.validAlipayOrder(order + "&method=alipay.trade.app.pay"));
        assertFalse(PaymentCheckoutPolicy.validAlipayOrder(order.replace("sign_type=RSA2", "sign_type=RSA")));
        assertFalse(PaymentCheckoutPolicy.validAlipayOrder(order.replace("&version", "\n&version")));
        assertFalse(PaymentCheckoutPolicy.validAlipayOrder(order.replace("app_id=YOUR_ALIPAY_APP_ID", "app_id=2021000000000000")));
    }

    @Test
    public void onlyAReconciledRealPaymentCountsAndUnknownSdkResultsAreFinal() {
        // Only status paid with the second argument true and the third false counts as confirmed.
        assertTrue(PaymentCheckoutPolicy.confirmedRealPayment("paid", true, false));
        assertFalse(PaymentCheckoutPolicy.confirmedRealPayment("paid", true, true));
        assertFalse(PaymentCheckoutPolicy.confirmedRealPayment("paid", false, false));
        assertFalse(PaymentCheckoutPolicy.confirmedRealPayment("pending", true, false));
        // A code with trailing text and null both map to UNAVAILABLE.
        assertEquals("UNAVAILABLE", PaymentCheckoutPolicy.safeSdkStatus("9000&x"));
        assertEquals("UNAVAILABLE", PaymentCheckoutPolicy.safeSdkStatus(null));
        // 8000 leads to waiting on the server, while 6001 and the unlisted 1234 do not, so an
        // unknown code is treated as final.
        assertTrue(PaymentCheckoutPolicy.shouldWaitForServer(PaymentCheckoutPolicy.safeSdkStatus("8000")));
        assertFalse(PaymentCheckoutPolicy.shouldWaitForServer(PaymentCheckoutPolicy.safeSdkStatus("6001")));
        assertFalse(PaymentCheckoutPolicy.shouldWaitForServer(PaymentCheckoutPolicy.safeSdkStatus("1234")));
    }

    private static String order(String sign) {
        // Builds a percent-encoded app-pay query with fixed fields, ORDER_ID inside biz_content,
        // and the given sign appended last.
        return "app_id=YOUR_ALIPAY_APP_ID&method=alipay.trade.app.pay&charset=utf-8&sign_type=RSA2"
                + "&timestamp=2025-03-01%2008%3A30%3A00&version=1.0"
                + "&biz_content=%7B%22out_trade_no%22%3A%22" + ORDER_ID + "%22%2C%22total_amount%22%3A%2210.00%22%7D"
                + "&sign=" + sign;
    }
}
