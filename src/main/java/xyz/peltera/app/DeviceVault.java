/*
 * Keeps a device-bound EC P-256 signing key pair and an AES-GCM key in the Android Keystore, and
 * creates each one in the constructor only when its alias is missing. publicKey and sign use the
 * signing key. token() and token(String) decrypt and encrypt one string kept under "sealed" in the
 * private "session" preferences file, and clear wipes that file. The constructor must succeed
 * before any other call, because every method relies on the loaded keystore or the context.
 */
package xyz.peltera.app;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;

final class DeviceVault {
    private final KeyStore store;
    private final Context context;

    DeviceVault(Context context) throws Exception {
        this.context = context;
        store = KeyStore.getInstance("AndroidKeyStore");
        // The AndroidKeyStore provider must be loaded with a null parameter before any alias
        // lookup or key read.
        store.load(null);
        // Keys persist across launches under fixed aliases, so a token sealed in an earlier run
        // stays decryptable.
        if (!store.containsAlias("dw.ec.v18")) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
            generator.initialize(new KeyGenParameterSpec.Builder("dw.ec.v18", KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                    .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .build());
            generator.generateKeyPair();
        }
        if (!store.containsAlias("dw.aes.v18")) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder("dw.aes.v18", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            generator.generateKey();
        }
    }

    String publicKey() throws Exception {
        // getEncoded on the public key yields the X.509 SubjectPublicKeyInfo bytes; NO_WRAP keeps
        // the Base64 on a single line.
        return Base64.encodeToString(store.getCertificate("dw.ec.v18").getPublicKey().getEncoded(), Base64.NO_WRAP);
    }

    String sign(String text) throws Exception {
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign((PrivateKey) store.getKey("dw.ec.v18", null));
        signature.update(text.getBytes(StandardCharsets.UTF_8));
        // SHA256withECDSA produces a DER-encoded signature, so its length varies by a few bytes
        // between calls.
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
    }

    String token() {
        try {
            String sealed = context.getSharedPreferences("session", Context.MODE_PRIVATE).getString("sealed", "");
            if (sealed.isEmpty()) return "";
            byte[] raw = Base64.decode(sealed, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The blob layout written by token(String) is a 12-byte IV followed by ciphertext and
            // a 128-bit tag.
            cipher.init(Cipher.DECRYPT_MODE, store.getKey("dw.aes.v18", null), new GCMParameterSpec(128, Arrays.copyOfRange(raw, 0, 12)));
            return new String(cipher.doFinal(Arrays.copyOfRange(raw, 12, raw.length)), StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            clear();
            return "";
        }
    }

    void token(String value) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, store.getKey("dw.aes.v18", null));
        // The keystore picks the IV itself, so it must be read back and stored alongside the
        // ciphertext.
        byte[] iv = cipher.getIV();
        byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
        // Example: a 5-byte token gives 12 IV bytes plus 5 cipher bytes plus a 16-byte tag, 33
        // bytes before Base64.
        byte[] output = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, output, 0, iv.length);
        System.arraycopy(encrypted, 0, output, iv.length, encrypted.length);
        context.getSharedPreferences("session", Context.MODE_PRIVATE).edit()
                .putString("sealed", Base64.encodeToString(output, Base64.NO_WRAP)).apply();
    }

    void clear() {
        // clear() removes every entry in "session", not only "sealed".
        context.getSharedPreferences("session", Context.MODE_PRIVATE).edit().clear().apply();
    }

    static String hex(byte[] value) {
        StringBuilder output = new StringBuilder();
        // Masking with 0xff avoids sign extension, so byte -1 gives "ff" and byte 10 gives "0a",
        // always two digits.
        for (byte item : value) output.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return output.toString();
    }
}
