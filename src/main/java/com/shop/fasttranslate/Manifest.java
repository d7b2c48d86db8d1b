/*
 * Holds fully qualified permission name strings under the app's package as constants, nested like
 * Android's Manifest.permission.
 */
package com.shop.fasttranslate;

public final class Manifest {

    public static final class permission {
        public static final String DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION = "com.shop.fasttranslate.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";

        public static final String AGOO = "com.shop.fasttranslate.AGOO";
        public static final String ACCS = "com.shop.fasttranslate.ACCS";
    }
}
