/*
 * Sends chat requests for several surfaces (intro, assistant, history titles and others) as JSON
 * POSTs through OkHttp and hands parsed replies to listeners through a Dispatch, which by default
 * posts to the main looper. Each public entry point builds a messages array plus reply and failure
 * lambdas and passes them to send. send screens every message with regex guards, checks the body
 * size, picks headers and a timeout, enqueues the call and reads a size-capped response. A shared
 * closed flag and a per-call cancelled flag, both checked in deliver, drop callbacks after close
 * or cancel. Reply text is checked by requiredText, and web-search sources by decodeSources and
 * publicSourceUrl.
 */
package com.shop.fasttranslate;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSource;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Owns one OkHttpClient for its whole life. Any request method may be called until close, after
 * which no call is enqueued and no callback runs.
 */
final class AssistantChatClient implements AutoCloseable {

  interface IntroListener { void onGreeting(String zh, String ru); void onFailure(int status); }
  /**
   * The default two-argument onReply drops the sources and forwards to onReply(String). request
   * always calls the two-argument form, so text-only listeners can override just the one-argument
   * method.
   */
  interface Listener { void onReply(String text); default void onReply(String text, List<Source> sources) { onReply(text); } void onFailure(int status); }
  interface TitleListener { void onTitle(String zh, String ru); void onFailure(int status); }
  interface Handle { void cancel(); }

  /**
   * 131072 bytes is 128 KiB. It is enforced against the declared content length and again by
   * trying to buffer one byte past the cap.
   */
  private static final int MAX_RESPONSE_BYTES = 131072;
  /**
   * The cap is measured on the UTF-8 bytes of the serialized request, so Chinese and Cyrillic
   * characters count two or three bytes each.
   */
  private static final int MAX_JSON_BYTES = 12288;
  /**
   * The letter lookbehind stops the short Russian keyword from matching when it follows another
   * letter inside a word.
   */
  private static final String OTP_LABEL =
      "(?:验证码|校验码|одноразов\\p{L}*|(?<!\\p{L})код|\\botp\\b|verification code)";
  /**
   * Matches 4 to 8 digits, optionally joined by spaces or hyphens, with no digit on either side.
   * For example, "12 34-56" matches and "123" does not.
   */
  private static final String OTP_DIGITS = "(?<!\\d)\\d(?:[ -]*\\d){3,7}(?!\\d)";
  private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
  /**
   * Broader than CREDENTIAL_TEXT. It also catches email-like "name @ host" text and a whole input
   * that is only a 4–8 digit number (the ^ and $ anchors span the entire input because MULTILINE
   * is off). It also catches a labelled code with the label within 16 characters before the digits
   * or 12 after.
   */
  private static final Pattern PRIVATE_TEXT = Pattern.compile(
      "[\\p{L}\\p{N}._%+\\-]+\\s*@\\s*[\\p{L}\\p{N}\\-]+"
          + "|\\b(?:sk-[a-z0-9_-]{8,}|LTAI[a-z0-9]{8,}|bearer\\s+[a-z0-9_.-]{12,})\\b"
          + "|[?&](?:token|api[_-]?key|access_token|password|secret|code)=[^\\s&#]+"
          + "|^\\s*\\d(?:[\\s-]*\\d){3,7}\\s*[.!?。！？]?\\s*$"
          + "|" + OTP_LABEL + "[^\\d\\n]{0,16}" + OTP_DIGITS
          + "|" + OTP_DIGITS + "[^\\d\\n]{0,12}" + OTP_LABEL,
      Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
  /**
   * Zero-width spaces, joiners and the BOM are removed after NFKC so they cannot split a keyword
   * or a digit run.
   */
  private static final Pattern INVISIBLE = Pattern.compile("[\\u200B-\\u200D\\uFEFF]");
  /**
   * Eight or more digits with common phone separators between them; for example, "+7 (912)
   * 345-67-89" matches.
   */
  private static final Pattern PHONE = Pattern.compile("(?<!\\d)\\d(?:[ \\t().+/\\-]*\\d){7,}");
  /**
   * A numeric date with a four-digit year has eight digits, so PHONE would match it;
   * hasPrivateText uses this pattern to exempt phone matches that are exactly such a date.
   */
  private static final Pattern DATE = Pattern.compile(
      "\\d{4}[-./]\\d{1,2}[-./]\\d{1,2}|\\d{1,2}[-./]\\d{1,2}[-./]\\d{4}");
  // Matches one-time codes, credential assignments, URL/header tokens and private-key markers.
  private static final Pattern CREDENTIAL_TEXT = Pattern.compile(
      "(?:验证码|校验码|短信码|动态码|一次性密码|(?<!\\p{L})код\\s+(?:подтверждения|входа|авторизации|из\\s+смс)"
          + "|одноразов(?:ый|ого)\\s+код|verification\\s+code|one[- ]time\\s+(?:code|password)|\\bOTP\\b)"
          + "[^\\d\\r\\n]{0,12}\\d(?:[\\s-]*\\d){3,7}"
          + "|\\d(?:[ \\t-]*\\d){3,7}[^\\d\\r\\n]{0,12}(?:验证码|校验码|短信码|动态码|"
          + "(?<!\\p{L})код\\s+(?:подтверждения|входа|авторизации|из\\s+смс)"
          + "|одноразов(?:ый|ого)\\s+код|verification\\s+code|one[- ]time\\s+(?:code|password)|\\bOTP\\b)"
          + "|[?&](?:token|api[_-]?key|access_token|refresh_token|password|secret|code|state)\\s*=\\s*[^&#\\s]+"
          + "|(?<![A-Za-z0-9_])(?:Bearer\\s+[\\w.~-]{16,}|sk[-_][\\w.-]{16,}|LTAI[A-Z0-9]{12,}|"
          + "snx_(?:proj|key)_[A-Za-z0-9._-]{16,})(?![A-Za-z0-9_])|-----BEGIN (?:[A-Z0-9]+ )?"
          + "PRIVATE KEY-----|(?:密码|口令|пароль|password|api[_ -]?key|access[_ -]?token|"
          + "refresh[_ -]?token|client[_ -]?secret|secret[_ -]?key)\\s*(?:是|为|[:：=])\\s*[^\\s,，;；。]{3,}",
      Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
  /**
   * Receives every listener callback. The three-argument constructor lets callers supply something
   * other than the main-looper handler.
   */
  interface Dispatch { void post(Runnable task); }

  private final String url;
  private final OkHttpClient client;
  private final Dispatch dispatch;
  private final String token;
  private final boolean formalSocial;
  /**
   * Set once by close, then checked before enqueueing and twice in deliver.
   */
  private final AtomicBoolean closed = new AtomicBoolean();

  /**
   * Constructors that take only an endpoint string pass an empty token, so those clients are
   * anonymous.
   */
  AssistantChatClient(CloudEndpointConfig endpoint) { this(endpoint.baseUrl, endpoint.token, mainDispatch()); }
  AssistantChatClient(CloudEndpointConfig endpoint, boolean formalSocial) { this(endpoint.baseUrl, endpoint.token, mainDispatch(), formalSocial); }
  AssistantChatClient(String endpoint) { this(endpoint, "", mainDispatch()); }
  AssistantChatClient(String endpoint, boolean formalSocial) { this(endpoint, "", mainDispatch(), formalSocial); }
  AssistantChatClient(String endpoint, String bearerToken, Dispatch dispatch) { this(endpoint, bearerToken, dispatch, false); }

  private AssistantChatClient(
      String endpoint, String bearerToken, Dispatch dispatch, boolean formalSocial) {
    // Any failure in normalizeBaseUrl becomes an IllegalArgumentException that carries neither the
    // cause nor the endpoint text.
    try { this.url = CloudEndpointConfig.normalizeBaseUrl(endpoint) + "/v1/assistant-chat"; }
    catch (Exception e) { throw new IllegalArgumentException("Invalid assistant endpoint"); }
    this.token = bearerToken;
    // Redirects and connection retries are off, so each POST goes once to exactly this URL. send
    // derives a per-call client with longer read and call timeouts when requestTimeoutSeconds
    // returns something other than 23.
    this.client = new OkHttpClient.Builder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(18, TimeUnit.SECONDS)
        .callTimeout(23, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .build();
    this.dispatch = dispatch;
    this.formalSocial = formalSocial;
  }

  private static Dispatch mainDispatch() {
    Handler handler = new Handler(Looper.getMainLooper());
    return handler::post;
  }

  /**
   * An empty token means anonymous. This gates web search, history titles, contextScope and the
   * Authorization header.
   */
  boolean isAuthenticated() { return !token.isEmpty(); }

  /**
   * Opaque per-account/per-endpoint Assistant storage scope: hex SHA-256 of the logical
   * endpoint and the token.  Empty when unauthenticated.
   */
  String contextScope() {
    // Produces 64 lowercase hex characters, two per digest byte with the high nibble first (byte
    // 0x3a becomes "3a"). The same endpoint and token always give the same scope.
    if (!isAuthenticated()) return "";
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      byte[] value = digest.digest((OfficialRelayMigration.logicalAssistantEndpoint(url)
          + "\n" + token).getBytes(StandardCharsets.UTF_8));
      StringBuilder hex = new StringBuilder(64);
      for (byte item : value) {
        hex.append(Character.forDigit((item >>> 4) & 0xf, 16))
            .append(Character.forDigit(item & 0xf, 16));
      }
      return hex.toString();
    } catch (NoSuchAlgorithmException unavailable) { return ""; }
  }

  /**
   * Runs the credential guard first, then the broader pattern, then phone runs. It returns true at
   * the first phone-like run that is not exactly a date; a date-shaped run is skipped and scanning
   * continues.
   */
  static boolean hasPrivateText(String value) {
    if (value == null) return false;
    if (hasCredentialText(value)) return true;
    // NFKC turns full-width digits and letters into ASCII ones, which matters because \d here only
    // matches ASCII digits.
    value = INVISIBLE.matcher(Normalizer.normalize(value, Normalizer.Form.NFKC)).replaceAll("");
    if (PRIVATE_TEXT.matcher(value).find()) return true;
    Matcher phone = PHONE.matcher(value);
    while (phone.find()) {
      if (!DATE.matcher(phone.group()).matches()) return true;
    }
    return false;
  }

  /** Narrow credential guard: one-time codes, tokens, private keys and password assignments. */
  static boolean hasCredentialText(String value) {
    if (value == null) return false;
    value = INVISIBLE.matcher(Normalizer.normalize(value, Normalizer.Form.NFKC)).replaceAll("");
    return CREDENTIAL_TEXT.matcher(value).find();
  }

  /**
   * Sends an empty messages array. The reply needs non-empty "zh" text of at most 180 code points
   * and "ru" text of at most 400, both passing hasPrivateText; otherwise the failure gets 502.
   */
  Handle intro(IntroListener listener) {
    return send("zh", "intro", new JSONArray(),
        payload -> listener.onGreeting(
            requiredText(payload, "zh", 180),
            requiredText(payload, "ru", 400)),
        listener::onFailure);
  }

  Handle request(String language, String surface, JSONArray messages, Listener listener) {
    return request(language, surface, messages, false, listener);
  }

  /**
   * Web search off the assistant surface, or without a token, fails with 403 synchronously on the
   * caller's thread rather than through dispatch, and returns a no-op handle.
   */
  Handle request(String language, String surface, JSONArray messages, boolean webSearch, Listener listener) {
    if (webSearch && (!isAuthenticated() || !"assistant".equals(surface))) {
      listener.onFailure(403);
      return () -> {};
    }
    // Assistant replies may be 6000 code points when web search is on or the latest user message
    // contains a URL; otherwise the limit is 1000.
    boolean longAnswer = "assistant".equals(surface)
        && (webSearch || hasExplicitUrl(messages));
    return send(language, surface, messages, webSearch, payload -> {
      String text = requiredText(payload, "text", longAnswer ? 6000 : 1000, "assistant".equals(surface));
      List<Source> sources = payload.has("sources")
          ? decodeSources(payload) : Collections.emptyList();
      // This check runs after decodeSources, so a missing or invalid sources list on a web-search
      // reply ends as 502 through the catch around reply in send.
      if (webSearch && !payload.has("sources")) throw new IOException("missing deep sources");
      listener.onReply(text, sources);
    }, listener::onFailure);
  }

  /**
   * Serializes the whole messages array into the text of one user message. An anonymous client,
   * null, an empty array, more than 8 messages or over 2400 code points gives a synchronous 400.
   */
  Handle historyTitle(JSONArray messages, TitleListener listener) {
    JSONArray transcript = new JSONArray();
    try {
      if (!isAuthenticated() || messages == null || messages.length() == 0 || messages.length() > 8) {
        throw new IOException();
      }
      String serialized = messages.toString();
      if (serialized.codePointCount(0, serialized.length()) > 2400) throw new IOException();
      transcript.put(new JSONObject().put("role", "user").put("text", serialized));
    } catch (Exception invalid) {
      listener.onFailure(400);
      return () -> {};
    }
    return send("zh", "history-title", transcript, payload -> {
      String zh = requiredText(payload, "zh", 18);
      String ru = requiredText(payload, "ru", 60);
      // The zh title must contain a Han character and the ru title a Cyrillic one; otherwise the
      // failure gets 502.
      if (!zh.matches(".*[\\p{IsHan}].*") || !ru.matches(".*[\\p{IsCyrillic}].*")) {
        throw new IOException();
      }
      listener.onTitle(zh, ru);
    }, listener::onFailure);
  }

  private Handle send(
      String language, String surface, JSONArray messages, Reply reply, Failure failure) {
    return send(language, surface, messages, false, reply, failure);
  }

  /**
   * Order matters: every message is screened before the body is built, then the size is checked,
   * headers are set, a client is chosen and the call is created. Any exception in that phase, such
   * as a message without "text", reports 400 through deliver.
   */
  private Handle send(
      String language, String surface, JSONArray messages, boolean webSearch, Reply reply, Failure failure) {
    AtomicBoolean cancelled = new AtomicBoolean();
    Call pending;
    try {
      for (int index = 0; index < messages.length(); index++) {
        String messageText = messages.getJSONObject(index).getString("text");
        boolean blocked = "assistant".equals(surface)
            ? hasCredentialText(messageText) : hasPrivateText(messageText);
        // A blocked message reports 422 and no request is built. The returned handle only flips
        // the cancelled flag.
        if (blocked) {
          deliver(cancelled, () -> failure.accept(422));
          return () -> cancelled.set(true);
        }
      }
      JSONObject request = new JSONObject()
          .put("language", language)
          .put("surface", surface)
          .put("messages", messages);
      if (webSearch) request.put("webSearch", true);
      String body = request.toString();
      if (body.getBytes(StandardCharsets.UTF_8).length > MAX_JSON_BYTES) throw new IOException();
      Request.Builder httpRequest = new Request.Builder()
          .url(url)
          .header("Accept", "application/json")
          .post(RequestBody.create(body, JSON));
      if (isAuthenticated()) httpRequest.header("Authorization", "Bearer " + token);
      if (formalSocial && ("assistant".equals(surface) || "onboarding".equals(surface))) {
        httpRequest.header("X-Wan-Android-Assistant", "social-v1");
      }
      boolean anonymous = "intro".equals(surface)
          || "onboarding".equals(surface) || "welcome".equals(surface);
      // Intro/onboarding/welcome use a plain call with attached headers; other surfaces go through
      // AccountRequestHeaders.newCall.
      int requestTimeout = requestTimeoutSeconds(surface, messages, webSearch);
      // For example, web search gets a 110-second client and a URL request gets 80 seconds.
      // newBuilder shares the original client's connection pool and dispatcher.
      OkHttpClient callClient = requestTimeout == 23 ? client
          : client.newBuilder().readTimeout(requestTimeout, TimeUnit.SECONDS)
              .callTimeout(requestTimeout, TimeUnit.SECONDS).build();
      pending = anonymous ? callClient.newCall(AccountRequestHeaders.attach(httpRequest.build()))
          : AccountRequestHeaders.newCall(callClient, httpRequest.build(), !"history-title".equals(surface));
    } catch (Exception invalid) {
      deliver(cancelled, () -> failure.accept(400));
      return () -> cancelled.set(true);
    }
    Call call = pending;
    // If the client is already closed, the call is never enqueued and the returned handle does
    // nothing useful.
    if (!closed.get()) {
      call.enqueue(new Callback() {
        @Override public void onFailure(Call ignoredCall, IOException error) {
          // Timeouts arrive as InterruptedIOException subclasses and report 408; other network
          // errors report 0.
          int code = error instanceof InterruptedIOException ? 408 : 0;
          deliver(cancelled, () -> failure.accept(code));
        }

        @Override public void onResponse(Call ignoredCall, Response response) {
          try (Response ignored = response) {
            if (!response.isSuccessful()) {
              int code = response.code();
              deliver(cancelled, () -> failure.accept(code));
              return;
            }
            ResponseBody body = response.body();
            // An unknown length (-1) passes this first check. source.request then returns true
            // only if it can buffer 131073 bytes, which catches bodies over the cap.
            if (body == null || body.contentLength() > MAX_RESPONSE_BYTES) throw new IOException();
            BufferedSource source = body.source();
            if (source.request(MAX_RESPONSE_BYTES + 1L)) throw new IOException();
            // Parsing happens on the OkHttp thread and reply runs on dispatch, where any exception
            // from reply becomes 502.
            JSONObject payload = new JSONObject(source.readUtf8());
            deliver(cancelled, () -> {
              try { reply.accept(payload); } catch (Exception invalid) { failure.accept(502); }
            });
          } catch (Exception invalid) {
            deliver(cancelled, () -> failure.accept(502));
          }
        }
      });
    }
    return () -> {
      // compareAndSet makes cancel idempotent. The flag alone already suppresses callbacks, and
      // call.cancel runs on a daemon thread so it stays off the caller's thread.
      if (cancelled.compareAndSet(false, true) && !call.isCanceled()) {
        Thread cancel = new Thread(call::cancel, "assistant-chat-cancel");
        cancel.setDaemon(true);
        cancel.start();
      }
    };
  }

  /**
   * Both flags are checked before posting and again when the task runs, so a cancel or close
   * between posting and running still drops the callback.
   */
  private void deliver(AtomicBoolean cancelled, Runnable callback) {
    if (closed.get() || cancelled.get()) return;
    dispatch.post(() -> { if (!closed.get() && !cancelled.get()) callback.run(); });
  }

  private static String requiredText(JSONObject payload, String key, int maximum) throws Exception {
    return requiredText(payload, key, maximum, false);
  }

  /**
   * Non-assistant surfaces always get 23 seconds. The assistant surface gets 110 with web search,
   * 80 when the latest user message has a URL, and 23 otherwise.
   */
  static int requestTimeoutSeconds(String surface, JSONArray messages, boolean webSearch) {
    if (!"assistant".equals(surface)) return 23;
    return webSearch ? 110 : (hasExplicitUrl(messages) ? 80 : 23);
  }

  /**
   * Scanning from the end, only the latest user-role entry decides the result; URLs in earlier
   * user messages are ignored, and no user entry gives false.
   */
  static boolean hasExplicitUrl(JSONArray messages) {
    if (messages == null) return false;
    for (int i = messages.length() - 1; i >= 0; i--) {
      JSONObject item = messages.optJSONObject(i);
      if (item != null && "user".equals(item.optString("role"))) {
        return Pattern.compile("(?i)https?://[^\\s<>\\\"]+")
            .matcher(item.optString("text")).find();
      }
    }
    return false;
  }

  private static String requiredText(
      JSONObject payload, String key, int maximum, boolean credentialScope) throws Exception {
    // getString throws on a missing key. A value that is empty after trimming, over the maximum
    // code points or flagged by the chosen guard also throws, and send reports these as 502.
    String value = payload.getString(key).trim();
    if (value.isEmpty() || value.codePointCount(0, value.length()) > maximum
        || (credentialScope ? hasCredentialText(value) : hasPrivateText(value))) {
      throw new IOException();
    }
    return value;
  }

  /**
   * An immutable title and URL pair, built only after decodeSources has validated it.
   */
  static final class Source {
    final String title;
    final String url;

    Source(String title, String url) {
      this.title = title;
      this.url = url;
    }
  }

  /**
   * Allows at most 12 items. Each title is trimmed, non-empty, at most 160 code points and free of
   * control characters; each URL is at most 2048 characters, public and unique by exact string.
   * One bad item rejects the whole list.
   */
  static List<Source> decodeSources(JSONObject payload) throws Exception {
    JSONArray array = payload.getJSONArray("sources");
    if (array.length() > 12) throw new IOException("too many sources");
    List<Source> sources = new ArrayList<>();
    HashSet<String> urls = new HashSet<>();
    for (int index = 0; index < array.length(); index++) {
      JSONObject item = array.getJSONObject(index);
      String title = item.getString("title").trim();
      String sourceUrl = item.getString("url");
      if (title.isEmpty() || title.codePointCount(0, title.length()) > 160
          || sourceUrl.length() > 2048 || title.matches("(?s).*[\\p{Cc}].*")
          || !publicSourceUrl(sourceUrl) || !urls.add(sourceUrl)) {
        throw new IOException("invalid source");
      }
      sources.add(new Source(title, sourceUrl));
    }
    return Collections.unmodifiableList(sources);
  }

  /**
   * The host must be a DNS name with an alphabetic or punycode top-level label, so IP literals
   * fail. User info, an explicit port and the listed private or reserved suffixes are rejected.
   */
  private static boolean publicSourceUrl(String candidate) throws Exception {
    URI uri = new URI(candidate);
    String host = uri.getHost();
    if ((!"https".equals(uri.getScheme()) && !"http".equals(uri.getScheme())) || host == null
        || uri.getUserInfo() != null || uri.getPort() != -1
        || !host.matches("(?i)(?:[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?\\.)+"
            + "(?:[a-z]{2,63}|xn--[a-z0-9-]{2,59})")
        || host.matches("(?i).*(?:\\.local|\\.localhost|\\.internal|\\.lan|\\.home|\\.test"
            + "|\\.invalid|\\.onion|\\.arpa)$")) return false;
    String rawQuery = uri.getRawQuery();
    if (rawQuery != null) {
      // Parameter names are percent-decoded up to three times until stable, so "%2574oken" becomes
      // "%74oken" and then "token", which is rejected. A malformed escape throws, which also ends
      // as 502.
      for (String part : rawQuery.split("&")) {
        String name = part.split("=", 2)[0];
        for (int i = 0; i < 3 && name.indexOf('%') >= 0; i++) {
          String decoded = URLDecoder.decode(name, "UTF-8");
          if (decoded.equals(name)) break;
          name = decoded;
        }
        if (name.matches("(?i)(?:access[_-]?token|api[_-]?key|authorization|signature|token|password|secret)")) {
          return false;
        }
      }
    }
    // Whitespace or control characters anywhere in the raw URL reject it.
    return !candidate.matches("(?s).*[\\p{Cc}\\s].*");
  }

  /**
   * Only the first close shuts the client down; later calls do nothing.
   */
  @Override public void close() { if (closed.compareAndSet(false, true)) { NetworkCleanup.close(client, null); } }
  /**
   * Exceptions thrown here are caught in send's delivered task and reported as 502.
   */
  private interface Reply { void accept(JSONObject payload) throws Exception; }
  private interface Failure { void accept(int status); }
}
