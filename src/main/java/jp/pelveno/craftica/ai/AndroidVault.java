/*
 * Stores small JSON records encrypted with an AES-256-GCM key kept in the Android Keystore, one
 * file per record in a directory excluded from backup. Each file holds a version byte, the 12-byte
 * nonce, and the ciphertext with its tag, and the record name is bound in as associated data.
 * Reads return null for anything missing, malformed or failing authentication, while writes
 * replace files atomically; all three operations are synchronized on the instance.
 */
package jp.pelveno.craftica.ai;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.Key;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

final class AndroidVault {
    private static final String ALIAS = "CrafticaAiProfileVault";
    /**
     * Upper bound on a record file; write rejects plaintext above MAX_BYTES - 64 to leave room for
     * the header and tag.
     */
    private static final int MAX_BYTES = 4_000_000;

    private final File directory;

    AndroidVault(Context context) throws Exception {
        directory = new File(context.getNoBackupFilesDir(), "secure");
        Files.createDirectories(directory.toPath());
    }

    /**
     * Returns the key stored under ALIAS, creating it on first use, when getKey finds no secret
     * key there.
     */
    private SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        Key existing = store.getKey(ALIAS, null);
        if (existing instanceof SecretKey secret) {
            return secret;
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(
                ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
        )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return generator.generateKey();
    }

    private File file(String name) {
        // Only these names are accepted, so caller text never forms a free path; learning records
        // take a 64-character lowercase hex suffix.
        if (!name.matches("(session|team-account|learning-[a-f0-9]{64})")) {
            throw new IllegalArgumentException("Invalid vault record");
        }
        return new File(directory, name + ".gcm");
    }

    synchronized JSONObject read(String name) throws Exception {
        File file = file(name);
        // 29 bytes is the smallest valid file: 1 version byte, 12 nonce bytes and a 16-byte tag
        // for empty plaintext.
        if (!file.isFile() || file.length() < 29 || file.length() > MAX_BYTES) {
            return null;
        }
        try {
            // Layout: version byte, 12-byte nonce, ciphertext with tag
            byte[] value = Files.readAllBytes(file.toPath());
            if (value[0] != 1) {
                return null;
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, value, 1, 12));
            // The name must match the one used at write time, so a file copied under another
            // record name fails authentication and reads as null.
            cipher.updateAAD(name.getBytes(StandardCharsets.UTF_8));
            byte[] plain = cipher.doFinal(value, 13, value.length - 13);
            return new JSONObject(new String(plain, StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            return null;
        }
    }

    synchronized void write(String name, JSONObject payload) throws Exception {
        File target = file(name);
        byte[] plain = payload.toString().getBytes(StandardCharsets.UTF_8);
        if (plain.length > MAX_BYTES - 64) {
            throw new IllegalArgumentException("Vault record is too large");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No nonce is supplied; the cipher generates one, which is read back and must be 12 bytes
        // to fit the fixed layout.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        cipher.updateAAD(name.getBytes(StandardCharsets.UTF_8));
        byte[] encrypted = cipher.doFinal(plain);
        byte[] nonce = cipher.getIV();
        if (nonce.length != 12) {
            throw new IllegalStateException("Unexpected Android secure storage nonce");
        }
        byte[] output = ByteBuffer.allocate(1 + nonce.length + encrypted.length)
                .put((byte) 1)
                .put(nonce)
                .put(encrypted)
                .array();
        // Written to a side file first and then moved into place, so readers see either the old
        // record or the complete new one.
        File temporary = new File(directory, name + ".partial");
        Files.write(temporary.toPath(), output);
        Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    synchronized void remove(String name) throws Exception {
        Files.deleteIfExists(file(name).toPath());
        // Also deletes a side file left behind by an interrupted write.
        Files.deleteIfExists(new File(directory, name + ".partial").toPath());
    }
}
