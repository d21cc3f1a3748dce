package com.norrizo.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * SharedPreferences store whose values are AES encrypted. The AES key is the SHA-256 of the
 * secure key, so the same secure key reads back what it wrote. With encryptKeys, key names are
 * stored as an HMAC of the name instead of in plain text. Every failure is thrown as
 * SecurePreferencesException.
 */
public class SecurePreferences {

    public static class SecurePreferencesException extends RuntimeException {
        public SecurePreferencesException(Throwable cause) {
            super(cause);
        }
    }

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String KEY_HASH = "HmacSHA256";
    private static final int IV_LENGTH = 16;

    private final SharedPreferences preferences;
    private final SecretKeySpec secretKey;
    private final boolean encryptKeys;
    private final SecureRandom random = new SecureRandom();

    public SecurePreferences(Context context, String preferenceName, String secureKey, boolean encryptKeys) {
        this.preferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        this.encryptKeys = encryptKeys;
        try {
            byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(secureKey.getBytes(StandardCharsets.UTF_8));
            this.secretKey = new SecretKeySpec(keyBytes, "AES");
        } catch (Exception e) {
            throw new SecurePreferencesException(e);
        }
    }

    /**
     * Written with commit, so the value is stored when this returns. A null value removes the key.
     */
    public void put(String key, String value) {
        if (value == null) {
            removeValue(key);
            return;
        }
        preferences.edit().putString(toKey(key), encrypt(value)).commit();
    }

    /**
     * Returns null when the key is absent.
     */
    public String getString(String key) {
        String stored = preferences.getString(toKey(key), null);
        if (stored == null) {
            return null;
        }
        return decrypt(stored);
    }

    public void removeValue(String key) {
        preferences.edit().remove(toKey(key)).commit();
    }

    private String toKey(String key) {
        if (!encryptKeys) {
            return key;
        }
        try {
            Mac mac = Mac.getInstance(KEY_HASH);
            mac.init(secretKey);
            return Base64.encodeToString(mac.doFinal(key.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new SecurePreferencesException(e);
        }
    }

    /**
     * A fresh IV per value; the stored text is Base64 of the IV followed by the cipher text.
     */
    private String encrypt(String value) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));

            byte[] stored = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, stored, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, stored, IV_LENGTH, encrypted.length);
            return Base64.encodeToString(stored, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new SecurePreferencesException(e);
        }
    }

    private String decrypt(String stored) {
        try {
            byte[] bytes = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(bytes, 0, IV_LENGTH));
            byte[] decrypted = cipher.doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH);
            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new SecurePreferencesException(e);
        }
    }
}
