/*
 * Declares an empty public final class with no fields or methods.
 */
package com.shop.fasttranslate;

public final class MarketLookAnimation$$ExternalSyntheticBackport0 {}
