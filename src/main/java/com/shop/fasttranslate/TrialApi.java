package com.shop.fasttranslate;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Blocking calls to the social API with the session as bearer token; callers run them on workers.
 * A non-2xx reply throws, and a reply over 64 KiB fails to parse.
 */
final class TrialApi {
    private static final String BASE = "https://api.example/social/api";
    private static final MediaType JSON = MediaType.parse("application/json;charset=utf-8");
    private static final MediaType WAV = MediaType.parse("audio/wav");
    /**
     * Redirects are not followed, so a 3xx counts as unsuccessful.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .followRedirects(false).followSslRedirects(false)
            .connectTimeout(8, TimeUnit.SECONDS).readTimeout(40, TimeUnit.SECONDS)
            .callTimeout(45, TimeUnit.SECONDS).build();

    private TrialApi() {
    }

    /**
     * A null body is a GET; audio is POSTed as audio/wav.
     */
    static JSONObject request(String path, String sessionToken, byte[] wavOrNull)
            throws Exception {
        Request.Builder request = new Request.Builder().url(BASE + "/" + path);
        if (wavOrNull != null) request.post(RequestBody.create(wavOrNull, WAV));
        return call(request, sessionToken);
    }

    /**
     * POST registers the installation, PUT confirms the bound account and DELETE unbinds it.
     */
    static JSONObject push(String method, String session, String installationId, String account)
            throws Exception {
        JSONObject body = new JSONObject()
                .put("installationId", installationId).put("account", account);
        return call(new Request.Builder().url(BASE + "/push/device")
                .method(method, RequestBody.create(body.toString(), JSON)), session);
    }

    private static JSONObject call(Request.Builder request, String session) throws Exception {
        try (Response response = HTTP.newCall(
                request.header("Authorization", "Bearer " + session).build()).execute()) {
            if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
            return new JSONObject(response.peekBody(65536).string());
        }
    }
}
