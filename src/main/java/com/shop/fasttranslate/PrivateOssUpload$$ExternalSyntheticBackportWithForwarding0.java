/*
 * Declares an empty final class with no fields or methods.
 */
package com.shop.fasttranslate;

public final class PrivateOssUpload$$ExternalSyntheticBackportWithForwarding0
{
}
