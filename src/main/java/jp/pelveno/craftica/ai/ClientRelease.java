/*
 * Reads the bundled release.json asset and checks it against the running package before anything
 * uses it. load parses the asset and passes it, with the installed PackageInfo, to the
 * constructor, which throws IllegalArgumentException on any mismatch.
 */
package jp.pelveno.craftica.ai;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.io.FileNotFoundException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class ClientRelease {
  final String origin;
  final String channel;
  final String version;
  final long build;
  final String publicKey;

  private ClientRelease(JSONObject value, Context context, PackageInfo info) throws Exception {
    origin = value.getString("origin");
    channel = value.getString("channel");
    version = value.getString("version");
    build = value.getLong("build");
    publicKey = value.getString("updatePublicKey");
    final var url = new URL(origin);
    final boolean test = "test".equals(channel);
    final boolean stable = "stable".equals(channel);
    final var expectedPackage = test
        ? "jp.pelveno.craftica.ai.qa"
        : "jp.pelveno.craftica.ai";
    // Only the test channel accepts a package name with a ".debug" suffix, so a stable release
    // never matches a debug package.
    final boolean qaDebug = test && context.getPackageName().equals(expectedPackage + ".debug");
    // Test builds talk to a local loopback server; stable builds require HTTPS.
    final boolean validOrigin = !test
        ? "https".equals(url.getProtocol())
        : "http".equals(url.getProtocol()) && "127.0.0.1".equals(url.getHost());
    if (!test && !stable || !validOrigin || url.getUserInfo() != null
        || !url.getFile().isEmpty() || url.getRef() != null
        || !"android-arm64".equals(value.getString("platform"))
        || !context.getPackageName().equals(expectedPackage) && !qaDebug
        || !version.equals(info.versionName) || build < 1
        || build != info.getLongVersionCode()
        || !publicKey.matches("[A-Za-z0-9+/]{59}=")) {
      throw new IllegalArgumentException("Invalid Craftica AI release configuration");
    }
  }

  static ClientRelease load(Context context) throws Exception {
    try (var input = context.getAssets().open("release.json")) {
      return new ClientRelease(
          new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8)),
          context,
          context.getPackageManager().getPackageInfo(context.getPackageName(), 0));
    } catch (FileNotFoundException e) {
      // Only a missing asset becomes null; malformed JSON or a failed check still throws.
      return null;
    }
  }
}
