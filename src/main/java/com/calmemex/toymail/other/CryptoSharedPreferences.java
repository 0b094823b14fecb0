/*
 * Wraps a SharedPreferences with a similar get and edit shape. Every key goes through hashKey
 * (HMAC-SHA256, then Base64), every value goes through encrypt, and reads reverse this with
 * decrypt. One AES key, derived once in the constructor, serves both the HMAC and the cipher. The
 * same key material therefore finds and reads back what it wrote. Editor batches writes on the
 * delegate's editor until commit.
 */
package com.calmemex.toymail.other;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stores values in the given preferences encrypted (AES, a fresh IV per value) under keys hashed
 * with HMAC, so the file shows neither. The key material comes from the device's ANDROID_ID and the
 * package name, so the file is readable only by this app on this device.
 */
public class CryptoSharedPreferences {

    private static final String CIPHER = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    private final SharedPreferences mDelegate;
    /**
     * The first 16 bytes of SHA-256 over the ANDROID_ID and the package name, giving a 128-bit key
     * used for both HMAC and AES.
     */
    private final SecretKeySpec mKey;
    /**
     * Source of the random IV drawn on each encrypt.
     */
    private final SecureRandom mRandom = new SecureRandom();

    public CryptoSharedPreferences(Context context, SharedPreferences delegate) {
        mDelegate = delegate;
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String secret = androidId + "/" + context.getPackageName();
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
            mKey = new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean contains(String key) {
        // Keys are stored hashed, so the lookup hashes first; HMAC is deterministic, so a given
        // key always maps to the same stored name.
        return mDelegate.contains(hashKey(key));
    }

    /**
     * defValue when the key is absent or its value can't be decrypted.
     */
    public String getString(String key, String defValue) {
        String stored = mDelegate.getString(hashKey(key), null);
        if (stored == null) {
            return defValue;
        }
        String value = decrypt(stored);
        // decrypt returns null when the text is not valid Base64 or the cipher rejects it, for
        // instance on bad padding; the caller then gets defValue.
        return value == null ? defValue : value;
    }

    public boolean getBoolean(String key, boolean defValue) {
        String value = getString(key, null);
        // Booleans are stored as the strings "true" and "false"; parseBoolean gives true only for
        // "true" in any letter case, so any other stored text reads as false.
        return value == null ? defValue : Boolean.parseBoolean(value);
    }

    public Editor edit() {
        return new Editor(mDelegate.edit());
    }

    /**
     * An inner class, so it can reuse the outer hashKey and encrypt; nothing reaches storage until
     * commit.
     */
    public class Editor {
        private final SharedPreferences.Editor mEditor;

        Editor(SharedPreferences.Editor editor) {
            mEditor = editor;
        }

        public Editor putString(String key, String value) {
            mEditor.putString(hashKey(key), encrypt(value));
            return this;
        }

        public Editor putBoolean(String key, boolean value) {
            return putString(key, String.valueOf(value));
        }

        public Editor remove(String key) {
            mEditor.remove(hashKey(key));
            return this;
        }

        /**
         * SharedPreferences.commit writes synchronously and returns whether the write succeeded.
         */
        public boolean commit() {
            return mEditor.commit();
        }
    }

    private String hashKey(String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(mKey);
            return Base64.encodeToString(mac.doFinal(key.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private String encrypt(String value) {
        try {
            // A fresh random IV on each call means the same value encrypts to a different text
            // every time.
            byte[] iv = new byte[IV_LENGTH];
            mRandom.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, mKey, new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            // The layout is the IV followed by the ciphertext. For example, "true" pads to one
            // 16-byte block, giving 32 bytes in all and 44 Base64 characters.
            byte[] out = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
            System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private String decrypt(String stored) {
        try {
            byte[] in = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(CIPHER);
            // The first 16 bytes are the IV and the rest is ciphertext; input shorter than 16
            // bytes makes IvParameterSpec throw IllegalArgumentException, which ends in the null
            // return.
            cipher.init(Cipher.DECRYPT_MODE, mKey, new IvParameterSpec(in, 0, IV_LENGTH));
            return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            return null;
        }
    }
}
