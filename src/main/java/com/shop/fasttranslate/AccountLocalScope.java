package com.shop.fasttranslate;

import java.nio.charset.StandardCharsets;

/**
 * Which account the local data (preferences, files, folders and databases) belongs to. Each scope
 * derives its own names from the same base, so data of one account never opens under another.
 */
final class AccountLocalScope {
    /** Null for the legacy and signed-out scopes. */
    private final String accountId;
    private final boolean legacy;
    private final String suffix;

    private AccountLocalScope(String accountId, boolean legacy, String suffix) {
        this.accountId = accountId;
        this.legacy = legacy;
        this.suffix = suffix;
    }

    /** A ready device with no account. Its names are the bare bases, where pre-scope data lives. */
    static AccountLocalScope legacy() {
        return new AccountLocalScope(null, true, "");
    }

    static AccountLocalScope signedOut() {
        return new AccountLocalScope(null, false, "-signed-out");
    }

    /**
     * The account's names carry the first 32 hex digits of the SHA-256 of its id, so they are
     * filesystem-safe and the same each time (the purge after deletion recomputes them). The
     * account also counts as legacy when it is the verified owner of this device's legacy data
     * (verifiedLegacyAccount equals its id; "" means none), which lets it take that data over.
     */
    static AccountLocalScope signedIn(String accountId, String verifiedLegacyAccount) {
        return new AccountLocalScope(accountId, accountId.equals(verifiedLegacyAccount),
                "-a" + OfflineRefinementStore.digest(accountId.getBytes(StandardCharsets.UTF_8))
                        .substring(0, 32));
    }

    /** For example "conversation-history" becomes "conversation-history-a1b2…" when signed in. */
    String namespace(String base) {
        return base + suffix;
    }

    boolean isLegacy() {
        return legacy;
    }

    /** @throws IllegalStateException for the legacy and signed-out scopes, which have no account. */
    String accountId() {
        if (accountId == null) throw new IllegalStateException("No account in this scope");
        return accountId;
    }
}
