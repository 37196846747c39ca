/*
 * Stand-in for the device's Android Keystore, which Robolectric lacks: a JCA provider named
 * "AndroidKeyStore" with only what SigningCustody calls (KeyStore, KeyGenerator AES,
 * SecretKeyFactory AES answering KeyInfo, Cipher AES/GCM/NoPadding). Its AES keys never leave it
 * (getEncoded() is null) and really encrypt, through the JDK's AES/GCM. Install puts a fresh,
 * empty one in place for every Robolectric run.
 */
package net.ixvatra.yike.h5.stubs;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Routes JCA lookups for the "AndroidKeyStore" provider to inner engines that share one
 * alias-to-key map: Generator fills it, Store reads and deletes from it, Factory describes its
 * keys, and Gcm encrypts with them through SunJCE.
 */
public final class AndroidKeyStoreStandIn extends Provider {
  private final Map<String, Sealed> keys = new ConcurrentHashMap<>();

  public AndroidKeyStoreStandIn() {
    super("AndroidKeyStore", "1.0", "Robolectric stand-in for the Android Keystore");
    putService(new Entry("KeyStore", "AndroidKeyStore", Store::new));
    putService(new Entry("KeyGenerator", "AES", Generator::new));
    putService(new Entry("SecretKeyFactory", "AES", Factory::new));
    putService(new Entry("Cipher", "AES/GCM/NoPadding", Gcm::new));
  }

  /** Loaded by Robolectric inside its sandbox, where KeyInfo is the app's own class. */
  public static final class Install implements TestEnvironmentLifecyclePlugin {
    @Override public void onSetupApplicationState() {
      Security.removeProvider("AndroidKeyStore");
      Security.addProvider(new AndroidKeyStoreStandIn());
    }
  }

  private final class Entry extends Service {
    private final Supplier<Object> make;

    Entry(String type, String algorithm, Supplier<Object> make) {
      // The Cipher takes only this store's keys; any other key goes to the other providers.
      super(AndroidKeyStoreStandIn.this, type, algorithm, make.getClass().getName(), null,
          Collections.singletonMap("SupportedKeyClasses", Sealed.class.getName()));
      this.make = make;
    }

    @Override public Object newInstance(Object parameter) { return make.get(); }
  }

  /** A key kept in the store: its material stays here, its spec says what it may do. */
  static final class Sealed implements SecretKey {
    final KeyGenParameterSpec spec;
    final transient SecretKeySpec material;

    Sealed(KeyGenParameterSpec spec, SecretKeySpec material) { this.spec = spec; this.material = material; }

    @Override public String getAlgorithm() { return KeyProperties.KEY_ALGORITHM_AES; }
    @Override public String getFormat() { return null; }
    @Override public byte[] getEncoded() { return null; }
  }

  private final class Store extends KeyStoreSpi {
    @Override public void engineLoad(InputStream stream, char[] password) {}
    @Override public Key engineGetKey(String alias, char[] password) { return keys.get(alias); }
    @Override public boolean engineContainsAlias(String alias) { return keys.containsKey(alias); }
    @Override public Enumeration<String> engineAliases() { return Collections.enumeration(keys.keySet()); }
    @Override public int engineSize() { return keys.size(); }
    @Override public boolean engineIsKeyEntry(String alias) { return keys.containsKey(alias); }
    @Override public void engineDeleteEntry(String alias) { keys.remove(alias); }
    @Override public boolean engineIsCertificateEntry(String alias) { return false; }
    @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
    @Override public Certificate engineGetCertificate(String alias) { return null; }
    @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
    @Override public Date engineGetCreationDate(String alias) { return null; }
    /**
     * Rejects every import, unlike the Android Keystore, which accepts secret keys through
     * setEntry with a KeyProtection.
     */
    @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException { throw new KeyStoreException("keys are only generated here"); }
    @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException { throw new KeyStoreException("keys are only generated here"); }
    @Override public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException { throw new KeyStoreException("no certificates"); }
    @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
  }

  private final class Generator extends KeyGeneratorSpi {
    private KeyGenParameterSpec spec;
    private SecureRandom random = new SecureRandom();

    @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
      if (!(params instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException("a KeyGenParameterSpec is required");
      spec = (KeyGenParameterSpec) params;
      if (random != null) this.random = random;
    }

    @Override protected void engineInit(SecureRandom random) { throw new UnsupportedOperationException("a KeyGenParameterSpec is required"); }
    @Override protected void engineInit(int size, SecureRandom random) { throw new UnsupportedOperationException("a KeyGenParameterSpec is required"); }

    @Override protected SecretKey engineGenerateKey() {
      // Takes the bit size straight from the spec; a spec built without setKeySize reports -1,
      // which gives an empty array here and a failing SecretKeySpec, where the Android Keystore
      // would choose its default AES size.
      byte[] material = new byte[spec.getKeySize() / 8];
      random.nextBytes(material);
      Sealed key = new Sealed(spec, new SecretKeySpec(material, KeyProperties.KEY_ALGORITHM_AES));
      keys.put(spec.getKeystoreAlias(), key);
      return key;
    }
  }

  private static final class Factory extends SecretKeyFactorySpi {
    @Override protected KeySpec engineGetKeySpec(SecretKey key, Class<?> type) throws InvalidKeySpecException {
      if (!(key instanceof Sealed) || type != KeyInfo.class) throw new InvalidKeySpecException("only KeyInfo of this store's keys");
      KeyGenParameterSpec spec = ((Sealed) key).spec;
      // Reports fixed values whatever the spec asked for (software security level, not inside
      // secure hardware, no user authentication), whereas on a device these follow the hardware
      // and the spec.
      return new KeyInfo(spec.getKeystoreAlias(), false, KeyProperties.ORIGIN_GENERATED, spec.getKeySize(), null, null, null,
          spec.getPurposes(), spec.getEncryptionPaddings(), spec.getSignaturePaddings(), new String[0], spec.getBlockModes(),
          false, 0, 0, false, false, false, false, false, false, KeyProperties.SECURITY_LEVEL_SOFTWARE,
          KeyProperties.UNRESTRICTED_USAGE_COUNT);
    }

    @Override protected SecretKey engineGenerateSecret(KeySpec spec) throws InvalidKeySpecException { throw new InvalidKeySpecException("keys are only generated here"); }
    @Override protected SecretKey engineTranslateKey(SecretKey key) throws InvalidKeyException { throw new InvalidKeyException("keys are only generated here"); }
  }

  /** AES/GCM with a store key; encryption draws its own 12-byte IV, as the Keystore does. */
  private static final class Gcm extends CipherSpi {
    private final Cipher delegate;

    Gcm() {
      try {
        delegate = Cipher.getInstance("AES/GCM/NoPadding", "SunJCE");
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    }

    private static SecretKeySpec material(Key key) throws InvalidKeyException {
      if (!(key instanceof Sealed)) throw new InvalidKeyException("not a key of this store");
      return ((Sealed) key).material;
    }

    @Override protected void engineInit(int mode, Key key, SecureRandom random) throws InvalidKeyException {
      if (mode != Cipher.ENCRYPT_MODE) throw new InvalidKeyException("decryption needs the IV");
      byte[] iv = new byte[12];
      (random == null ? new SecureRandom() : random).nextBytes(iv);
      try {
        delegate.init(mode, material(key), new GCMParameterSpec(128, iv));
      } catch (InvalidAlgorithmParameterException e) {
        throw new InvalidKeyException(e);
      }
    }

    @Override protected void engineInit(int mode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
      if (params == null) engineInit(mode, key, random);
      else delegate.init(mode, material(key), params);
    }

    @Override protected void engineInit(int mode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
      try {
        engineInit(mode, key, params == null ? null : params.getParameterSpec(GCMParameterSpec.class), random);
      } catch (java.security.spec.InvalidParameterSpecException e) {
        throw new InvalidAlgorithmParameterException(e);
      }
    }

    @Override protected void engineSetMode(String mode) {}
    @Override protected void engineSetPadding(String padding) {}
    @Override protected int engineGetBlockSize() { return delegate.getBlockSize(); }
    @Override protected int engineGetOutputSize(int length) { return delegate.getOutputSize(length); }
    @Override protected byte[] engineGetIV() { return delegate.getIV(); }
    @Override protected AlgorithmParameters engineGetParameters() { return delegate.getParameters(); }
    @Override protected void engineUpdateAAD(byte[] data, int offset, int length) { delegate.updateAAD(data, offset, length); }
    @Override protected byte[] engineUpdate(byte[] data, int offset, int length) { return delegate.update(data, offset, length); }

    @Override protected int engineUpdate(byte[] data, int offset, int length, byte[] output, int at) throws javax.crypto.ShortBufferException {
      return delegate.update(data, offset, length, output, at);
    }

    @Override protected byte[] engineDoFinal(byte[] data, int offset, int length) throws javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException {
      return delegate.doFinal(data, offset, length);
    }

    @Override protected int engineDoFinal(byte[] data, int offset, int length, byte[] output, int at) throws javax.crypto.ShortBufferException, javax.crypto.IllegalBlockSizeException, javax.crypto.BadPaddingException {
      return delegate.doFinal(data, offset, length, output, at);
    }
  }
}
