/*
 * Holds a compile-time feature switch; conversation rooms stay off.
 */
package com.shop.fasttranslate;

final class AppFeatures {
    static final boolean CONVERSATION_ROOMS = false;

    private AppFeatures() {}
}
