/*
 * Encrypts and decrypts short strings kept in preferences with an AES-GCM key held in the Android
 * keystore under a fixed alias. seal and open share that key, which is created on first use, and
 * both are synchronized so two threads cannot generate it at once.
 */
package com.shop.fasttranslate;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class TrialPushVault {
  private static final String ALIAS = "wane_social_push_v1";

  /**
   * Returns the stored key or generates a new one; data sealed under a key that is later lost
   * makes open throw.
   */
  private static SecretKey key() throws Exception {
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
    SecretKey item = (SecretKey) store.getKey(ALIAS, null);
    if (item != null) return item;
    KeyGenerator generator =
        KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    generator.init(new KeyGenParameterSpec.Builder(
            ALIAS,
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .build());
    return generator.generateKey();
  }

  static synchronized String seal(String body) throws Exception {
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, key());
    // The cipher picks a fresh IV each time. A 5-byte body is stored as 12 + 5 + 16 = 33 bytes,
    // then Base64 without line breaks.
    byte[] iv = cipher.getIV();
    byte[] encrypted = cipher.doFinal(body.getBytes(StandardCharsets.UTF_8));
    byte[] stored = Arrays.copyOf(iv, iv.length + encrypted.length);
    System.arraycopy(encrypted, 0, stored, iv.length, encrypted.length);
    return Base64.encodeToString(stored, Base64.NO_WRAP);
  }

  // Stored form: 12-byte IV followed by the ciphertext with its 16-byte tag.
  static synchronized String open(String stored) throws Exception {
    byte[] value = Base64.decode(stored, Base64.NO_WRAP);
    // 28 bytes is the 12-byte IV plus the 16-byte tag, which is what an empty body produces, so
    // anything shorter cannot be valid.
    if (value.length < 28) throw new IOException("Invalid local setting");
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // A 128-bit tag matches the 16-byte tag; a wrong key or altered data makes doFinal throw.
    cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, value, 0, 12));
    return new String(cipher.doFinal(value, 12, value.length - 12), StandardCharsets.UTF_8);
  }

}
