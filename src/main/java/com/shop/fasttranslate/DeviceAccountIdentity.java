/*
 * Gives the app a random account token that persists across launches: the first construction
 * generates 32 random bytes, stores them as 64 lowercase hex characters in private
 * SharedPreferences, and later constructions read the stored value back. A process-wide lock makes
 * concurrent first constructions agree on a single token. activate hands the token to the cloud
 * endpoint configuration.
 */
package com.shop.fasttranslate;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;
import java.util.Arrays;

final class DeviceAccountIdentity {
    private static final String FILE_NAME = "device-account-v1";
    private static final String IDENTITY_KEY = "identity";
    private static final Object GATE = new Object();

    private final String token;

    DeviceAccountIdentity(Context context) {
        synchronized (GATE) {
            SharedPreferences preferences = context.getApplicationContext()
                    .getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
            String existing = preferences.getString(IDENTITY_KEY, "");
            // A stored value that is missing or is not exactly 64 lowercase hex characters is
            // replaced by a newly generated one.
            if (existing != null && existing.matches("[a-f0-9]{64}")) {
                token = existing;
                return;
            }
            byte[] random = new byte[32];
            new SecureRandom().nextBytes(random);
            StringBuilder encoded = new StringBuilder(64);
            for (byte value : random) {
                // High nibble, then low; the shift and mask turn negative bytes into 0 to 15, so
                // byte 0xA7 becomes "a7", matching the pattern checked above.
                encoded.append(Character.forDigit((value >>> 4) & 0xf, 16));
                encoded.append(Character.forDigit(value & 0xf, 16));
            }
            // Clears the raw bytes once they are encoded.
            Arrays.fill(random, (byte) 0);
            existing = encoded.toString();
            // commit writes synchronously; on failure it throws instead of using a token that
            // would not survive to the next launch.
            if (!preferences.edit().putString(IDENTITY_KEY, existing).commit()) {
                throw new IllegalStateException("Device identity could not be saved");
            }
            token = existing;
        }
    }

    String token() {
        return token;
    }

    void activate(CloudEndpointConfig cloudEndpoint) {
        CloudEndpointConfig.setAccountIdentity(cloudEndpoint, token);
    }
}
