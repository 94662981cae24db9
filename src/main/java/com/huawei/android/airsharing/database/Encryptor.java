/*
 * Encrypts text with AES-GCM under a key kept in the Android keystore, creating the key the first
 * time an alias is used. It packs the IV and ciphertext into an EncryptedPayload, which Decryptor
 * can open later with the same alias. Checked failures are logged and reported as an empty
 * Optional. Two static tables map ids to names and levels to limits.
 */
package com.huawei.android.airsharing.database;

import android.security.keystore.KeyGenParameterSpec;
import android.util.Log;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.Optional;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;

public class Encryptor {
    /**
     * Returns an empty Optional when no key is available, when the cipher exposes no IV, or when a
     * caught exception occurs. Unchecked exceptions, such as the one from a null sourceText,
     * propagate to the caller.
     */
    public final Optional<EncryptedPayload> encryptText(String alias, String sourceText) {
        EncryptedPayload encryptedPayload = null;
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            Optional<Key> secretKey = getOrCreateSecretKey(alias);
            if (!secretKey.isPresent()) {
                return Optional.empty();
            }
            // No IV is passed, so the provider picks a fresh one on each call; it must be read
            // back and stored with the ciphertext, or decryption fails.
            c.init(Cipher.ENCRYPT_MODE, secretKey.get());
            if (c.getIV() == null) {
                return Optional.empty();
            }
            EncryptedPayload payload = new EncryptedPayload();
            payload.setIv(c.getIV());
            // The text is encoded as UTF-8, which matches the decoding in Decryptor.
            payload.setCipherText(c.doFinal(sourceText.getBytes("UTF-8")));
            encryptedPayload = payload;
        } catch (NoSuchAlgorithmException e) {
            Log.e("EnCryptor", "encryptText() failed :" + e.getLocalizedMessage());
        } catch (NoSuchPaddingException e) {
            Log.e("EnCryptor", "encryptText() failed :" + e.getLocalizedMessage());
        } catch (IOException e) {
            Log.e("EnCryptor", "encryptText() failed :" + e.getLocalizedMessage());
        } catch (InvalidKeyException e) {
            Log.e("EnCryptor", "encryptText() failed :" + e.getLocalizedMessage());
        } catch (BadPaddingException e) {
            Log.e("EnCryptor", "encryptText() failed :" + e.getLocalizedMessage());
        } catch (IllegalBlockSizeException e) {
            Log.e("EnCryptor", "encryptText() failed :" + e.getLocalizedMessage());
        }
        return Optional.ofNullable(encryptedPayload);
    }

    /**
     * Opens the keystore on every call instead of caching it. An existing alias is reused only if
     * it holds a secret key. Any other entry type yields an empty Optional, and no replacement key
     * is generated.
     */
    private static Optional<Key> getOrCreateSecretKey(String alias) {
        Optional<Key> secretKey = Optional.empty();
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            if (keyStore.containsAlias(alias)) {
                Log.d("EnCryptor", "get old secret key, where alias=\"" + alias + "\"");
                KeyStore.Entry entry = keyStore.getEntry(alias, null);
                if (entry instanceof KeyStore.SecretKeyEntry) {
                    return Optional.ofNullable(((KeyStore.SecretKeyEntry) entry).getSecretKey());
                }
                return secretKey;
            }
            Log.d("EnCryptor", "get new secret key, where alias=\"" + alias + "\"");
            // The generated key is stored in the keystore under alias, so later calls and
            // Decryptor find it there.
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
            // 3 combines the encrypt and decrypt purpose flags. GCM with no padding matches the
            // AES/GCM/NoPadding transformation used by both classes.
            KeyGenParameterSpec.Builder purposes = new KeyGenParameterSpec.Builder(alias, 3).setBlockModes(new String[]{"GCM"});
            purposes.setEncryptionPaddings(new String[]{"NoPadding"});
            keyGenerator.init(purposes.build());
            return Optional.ofNullable(keyGenerator.generateKey());
        } catch (KeyStoreException e) {
            Log.e("EnCryptor", "getSecretKey failed:" + e.getLocalizedMessage());
        } catch (CertificateException e) {
            Log.e("EnCryptor", "getSecretKey failed:" + e.getLocalizedMessage());
        } catch (IOException e) {
            Log.e("EnCryptor", "getSecretKey failed:" + e.getLocalizedMessage());
        } catch (NoSuchAlgorithmException e) {
            Log.e("EnCryptor", "getSecretKey failed:" + e.getLocalizedMessage());
        } catch (UnrecoverableEntryException e) {
            Log.e("EnCryptor", "getSecretKey failed:" + e.getLocalizedMessage());
        } catch (NoSuchProviderException e) {
            Log.e("EnCryptor", "getSecretKey failed:" + e.getLocalizedMessage());
        } catch (InvalidAlgorithmParameterException e) {
            Log.e("EnCryptor", "getSecretKey failed:" + e.getLocalizedMessage());
        }
        return secretKey;
    }

    /**
     * Maps ids 0 to 2 to fixed names. Any other id gives the empty string.
     */
    public static String name(int nameId) {
        switch (nameId) {
            case 0:
                return "CONNPERFCNT";
            case 1:
                return "PLAYCTRLCNT";
            case 2:
                return "MIRRORFRAMECNT";
            default:
                return "";
        }
    }

    /**
     * Levels 0 and 2 give 10, level 1 gives 20, and any other level gives 0.
     */
    public static int getLevelLimit(int level) {
        switch (level) {
            case 0:
                return 10;
            case 1:
                return 20;
            case 2:
                return 10;
            default:
                return 0;
        }
    }
}
