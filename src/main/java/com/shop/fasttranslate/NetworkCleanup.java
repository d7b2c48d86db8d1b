package com.shop.fasttranslate;

import androidx.annotation.Nullable;

import okhttp3.Call;
import okhttp3.OkHttpClient;

/** Releases an OkHttpClient that its owner built for itself. */
final class NetworkCleanup {
    private NetworkCleanup() {}

    /**
     * Cancels inFlight and every other call of the client, closes its pooled connections and shuts
     * its dispatcher's executor down, so the client takes no new calls. Repeating it is harmless.
     */
    static void close(OkHttpClient client, @Nullable Call inFlight) {
        if (inFlight != null) inFlight.cancel();
        client.dispatcher().cancelAll();
        client.connectionPool().evictAll();
        client.dispatcher().executorService().shutdown();
    }
}
