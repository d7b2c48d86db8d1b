/*
 * Holds three compile-time constants, and its private constructor blocks instantiation.
 */
package com.shop.fasttranslate;

final class SocialBuild {
    static final boolean FORMAL = true;
    static final String SCHEME = "wanesocial";
    static final String PATH = "/social/";

    private SocialBuild() {
    }
}
