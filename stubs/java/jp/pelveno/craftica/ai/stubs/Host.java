/*
 * The host's part: what a phone gives the app and Robolectric does not. It fills
 * nativeLibraryDir with the two stand-in executables, registers the AndroidKeyStore stand-in,
 * gives the installed package its signer, starts the stand-in services named by the bundled
 * settings, and builds MainActivity as a phone starts it. Tests and the start both go through it.
 */
package jp.pelveno.craftica.ai.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.android.apksig.ApkVerifier;
import com.android.apksig.apk.ApkUtils;
import com.android.apksig.internal.apk.AndroidBinXmlParser;
import com.android.apksig.util.DataSources;

import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import jp.pelveno.craftica.ai.MainActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSigningInfo;

public final class Host {
  private static OrganisationService service;
  private static ModelHost modelHost;

  private Host() {}

  /** Where the build put the stand-ins' keys, the model file's copy and the update APKs. */
  public static File stubs() {
    return new File(System.getProperty("craftica.stubs", "target/stubs"));
  }

  public static OrganisationService service() {
    return service;
  }

  public static ModelHost modelHost() {
    return modelHost;
  }

  /** Prepares the host and starts MainActivity (create, start, resume, visible). */
  public static ActivityController<MainActivity> open() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    if (Security.getProvider("AndroidKeyStore") == null) {
      Security.addProvider(new AndroidKeyStoreProvider());
    }
    app.getApplicationInfo().nativeLibraryDir = nativeLibraries().getAbsolutePath();
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
        .signingInfo = signing(List.of(certificate(new File(stubs(), "release.p12"))));
    startServices(app);
    return Robolectric.buildActivity(MainActivity.class).setup();
  }

  private static synchronized void startServices(Context app) throws Exception {
    if (service == null) {
      var origin = new URL(asset(app, "release.json").getString("origin"));
      service = new OrganisationService(origin.getPort(), OrganisationService.PLATFORM_ADMIN);
    }
    if (modelHost == null) {
      var model = asset(app, "model.json");
      modelHost = new ModelHost(new URL(model.getString("url")).getPort(),
          new File(stubs(), "model-host.p12"));
    }
  }

  private static JSONObject asset(Context app, String name) throws Exception {
    try (var input = app.getAssets().open(name)) {
      return new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8));
    }
  }

  /** The folder given as nativeLibraryDir, holding the stand-in runtime and model server. */
  private static File nativeLibraries() throws Exception {
    var directory = new File(stubs(), "native");
    Files.createDirectories(directory.toPath());
    executable(new File(directory, "libcraftica_llama_server.so"), LlamaServer.class);
    executable(new File(directory, "libcraftica_codex.so"), CodexRuntime.class);
    return directory;
  }

  private static void executable(File file, Class<?> main) throws Exception {
    var java = new File(System.getProperty("java.home"), "bin/java").getAbsolutePath();
    var classpath = System.getProperty("craftica.classpath");
    Files.writeString(file.toPath(), "#!/bin/sh\nexec '" + java + "' -Xshare:auto -XX:TieredStopAtLevel=1 -cp '"
        + classpath + "' " + main.getName() + " \"$@\"\n");
    if (!file.setExecutable(true)) {
      throw new IllegalStateException("Cannot make " + file + " executable");
    }
  }

  static X509Certificate certificate(File keyStore) throws Exception {
    var store = KeyStore.getInstance("PKCS12");
    try (var input = new FileInputStream(keyStore)) {
      store.load(input, "craftica".toCharArray());
    }
    return (X509Certificate) store.getCertificate("release");
  }

  private static SigningInfo signing(List<X509Certificate> certificates) throws Exception {
    var signatures = new ArrayList<Signature>();
    for (var certificate : certificates) {
      signatures.add(new Signature(certificate.getEncoded()));
    }
    var info = new SigningInfo();
    ((ShadowSigningInfo) Shadow.extract(info)).setSignatures(signatures.toArray(new Signature[0]));
    return info;
  }

  /** Makes the active network Wi-Fi, which Android counts as unmetered. */
  public static void unmetered() {
    var manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
    shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
        NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
        NetworkInfo.State.CONNECTED));
  }

  /**
   * Publishes an APK on the service stand-in and registers, for the path the app downloads it
   * to, the PackageInfo that Android would read from that APK.
   */
  public static void publish(Activity activity, File apk) throws Exception {
    var info = archiveInfo(apk);
    service.publish(apk, info.versionName, info.getLongVersionCode());
    var target = new File(new File(activity.getCacheDir(), "craftica-updates"),
        "Craftica-AI-" + info.versionName + ".apk");
    shadowOf(activity.getPackageManager()).setPackageArchiveInfo(target.getAbsolutePath(), info);
  }

  /** Reads package, version and signing certificates from an APK, as PackageManager does. */
  static PackageInfo archiveInfo(File apk) throws Exception {
    var info = new PackageInfo();
    try (var file = new RandomAccessFile(apk, "r")) {
      var manifest = ApkUtils.getAndroidManifest(DataSources.asDataSource(file));
      info.setLongVersionCode(ApkUtils.getLongVersionCodeFromBinaryAndroidManifest(manifest.duplicate()));
      var parser = new AndroidBinXmlParser(manifest);
      while (parser.next() != AndroidBinXmlParser.EVENT_END_DOCUMENT) {
        if (parser.getEventType() == AndroidBinXmlParser.EVENT_START_ELEMENT
            && parser.getDepth() == 1 && "manifest".equals(parser.getName())) {
          for (var index = 0; index < parser.getAttributeCount(); index++) {
            if ("package".equals(parser.getAttributeName(index))) {
              info.packageName = parser.getAttributeStringValue(index);
            } else if ("versionName".equals(parser.getAttributeName(index))) {
              info.versionName = parser.getAttributeStringValue(index);
            }
          }
        }
      }
    }
    var result = new ApkVerifier.Builder(apk).build().verify();
    if (!result.isVerified()) {
      throw new IllegalArgumentException(apk + " has no valid APK signature");
    }
    info.signingInfo = signing(result.getSignerCertificates());
    return info;
  }

  /** Calls the page's bridge, CrafticaAndroid.request, as the WebView does. */
  public static void request(Activity activity, int id, String action, String value) throws Exception {
    var bridge = shadowOf(webView(activity)).getJavascriptInterface("CrafticaAndroid");
    Method method = bridge.getClass().getDeclaredMethod("request", int.class, String.class, String.class);
    method.setAccessible(true);
    method.invoke(bridge, id, action, value);
  }

  /** A page request as WebView hands it to WebViewClient.shouldInterceptRequest. */
  public static WebResourceRequest webRequest(Uri url, String method) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() {
        return url;
      }

      @Override public boolean isForMainFrame() {
        return url.getPath().endsWith(".html");
      }

      @Override public boolean isRedirect() {
        return false;
      }

      @Override public boolean hasGesture() {
        return false;
      }

      @Override public String getMethod() {
        return method;
      }

      @Override public Map<String, String> getRequestHeaders() {
        return Map.of();
      }
    };
  }

  public static WebView webView(Activity activity) {
    return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  /** Runs what is posted to the main thread. */
  public static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Runs the main thread until it is idle, handing the page each new script that MainActivity
   * passed to evaluateJavascript after last; gives the newest one. Update calls are answered on
   * the calling thread at once, the others from a task of the main looper.
   */
  public static String runMainThread(WebView view, String last, Consumer<String> page) {
    var looper = shadowOf(Looper.getMainLooper());
    var shadowView = shadowOf(view);
    while (true) {
      var script = shadowView.getLastEvaluatedJavascript();
      if (script != null && script != last) {
        last = script;
        page.accept(script);
      }
      if (looper.isIdle()) {
        return last;
      }
      looper.runOneTask();
    }
  }
}
