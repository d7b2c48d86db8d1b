/*
 * Each instance ties one credential to three names built from the app's package name: a private
 * SharedPreferences file, a Keystore alias and associated-data bytes. The constructor and factory
 * methods pass distinct suffixes, so each credential has its own storage and key. setKey trims and
 * checks the value, encrypts it with AES-GCM under a key created on first use, and commits the
 * base64 ciphertext and IV. getKey reads both back and decrypts them, and clear removes the stored
 * pair and deletes the key. All three public operations are synchronized on the instance.
 */
package com.shop.fasttranslate;

import android.content.Context;
import android.content.SharedPreferences;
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

/**
 * Keeps a credential encrypted with a non-exportable Android Keystore key.
 */
public final class SecretStore {
    private static final String PROVIDER = "AndroidKeyStore";
    /**
     * Keystore alias made of package name plus suffix; there is one AES key per store.
     */
    private final String alias;
    private final SharedPreferences preferences;
    /**
     * Fed to GCM as associated data on both encrypt and decrypt, so stored ciphertext only
     * decrypts with the same package name and suffix.
     */
    private final byte[] associatedData;

    public SecretStore(Context context) {
        this(
            context,
            "deepseek_credentials_v1",
            ".deepseek.aes.v1",
            ":deepseek-key:v1");
    }

    public static SecretStore forRelayToken(Context context) {
        return new SecretStore(
            context,
            "relay_credentials_v1",
            ".relay-token.aes.v1",
            ":relay-token:v1");
    }

    public static SecretStore forRoomOwnerIdentity(Context context) {
        return new SecretStore(
            context,
            "room_owner_identity_v1",
            ".room-owner.aes.v1",
            ":room-owner:v1");
    }

    /** Keystore-encrypted social session. */
    static SecretStore forSocialSession(Context context) {
        return new SecretStore(
            context,
            "social_session_v1",
            ".social-session.aes.v1",
            ":social-session:v1");
    }

    /** Pending Yandex authorization flow. */
    static SecretStore forYandexPendingFlow(Context context) {
        return new SecretStore(
            context,
            "yandex_pending_v1",
            ".yandex-pending.aes.v1",
            ":yandex-pending:v1");
    }

    private SecretStore(
        Context context,
        String prefsName,
        String aliasSuffix,
        String aadSuffix) {
        Context applicationContext = context.getApplicationContext();
        preferences = applicationContext.getSharedPreferences(
            prefsName,
            Context.MODE_PRIVATE);
        String packageName = applicationContext.getPackageName();
        alias = packageName + aliasSuffix;
        associatedData = (packageName + aadSuffix)
            .getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Returns an empty string when neither entry exists; if exactly one entry is present, it
     * throws.
     */
    public synchronized String getKey() throws Exception {
        String ciphertext = preferences.getString("ciphertext", null);
        String iv = preferences.getString("iv", null);
        if (ciphertext == null && iv == null) return "";
        if (ciphertext == null || iv == null) {
            throw new IOException("Incomplete encrypted credential");
        }

        // A stored ciphertext whose alias key is gone cannot be decrypted, so this throws instead
        // of creating a new key.
        SecretKey key = (SecretKey) openStore().getKey(alias, null);
        if (key == null) throw new IOException("Credential encryption key is unavailable");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The IV saved by setKey is used with a 128-bit tag; doFinal throws if the ciphertext, IV,
        // tag or associated data fail verification.
        cipher.init(
            Cipher.DECRYPT_MODE,
            key,
            new GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP)));
        cipher.updateAAD(associatedData);
        byte[] plain = cipher.doFinal(Base64.decode(ciphertext, Base64.NO_WRAP));
        try {
            return new String(plain, StandardCharsets.UTF_8);
        } finally {
            // Zeroes the decrypted bytes once they have been copied into the String.
            Arrays.fill(plain, (byte) 0);
        }
    }

    public synchronized void setKey(String key) throws Exception {
        // Null or blank input deletes the credential rather than storing an empty value.
        if (key == null || key.trim().isEmpty()) {
            clear();
            return;
        }
        String normalizedKey = key.trim();
        // Length is counted in UTF-16 chars after trimming; line breaks are rejected, so the
        // stored value is a single line.
        if (normalizedKey.length() > 1024
            || normalizedKey.indexOf('\r') >= 0
            || normalizedKey.indexOf('\n') >= 0) {
            throw new IllegalArgumentException("Invalid API key format");
        }

        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed: the key requires randomized encryption, so the provider generates a
        // fresh IV, which is read back below with getIV.
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
        cipher.updateAAD(associatedData);
        byte[] plain = normalizedKey.getBytes(StandardCharsets.UTF_8);
        byte[] encrypted;
        try {
            encrypted = cipher.doFinal(plain);
        } finally {
            Arrays.fill(plain, (byte) 0);
        }
        // commit writes synchronously and reports failure, which becomes an IOException;
        // ciphertext and IV are saved together in one edit.
        boolean saved = preferences.edit()
            .putString("ciphertext", Base64.encodeToString(encrypted, Base64.NO_WRAP))
            .putString("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
            .commit();
        if (!saved) throw new IOException("Unable to save encrypted credential");
    }

    public synchronized void clear() {
        preferences.edit().remove("ciphertext").remove("iv").apply();
        try {
            openStore().deleteEntry(alias);
        } catch (Exception ignored) {
            // Best-effort key removal.
        }
    }

    private KeyStore openStore() throws Exception {
        KeyStore store = KeyStore.getInstance(PROVIDER);
        // The Android Keystore must be loaded with a null parameter before use.
        store.load(null);
        return store;
    }

    /**
     * Reuses the alias key if present; otherwise generates a Keystore AES key limited to GCM
     * without padding.
     */
    private SecretKey getOrCreateKey() throws Exception {
        SecretKey existing = (SecretKey) openStore().getKey(alias, null);
        if (existing != null) return existing;

        KeyGenerator generator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            PROVIDER);
        generator.init(new KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .build());
        return generator.generateKey();
    }
}
