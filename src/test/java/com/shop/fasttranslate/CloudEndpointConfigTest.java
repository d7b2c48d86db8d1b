/*
 * Checks CloudEndpointConfig in three ways. Relay URLs are derived from a base. Bad base and token
 * pairs are refused. The device token set through the static setAccountIdentity is returned only
 * for a URL inside the configured origin and path, sent with the configured key.
 */
package com.shop.fasttranslate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.junit.After;
import org.junit.Test;

public class CloudEndpointConfigTest {
    private static final String KEY = "k".repeat(40);
    private static final String SOCIAL = "wan1_" + "ab".repeat(32);

    @After
    public void clearIdentity() {
        // The account identity is static, so it is reset after each test to keep it from leaking
        // into the next one.
        CloudEndpointConfig.setAccountIdentity(null, null);
    }

    @Test
    public void relayUrlsFollowTheBase() {
        CloudEndpointConfig config = new CloudEndpointConfig("http://127.0.0.1:8080/", KEY);
        assertEquals("http://127.0.0.1:8080/v1/translate", config.translateUrl());
        // http becomes ws and https becomes wss, and a trailing slash on the base adds no second
        // slash.
        assertEquals("ws://127.0.0.1:8080/v1/listen", config.listenUrl());
        assertEquals("wss://relay.example/v1/listen",
                new CloudEndpointConfig("https://relay.example", SOCIAL).listenUrl());
    }

    @Test
    public void badBasesAndTokensAreRefused() {
        // Each pair must make the constructor throw IllegalArgumentException.
        String[][] cases = {
                {"http://relay.example", KEY},          // cleartext off loopback
                {"https://relay.example?x=1", KEY},      // query
                {"https://user@relay.example", KEY},     // user info
                {"https://relay.example", "short"},      // too short
                {"https://relay.example", "sk-" + KEY},  // provider key
                {"https://other.example", SOCIAL},       // social token off the fixed relay
        };
        for (String[] c : cases) {
            assertThrows(c[0], IllegalArgumentException.class,
                    () -> new CloudEndpointConfig(c[0], c[1]));
        }
    }

    @Test
    public void deviceTokenGoesOnlyToTheConfiguredOrigin() {
        CloudEndpointConfig config = new CloudEndpointConfig("https://relay.example/api", KEY);
        String device = "0f".repeat(32);
        CloudEndpointConfig.setAccountIdentity(config, device);
        String auth = "Bearer " + KEY;
        // An explicit default port 443 still counts as the configured origin, and the path is
        // matched by segment: /apix is refused under /api, as are another host and another bearer.
        assertEquals(device, CloudEndpointConfig.accountUserToken(
                "wss://relay.example:443/api/v1/listen", auth));
        assertNull(CloudEndpointConfig.accountUserToken("https://relay.example/apix", auth));
        assertNull(CloudEndpointConfig.accountUserToken("https://evil.example/api/v1", auth));
        assertNull(CloudEndpointConfig.accountUserToken(
                "https://relay.example/api/v1", "Bearer other"));
    }
}
