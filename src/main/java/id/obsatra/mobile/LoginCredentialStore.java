/*
 * Keeps one email and password pair encrypted in private SharedPreferences with an AES-GCM key
 * held in the Android keystore. save serializes the pair to JSON and stores the Base64 ciphertext
 * with its IV, read reverses this and returns the JSON text, and clear drops everything. The three
 * entry points are synchronized on the class, so they never interleave.
 */
package id.obsatra.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

final class LoginCredentialStore {
    private static final String STORE = "obsatra_secure_login";
    private static final String PAYLOAD = "payload";
    private static final String IV = "iv";
    private static final String KEY_ALIAS = "obsatra_login_credentials_v1";

    private LoginCredentialStore() {
    }

    /**
     * Null fields become empty strings and the email is trimmed, so " user " is stored as "user";
     * the password is kept exactly as given.
     */
    static synchronized void save(Context context, String email, String password) throws Exception {
        final JSONObject credentials = new JSONObject();
        credentials.put("email", email == null ? "" : email.trim());
        credentials.put("password", password == null ? "" : password);

        final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed; because the key requires randomized encryption, the cipher makes a
        // fresh IV that must be saved next to the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
        final byte[] encrypted = cipher.doFinal(credentials.toString().getBytes(StandardCharsets.UTF_8));
        // Payload and IV go in one edit so both are written together; apply persists them
        // asynchronously.
        preferences(context).edit()
            .putString(PAYLOAD, Base64.encodeToString(encrypted, Base64.NO_WRAP))
            .putString(IV, Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
            .apply();
    }

    static synchronized String read(Context context) {
        final String payload = preferences(context).getString(PAYLOAD, "");
        final String iv = preferences(context).getString(IV, "");
        // Returns an empty string when nothing is saved or only one of the two values is present.
        if (payload.isEmpty() || iv.isEmpty()) {
            return "";
        }
        try {
            final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The 128-bit tag length matches the GCM default used when encrypting; a wrong IV or
            // altered payload makes doFinal throw.
            cipher.init(
                Cipher.DECRYPT_MODE,
                getOrCreateKey(),
                new GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP))
            );
            final byte[] decrypted = cipher.doFinal(Base64.decode(payload, Base64.NO_WRAP));
            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (Exception error) {
            clear(context);
            return "";
        }
    }

    static synchronized void clear(Context context) {
        preferences(context).edit().clear().apply();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }

    private static SecretKey getOrCreateKey() throws Exception {
        final KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // The keystore must be loaded, with a null parameter, before its aliases can be queried.
        keyStore.load(null);
        if (keyStore.containsAlias(KEY_ALIAS)) {
            return (SecretKey) keyStore.getKey(KEY_ALIAS, null);
        }
        // First use creates an AES key limited to GCM without padding; the key material stays
        // inside the keystore.
        final KeyGenerator generator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            "AndroidKeyStore"
        );
        generator.init(new KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .build());
        return generator.generateKey();
    }
}
