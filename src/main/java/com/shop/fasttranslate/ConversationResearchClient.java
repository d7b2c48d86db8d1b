package com.shop.fasttranslate;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/** Schema-checked, account-authorized search client. Closing also invalidates
 * asynchronous callbacks, so late responses are dropped.
 */
public final class ConversationResearchClient implements AutoCloseable {
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final Pattern EDGE_SPACE = Pattern.compile(
            "^[\\s\\p{Zs}\\u2028\\u2029\\uFEFF]+|" +
                    "[\\s\\p{Zs}\\u2028\\u2029\\uFEFF]+$");
    private static final Pattern PUBLIC_HOST = Pattern.compile(
            "(?:[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?\\.)+" +
                    "(?:[a-z]{2,63}|xn--[a-z0-9-]{2,59})");
    private static final Pattern PRIVATE_SUFFIX = Pattern.compile(
            "(?:^|\\.)(?:localhost|local|internal|test|invalid|example|onion|arpa)$");
    private static final Pattern PRIVATE_QUERY_KEY = Pattern.compile(
            "(?:access[_-]?token|api[_-]?key|authorization|signature|token)",
            Pattern.CASE_INSENSITIVE);
    private static final int MAX_REQUEST_BYTES = 32 * 1024;

    private static final int MAX_RESPONSE_BYTES = 64 * 1024;

    public interface Listener {
        void onResult(String meetingId, String fingerprint, JSONObject result);
        void onIssue(String meetingId, String fingerprint, String message, String code);
    }

    interface Dispatch { void post(Runnable task); }

    private final CloudEndpointConfig config;
    private final Call.Factory calls;
    private final Dispatch dispatch;
    private final OkHttpClient ownedClient;
    private final Object gate = new Object();
    private Call activeCall;
    private boolean closed;

    public ConversationResearchClient(CloudEndpointConfig config) {
        this(config, new OkHttpClient.Builder()
                        .connectTimeout(8, TimeUnit.SECONDS)
                        .writeTimeout(10, TimeUnit.SECONDS)
                        .readTimeout(70, TimeUnit.SECONDS)
                        .callTimeout(75, TimeUnit.SECONDS)
                        .followRedirects(false)
                        .followSslRedirects(false)
                        .retryOnConnectionFailure(false)
                        .build());
    }

    private ConversationResearchClient(CloudEndpointConfig config, OkHttpClient client) {
        this(config, client, new Dispatch() {
            private final Handler handler =
                    new Handler(Looper.getMainLooper());
            @Override public void post(Runnable task) { handler.post(task); }
        }, client);
    }

    ConversationResearchClient(CloudEndpointConfig config, Call.Factory calls,
                                Dispatch dispatch) {
        this(config, calls, dispatch, null);
    }

    private ConversationResearchClient(CloudEndpointConfig config, Call.Factory calls,
                                        Dispatch dispatch, OkHttpClient ownedClient) {
        this.config = config;
        this.calls = calls;
        this.dispatch = dispatch;
        this.ownedClient = ownedClient;
    }

    /** Starts one search. Returns false if the search could not be started. */
    public boolean request(String meetingId, String fingerprint, String language,
                            JSONArray queries, JSONObject context, Listener listener) {
        if (listener == null) return false;
        final JSONArray requestedQueries;
        final Call call;
        synchronized (gate) {
            if (closed || activeCall != null) return false;
            try {
                JSONObject body = requestBody(meetingId, fingerprint, language, queries, context);
                requestedQueries = body.getJSONArray("queries");
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                require(bytes.length <= MAX_REQUEST_BYTES);
                Request request = new Request.Builder()
                        .url(config.baseUrl + "/v1/conversation-research")
                        .header("Authorization", "Bearer " + config.token)
                        .header("Accept", "application/json")
                        .post(RequestBody.create(bytes, JSON))
                        .build();
                call = AccountRequestHeaders.newCall(calls, request);
                require(call != null);
            } catch (Exception ignored) {
                return false;
            }
            activeCall = call;
        }
        try {
            call.enqueue(new Callback() {
                @Override public void onFailure(Call finished, IOException error) {
                    String code = error instanceof InterruptedIOException
                            ? "TIMEOUT"
                            : "NETWORK";
                    deliver(finished, meetingId, fingerprint, language, listener,
                            null, code);
                }

                @Override public void onResponse(Call finished, Response response) {
                    JSONObject result = null;
                    String code = "RESPONSE";
                    try (Response opened = response) {
                        if (opened.isSuccessful()) {
                            result = parseResult(readJson(opened.body()), meetingId,
                                    fingerprint, language, requestedQueries);
                        } else {
                            code = httpIssue(opened.code());
                        }
                    } catch (InterruptedIOException timeout) {
                        code = "TIMEOUT";
                    } catch (Exception invalid) {
                        // keeps the code chosen so far
                    }
                    deliver(finished, meetingId, fingerprint, language, listener,
                            result, code);
                }
            });
            return true;
        } catch (RuntimeException error) {
            synchronized (gate) {
                if (activeCall == call) activeCall = null;
                return false;
            }
        }
    }

    private void deliver(Call call, String meetingId, String fingerprint, String language,
                          Listener listener, JSONObject result, String code) {
        dispatch.post(() -> {
            synchronized (gate) {
                if (closed || activeCall != call) return;
                activeCall = null;
            }
            if (result != null) {
                listener.onResult(meetingId, fingerprint, result);
            } else {
                listener.onIssue(meetingId, fingerprint,
                        issueMessage(code, language), code);
            }
        });
    }

    private static String httpIssue(int status) {
        switch (status) {
            case 401:
            case 403:
                return "AUTH";
            case 404:
                return "UPDATE_REQUIRED";
            case 429:
                return "BUSY";
            case 402:
                return "BALANCE";
            case 400:
                return "INPUT";
            case 413:
                return "TOO_LARGE";
            case 504:
            case 408:
                return "TIMEOUT";
            default:
                return "HTTP";
        }
    }

    private static String issueMessage(String code, String language) {
        boolean russian = "ru".equals(language);
        switch (code) {
            case "INPUT":
                return russian ? "Проверьте поисковые запросы"
                        : "请检查搜索关键词";
            case "TOO_LARGE":
                return russian ? "Сократите запрос или контекст"
                        : "搜索关键词或摘要太长，请缩短后再试";
            case "AUTH":
                return russian ? "Повторно активируйте сервис"
                        : "联网分析授权已失效，请重新激活";
            case "BALANCE":
                return AccountRequestHeaders.insufficientMessage(russian);
            case "BUSY":
                return russian ? "Сервис поиска занят, попробуйте чуть позже"
                        : "联网分析服务繁忙，请稍后再试";
            case "UPDATE_REQUIRED":
                return russian ? "Поиск станет доступен после обновления сервиса"
                        : "联网分析尚未启用，请更新服务";
            case "TIMEOUT":
                return russian ? "Поиск занял слишком много времени, попробуйте ещё раз"
                        : "联网分析超时，可稍后重试";
            case "RESPONSE":
                return russian ? "Не удалось проверить источники, попробуйте ещё раз"
                        : "联网结果未通过来源校验，可稍后重试";
            default:
                return russian ? "Поиск временно недоступен, попробуйте чуть позже"
                        : "联网分析暂时不可用，可稍后重试";
        }
    }

    @Override public void close() {
        Call cancelled;
        synchronized (gate) {
            if (closed) return;
            closed = true;
            cancelled = activeCall;
            activeCall = null;
        }
        if (ownedClient != null) NetworkCleanup.close(ownedClient, cancelled);
        else if (cancelled != null) cancelled.cancel();
    }

    static JSONObject requestBody(String meetingId, String fingerprint, String language,
                                   JSONArray queries, JSONObject context) throws Exception {
        require(meetingId != null && meetingId.matches("[A-Za-z0-9][A-Za-z0-9._:-]{0,159}")
                && fingerprint != null && fingerprint.matches("[0-9a-f]{64}")
                && ("zh".equals(language)
                || "ru".equals(language)));
        require(queries != null && queries.length() > 0
                && queries.length() <= 3);
        JSONArray safeQueries = new JSONArray();
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < queries.length(); i++) {
            Object raw = queries.opt(i);
            require(raw instanceof String);
            String query = checkedText(EDGE_SPACE.matcher((String) raw).replaceAll(""),
                    128, false);
            require(query.indexOf('\n') < 0 && query.indexOf('\r') < 0
                    && query.indexOf('\t') < 0 && seen.add(query));
            safeQueries.put(query);
        }
        require(keys(context, "title", "overview", "topics", "decisions", "openQuestions"));
        JSONObject safeContext = new JSONObject();
        String title = checkedText(context.opt("title"), 160, true);
        String overview = checkedText(context.opt("overview"), 2400, true);
        safeContext.put("title", title).put("overview", overview);
        int contextChars = count(title) + count(overview);
        for (String key : new String[]{"topics", "decisions", "openQuestions"}) {
            JSONArray source = array(context, key, 12);
            JSONArray values = new JSONArray();
            for (int i = 0; i < source.length(); i++) {
                String value = checkedText(source.opt(i), 400, false);
                contextChars += count(value);
                values.put(value);
            }
            safeContext.put(key, values);
        }
        require(contextChars <= 6000);
        return new JSONObject()
                .put("version", 1)
                .put("meetingId", meetingId)
                .put("fingerprint", fingerprint)
                .put("language", language)
                .put("queries", safeQueries)
                .put("context", safeContext);
    }

    static JSONObject parseResult(String text, String meetingId, String fingerprint,
                                   String language, JSONArray requestedQueries)
            throws Exception {
        require(text.indexOf('\u0000') < 0);
        JSONTokener tokener = new JSONTokener(text);
        Object decoded = tokener.nextValue();
        require(decoded instanceof JSONObject && tokener.nextClean() == '\0');
        JSONObject result = (JSONObject) decoded;
        require(keys(result, "version", "meetingId", "fingerprint", "language",
                "searchedAt", "queries", "sources", "overview", "findings",
                "suggestions", "uncertainties"));
        Object version = result.opt("version");
        require(version instanceof Number && ((Number) version).doubleValue() == 1.0
                && meetingId.equals(result.opt("meetingId"))
                && fingerprint.equals(result.opt("fingerprint"))
                && language.equals(result.opt("language")));
        Object searchedAt = result.opt("searchedAt");
        require(searchedAt instanceof Number);
        double epoch = ((Number) searchedAt).doubleValue();
        require(epoch >= 0 && epoch <= 9_007_199_254_740_991d && epoch == Math.floor(epoch));

        JSONArray echoed = array(result, "queries", 3);
        require(echoed.length() == requestedQueries.length());
        for (int i = 0; i < echoed.length(); i++) {
            require(requestedQueries.getString(i).equals(echoed.opt(i)));
        }
        Set<String> sourceIds = new HashSet<>();
        Set<String> sourceUrls = new HashSet<>();
        JSONArray sources = array(result, "sources", 6);
        for (int i = 0; i < sources.length(); i++) {
            JSONObject source = sources.getJSONObject(i);
            require(keys(source, "id", "title", "url", "date"));
            String id = checkedText(source.opt("id"), 2, false);
            require(id.matches("s[1-6]") && sourceIds.add(id));
            checkedText(source.opt("title"), 240, false);
            String sourceUrl = checkedText(source.opt("url"), 2048, false);
            require(publicSourceUrl(sourceUrl) && sourceUrls.add(sourceUrl));
            String date = checkedText(source.opt("date"), 10, true);
            require(date.isEmpty() || date.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}"));
        }
        checkedText(result.opt("overview"), 1800, false);
        requireCitations(array(result, "findings", 8), sourceIds);
        requireCitations(array(result, "suggestions", 8), sourceIds);
        JSONArray uncertainties = array(result, "uncertainties", 6);
        for (int i = 0; i < uncertainties.length(); i++) {
            checkedText(uncertainties.opt(i), 400, false);
        }
        return result;
    }

    private static void requireCitations(JSONArray values, Set<String> sourceIds)
            throws Exception {
        for (int i = 0; i < values.length(); i++) {
            JSONObject value = values.getJSONObject(i);
            require(keys(value, "text", "sourceIds"));
            checkedText(value.opt("text"), 700, false);
            JSONArray citations = array(value, "sourceIds", 6);
            require(citations.length() > 0);
            Set<Object> seen = new HashSet<>();
            for (int j = 0; j < citations.length(); j++) {
                Object id = citations.opt(j);
                require(sourceIds.contains(id) && seen.add(id));
            }
        }
    }

    private static boolean publicSourceUrl(String value) throws Exception {
        URI uri = new URI(value);
        String host = uri.getHost();
        if (!"https".equals(uri.getScheme()) || host == null
                || !host.equals(uri.getRawAuthority())
                || uri.getRawFragment() != null
                || !value.equals(uri.toASCIIString())
                || !PUBLIC_HOST.matcher(host).matches()
                || PRIVATE_SUFFIX.matcher(host).find()) return false;
        String rawQuery = uri.getRawQuery();
        if (rawQuery == null) return true;
        for (String pair : rawQuery.split("&")) {
            String encodedKey = pair.split("=", 2)[0];
            String key = URLDecoder.decode(encodedKey, "UTF-8");
            if (PRIVATE_QUERY_KEY.matcher(key).matches()) return false;
        }
        return true;
    }

    private static String readJson(ResponseBody body) throws Exception {
        require(body != null && body.contentLength() <= MAX_RESPONSE_BYTES);
        MediaType type = body.contentType();
        require(type != null && "application".equals(type.type())
                && "json".equals(type.subtype()));
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (InputStream input = body.byteStream()) {
            byte[] buffer = new byte[8 * 1024];
            while (true) {
                int count = input.read(buffer);
                if (count == -1) break;
                require(output.size() + count <= MAX_RESPONSE_BYTES);
                output.write(buffer, 0, count);
            }
        }
        return StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(output.toByteArray())).toString();
    }

    private static String checkedText(Object raw, int maxCodePoints, boolean emptyAllowed)
            throws IOException {
        require(raw instanceof String);
        String value = (String) raw;
        require(count(value) <= maxCodePoints && (emptyAllowed
                || !EDGE_SPACE.matcher(value).replaceAll("").isEmpty()));
        for (int index = 0; index < value.length(); ) {
            int point = value.codePointAt(index);
            require((point >= 0x20 || point == '\t' || point == '\n' || point == '\r')
                    && point != 0x7f && (point < 0xd800 || point > 0xdfff));
            index += Character.charCount(point);
        }
        return value;
    }

    private static int count(String value) {
        return value.codePointCount(0, value.length());
    }

    private static JSONArray array(JSONObject object, String key, int maxItems)
            throws Exception {
        JSONArray value = object.getJSONArray(key);
        require(value.length() <= maxItems);
        return value;
    }

    private static boolean keys(JSONObject object, String... expectedKeys) {
        if (object == null || object.length() != expectedKeys.length) return false;
        for (String key : expectedKeys) if (!object.has(key)) return false;
        return true;
    }

    private static void require(boolean valid) throws IOException {
        if (!valid) throw new IOException("Invalid conversation research data");
    }
}
