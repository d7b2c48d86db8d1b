/*
 * Returns the room owner's secret, creating and saving it on first use; calls are serialised. A
 * stored value of 43 URL-safe Base64 characters is returned unchanged. Any other non-empty value
 * raises an error rather than being overwritten.
 */
package com.shop.fasttranslate;

import android.content.Context;
import android.util.Base64;

import java.security.SecureRandom;
import java.util.Arrays;

final class RoomOwnerIdentity {
    private RoomOwnerIdentity() {}

    static synchronized String get(Context context) throws Exception {
        SecretStore store = SecretStore.forRoomOwnerIdentity(context);
        String current = store.getKey();
        if (current.matches("[A-Za-z0-9_-]{43}")) return current;
        if (!current.isEmpty()) throw new IllegalStateException("Room owner identity is unavailable");
        byte[] secret = new byte[32];
        try {
            new SecureRandom().nextBytes(secret);
            // 32 random bytes encode to exactly 43 characters without padding, which is the form
            // that the check above accepts.
            String next = Base64.encodeToString(secret,
                    Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            store.setKey(next);
            return next;
        } finally {
            Arrays.fill(secret, (byte) 0);
        }
    }
}
