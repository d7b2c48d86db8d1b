/*
 * Declares an empty final class in this package with no members.
 */
package com.shop.fasttranslate;

public final /* synthetic */ class AccountPortalUi$$ExternalSyntheticBackportWithForwarding0 {
}
