/*
 * Runs AccountRequestHeaders against a MockWebServer standing in for the relay. A 402 on a billed
 * request blocks later billed requests with the same key: they are answered locally with 402 and
 * INSUFFICIENT_BALANCE. The exhausted and denied callbacks fire once per block, and balance(true)
 * lifts it. The test also checks that the device id replaces the caller's X-App-User-Token on
 * relay requests but is not added for other hosts.
 */
package com.shop.fasttranslate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.util.concurrent.atomic.AtomicInteger;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import org.junit.After;
import org.junit.Test;

public class AccountRequestHeadersTest {
    private static final String KEY = "k".repeat(40);
    private static final String AUTH = "Bearer " + KEY;
    private static final String DEVICE = "0f".repeat(32);
    /**
     * The key that observe registers the callbacks under; a release with any other object leaves
     * the block in place.
     */
    private final Object owner = new Object();

    @After
    public void clear() {
        AccountRequestHeaders.release(owner);
        // Both registrations are static, so they are reset after each test to keep one test's
        // block and identity out of the next.
        CloudEndpointConfig.setAccountIdentity(null, null);
    }

    @Test
    public void a402BlocksBilledRequestsOfThisKeyUntilTheBalanceSuffices() throws Exception {
        MockWebServer relay = new MockWebServer();
        // Port 0 lets the system pick a free loopback port.
        relay.start(InetAddress.getByName("127.0.0.1"), 0);
        try {
            CloudEndpointConfig config = new CloudEndpointConfig(relay.url("/api").toString(), KEY);
            // The device id becomes the X-App-User-Token for requests to this config's URLs.
            CloudEndpointConfig.setAccountIdentity(config, DEVICE);
            AtomicInteger exhausted = new AtomicInteger(), denied = new AtomicInteger();
            AccountRequestHeaders.observe(owner, AUTH, exhausted::incrementAndGet, denied::incrementAndGet);
            OkHttpClient http = new OkHttpClient();
            Request translate = new Request.Builder().url(config.translateUrl()).header("Authorization", AUTH)
                    .header("X-App-User-Token", "forged").post(RequestBody.create(new byte[0])).build();

            relay.enqueue(new MockResponse().setResponseCode(402));
            try (Response response = AccountRequestHeaders.newCall(http, translate).execute()) {
                assertEquals(402, response.code());
            }
            assertEquals(DEVICE, relay.takeRequest().getHeader("X-App-User-Token"));
            // The first 402 sets the block and fires each callback exactly once.
            assertTrue(AccountRequestHeaders.balanceBlocked());
            assertEquals(1, exhausted.get());
            assertEquals(1, denied.get());

            // While blocked, billed requests are answered here and never reach the relay.
            try (Response response = AccountRequestHeaders.newCall(http, translate).execute()) {
                assertEquals(402, response.code());
                assertTrue(response.body().string().contains("INSUFFICIENT_BALANCE"));
            }
            // Still one request: the blocked call never left the client.
            assertEquals(1, relay.getRequestCount());
            // A further 402 reported while already blocked fires neither callback again, so both
            // counts stay at 1.
            AccountRequestHeaders.status(config.listenUrl(), AUTH, 402);
            assertEquals(1, exhausted.get());
            assertEquals(1, denied.get());
            // The block covers only billed paths with the blocked key: the balance endpoint and a
            // different key both pass.
            assertFalse(AccountRequestHeaders.blocked(config.baseUrl + "/v1/account/balance", AUTH));
            assertFalse(AccountRequestHeaders.blocked(config.translateUrl(), "Bearer " + "o".repeat(40)));
            // For a host other than the relay, attach adds no device header at all.
            assertNull(AccountRequestHeaders.attach(translate.newBuilder().url("https://other.example/v1/translate")
                    .build()).header("X-App-User-Token"));

            // A stale owner's release leaves the block; a sufficient balance lifts it.
            AccountRequestHeaders.release(new Object());
            assertTrue(AccountRequestHeaders.balanceBlocked());
            // After balance(true), the next translate call reaches the relay again and gets its
            // 200.
            AccountRequestHeaders.balance(true);
            assertFalse(AccountRequestHeaders.blocked(config.translateUrl(), AUTH));
            relay.enqueue(new MockResponse().setBody("{}"));
            try (Response response = AccountRequestHeaders.newCall(http, translate).execute()) {
                assertEquals(200, response.code());
            }
            // A new 402 after the block was lifted blocks again and fires both callbacks, bringing
            // each count to 2.
            AccountRequestHeaders.status(config.translateUrl(), AUTH, 402);
            assertEquals(2, exhausted.get());
            assertEquals(2, denied.get());
        } finally {
            relay.shutdown();
        }
    }
}
