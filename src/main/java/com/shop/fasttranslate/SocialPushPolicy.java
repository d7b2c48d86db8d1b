/*
 * Stateless rules that decide whether to show a push-permission prompt and whether a push session
 * token should be kept, renewed or revoked.
 */
package com.shop.fasttranslate;

final class SocialPushPolicy {
    enum SessionAction { KEEP, RENEW, REVOKE }

    private SocialPushPolicy() {
    }

    static boolean canPrompt(boolean alwaysPrompt, boolean dismissed, boolean systemGranted,
                             boolean currentSessionRegistered, long sincePreviousPromptMs,
                             long minimumIntervalMs) {
        // A non-positive time since the last prompt blocks prompting even when alwaysPrompt is
        // true.
        return !dismissed && !systemGranted && !currentSessionRegistered
                && sincePreviousPromptMs > 0
                && (alwaysPrompt || sincePreviousPromptMs >= minimumIntervalMs);
    }

    static SessionAction sessionAction(boolean registered, boolean systemEnabled, boolean tokenValid,
                                       String currentToken, String savedToken) {
        // With system notifications off, the session is always left as it is.
        if (!systemEnabled) return SessionAction.KEEP;
        if (!registered) {
            // Any mismatch with the saved token asks for revocation.
            return currentToken.equals(savedToken) ? SessionAction.KEEP : SessionAction.REVOKE;
        }
        if (!tokenValid) return SessionAction.REVOKE;
        // Renewal needs a changed token and a saved token of 35–100 characters from letters,
        // digits, '_' and '-'; otherwise the session is kept.
        boolean rotated = !currentToken.equals(savedToken) && savedToken.matches("[A-Za-z0-9_-]{35,100}");
        return rotated ? SessionAction.RENEW : SessionAction.KEEP;
    }
}
