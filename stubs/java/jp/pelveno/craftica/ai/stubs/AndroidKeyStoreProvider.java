/*
 * Stand-in for Android's "AndroidKeyStore" provider, which a plain JVM does not have: a KeyStore
 * that keeps secret keys in memory and an AES KeyGenerator that takes the alias and key size from a
 * KeyGenParameterSpec and stores the new key under that alias.
 */
package jp.pelveno.craftica.ai.stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreProvider extends Provider {
  /** The keys of this process, by alias. */
  static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

  public AndroidKeyStoreProvider() {
    super("AndroidKeyStore", "1.0", "Keystore stand-in for Robolectric");
    put("KeyStore.AndroidKeyStore", Store.class.getName());
    put("KeyGenerator.AES", Generator.class.getName());
  }

  public static final class Store extends KeyStoreSpi {
    @Override public Key engineGetKey(String alias, char[] password) {
      return KEYS.get(alias);
    }

    @Override public Certificate[] engineGetCertificateChain(String alias) {
      return null;
    }

    @Override public Certificate engineGetCertificate(String alias) {
      return null;
    }

    @Override public Date engineGetCreationDate(String alias) {
      return null;
    }

    @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
      KEYS.put(alias, (SecretKey) key);
    }

    @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
      throw new UnsupportedOperationException();
    }

    @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
      throw new UnsupportedOperationException();
    }

    @Override public void engineDeleteEntry(String alias) {
      KEYS.remove(alias);
    }

    @Override public Enumeration<String> engineAliases() {
      return Collections.enumeration(KEYS.keySet());
    }

    @Override public boolean engineContainsAlias(String alias) {
      return KEYS.containsKey(alias);
    }

    @Override public int engineSize() {
      return KEYS.size();
    }

    @Override public boolean engineIsKeyEntry(String alias) {
      return KEYS.containsKey(alias);
    }

    @Override public boolean engineIsCertificateEntry(String alias) {
      return false;
    }

    @Override public String engineGetCertificateAlias(Certificate cert) {
      return null;
    }

    @Override public void engineStore(OutputStream stream, char[] password) {
    }

    @Override public void engineLoad(InputStream stream, char[] password) {
    }

    @Override public void engineLoad(KeyStore.LoadStoreParameter parameter) {
    }
  }

  public static final class Generator extends KeyGeneratorSpi {
    private final SecureRandom random = new SecureRandom();
    private String alias;
    private int bits = 256;

    @Override protected void engineInit(SecureRandom ignored) {
      throw new IllegalStateException("A KeyGenParameterSpec is required");
    }

    @Override protected void engineInit(AlgorithmParameterSpec parameters, SecureRandom ignored) {
      var spec = (KeyGenParameterSpec) parameters;
      alias = spec.getKeystoreAlias();
      if (spec.getKeySize() > 0) {
        bits = spec.getKeySize();
      }
    }

    @Override protected void engineInit(int size, SecureRandom ignored) {
      throw new IllegalStateException("A KeyGenParameterSpec is required");
    }

    @Override protected SecretKey engineGenerateKey() {
      var bytes = new byte[bits / 8];
      random.nextBytes(bytes);
      SecretKey key = new SecretKeySpec(bytes, "AES");
      KEYS.put(alias, key);
      return key;
    }
  }
}
