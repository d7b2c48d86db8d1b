/*
 * Holds a validated social session (id, token, display name and language) and persists it as JSON
 * through SecretStore. Both load and save build through the constructor, so a stored or edited
 * session with an invalid field throws instead of being returned.
 */
package com.shop.fasttranslate;

import android.content.Context;

import org.json.JSONObject;

final class SocialAccountState {
    final String id;
    final String token;
    final String name;
    final String language;

    SocialAccountState(String id, String token, String name, String language) {
        // The id must be lowercase hex in 8-4-4-4-12 groups. The name must have no control or
        // format characters and at most 100 characters, counted before trimming. The language must
        // be exactly zh or ru.
        if (id == null || !id.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}"
                + "-[0-9a-f]{4}-[0-9a-f]{12}")
                || !SocialLoginClient.validSessionToken(token) || name == null
                || name.length() > 100 || name.matches("(?s).*[\\p{Cc}\\p{Cf}].*")
                || (!"zh".equals(language) && !"ru".equals(language))) {
            throw new IllegalArgumentException("Invalid social session");
        }
        this.id = id;
        this.token = token;
        this.name = name.trim();
        this.language = language;
    }

    static SocialAccountState load(Context context) throws Exception {
        String raw = SecretStore.forSocialSession(context).getKey();
        // An empty stored value means there is no session and returns null. A missing JSON field
        // throws.
        if (raw.isEmpty()) return null;
        JSONObject value = new JSONObject(raw);
        return new SocialAccountState(value.getString("id"), value.getString("token"),
                value.getString("name"), value.getString("language"));
    }

    SocialAccountState save(Context context, String nextName, String nextLanguage)
            throws Exception {
        // The new name and language are validated before anything is written, and the id and token
        // carry over unchanged.
        SocialAccountState next = new SocialAccountState(id, token, nextName, nextLanguage);
        JSONObject value = new JSONObject()
                .put("id", id)
                .put("token", token)
                .put("name", next.name)
                .put("language", next.language);
        SecretStore.forSocialSession(context).setKey(value.toString());
        return next;
    }

    /**
     * Pairs the fixed relay endpoint with this session's token.
     */
    CloudEndpointConfig relay() {
        return new CloudEndpointConfig("https://relay.example", token);
    }
}
