/*
 * Holds a checked relay base URL and access token and derives the HTTP and WebSocket endpoints
 * from them. The constructor and normalizeBaseUrl reject malformed values. packaged builds an
 * instance from a TrialCloudConfig class found by reflection and returns null when that class is
 * absent. A process-wide identity scope, set by setAccountIdentity, binds one configuration's
 * bearer header to a device token, and accountUserToken releases that token only for a matching
 * header and URL.
 */
package com.shop.fasttranslate;

import java.net.URI;

public final class CloudEndpointConfig {
    public final String baseUrl;
    public final String token;
    /**
     * Volatile so a scope replaced or cleared on one thread is seen whole by other threads;
     * readers copy it to a local once before checking it.
     */
    private static volatile IdentityScope identityScope;

    public CloudEndpointConfig(String baseUrl, String token) {
        try {
            String normalizedToken = token == null ? "" : token.trim();
            // After trimming, the token must be 32 to 512 printable non-space ASCII characters and
            // must not start with "sk-". A null token becomes empty and fails the length check.
            if (normalizedToken.length() < 32 || normalizedToken.length() > 512
                    || !normalizedToken.matches("[!-~]+") || normalizedToken.startsWith("sk-")) {
                throw new IllegalArgumentException();
            }
            this.baseUrl = normalizeBaseUrl(baseUrl);
            // Tokens with the wan1_ prefix pass only in the exact form socialToken checks and only
            // with one fixed relay base URL.
            if (normalizedToken.startsWith("wan1_")
                    && (!socialToken(normalizedToken)
                    || !"https://relay.example".equals(this.baseUrl))) {
                throw new IllegalArgumentException();
            }
            this.token = normalizedToken;
        } catch (Exception exception) {
            // Every failure, including URI syntax errors, ends in this same message, so callers
            // cannot tell whether the URL or the token was refused.
            throw new IllegalArgumentException("Invalid application relay configuration");
        }
    }

    /**
     * Allows https anywhere, and plain http only for localhost or 127.0.0.1. Rejects user info, a
     * query, a fragment, "%" or ".." in the path, and port 0 or ports above 65535. A missing port
     * reads as -1 and passes.
     */
    static String normalizeBaseUrl(String value) throws Exception {
        URI uri = new URI(value == null ? "" : value.trim());
        boolean local = "localhost".equals(uri.getHost()) || "127.0.0.1".equals(uri.getHost());
        if ((!"https".equals(uri.getScheme())
                && !(local && "http".equals(uri.getScheme())))
                || uri.getHost() == null || uri.getUserInfo() != null
                || uri.getQuery() != null || uri.getFragment() != null
                || uri.getRawPath().contains("%") || uri.getRawPath().contains("..")
                || uri.getPort() == 0 || uri.getPort() > 65535) {
            throw new IllegalArgumentException();
        }
        return uri.toString().replaceAll("/+$", "");
    }

    public String listenUrl() {
        String scheme = baseUrl.startsWith("https:") ? "wss:" + baseUrl.substring(6)
                : "ws:" + baseUrl.substring(5);
        return scheme + "/v1/listen";
    }

    public String liveTranslateUrl() {
        String scheme = baseUrl.startsWith("https:") ? "wss:" + baseUrl.substring(6)
                : "ws:" + baseUrl.substring(5);
        return scheme + "/v1/live-translate";
    }

    public String translateUrl() {
        return baseUrl + "/v1/translate";
    }

    static boolean socialToken(String token) {
        return token != null && token.matches("wan1_[a-f0-9]{64}");
    }

    boolean socialSession() {
        return socialToken(token);
    }

    /**
     * A null config clears the scope. Otherwise the device token must be 64 lowercase hex
     * characters, and the stored header is exactly "Bearer " plus the token.
     */
    static void setAccountIdentity(CloudEndpointConfig config, String deviceToken) {
        if (config == null) {
            identityScope = null;
            return;
        }
        if (deviceToken == null || !deviceToken.matches("[a-f0-9]{64}")) {
            throw new IllegalArgumentException("Invalid device identity");
        }
        identityScope = new IdentityScope(
                config.baseUrl,
                "Bearer " + config.token,
                deviceToken
        );
    }

    /**
     * Returns the device token only when the header equals the stored one exactly and the URL
     * targets the configured origin and path. Every other case, a parse error included, gives
     * null.
     */
    static String accountUserToken(String url, String authorization) {
        IdentityScope scope = identityScope;
        if (scope == null || !scope.authorization.equals(authorization)
                || authorization.startsWith("Bearer sk-")) return null;
        try {
            URI target = new URI(url);
            URI configured = new URI(scope.baseUrl);
            String targetScheme = target.getScheme();
            if ("wss".equals(targetScheme)) targetScheme = "https";
            else if ("ws".equals(targetScheme)) targetScheme = "http";
            int targetPort = target.getPort() < 0
                    ? ("https".equals(targetScheme) ? 443 : 80)
                    : target.getPort();
            int configuredPort = configured.getPort() < 0
                    ? ("https".equals(configured.getScheme()) ? 443 : 80)
                    : configured.getPort();
            String targetPath = target.getRawPath();
            String configuredPath = configured.getRawPath();
            if (target.getUserInfo() != null || target.getFragment() != null
                    || targetPath == null || targetPath.contains("%")
                    || targetPath.contains("..") || target.getHost() == null
                    || !targetScheme.equals(configured.getScheme())
                    || !target.getHost().equalsIgnoreCase(configured.getHost())
                    || targetPort != configuredPort
                    || !(targetPath.equals(configuredPath)
                    || targetPath.startsWith(configuredPath + "/"))) {
                return null;
            }
            return scope.deviceToken;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Builds without TrialCloudConfig get null. A class that is present but has a bad or missing
     * baseUrl method raises IllegalStateException.
     */
    public static String packagedBaseUrl() {
        try {
            Class<?> config = Class.forName("com.shop.fasttranslate.TrialCloudConfig");
            String url = (String) config.getMethod("baseUrl").invoke(null);
            return normalizeBaseUrl(url);
        } catch (ClassNotFoundException ignored) {
            return null;
        } catch (Exception exception) {
            throw new IllegalStateException("Invalid relay endpoint");
        }
    }

    public static CloudEndpointConfig packaged() {
        try {
            Class<?> config = Class.forName("com.shop.fasttranslate.TrialCloudConfig");
            String url = (String) config.getMethod("baseUrl").invoke(null);
            String key = (String) config.getMethod("token").invoke(null);
            return new CloudEndpointConfig(url, key);
        } catch (ClassNotFoundException ignored) {
            return null;
        } catch (Exception exception) {
            throw new IllegalStateException("Invalid relay configuration");
        }
    }

    private static final class IdentityScope {
        final String baseUrl;
        final String authorization;
        final String deviceToken;

        IdentityScope(String baseUrl, String authorization, String deviceToken) {
            this.baseUrl = baseUrl;
            this.authorization = authorization;
            this.deviceToken = deviceToken;
        }
    }
}
