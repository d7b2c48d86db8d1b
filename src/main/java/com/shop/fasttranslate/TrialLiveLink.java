package com.shop.fasttranslate;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class TrialLiveLink {
    private static final String ORIGIN = "https://portal.example";
    private static final String HOST = "portal.example";
    private static final String TOKEN = "[A-Za-z0-9_-]{43}";
    private static final String REFERRAL =
            "ref=[A-Z2-9]{10}&refSig=[A-Za-z0-9_-]{43}";
    private static final Pattern WATCH_PATH = Pattern.compile(
            "/live/(" + TOKEN + ")");
    private static final Pattern LAUNCH_QUERY = Pattern.compile(
            "watch=(" + TOKEN + ")(?:&(" + REFERRAL + "))?");

    private TrialLiveLink() {}

    static String watchUrl(String value) {
        URI uri = parse(value);
        if (!official(uri)) return null;
        Matcher matcher = WATCH_PATH.matcher(uri.getRawPath());
        String query = uri.getRawQuery();
        // Since && binds tighter than ||, a missing query is accepted and any query other than
        // exactly ref plus refSig rejects the URL.
        if (!matcher.matches() || query != null
                && !query.matches("ref=[A-Z2-9]{10}&refSig="
                        + "[A-Za-z0-9_-]{43}")) return null;
        return canonical(matcher.group(1), query);
    }

    static String fromAppLink(String value) {
        URI uri = parse(value);
        if (uri == null || !"wanesocial".equals(uri.getScheme())
                || !"open".equals(uri.getHost())
                || uri.getPort() != -1 || !"".equals(uri.getRawPath())) return null;
        return launchWatch(uri.getRawQuery());
    }

    static String fromScan(String value) {
        String direct = watchUrl(value);
        if (direct != null) return direct;
        URI uri = parse(value);
        return official(uri) && "/social/client/live-watch.html".equals(uri.getRawPath())
                ? launchWatch(uri.getRawQuery()) : null;
    }

    static String sharePage(String watchUrl) {
        // Passing the input through watchUrl first means only valid watch URLs get a share page.
        // Example: "/live/<token>?ref=..." becomes "live-watch.html?watch=<token>&ref=...".
        URI uri = parse(watchUrl(watchUrl));
        if (uri == null) return null;
        String query = uri.getRawQuery();
        return ORIGIN + "/social/client/live-watch.html?watch="
                + uri.getRawPath().substring("/live/".length())
                + (query == null ? "" : "&" + query);
    }

    static URI parse(String value) {
        if (value == null || value.length() > 512) return null;
        try {
            URI uri = new URI(value);
            return uri.isOpaque() || uri.getRawUserInfo() != null
                    || uri.getRawFragment() != null ? null : uri;
        } catch (URISyntaxException error) { return null; }
    }

    private static boolean official(URI uri) {
        return uri != null && "https".equals(uri.getScheme()) && HOST.equals(uri.getHost())
                && (uri.getPort() == -1 || uri.getPort() == 443);
    }

    private static String launchWatch(String query) {
        if (query == null) return null;
        Matcher matcher = LAUNCH_QUERY.matcher(query);
        // The referral group is optional; when it is absent, group(2) is null and canonical adds
        // no query.
        return matcher.matches() ? canonical(matcher.group(1), matcher.group(2)) : null;
    }

    private static String canonical(String token, String query) {
        return ORIGIN + "/live/" + token + (query == null ? "" : "?" + query);
    }
}
