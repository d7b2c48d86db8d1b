/*
 * Stand-in for the app's own servers, run on this machine for tests and the start. With
 * -Djdk.net.hosts.file=stubs/hosts every host the code names resolves to 127.0.0.1; this server
 * listens on 127.0.0.1:443 with a certificate for all of them, signed by a CA made at start and
 * trusted through javax.net.ssl.trustStore, so the code's own https:// URLs reach it unchanged.
 * It routes by Host header and path and stands in for:
 * - the sign-in service (api.translator.example): SMS codes (kept here, readable by tests, no SMS
 *   gateway), Yandex OAuth flows (completed by the run through completeOAuth) and account restore;
 * - the account routes of the relay (relay.example): balance, profile, events, logout, deletion,
 *   invites and announcements. A new account's balance is zero; only topUp, called by tests, adds
 *   credits, and only grantDailyGift and rewardInvite, called by tests, give a day's free credits
 *   (the daily gift and invite rewards, listed with the balance and valid to midnight Beijing
 *   time). Recharge offers the three amounts paid in the Alipay app (app mode) and takes orders,
 *   each with its AppPay order string (its parameters signed RSA2 with a key made at start; the
 *   app id is the placeholder the app expects, as no merchant account exists here). Orders stay
 *   pending: no payment reaches this server and there is no simulated payment;
 * - the relay's paid services, refused with 402 INSUFFICIENT_BALANCE while the balance is zero
 *   and charging nothing: /v1/translate (no language model here: the reply is the source text
 *   tagged with the target language, "[ru] 你好", streamed as chat-completion chunks; a review
 *   finds no edits), /tts (a tone as long as the text, 24 kHz mono PCM s16le) and the routes a
 *   language model would answer, here computed from the request: /v1/assistant-chat quotes the
 *   question back (a history title names the first line), /v1/meeting-summary lists the lines it
 *   was sent as its topics, /v1/conversation-research has no search engine and finds no sources,
 *   /v1/conversation-assist quotes the lines it was sent as its evidence; /v1/translate-image and
 *   /v1/photo-intro are answered by VisionStandIn and the speech socket GET /v1/listen by ListenStandIn;
 * - the relay's translation timing upload (/v1/translation-timing): the events kept per account,
 *   every one accepted;
 * - the summary archive, kept per account: PUT /v1/summary-archive/{id} and GET pages of it;
 * - the update check (updates.example): no update unless a run has placed one, and the package
 *   it names, at its download URL on the hosts the update policy allows (files.vendor.example,
 *   api.vendor.example), as a file host serves it: a strong ETag and, for a Range request whose
 *   If-Range matches, the rest from an offset (206).
 */
package stubs;

import static stubs.SocialStandIn.error;
import static stubs.SocialStandIn.json;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.BiFunction;

import okhttp3.HttpUrl;
import okhttp3.Protocol;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StandInServer {
    /**
     * The running backend's operations, kept in the system properties so that a class loader of
     * its own (each Robolectric sandbox has one) finds the server already bound to port 443.
     */
    private static final String SHARED = "stubs.standInServer";
    private static StandInServer running;
    private final BiFunction<String, Object[], Object> ops;

    private StandInServer(BiFunction<String, Object[], Object> ops) { this.ops = ops; }

    /** Starts the server once per JVM (later calls return it) and makes the JVM trust it. */
    @SuppressWarnings("unchecked")
    public static synchronized StandInServer start() throws IOException {
        if (running != null) return running;
        Object shared = System.getProperties().get(SHARED);
        if (shared == null) {
            shared = new Backend().listen();
            System.getProperties().put(SHARED, shared);
        }
        return running = new StandInServer((BiFunction<String, Object[], Object>) shared);
    }

    /** The last code sent to this phone (+86…), or null. */
    public String smsCode(String phone) { return (String) ops.apply("smsCode", new Object[]{phone}); }

    /** Adds credits ("10.00") to an account's balance. */
    public void topUp(String accountId, String credits) { ops.apply("topUp", new Object[]{accountId, credits}); }

    /** Gives the account today's daily gift of these credits ("5.00"), valid until midnight Beijing time. */
    public void grantDailyGift(String accountId, String credits) { ops.apply("grantDailyGift", new Object[]{accountId, credits}); }

    /** Rewards the account for an invitation with these credits ("3.00"), valid until midnight Beijing time. */
    public void rewardInvite(String accountId, String credits) { ops.apply("rewardInvite", new Object[]{accountId, credits}); }

    /**
     * Completes the Yandex consent for the flow with this state as the Yandex user `login`, and
     * returns the callback URI the browser would open (wantranslate://oauth/yandex?receipt=…).
     */
    public String completeOAuth(String state, String login) {
        return (String) ops.apply("completeOAuth", new Object[]{state, login});
    }

    /**
     * The update check answers this release document from now on, and its downloadUrl serves this
     * package (none if null); a null release means no update.
     */
    public void placeUpdate(String release, byte[] apk) { ops.apply("placeUpdate", new Object[]{release, apk}); }

    /**
     * Registers a returning user: the account with this phone (a new one if none has it) with this
     * profile name. Returns its id.
     */
    public String register(String phone, String name) { return (String) ops.apply("register", new Object[]{phone, name}); }

    /** How many requests this account's session made to a relay route, such as "POST /v1/translate". */
    public int received(String accountId, String route) {
        return (Integer) ops.apply("received", new Object[]{accountId, route});
    }

    /** The summary archives stored for this account, as a JSON array in the order they came. */
    public String summaryArchives(String accountId) { return (String) ops.apply("summaryArchives", new Object[]{accountId}); }

    /** Publishes an official message ("announcement" or "promotion") to every account. */
    public void announce(String kind, String zh, String ru) { ops.apply("announce", new Object[]{kind, zh, ru}); }

    private static final class Account {
        final String id = UUID.randomUUID().toString();
        final String inviteCode;
        String name = "", language, phone, yandexLogin, deleteAfter, restoreToken;
        BigDecimal available = new BigDecimal("0.00"), used = new BigDecimal("0.00"), gift = new BigDecimal("0.00");
        /** The day of the daily gift, and the invite rewards as the balance lists them (each with its day). */
        String giftDay = "";
        final List<JSONObject> rewards = new ArrayList<>();
        final Map<String, JSONObject> events = new HashMap<>();
        final Set<Long> read = new HashSet<>();
        /** Translation timing events by session and seq, each with its route. */
        final Map<String, JSONObject> timings = new LinkedHashMap<>();
        final Map<String, Integer> received = new HashMap<>();
        /** Recharge orders by idempotency key. */
        final Map<String, JSONObject> orders = new LinkedHashMap<>();
        /** Summary archives by id, each with its sequence in the account. */
        final Map<String, JSONObject> archives = new LinkedHashMap<>();
        boolean promotions = true;
        Account(String language, String inviteCode) { this.language = language; this.inviteCode = inviteCode; }
    }

    private static final class Flow {
        final String id, token, state, language;
        final Account owner;
        String receipt, login;
        Flow(String id, String token, String state, String language, Account owner) {
            this.id = id; this.token = token; this.state = state; this.language = language; this.owner = owner;
        }
    }

    private static final class Backend extends Dispatcher {
        final SecureRandom random = new SecureRandom();
        final List<Account> accounts = new ArrayList<>();
        final Map<String, Account> sessions = new HashMap<>();
        final Map<String, String[]> challenges = new HashMap<>();
        final Map<String, String> smsCodes = new HashMap<>();
        final Map<String, Flow> flows = new HashMap<>();
        final List<JSONObject> announcements = new ArrayList<>();
        String update, updateUrl, updateTag;
        byte[] updatePackage;
        /** The merchant key that signs the Alipay order strings. */
        final KeyPair merchant;
        {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                merchant = generator.generateKeyPair();
            } catch (GeneralSecurityException e) { throw new IllegalStateException(e); }
        }

        BiFunction<String, Object[], Object> listen() throws IOException {
            HeldCertificate ca = new HeldCertificate.Builder().certificateAuthority(0)
                    .commonName("Stand-in CA").build();
            HeldCertificate.Builder leaf = new HeldCertificate.Builder().signedBy(ca)
                    .commonName("stand-in").addSubjectAlternativeName("127.0.0.1");
            // The certificate names every host of the hosts file.
            for (String line : Files.readAllLines(Paths.get(System.getProperty("jdk.net.hosts.file", "stubs/hosts")))) {
                String[] names = line.replaceAll("#.*", "").trim().split("\\s+");
                for (int i = 1; i < names.length; i++) leaf.addSubjectAlternativeName(names[i]);
            }
            try {
                Path file = Paths.get("target", "stand-in-trust.p12").toAbsolutePath();
                Files.createDirectories(file.getParent());
                KeyStore store = KeyStore.getInstance("PKCS12");
                store.load(null, null);
                store.setCertificateEntry("stand-in-ca", ca.certificate());
                try (OutputStream out = Files.newOutputStream(file)) { store.store(out, "stand-in".toCharArray()); }
                System.setProperty("javax.net.ssl.trustStore", file.toString());
                System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
                System.setProperty("javax.net.ssl.trustStorePassword", "stand-in");
            } catch (Exception e) {
                throw new IOException("Stand-in trust store not written", e);
            }
            MockWebServer server = new MockWebServer();
            server.setProtocols(List.of(Protocol.HTTP_1_1));
            server.useHttps(new HandshakeCertificates.Builder().heldCertificate(leaf.build(), ca.certificate())
                    .build().sslSocketFactory(), false);
            server.setDispatcher(this);
            // It listens where the hosts file points the code's hosts (a loopback address).
            server.start(InetAddress.getByName("relay.example"), 443);
            return this::op;
        }

        synchronized Object op(String name, Object[] args) {
            switch (name) {
                case "smsCode": return smsCodes.get((String) args[0]);
                case "session": return sessions.containsKey(args[0]) ? sessions.get(args[0]).id : null;
                case "received": return account(args[0]).received.getOrDefault((String) args[1], 0);
                case "summaryArchives": return new JSONArray(account(args[0]).archives.values()).toString();
                case "topUp":
                case "grantDailyGift":
                case "rewardInvite": try {
                    Account account = account(args[0]);
                    BigDecimal credits = new BigDecimal((String) args[1]).setScale(2, RoundingMode.UNNECESSARY);
                    if (credits.signum() <= 0) throw new IllegalArgumentException("Credits must be positive");
                    if ("topUp".equals(name)) account.available = account.available.add(credits);
                    if ("grantDailyGift".equals(name)) { account.gift = credits; account.giftDay = today(); }
                    if ("rewardInvite".equals(name)) account.rewards.add(new JSONObject().put("id", "inv_" + hex(8))
                            .put("credits", credits.toPlainString()).put("day", today()).put("createdAt", iso(System.currentTimeMillis()))
                            .put("expiresAt", iso(LocalDate.now(BEIJING).plusDays(1).atStartOfDay(BEIJING).toInstant().toEpochMilli())));
                    return null;
                } catch (JSONException e) { throw new IllegalArgumentException(e); }
                case "completeOAuth": {
                    Flow flow = flows.values().stream().filter(f -> f.state.equals(args[0])).findFirst()
                            .orElseThrow(() -> new IllegalArgumentException("No such flow"));
                    flow.login = (String) args[1];
                    flow.receipt = hex(32);
                    return "wantranslate://oauth/yandex?receipt=" + flow.receipt;
                }
                case "register": {
                    Account account = accounts.stream().filter(a -> args[0].equals(a.phone)).findFirst()
                            .orElseGet(() -> create("zh"));
                    account.phone = (String) args[0];
                    account.name = (String) args[1];
                    return account.id;
                }
                case "placeUpdate": try {
                    update = (String) args[0];
                    updatePackage = (byte[]) args[1];
                    updateUrl = updatePackage == null ? null : new JSONObject(update).getString("downloadUrl");
                    updateTag = "\"" + hex(16) + "\"";
                    return null;
                } catch (JSONException e) { throw new IllegalArgumentException(e); }
                case "announce": try {
                    announcements.add(new JSONObject().put("id", announcements.size() + 1).put("kind", args[0])
                            .put("zh", args[1]).put("ru", args[2]).put("createdAt", iso(System.currentTimeMillis())));
                    return null;
                } catch (JSONException e) { throw new IllegalArgumentException(e); }
                default: throw new IllegalArgumentException(name);
            }
        }

        private Account account(Object id) {
            return accounts.stream().filter(a -> a.id.equals(id)).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("No such account"));
        }

        @Override public synchronized MockResponse dispatch(RecordedRequest request) {
            String host = String.valueOf(request.getHeader("Host")).replaceFirst(":\\d+$", "");
            HttpUrl url = request.getRequestUrl();
            String method = request.getMethod(), path = url == null ? "" : url.encodedPath();
            String auth = String.valueOf(request.getHeader("Authorization"));
            String token = auth.startsWith("Bearer ") ? auth.substring(7) : "";
            if ("api.example".equals(host) || "app.example".equals(host) || "storage-bucket.example".equals(host)) return SocialStandIn.dispatch(request, path);
            try {
                String text = request.getBody().readUtf8();
                JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
                switch (host) {
                    case "api.translator.example": return signIn(method, path, body, sessions.get(token));
                    case "relay.example": return relay(method + " " + path, request, body, token);
                    case "updates.example":
                        if ("GET /v1/app/update".equals(method + " " + path)) {
                            return json(update == null ? new JSONObject().put("available", false) : new JSONObject(update));
                        }
                        break;
                    case "files.vendor.example":
                    case "api.vendor.example":
                        if ("GET".equals(method) && ("https://" + host + path).equals(updateUrl)) return download(request);
                }
            } catch (JSONException | ClassCastException e) {
                return error(400, "INVALID_INPUT");
            }
            return error(404, "NOT_FOUND");
        }

        private MockResponse signIn(String method, String path, JSONObject body, Account bearer)
                throws JSONException {
            if ("GET /v1/account/oauth/providers".equals(method + " " + path)) {
                return json(new JSONObject().put("yandex", true).put("wechat", false));
            }
            String intent = body.optString("intent");
            // A link carries the session of the account it links to; sign-in carries none.
            Account owner = "link".equals(intent) ? bearer : null;
            if ("link".equals(intent) && owner == null) return error(401, "ACCOUNT_UNAUTHORIZED");
            if (!"POST".equals(method)) return error(404, "NOT_FOUND");
            switch (path) {
                case "/v1/account/sms/start": {
                    String phone = body.optString("phone"), deviceId = body.optString("deviceId");
                    if (!phone.matches("\\+861[3-9][0-9]{9}") || !deviceId.matches("[a-f0-9]{32}")) {
                        return error(400, "SMS_PHONE_INVALID");
                    }
                    String id = hex(24), code = String.format(Locale.ROOT, "%06d", random.nextInt(1_000_000));
                    challenges.put(id, new String[]{phone, code, deviceId, intent});
                    smsCodes.put(phone, code);
                    System.out.println("Stand-in SMS code for " + phone + ": " + code);
                    return json(new JSONObject().put("challengeId", id).put("retryAfterSeconds", 60));
                }
                case "/v1/account/sms/verify": {
                    String phone = body.optString("phone");
                    String[] challenge = challenges.get(body.optString("challengeId"));
                    if (challenge == null || !challenge[0].equals(phone) || !challenge[1].equals(body.optString("code"))
                            || !challenge[2].equals(body.optString("deviceId")) || !challenge[3].equals(intent)) {
                        return error(400, "SMS_CODE_INVALID");
                    }
                    challenges.remove(body.optString("challengeId"));
                    Account account = accounts.stream().filter(a -> phone.equals(a.phone)).findFirst().orElse(null);
                    if (owner != null) {
                        if (account != null && account != owner) return error(409, "SMS_ACCOUNT_CONFLICT");
                        owner.phone = phone;
                        return json(new JSONObject().put("status", "complete").put("user", user(owner)));
                    }
                    if (account == null) (account = create(body.optString("language"))).phone = phone;
                    return signedIn(account);
                }
                case "/v1/account/oauth/start": {
                    if (!"yandex".equals(body.optString("provider"))) return error(400, "OAUTH_PROVIDER_UNAVAILABLE");
                    Flow flow = new Flow(hex(16), hex(32), hex(16), body.optString("language"), owner);
                    flows.put(flow.id, flow);
                    return json(new JSONObject().put("flowId", flow.id).put("flowToken", flow.token)
                            .put("state", flow.state).put("authorizationUrl", "https://oauth.yandex.com/authorize"
                                    + "?response_type=code&client_id=stand-in&state=" + flow.state));
                }
                case "/v1/account/oauth/result": {
                    Flow flow = flows.get(body.optString("flowId"));
                    if (flow == null || !flow.token.equals(body.optString("flowToken")) || flow.owner != bearer) {
                        return error(400, "OAUTH_FLOW_INVALID");
                    }
                    // Only the receipt from the browser's return finishes a flow.
                    if (!body.has("receipt")) return json(new JSONObject().put("status", "pending"));
                    if (!body.optString("receipt").equals(flow.receipt)) return error(400, "OAUTH_FLOW_INVALID");
                    flows.remove(flow.id);
                    Account account = accounts.stream().filter(a -> flow.login.equals(a.yandexLogin)).findFirst().orElse(null);
                    if (flow.owner != null) {
                        if (account != null && account != flow.owner) {
                            return json(new JSONObject().put("status", "failed").put("error", "OAUTH_ACCOUNT_CONFLICT"));
                        }
                        flow.owner.yandexLogin = flow.login;
                        return json(new JSONObject().put("status", "complete").put("user", user(flow.owner)));
                    }
                    if (account == null) (account = create(flow.language)).yandexLogin = flow.login;
                    return signedIn(account);
                }
                case "/v1/account/restore": {
                    String restoreToken = body.optString("restoreToken");
                    Account account = accounts.stream().filter(a -> restoreToken.equals(a.restoreToken))
                            .findFirst().orElse(null);
                    if (account == null) return error(400, "ACCOUNT_RESTORE_INVALID");
                    account.deleteAfter = account.restoreToken = null;
                    return json(session(account).put("restored", true));
                }
                default: return error(404, "NOT_FOUND");
            }
        }

        private MockResponse relay(String route, RecordedRequest request, JSONObject body, String token) throws JSONException {
            HttpUrl url = request.getRequestUrl();
            Account account = sessions.get(token);
            if (account == null) return error(401, "ACCOUNT_UNAUTHORIZED");
            account.received.merge(route, 1, Integer::sum);
            switch (route) {
                case "POST /v1/translate":
                case "POST /tts":
                case "POST /v1/assistant-chat":
                case "POST /v1/meeting-summary":
                case "POST /v1/conversation-research":
                case "POST /v1/conversation-assist":
                case "POST /v1/translate-image":
                case "POST /v1/photo-intro":
                case "GET /v1/listen":
                    if (balance(account).signum() <= 0) return error(402, "INSUFFICIENT_BALANCE");
                    if (route.endsWith("/translate-image")) return json(VisionStandIn.translate(body));
                    if (route.endsWith("/photo-intro")) return json(VisionStandIn.intro(body));
                    if (route.endsWith("/listen")) return ListenStandIn.upgrade(account.language);
                    return route.endsWith("/tts") ? speech(body) : route.endsWith("/translate") ? translation(body)
                            : model(route, body, request.getHeader("X-Wan-Summary-Snapshot-Sha256"));
                case "GET /v1/summary-archive": {
                    // The cursor is the sequence of the last archive a page gave.
                    String limit = String.valueOf(url.queryParameter("limit")), from = url.queryParameter("cursor");
                    if (!limit.matches("[1-9][0-9]?") || from != null && !from.matches("[0-9]{1,9}")) return error(400, "INVALID_INPUT");
                    long after = from == null ? 0 : Long.parseLong(from), cursor = after;
                    JSONArray items = new JSONArray();
                    boolean more = false;
                    for (JSONObject item : account.archives.values()) {
                        if (item.getLong("sequence") <= after) continue;
                        if (items.length() == Integer.parseInt(limit)) { more = true; break; }
                        items.put(item);
                        cursor = item.getLong("sequence");
                    }
                    return json(new JSONObject().put("version", 1).put("items", items).put("cursor", cursor == 0 ? "" : "" + cursor)
                            .put("nextCursor", more ? "" + cursor : JSONObject.NULL));
                }
                case "GET /v1/account/recharge/options": {
                    JSONArray tiers = new JSONArray();
                    for (String sku : SKUS) tiers.put(tier(sku));
                    return json(new JSONObject().put("tiers", tiers).put("mockEnabled", false)
                            .put("realPaymentEnabled", true).put("paymentMode", "app")
                            .put("paymentMethods", new JSONArray().put("alipay")));
                }
                case "POST /v1/account/recharge/orders": {
                    String sku = body.optString("sku"), key = body.optString("idempotencyKey");
                    if (!Arrays.asList(SKUS).contains(sku) || key.isEmpty()) return error(400, "INVALID_INPUT");
                    if (!"alipay".equals(body.optString("paymentMethod"))) return error(400, "PAYMENT_METHOD_UNAVAILABLE");
                    // A repeated create with the same key answers the order it made the first time.
                    JSONObject order = account.orders.get(key);
                    if (order == null) {
                        account.orders.put(key, order = tier(sku).put("id", "ord_" + hex(12)).put("status", "pending")
                                .put("simulated", false).put("paymentMethod", "alipay"));
                        order.put("payment", new JSONObject().put("mode", "app").put("provider", "alipay")
                                .put("orderString", alipayOrder(order)));
                    }
                    return json(new JSONObject().put("order", order));
                }
                case "GET /v1/account/me": return json(usage(account));
                case "GET /v1/account/profile": return json(usage(account).put("profile", profile(account)));
                case "PATCH /v1/account/profile":
                case "POST /v1/account/register": {
                    if (body.has("name")) {
                        String name = body.getString("name").replaceAll("[\\s\\p{Z}]", " ")
                                .replaceAll("[\\p{Cc}\\p{Cf}]", "").replaceAll(" {2,}", " ").trim();
                        if (name.isEmpty()) return error(400, "NICKNAME_EMPTY");
                        if (name.codePointCount(0, name.length()) > 20) return error(400, "NICKNAME_TOO_LONG");
                        account.name = name;
                    }
                    if (body.has("language")) {
                        if (!body.getString("language").matches("zh|ru")) return error(400, "INVALID_INPUT");
                        account.language = body.getString("language");
                    }
                    return json(usage(account).put("profile", profile(account)));
                }
                case "POST /v1/account/events": {
                    JSONObject reply = new JSONObject().put("ok", true);
                    JSONArray events = body.optJSONArray("events"), activities = body.optJSONArray("activities");
                    for (int i = 0; events != null && i < events.length(); i++) {
                        JSONObject event = events.getJSONObject(i);
                        String id = event.optString("eventId");
                        JSONObject kept = account.events.get(id);
                        if (id.isEmpty() || !(event.opt("revision") instanceof Integer)) {
                            reply.append("rejected", new JSONObject().put("eventId", id));
                            continue;
                        }
                        if (kept == null || kept.getInt("revision") < event.getInt("revision")) {
                            account.events.put(id, kept = event);
                            HistoryStandIn.event(account.id, event);
                            AssistantHistoryStandIn.event(account.id, event);
                        }
                        reply.append("acceptedEvents", new JSONObject().put("eventId", id).put("revision", kept.getInt("revision")));
                    }
                    for (int i = 0; activities != null && i < activities.length(); i++) {
                        String id = activities.getJSONObject(i).optString("activityId");
                        if (id.isEmpty()) {
                            reply.append("rejected", new JSONObject().put("activityId", id));
                        } else {
                            reply.append("acceptedActivities", id);
                        }
                    }
                    return json(reply);
                }
                case "POST /v1/translation-timing": {
                    // Protocol 2 with no budget: every event sent is accepted (none deferred), kept once per
                    // session and seq.
                    JSONArray events = body.getJSONArray("events"), accepted = new JSONArray();
                    for (int i = 0; i < events.length(); i++) {
                        JSONObject event = events.getJSONObject(i);
                        account.timings.putIfAbsent(body.getString("sessionId") + "/" + event.getLong("seq"),
                                new JSONObject(event.toString()).put("route", body.getString("route")));
                        accepted.put(event.getLong("seq"));
                    }
                    return json(new JSONObject().put("ok", true).put("v", body.getInt("v")).put("accepted", accepted)
                            .put("deferred", new JSONArray())).setHeader("x-wan-timing-protocol", "2");
                }
                case "POST /v1/account/logout":
                    sessions.remove(token);
                    return json(new JSONObject().put("ok", true));
                case "POST /v1/account/delete/schedule": {
                    if (!"SCHEDULE_DELETE".equals(body.optString("confirmation"))) return error(400, "INVALID_INPUT");
                    account.deleteAfter = iso(System.currentTimeMillis() + 15L * 24 * 3600 * 1000);
                    account.restoreToken = "wan_restore_" + hex(32);
                    sessions.values().removeIf(a -> a == account);
                    return json(new JSONObject().put("ok", true).put("pending", true).put("deleteAfter", account.deleteAfter));
                }
                case "GET /v1/account/invites": {
                    JSONArray rewards = new JSONArray();
                    for (JSONObject reward : account.rewards) {
                        rewards.put(new JSONObject(reward.toString()).put("expired", !today().equals(reward.get("day"))));
                    }
                    return json(new JSONObject().put("code", account.inviteCode)
                            .put("summary", new JSONObject().put("rewardedCount", rewards.length()))
                            .put("rewards", rewards).put("items", new JSONArray()));
                }
                case "GET /v1/account/announcements": {
                    String before = url.queryParameter("before");
                    long limit = before == null ? Long.MAX_VALUE : Long.parseLong(before);
                    JSONArray messages = new JSONArray();
                    long next = 0;
                    for (JSONObject message : visible(account)) {
                        if (message.getLong("id") >= limit) continue;
                        if (messages.length() == 50) { next = messages.getJSONObject(49).getLong("id"); break; }
                        messages.put(new JSONObject(message.toString()).put("read", account.read.contains(message.getLong("id"))));
                    }
                    return json(unread(account).put("messages", messages).put("nextBefore", next));
                }
                case "GET /v1/account/announcements/unread": return json(unread(account));
                case "POST /v1/account/announcements/read": {
                    JSONArray ids = body.getJSONArray("ids");
                    for (int i = 0; i < ids.length(); i++) account.read.add(ids.getLong(i));
                    return json(unread(account));
                }
                case "PUT /v1/account/announcements/preferences":
                    account.promotions = (Boolean) body.get("promotionsEnabled");
                    // fall through: the reply is the stored setting
                case "GET /v1/account/announcements/preferences":
                    return json(new JSONObject().put("promotionsEnabled", account.promotions));
                default:
                    if (route.startsWith("PUT /v1/summary-archive/")) {
                        String id = route.substring(route.lastIndexOf('/') + 1);
                        if (!id.equals(body.optString("id")) || !(body.opt("summary") instanceof JSONObject)) {
                            return error(400, "INVALID_INPUT");
                        }
                        // A repeated upload answers the stored archive; other content under its id conflicts.
                        JSONObject kept = account.archives.get(id);
                        if (kept == null) account.archives.put(id, kept = new JSONObject(body.toString()).put("sequence", account.archives.size() + 1));
                        JSONObject stored = new JSONObject(kept.toString());
                        stored.remove("sequence");
                        return stored.toString().equals(body.toString()) ? json(new JSONObject().put("item", kept)) : error(409, "CONFLICT");
                    }
                    if (route.startsWith("GET /v1/account/recharge/orders/")) {
                        String id = route.substring(route.lastIndexOf('/') + 1);
                        for (JSONObject order : account.orders.values()) {
                            if (order.getString("id").equals(id)) return json(new JSONObject().put("order", order));
                        }
                        return error(404, "PAYMENT_ORDER_NOT_FOUND");
                    }
                    for (Routes more : MORE) {
                        MockResponse answer = more.answer(route, request, body, account.id, balance(account).signum() > 0);
                        if (answer != null) return answer;
                    }
                    return error(404, "NOT_FOUND");
            }
        }

        /** Further relay routes, each answered by its own stand-in; null means the route is not theirs. */
        interface Routes {
            MockResponse answer(String route, RecordedRequest request, JSONObject body, String accountId, boolean paying)
                    throws JSONException;
        }

        private static final Routes[] MORE = {LiveStandIn::answer, HistoryStandIn::answer, MediaStandIn::answer,
                AssistantHistoryStandIn::answer};

        private static final String[] SKUS = {"9.9", "49.9", "299"};

        /**
         * The placed package as a file host serves it: a strong ETag, and for a Range request
         * ("bytes=N-") whose If-Range matches that tag, the bytes from N on (206), or 416 past the end.
         */
        private MockResponse download(RecordedRequest request) {
            String range = String.valueOf(request.getHeader("Range")), ifRange = request.getHeader("If-Range");
            MockResponse response = new MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive")
                    .setHeader("ETag", updateTag);
            int size = updatePackage.length;
            if (!range.matches("bytes=[0-9]{1,12}-") || ifRange != null && !ifRange.equals(updateTag)) {
                return response.setBody(new Buffer().write(updatePackage));
            }
            long from = Long.parseLong(range.substring(6, range.length() - 1));
            if (from >= size) return response.setResponseCode(416).setHeader("Content-Range", "bytes */" + size);
            return response.setResponseCode(206).setHeader("Content-Range", "bytes " + from + "-" + (size - 1) + "/" + size)
                    .setBody(new Buffer().write(updatePackage, (int) from, size - (int) from));
        }

        /**
         * An order's Alipay AppPay order string: its parameters sorted by name, signed with
         * SHA256withRSA (RSA2) over "name=value&…", then sent URL-encoded with the signature.
         */
        private String alipayOrder(JSONObject order) throws JSONException {
            SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
            time.setTimeZone(TimeZone.getTimeZone(BEIJING));
            Map<String, String> params = new TreeMap<>();
            params.put("app_id", "YOUR_ALIPAY_APP_ID");
            params.put("method", "alipay.trade.app.pay");
            params.put("charset", "utf-8");
            params.put("sign_type", "RSA2");
            params.put("timestamp", time.format(new Date()));
            params.put("version", "1.0");
            params.put("biz_content", new JSONObject().put("out_trade_no", order.getString("id"))
                    .put("total_amount", BigDecimal.valueOf(order.getLong("amountCents"), 2).toPlainString())
                    .put("subject", "翻译额度 " + order.getString("totalCredits"))
                    .put("product_code", "QUICK_MSECURITY_PAY").toString());
            StringBuilder signed = new StringBuilder(), sent = new StringBuilder();
            for (Map.Entry<String, String> param : params.entrySet()) {
                signed.append(signed.length() == 0 ? "" : "&").append(param.getKey()).append('=').append(param.getValue());
                sent.append(param.getKey()).append('=').append(URLEncoder.encode(param.getValue(), StandardCharsets.UTF_8)).append('&');
            }
            try {
                Signature rsa = Signature.getInstance("SHA256withRSA");
                rsa.initSign(merchant.getPrivate());
                rsa.update(signed.toString().getBytes(StandardCharsets.UTF_8));
                return sent + "sign=" + URLEncoder.encode(Base64.getEncoder().encodeToString(rsa.sign()), StandardCharsets.UTF_8);
            } catch (GeneralSecurityException e) { throw new IllegalStateException(e); }
        }

        /** A recharge amount in yuan; it credits as much, with no bonus. */
        private static JSONObject tier(String sku) throws JSONException {
            BigDecimal yuan = new BigDecimal(sku).setScale(2, RoundingMode.UNNECESSARY);
            return new JSONObject().put("sku", sku).put("amountCents", yuan.movePointRight(2).longValueExact())
                    .put("bonusAmountCents", 0).put("totalCredits", yuan.toPlainString());
        }

        /**
         * The translation as TranslationStreamParser reads it: the source text tagged with the
         * target language of the system prompt (the repair prompt is zh-to-ru), or no edits for a
         * review, in three deltas, a stop and [DONE].
         */
        private static MockResponse translation(JSONObject body) throws JSONException {
            JSONArray messages = body.getJSONArray("messages");
            JSONObject user = new JSONObject(messages.getJSONObject(1).getString("content"));
            String target = messages.getJSONObject(0).getString("content")
                    .contains("target language: Simplified Chinese (zh)") ? "zh" : "ru";
            String reply = user.has("currentTranslation") ? "{\"edits\":[]}"
                    : "[" + target + "] " + user.getString("currentText");
            StringBuilder events = new StringBuilder();
            int count = reply.codePointCount(0, reply.length());
            for (int i = 1, from = 0; i <= 3; i++) {
                int to = reply.offsetByCodePoints(0, count * i / 3);
                if (to > from) events.append(chunk(new JSONObject().put("content", reply.substring(from, to)), null));
                from = to;
            }
            events.append(chunk(new JSONObject(), "stop")).append("data: [DONE]\n\n");
            return new MockResponse().setHeader("Content-Type", "text/event-stream").setBody(events.toString());
        }

        private static String chunk(JSONObject delta, String finish) throws JSONException {
            return "data: " + new JSONObject().put("choices", new JSONArray().put(new JSONObject().put("delta", delta)
                    .put("finish_reason", finish == null ? JSONObject.NULL : finish))) + "\n\n";
        }

        /**
         * What a language model would answer, computed from the request (none is rebuilt here). A
         * summary for a snapshot (its hash in a header) is marked verified for that snapshot;
         * research has no search engine, so it finds no sources and leaves the queries open.
         */
        private MockResponse model(String route, JSONObject body, String snapshot) throws JSONException {
            boolean ru = "ru".equals(body.optString("language"));
            String open = ru ? "«" : "「", close = ru ? "»" : "」";
            switch (route) {
                case "POST /v1/assistant-chat": {
                    JSONArray messages = body.getJSONArray("messages");
                    String last = messages.getJSONObject(messages.length() - 1).getString("text");
                    if ("history-title".equals(body.optString("surface"))) {
                        String first = clip(new JSONArray(last).getString(0), 12);
                        return json(new JSONObject().put("zh", "关于" + first).put("ru", "Разговор о " + first));
                    }
                    JSONObject reply = new JSONObject().put("text", (ru ? "Ваш вопрос: " : "你的问题：") + open + clip(last, 200) + close);
                    return json(body.optBoolean("webSearch") ? reply.put("sources", new JSONArray()) : reply);
                }
                case "POST /v1/meeting-summary": {
                    JSONArray segments = body.getJSONArray("segments"), topics = new JSONArray(), none = new JSONArray();
                    for (int i = 0; i < segments.length() && i < 12; i++) {
                        JSONObject line = segments.getJSONObject(i);
                        topics.put(clip(line.getString("original") + " → " + line.getString("translation"), 350));
                    }
                    String first = segments.getJSONObject(0).getString("original");
                    JSONObject summary = new JSONObject().put("version", 1).put("meetingId", body.get("meetingId"))
                            .put("language", body.get("language")).put("title", clip((ru ? "Итоги: " : "总结：") + first, 80))
                            .put("overview", (ru ? "Реплик: " : "对话句数：") + segments.length()).put("topics", topics)
                            .put("decisions", none).put("actions", none).put("openQuestions", none).put("warnings", none)
                            .put("scene", "").put("insights", none).put("languageNotes", none);
                    // The client checks only the form of the signature.
                    if (snapshot != null) summary.put("completionStatus", "verified").put("completionProof", new JSONObject()
                            .put("version", 1).put("signature", hex(32)).put("sourceSnapshotSha256", snapshot));
                    return json(summary);
                }
                case "POST /v1/conversation-research": {
                    JSONArray queries = body.getJSONArray("queries");
                    StringBuilder overview = new StringBuilder(ru ? "Открытых источников не найдено:" : "未找到公开资料：");
                    for (int i = 0; i < queries.length(); i++) overview.append(i == 0 ? "" : "; ").append(queries.getString(i));
                    return json(new JSONObject().put("version", 1).put("meetingId", body.get("meetingId"))
                            .put("fingerprint", body.get("fingerprint")).put("language", body.get("language"))
                            .put("searchedAt", System.currentTimeMillis()).put("queries", queries).put("sources", new JSONArray())
                            .put("overview", overview.toString()).put("findings", new JSONArray())
                            .put("suggestions", new JSONArray()).put("uncertainties", queries));
                }
                default: {
                    JSONArray entries = body.getJSONArray("entries"), evidence = new JSONArray();
                    String question = body.optString("question"), said = "";
                    StringBuilder answer = new StringBuilder(question.isEmpty() ? "" : open + clip(question, 200) + close + "\n");
                    answer.append(ru ? "Реплики:" : "原话：");
                    for (int i = 0; i < entries.length(); i++) {
                        JSONObject entry = entries.getJSONObject(i);
                        said = entry.getString("original");
                        answer.append('\n').append(open).append(clip(said, 200)).append(close).append(" → ")
                                .append(open).append(clip(entry.optString("translation"), 200)).append(close);
                        if (i < 8) evidence.put(new JSONObject().put("entryId", entry.get("id")).put("quote", clip(said, 200)));
                    }
                    JSONObject reply = new JSONObject().put("sessionId", body.get("sessionId"))
                            .put("contextRevision", body.get("contextRevision")).put("answer", clip(answer.toString(), 8000))
                            .put("evidence", evidence).put("actions", new JSONArray());
                    String text = question.isEmpty() ? said : question;
                    return json("reply".equals(body.optString("mode"))
                            ? reply.put("reply", new JSONObject().put("zh", "[zh] " + text).put("ru", "[ru] " + text)) : reply);
                }
            }
        }

        private static String clip(String text, int codePoints) {
            return text.codePointCount(0, text.length()) <= codePoints ? text : text.substring(0, text.offsetByCodePoints(0, codePoints));
        }

        /** Speech: a 440 Hz tone of 120 ms per character, 24 kHz mono PCM s16le. */
        private static MockResponse speech(JSONObject body) throws JSONException {
            String text = body.getString("text").trim();
            if (text.isEmpty() || !body.optString("language").matches("zh|ru")) return error(400, "INVALID_INPUT");
            Buffer pcm = new Buffer();
            for (int i = 0, frames = 2880 * text.codePointCount(0, text.length()); i < frames; i++) {
                pcm.writeShortLe((int) (8000 * Math.sin(2 * Math.PI * 440 * i / 24_000.0)));
            }
            return new MockResponse().setHeader("Content-Type", "audio/pcm").setHeader("X-Audio-Format", "pcm_s16le")
                    .setHeader("X-Audio-Sample-Rate", "24000").setHeader("X-Audio-Channels", "1").setBody(pcm);
        }

        private Account create(String language) {
            StringBuilder code = new StringBuilder();
            while (code.length() < 10) code.append("ABCDEFGHIJKLMNOPQRSTUVWXYZ23456789".charAt(random.nextInt(34)));
            Account account = new Account("ru".equals(language) ? "ru" : "zh", code.toString());
            accounts.add(account);
            return account;
        }

        /** A sign-in to an account that is scheduled for deletion offers its restore instead. */
        private MockResponse signedIn(Account account) throws JSONException {
            if (account.deleteAfter != null) {
                return json(new JSONObject().put("status", "deletion_pending").put("accountId", account.id)
                        .put("deleteAfter", account.deleteAfter).put("restoreToken", account.restoreToken));
            }
            return json(session(account));
        }

        private JSONObject session(Account account) throws JSONException {
            String token = "wan1_" + hex(32);
            sessions.put(token, account);
            return new JSONObject().put("status", "complete").put("sessionToken", token).put("user", user(account));
        }

        private static JSONObject user(Account account) throws JSONException {
            return new JSONObject().put("id", account.id).put("name", account.name).put("language", account.language);
        }

        private static final ZoneId BEIJING = ZoneId.of("Asia/Shanghai");

        /** Today in Beijing time (yyyy-MM-dd), the balance's day. */
        private static String today() { return LocalDate.now(BEIJING).toString(); }

        /** Today's free credits: the gift if given today, and today's invite rewards. */
        private static BigDecimal daily(Account account) {
            BigDecimal daily = today().equals(account.giftDay) ? account.gift : new BigDecimal("0.00");
            for (JSONObject reward : account.rewards) {
                if (today().equals(reward.optString("day"))) daily = daily.add(new BigDecimal(reward.optString("credits")));
            }
            return daily;
        }

        private static BigDecimal balance(Account account) { return account.available.add(daily(account)); }

        /** The balance (paid credits plus today's free ones) with today's invite rewards. */
        private static JSONObject usage(Account account) throws JSONException {
            String today = today();
            JSONArray rewards = new JSONArray();
            for (JSONObject reward : account.rewards) if (today.equals(reward.get("day"))) rewards.put(reward);
            JSONObject quota = new JSONObject().put("available", balance(account).toPlainString())
                    .put("used", account.used.toPlainString()).put("daily", daily(account).toPlainString())
                    .put("paid", account.available.toPlainString());
            return new JSONObject()
                    .put("account", new JSONObject().put("id", account.id).put("name", account.name)
                            .put("balance", new JSONObject().put("day", today).put("quota", quota))
                            .put("invitation", new JSONObject().put("pending", false).put("rewards", rewards)))
                    .put("policy", new JSONObject().put("creditsPerCostYuan", 10_000).put("dailyFreeCredits",
                            today.equals(account.giftDay) ? account.gift : BigDecimal.ZERO));
        }

        private static JSONObject profile(Account account) throws JSONException {
            return new JSONObject().put("name", account.name).put("socialSigninEnabled", true)
                    .put("smsLinked", account.phone != null).put("smsSigninEnabled", true)
                    .put("smsPhoneLast4", account.phone == null ? null : account.phone.substring(account.phone.length() - 4))
                    .put("yandexLinked", account.yandexLogin != null).put("yandexLogin", account.yandexLogin)
                    .put("oauthSigninEnabled", true).put("wechatLinked", false);
        }

        /** Newest first; promotions only for accounts that want them. */
        private List<JSONObject> visible(Account account) {
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject message : announcements) {
                if (account.promotions || !"promotion".equals(message.optString("kind"))) list.add(0, message);
            }
            return list;
        }

        private JSONObject unread(Account account) throws JSONException {
            return new JSONObject().put("unread",
                    visible(account).stream().filter(m -> !account.read.contains(m.optLong("id"))).count());
        }

        private String hex(int bytes) {
            byte[] value = new byte[bytes];
            random.nextBytes(value);
            StringBuilder text = new StringBuilder();
            for (byte b : value) text.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            return text.toString();
        }

        private static String iso(long millis) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format.format(new Date(millis));
        }
    }
}
