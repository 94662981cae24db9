/*
 * Decrypts AES-GCM text with a secret key looked up by alias in the Android keystore, reversing
 * what Encryptor produces from the ciphertext and IV of its payload. The keystore is opened once
 * in the constructor. Every failure is logged and turned into an empty-string result rather than
 * thrown. A static table maps small integer ids to field names.
 */
package com.huawei.android.airsharing.database;

import android.util.Log;

import java.io.IOException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Optional;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

public class Decryptor {
    private KeyStore keyStore;

    /**
     * If any step here fails, later key lookups find no key, so decrypt returns the empty string.
     */
    Decryptor() {
        try {
            this.keyStore = KeyStore.getInstance("AndroidKeyStore");
            this.keyStore.load(null);
        } catch (KeyStoreException e) {
            Log.e("DeCryptor", "initKeyStore() failed:" + e.getLocalizedMessage());
        } catch (CertificateException e) {
            Log.e("DeCryptor", "initKeyStore() failed:" + e.getLocalizedMessage());
        } catch (NoSuchAlgorithmException e) {
            Log.e("DeCryptor", "initKeyStore() failed:" + e.getLocalizedMessage());
        } catch (IOException e) {
            Log.e("DeCryptor", "initKeyStore() failed:" + e.getLocalizedMessage());
        }
    }

    public final String decrypt(String alias, byte[] cipherText, byte[] iv) {
        String text = "";
        try {
            Optional<Key> sk;
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // Uses a 128-bit tag. iv must be the exact IV recorded at encryption, or the tag check
            // fails in doFinal and the catch returns the empty string.
            GCMParameterSpec gcmSpec = new GCMParameterSpec(128, iv);
            sk = getSecretKey(alias);
            if (sk.isPresent()) {
                c.init(Cipher.DECRYPT_MODE, sk.get(), gcmSpec);
                text = new String(c.doFinal(cipherText), "UTF-8");
            }
        } catch (Exception e) {
            Log.e("DeCryptor", "decryptData() failed:" + e.getLocalizedMessage());
        }
        return text;
    }

    /**
     * Returns an empty Optional when the keystore or alias is null, when the entry is missing or
     * is not a secret key, or when the lookup throws.
     */
    private Optional<Key> getSecretKey(String alias) {
        Optional<Key> secretKey = Optional.empty();
        try {
            if (!(this.keyStore == null || alias == null)) {
                KeyStore.Entry entry = this.keyStore.getEntry(alias, null);
                if (entry instanceof KeyStore.SecretKeyEntry) {
                    return Optional.ofNullable(((KeyStore.SecretKeyEntry) entry).getSecretKey());
                }
            }
        } catch (Exception e) {
            Log.e("DeCryptor", "getSecretKey() failed:" + e.getLocalizedMessage());
        }
        return secretKey;
    }

    /**
     * Maps ids 0 to 7 to fixed names, so 3 gives MEDIATYPE. Any other id gives the empty string.
     */
    public static String name(int nameId) {
        switch (nameId) {
            case 0:
                return "ERRCODE";
            case 1:
                return "ACTION";
            case 2:
                return "PLAYER";
            case 3:
                return "MEDIATYPE";
            case 4:
                return "MIMETYPE";
            case 5:
                return "VERSION";
            case 6:
                return "DEVINFO";
            case 7:
                return "WIFIINFO";
            default:
                return "";
        }
    }
}
