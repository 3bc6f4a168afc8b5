/*
 * Build step of the update stand-in: signs an APK that aapt made with a key from a keytool
 * keystore, as a release build is signed. Usage: UpdateApk IN.apk KEYSTORE.p12 OUT.apk
 */
package jp.pelveno.craftica.ai.stubs;

import com.android.apksig.ApkSigner;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

public final class UpdateApk {
  private UpdateApk() {}

  public static void main(String[] args) throws Exception {
    var store = KeyStore.getInstance("PKCS12");
    try (var input = new FileInputStream(args[1])) {
      store.load(input, "craftica".toCharArray());
    }
    var signer = new ApkSigner.SignerConfig.Builder("release",
        (PrivateKey) store.getKey("release", "craftica".toCharArray()),
        List.of((X509Certificate) store.getCertificate("release"))).build();
    var output = new File(args[2]);
    output.getParentFile().mkdirs();
    new ApkSigner.Builder(List.of(signer)).setInputApk(new File(args[0])).setOutputApk(output)
        .build().sign();
  }
}
