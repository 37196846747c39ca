/*
 * Stores and uses one Ed25519 signing seed per request scope. read() looks up or creates the
 * scope's record and returns its handle and public key, while sign() checks a caller's handle and
 * key against the stored record and signs a payload that SigningProtocol has validated. Each
 * record is sealed with AES-GCM under a per-scope Android Keystore key, and the alias and file
 * name both come from the scope digest, so a record counts as present only when the file and the
 * alias exist together. Both public methods are synchronized on the instance and refuse to run
 * while the device is locked.
 */
package net.ixvatra.yike.h5;

import android.app.KeyguardManager;
import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.system.Os;
import android.util.AtomicFile;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Enumeration;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;

import org.bouncycastle.math.ec.rfc8032.Ed25519;
import org.json.JSONObject;

/** Keeps one Ed25519 signing key per scope, sealed in a file under an Android Keystore AES key. */
final class SigningCustody {
    /**
     * Shared prefix of Keystore aliases and of the GCM additional data; create() counts the
     * aliases that carry it to enforce MAX_KEYS.
     */
    private static final String PREFIX = "yike.h5.signing.v1.";
    private static final int MAX_KEYS = 128;
    /**
     * Upper bound in bytes of a sealed file, checked on the file length and again on the bytes
     * actually read.
     */
    private static final int MAX_RECORD = 8_192;
    /**
     * MAGIC opens every plaintext record, VERSION is the first byte of every sealed file, and
     * TAG_BITS sets the GCM tag to 16 bytes at the end of each ciphertext.
     */
    private static final int MAGIC = 0x594B4831, VERSION = 1, TAG_BITS = 128;
    private final Context context;
    private final File directory;
    private final SecureRandom random = new SecureRandom();

    SigningCustody(Context context) throws Exception {
        this.context = context.getApplicationContext();
        // Records live in the no-backup area, so Android backup leaves them out while the Keystore
        // keys that decrypt them stay on the device.
        directory = new File(context.getNoBackupFilesDir().getCanonicalFile(), "h5-signing-v1");
        if (!directory.exists() && !directory.mkdir()) throw failure("SIGNING_STORAGE_UNAVAILABLE");
        // Comparing the canonical and absolute paths rejects a directory reached through a
        // symbolic link.
        if (!directory.isDirectory() || !directory.getCanonicalFile().equals(directory.getAbsoluteFile()))
            throw failure("SIGNING_STORAGE_INVALID");
        // Owner-only permissions are applied on every construction, including when the directory
        // already existed.
        Os.chmod(directory.getPath(), 0700);
    }

    /**
     * Returns the handle and public key for the scope, or null when neither record nor key exists
     * and create is false. A file without an alias, or an alias without a file, throws
     * SIGNING_KEY_MISSING and is not repaired. When both are absent and create is true, a fresh
     * record is made first. The seed is decrypted only to rebuild the reference and is zeroed in
     * the finally block.
     */
    synchronized JSONObject read(SigningProtocol.Scope scope,
            boolean create) throws Exception {
        unlocked();
        KeyStore store = store();
        File file = file(scope);
        String alias = PREFIX + scope.digest;
        boolean saved = exists(file);
        boolean keyed = store.containsAlias(alias);
        if (!saved && !keyed && !create) return null;
        if (saved != keyed) throw failure("SIGNING_KEY_MISSING");
        if (!saved) create(scope, file, alias, store);
        Material key = load(scope, file, store().getKey(alias, null));
        try {
            return key.reference();
        } finally {
            key.erase();
        }
    }

    /**
     * Validates the payload text against the scope before touching storage, so a malformed request
     * fails with SIGNING_REQUEST_INVALID before anything is decrypted. The handle must be 64
     * lowercase hex digits and the public key 32 bytes in unpadded base64url, and both must equal
     * the stored record. The result is a JSON object holding the 64-byte signature in the same
     * base64url form.
     */
    synchronized JSONObject sign(SigningProtocol.Scope scope, String handle,
            String publicKey, String payloadText) throws Exception {
        unlocked();
        SigningProtocol.match(handle, SigningProtocol.HEX);
        SigningProtocol.decode(publicKey, Ed25519.PUBLIC_KEY_SIZE);
        // Seconds since the epoch, the unit SigningProtocol compares against expires_at.
        long now = System.currentTimeMillis() / 1000L;
        byte[] payload = SigningProtocol.payload(payloadText, scope, publicKey, now);
        KeyStore store = store();
        String alias = PREFIX + scope.digest;
        File file = file(scope);
        if (!exists(file) || !store.containsAlias(alias)) throw failure("SIGNING_KEY_MISSING");
        Material key = load(scope, file, store.getKey(alias, null));
        try {
            if (!handle.equals(key.handle) || !publicKey.equals(SigningProtocol.encode(key.publicKey)))
                throw failure("SIGNING_KEY_MISMATCH");
            // Checked again after decryption, so a lock that happens while the record is loading
            // still stops the signature.
            unlocked();
            byte[] signature = new byte[Ed25519.SIGNATURE_SIZE];
            Ed25519.sign(key.seed, 0, key.publicKey, 0, payload, 0, payload.length, signature, 0);
            // The new signature is verified with the stored public key before it is returned.
            if (!Ed25519.verify(signature, 0, key.publicKey, 0, payload, 0, payload.length))
                throw failure("SIGNING_FAILED");
            return new JSONObject().put("signature", SigningProtocol.encode(signature));
        } finally {
            key.erase();
        }
    }

    /**
     * Builds and seals a record for a scope that has neither file nor alias. Sealed layout: the
     * VERSION byte, a 12-byte IV, then the GCM output of MAGIC, the canonical length, the
     * canonical scope bytes, the 32-byte seed, the 32-byte public key and the 32-byte handle,
     * followed by the 16-byte tag. For a 150-byte canonical scope the plaintext is 8+150+96 = 254
     * bytes and the file is 1+12+254+16 = 283 bytes.
     */
    private void create(SigningProtocol.Scope scope, File file,
            String alias, KeyStore store) throws Exception {
        Enumeration<String> aliases = store.aliases();
        int count = 0;
        while (aliases.hasMoreElements()) if (aliases.nextElement().startsWith(PREFIX)) count++;
        String[] files = directory.list();
        // Keystore aliases and directory entries both count toward the limit of 128, so stray
        // files or orphaned aliases also use up slots.
        if (count >= MAX_KEYS || files == null || files.length >= MAX_KEYS)
            throw failure("SIGNING_STORAGE_LIMIT");
        // A one-byte placeholder claims the file before the alias exists. If a later step fails,
        // the next read either reports SIGNING_KEY_MISSING when there is no alias, or load()
        // rejects the file for being shorter than 30 bytes.
        write(file, new byte[] {0});
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(alias,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setKeySize(256).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true).build());
        SecretKey secret = generator.generateKey();
        // The new key goes through the same checks as a loaded key, so a key the Keystore built
        // differently is refused at once.
        validateKey(secret);
        byte[] seed = new byte[Ed25519.SECRET_KEY_SIZE], publicKey = new byte[Ed25519.PUBLIC_KEY_SIZE],
            handle = new byte[32], plain = null;
        try {
            Ed25519.generatePrivateKey(random, seed);
            Ed25519.generatePublicKey(seed, 0, publicKey, 0);
            random.nextBytes(handle);
            byte[] canonical = scope.canonical.getBytes(StandardCharsets.UTF_8);
            plain = ByteBuffer.allocate(8 + canonical.length + 96).putInt(MAGIC)
                    .putInt(canonical.length).put(canonical).put(seed).put(publicKey).put(handle).array();
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, secret);
            // The scope's canonical text is bound as additional data, so a record decrypts only
            // for the same scope, even if the file is copied under another scope's name.
            cipher.updateAAD(aad(scope));
            byte[] encrypted = cipher.doFinal(plain), iv = cipher.getIV();
            // load() reads the IV as exactly bytes 1 to 12, so an IV of any other length would
            // make the record unreadable.
            if (iv.length != 12) throw failure("SIGNING_STORAGE_INVALID");
            byte[] sealed = new byte[1 + iv.length + encrypted.length];
            sealed[0] = VERSION;
            System.arraycopy(iv, 0, sealed, 1, iv.length);
            System.arraycopy(encrypted, 0, sealed, 1 + iv.length, encrypted.length);
            write(file, sealed);
        } finally {
            // The seed, handle and plaintext are zeroed whether or not sealing succeeded; the
            // public key is left as is.
            Arrays.fill(seed, (byte)0); Arrays.fill(handle, (byte)0);
            if (plain != null) Arrays.fill(plain, (byte)0);
        }
    }

    /**
     * Decrypts a record and checks it against the scope: the magic, the length field, the total
     * size and the canonical bytes must all agree, and the stored public key must equal one
     * recomputed from the seed. A mismatch or a GCM tag failure throws, so partial material is
     * never returned. The returned Material owns a copy of the seed, and the caller must erase it.
     */
    private Material load(SigningProtocol.Scope scope, File file,
            Key key) throws Exception {
        if (!(key instanceof SecretKey)) throw failure("SIGNING_KEY_MISSING");
        validateKey((SecretKey)key);
        AtomicFile stored = new AtomicFile(file);
        if (file.length() < 30 || file.length() > MAX_RECORD)
            throw failure("SIGNING_STORAGE_INVALID");
        // AtomicFile reads the backup copy instead when one is present, which matches the .bak
        // check in exists().
        byte[] encrypted = stored.readFully();
        if (encrypted.length < 30 || encrypted.length > MAX_RECORD || encrypted[0] != VERSION)
            throw failure("SIGNING_STORAGE_INVALID");
        byte[] seed = new byte[Ed25519.SECRET_KEY_SIZE], publicKey = new byte[Ed25519.PUBLIC_KEY_SIZE],
            handle = new byte[32], plain = null;
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key,
                    new GCMParameterSpec(TAG_BITS, encrypted, 1, 12));
            cipher.updateAAD(aad(scope));
            // Bytes 13 onward hold ciphertext and tag; the tag is checked before any plaintext is
            // returned.
            plain = cipher.doFinal(encrypted, 13, encrypted.length - 13);
            try (DataInputStream data = new DataInputStream(new ByteArrayInputStream(plain))) {
                int magic = data.readInt(), length = data.readInt();
                byte[] canonical = scope.canonical.getBytes(StandardCharsets.UTF_8);
                // 104 is the 8 header bytes plus the three 32-byte fields, so no trailing bytes
                // are allowed.
                if (magic != MAGIC || length != canonical.length || plain.length != length + 104)
                    throw failure("SIGNING_STORAGE_INVALID");
                byte[] storedCanonical = new byte[length];
                data.readFully(storedCanonical);
                if (!Arrays.equals(storedCanonical, canonical)) throw failure("SIGNING_STORAGE_INVALID");
                data.readFully(seed); data.readFully(publicKey); data.readFully(handle);
            }
            byte[] expected = new byte[Ed25519.PUBLIC_KEY_SIZE];
            Ed25519.generatePublicKey(seed, 0, expected, 0);
            if (!Arrays.equals(expected, publicKey)) throw failure("SIGNING_STORAGE_INVALID");
            // The seed is cloned because the local array is zeroed in the finally block.
            return new Material(seed.clone(), publicKey, SigningProtocol.hex(handle));
        } finally {
            Arrays.fill(seed, (byte)0); Arrays.fill(handle, (byte)0);
            if (plain != null) Arrays.fill(plain, (byte)0);
        }
    }

    /**
     * Accepts only a Keystore-held key. A null encoding means the raw key bytes cannot be read
     * out, and KeyInfo must show 256-bit AES with both encrypt and decrypt purposes, GCM as the
     * only block mode and no padding.
     */
    private static void validateKey(SecretKey key) throws Exception {
        if (key.getEncoded() != null || !KeyProperties.KEY_ALGORITHM_AES.equals(key.getAlgorithm()))
            throw failure("SIGNING_STORAGE_INVALID");
        KeyInfo info = (KeyInfo)SecretKeyFactory.getInstance(key.getAlgorithm(), "AndroidKeyStore")
                .getKeySpec(key, KeyInfo.class);
        if (info.getKeySize() != 256
                || info.getPurposes() != (KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                || !Arrays.equals(info.getBlockModes(), new String[] {KeyProperties.BLOCK_MODE_GCM})
                || !Arrays.equals(info.getEncryptionPaddings(),
                new String[] {KeyProperties.ENCRYPTION_PADDING_NONE}))
            throw failure("SIGNING_STORAGE_INVALID");
    }

    private File file(SigningProtocol.Scope scope) throws Exception {
        // The digest is 64 hex characters, so names take the form digest plus .sealed; the
        // canonical-path check refuses a file that is a symbolic link.
        File file = new File(directory, scope.digest + ".sealed");
        if (!file.getCanonicalFile().equals(file.getAbsoluteFile())) throw failure("SIGNING_STORAGE_INVALID");
        return file;
    }

    /**
     * A record also counts as present when an AtomicFile .bak or .new sibling exists, so a write
     * cut off midway still blocks creating a second key for the scope.
     */
    private static boolean exists(File file) {
        return file.exists() || new File(file.getPath() + ".bak").exists()
                || new File(file.getPath() + ".new").exists();
    }

    private static byte[] aad(SigningProtocol.Scope scope) {
        return (PREFIX + scope.canonical).getBytes(StandardCharsets.UTF_8);
    }

    private static KeyStore store() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        return store;
    }

    private static void write(File file, byte[] value) throws Exception {
        AtomicFile store = new AtomicFile(file);
        FileOutputStream out = null;
        // Permissions are narrowed on the temporary stream before any secret byte is written, then
        // set again on the final name after finishWrite renames it.
        try { out = store.startWrite(); Os.fchmod(out.getFD(), 0600); out.write(value); store.finishWrite(out); }
        catch (Exception e) { if (out != null) store.failWrite(out); throw e; }
        Os.chmod(file.getPath(), 0600);
    }

    /**
     * Throws SIGNING_DEVICE_LOCKED also when the keyguard service is unavailable.
     */
    private void unlocked() {
        KeyguardManager manager = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
        if (manager == null || manager.isDeviceLocked()) throw failure("SIGNING_DEVICE_LOCKED");
    }

    static IllegalStateException failure(String message) { return new IllegalStateException(message); }

    /**
     * Decrypted record kept only for the length of one call; erase() zeroes the seed and leaves
     * the public key intact.
     */
    private static final class Material {
        final byte[] seed, publicKey; final String handle;
        Material(byte[] seed, byte[] publicKey, String handle)
        { this.seed = seed; this.publicKey = publicKey; this.handle = handle; }
        JSONObject reference() throws Exception {
            return new JSONObject().put("handle", handle)
                    .put("publicKey", SigningProtocol.encode(publicKey));
        }
        void erase() { Arrays.fill(seed, (byte)0); }
    }
}
