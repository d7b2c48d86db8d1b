/*
 * Checks that AccountLocalScope gives the legacy, signed-out and signed-in scopes separate storage
 * names and keeps the bare names for legacy data. It also checks that a signed-in scope owns
 * legacy data only when its second argument equals its account id.
 */
package com.shop.fasttranslate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import org.junit.Test;

public class AccountLocalScopeTest {
    private static final String ID = "6f1c2a0e-4b7d-4c1e-9a55-0d3f1e2b7c90";

    @Test
    public void eachScopeOpensOnlyItsOwnDataAndOwnsLegacyDataOnlyWhenVerified() {
        AccountLocalScope legacy = AccountLocalScope.legacy();
        AccountLocalScope signedOut = AccountLocalScope.signedOut();
        AccountLocalScope account = AccountLocalScope.signedIn(ID, "");
        // Pre-scope data lives under the bare names.
        assertEquals("conversation-history", legacy.namespace("conversation-history"));
        // Each of the four scopes maps "account" to a different name, including a second account
        // id, so no scope opens another's data.
        assertEquals(4, new HashSet<>(Arrays.asList(legacy.namespace("account"),
                signedOut.namespace("account"), account.namespace("account"),
                AccountLocalScope.signedIn("other", "").namespace("account"))).size());
        // The purge after deletion recomputes the names, so they must not change between runs.
        assertEquals(account.namespace("assistant-local-v1"),
                AccountLocalScope.signedIn(ID, "").namespace("assistant-local-v1"));
        // An account's names are the base name, then "-a", then 32 lowercase hex digits, and the
        // same id always gives the same digits.
        assertTrue(account.namespace("x").matches("x-a[0-9a-f]{32}"));

        assertTrue(legacy.isLegacy());
        assertFalse(signedOut.isLegacy());
        assertFalse(account.isLegacy());
        assertFalse(AccountLocalScope.signedIn(ID, "someone-else").isLegacy());
        // An empty or different second argument leaves isLegacy false, as above; only a match with
        // the id itself makes it true.
        AccountLocalScope owner = AccountLocalScope.signedIn(ID, ID);
        assertTrue(owner.isLegacy());
        // Taking over legacy data does not move the account's own data onto the bare names.
        assertNotEquals(legacy.namespace("account"), owner.namespace("account"));

        assertEquals(ID, account.accountId());
        // Only signed-in scopes carry an id, so callers must know the scope is signed in before
        // asking for it.
        assertThrows(IllegalStateException.class, legacy::accountId);
        assertThrows(IllegalStateException.class, signedOut::accountId);
    }
}
