/*
 * Serves a small set of named operations for an Android app: reporting whether an on-device
 * language model is present and matches its manifest, downloading and checking that model,
 * generating answers by starting a local inference server per request, and storing per-key
 * learning data in a vault. The manifest, read from app assets at construction, supplies the model
 * file name, byte size, SHA-256 and download URL. The fields closed, process and currentRequest
 * are volatile so that close and cancelActive, when called from another thread, can disconnect the
 * active HTTP connection or kill the server. Long loops poll closed and abort with
 * InterruptedException.
 */
package jp.pelveno.craftica.ai;

import android.content.Context;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

final class AndroidHost {
  /**
   * Carries a message meant for display; download rethrows it unchanged but replaces every other
   * failure with a generic UserError.
   */
  static final class UserError extends Exception {
    UserError(String message) {
      super(message);
    }
  }

  private final AndroidVault vault;
  private final JSONObject manifest;
  private final File libraryDirectory;
  private final File modelDirectory;
  private final File model;
  private volatile boolean closed;
  private volatile Process process;
  private volatile HttpURLConnection currentRequest;
  /**
   * Caches a successful full SHA-256 match; reset to false whenever the file is missing or its
   * length differs from the manifest.
   */
  private boolean verified;

  AndroidHost(Context context, AndroidVault vault) throws Exception {
    this.vault = vault;
    libraryDirectory = new File(context.getApplicationInfo().nativeLibraryDir);
    modelDirectory = new File(context.getNoBackupFilesDir(), "models");
    Files.createDirectories(modelDirectory.toPath());
    try (InputStream input = context.getAssets().open("model.json")) {
      manifest = new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8));
    }
    model = new File(modelDirectory, manifest.getString("file"));
  }

  /**
   * Dispatches on the operation name; learning data is stored under "learning-" plus the caller's
   * key, so each key has its own vault entry.
   */
  Object request(String operation, JSONObject request, String key) throws Exception {
    if (closed) {
      throw new InterruptedException();
    }
    switch (operation) {
      case "status":
        // The first status call after startup hashes the whole model file, so it can take as long
        // as reading it.
        return new JSONObject().put("ready", verify()).put("name", manifest.getString("name"));
      case "download":
        download();
        return true;
      case "generate":
        return generate(request);
      case "loadLearning":
        JSONObject data = vault.read("learning-" + key);
        return data == null ? JSONObject.NULL : data;
      case "saveLearning":
        // Only version 1 is accepted; a missing version reads as 0 through optInt and is rejected,
        // as is any serialized form longer than 3,500,000 characters.
        if (request.optInt("version") != 1 || request.toString().length() > 3_500_000) {
          throw new UserError("学習データを確認できませんでした。");
        }
        vault.write("learning-" + key, request);
        return true;
      case "resetLearning":
        vault.remove("learning-" + key);
        return true;
      default:
        throw new UserError("この操作には対応していません。");
    }
  }

  void close() {
    // The flag is set before cancelling so that loops woken by the disconnect or process kill see
    // it and stop.
    closed = true;
    cancelActive();
  }

  /**
   * Each volatile field is copied to a local first, so a concurrent reset to null between the
   * check and the call cannot cause a NullPointerException.
   */
  void cancelActive() {
    HttpURLConnection connection = currentRequest;
    if (connection != null) {
      connection.disconnect();
    }
    Process active = process;
    if (active != null) {
      active.destroyForcibly();
    }
  }

  /**
   * Emits two lowercase hex digits per byte, high nibble first; for byte -1, (-1 >> 4) & 15 is 15
   * and -1 & 15 is 15, giving "ff".
   */
  static String hex(byte[] bytes) {
    StringBuilder out = new StringBuilder(bytes.length * 2);
    for (byte value : bytes) {
      out.append(Character.forDigit((value >> 4) & 15, 16));
      out.append(Character.forDigit(value & 15, 16));
    }
    return out.toString();
  }

  private boolean verify() throws Exception {
    // The cheap existence and length check runs before the cache, so a replaced or truncated file
    // is rehashed.
    if (!model.isFile() || model.length() != manifest.getLong("bytes")) {
      verified = false;
      return false;
    }
    if (verified) {
      return true;
    }
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    try (InputStream input = Files.newInputStream(model.toPath())) {
      byte[] buffer = new byte[131_072];
      int length;
      while ((length = input.read(buffer)) != -1) {
        // Checked once per 128 KiB chunk, so close interrupts hashing of a large file.
        if (closed) {
          throw new InterruptedException();
        }
        digest.update(buffer, 0, length);
      }
    }
    verified = hex(digest.digest()).equals(manifest.getString("sha256"));
    return verified;
  }

  private void download() throws Exception {
    if (verify()) {
      return;
    }
    // Data goes to a separate partial file and is moved into place only after checks pass, so this
    // method never leaves a partly written model at the model path; the outer finally deletes the
    // partial file on every outcome.
    File partial = new File(modelDirectory, "model.partial");
    long size = manifest.getLong("bytes");
    try {
      // Requires room for the model plus a 16,000,000-byte margin.
      if (modelDirectory.getUsableSpace() < size + 16_000_000L) {
        throw new UserError("端末の空き容量を確認してください。");
      }
      URL url = new URL(manifest.getString("url"));
      // Redirects are followed by hand so that every hop stays on https.
      for (int redirects = 0; redirects < 6 && !closed; redirects += 1) {
        if (!"https".equals(url.getProtocol())) {
          throw new IllegalArgumentException();
        }
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        currentRequest = connection;
        connection.setConnectTimeout(20_000);
        connection.setReadTimeout(30_000);
        connection.setInstanceFollowRedirects(false);
        try {
          int status = connection.getResponseCode();
          if (status >= 300 && status < 400) {
            String location = connection.getHeaderField("Location");
            if (location == null) {
              throw new IllegalStateException();
            }
            // A relative Location is resolved against the current URL; the protocol check at the
            // top of the next pass rejects it if it is not https.
            url = new URL(url, location);
            continue;
          }
          if (status != 200) {
            throw new IllegalStateException();
          }
          MessageDigest digest = MessageDigest.getInstance("SHA-256");
          // The body must arrive within ten minutes; a body larger than the manifest size aborts
          // at once instead of filling the disk.
          long deadline = SystemClock.elapsedRealtime() + 600_000L;
          long total = 0;
          try (InputStream input = connection.getInputStream();
               OutputStream output = Files.newOutputStream(partial.toPath())) {
            byte[] buffer = new byte[131_072];
            int length;
            while ((length = input.read(buffer)) != -1) {
              total += length;
              if (closed || total > size || SystemClock.elapsedRealtime() > deadline) {
                throw new InterruptedException();
              }
              digest.update(buffer, 0, length);
              output.write(buffer, 0, length);
            }
          }
          // Both the exact byte count and the hash must match before the file replaces the model.
          if (!closed && total == size && hex(digest.digest()).equals(manifest.getString("sha256"))) {
            Files.move(
                partial.toPath(),
                model.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
            verified = true;
            return;
          }
          throw new IllegalStateException();
        } finally {
          currentRequest = null;
          connection.disconnect();
        }
      }
      throw new IllegalStateException();
    } catch (UserError error) {
      throw error;
    } catch (Exception error) {
      throw new UserError("モデルを取得できませんでした。通信環境と端末の空き容量を確認してください。");
    } finally {
      Files.deleteIfExists(partial.toPath());
    }
  }

  private JSONArray generate(JSONObject request) throws Exception {
    String question = request.optString("prompt", "");
    // The prompt must be non-blank and at most 1600 characters, and compare must be a real JSON
    // boolean; the string "true" fails the instanceof check.
    if (question.trim().isEmpty() || question.length() > 1600 || !(request.opt("compare") instanceof Boolean)) {
      throw new UserError("質問は1\u301c1600文字で入力してください。");
    }
    if (!verify()) {
      throw new UserError("AIモデルを取得してください。");
    }
    // Pick a free loopback port for the inference server.
    int port;
    // Port 0 lets the system choose a free port; the probe is closed before the server starts so
    // the server can bind it.
    try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
      port = probe.getLocalPort();
    }
    String base = "http://127.0.0.1:" + port;
    byte[] keyBytes = new byte[32];
    new SecureRandom().nextBytes(keyBytes);
    // A fresh 64-character key for each call is written to a temp file that the outer finally
    // deletes, so it stays on disk only while generate runs.
    String apiKey = hex(keyBytes);
    File keyFile = File.createTempFile("inference-", ".key", modelDirectory);
    try {
      Files.write(
          keyFile.toPath(),
          (apiKey + "\n").getBytes(StandardCharsets.UTF_8));
      ProcessBuilder builder = new ProcessBuilder(
          new File(libraryDirectory, "libcraftica_llama_server.so").getAbsolutePath(),
          "--model", model.getAbsolutePath(),
          "--offline",
          "--no-webui",
          "--no-webui-mcp-proxy",
          "--host", "127.0.0.1",
          "--port", String.valueOf(port),
          "--api-key-file", keyFile.getAbsolutePath(),
          "--parallel", "1",
          "--ctx-size", "4096",
          "--threads", "4",
          "--log-colors", "off");
      builder.directory(libraryDirectory).redirectErrorStream(true);
      // The server gets the app's native library directory as its library search path and no
      // preload.
      builder.environment().remove("LD_PRELOAD");
      builder.environment().put("LD_LIBRARY_PATH", libraryDirectory.getAbsolutePath());
      process = builder.start();
      try {
        CountDownLatch ready = new CountDownLatch(1);
        Process activeProcess = process;
        // The server reports readiness on its log output.
        new Thread(() -> {
          try (BufferedReader reader = new BufferedReader(new InputStreamReader(
              activeProcess.getInputStream(),
              StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
              if (line.contains("listening on " + base)) {
                ready.countDown();
              }
            }
          } catch (Exception ignored) {
          }
        }).start();
        // Waits up to 60 seconds in 150 ms slices so that close or an early server exit is noticed
        // quickly.
        long deadline = SystemClock.elapsedRealtime() + 60_000L;
        while (!closed && process.isAlive() && SystemClock.elapsedRealtime() < deadline &&
            !ready.await(150, TimeUnit.MILLISECONDS)) {
        }
        if (closed || !process.isAlive() || ready.getCount() != 0) {
          throw new UserError("端末で推論エンジンを起動できませんでした。");
        }
        JSONArray output = new JSONArray();
        // Compare mode runs at temperatures 0.3 and 0.85, otherwise once at 0.45; a second answer
        // equal to the first is dropped, so the array holds one or two entries.
        for (double temperature : request.getBoolean("compare") ? new double[]{0.3, 0.85} : new double[]{0.45}) {
          String candidate = complete(base, apiKey, question, temperature);
          if (output.length() == 0 || !candidate.equals(output.getString(0))) {
            output.put(candidate);
          }
        }
        return output;
      } finally {
        // The server is killed after every generate call, on success or failure, so each call pays
        // the startup cost again.
        process.destroyForcibly();
        process = null;
      }
    } finally {
      Files.deleteIfExists(keyFile.toPath());
    }
  }

  private String complete(String base, String apiKey, String question, double temperature) throws Exception {
    if (closed) {
      throw new InterruptedException();
    }
    // The request goes to the loopback server's chat completions endpoint with no proxy;
    // currentRequest is set so cancelActive can abort it.
    HttpURLConnection connection = (HttpURLConnection) new URL(base + "/v1/chat/completions").openConnection(Proxy.NO_PROXY);
    currentRequest = connection;
    connection.setConnectTimeout(5000);
    // The 180-second read timeout bounds a single generation.
    connection.setReadTimeout(180000);
    connection.setInstanceFollowRedirects(false);
    connection.setRequestMethod("POST");
    connection.setRequestProperty("Authorization", "Bearer " + apiKey);
    connection.setRequestProperty("Content-Type", "application/json");
    connection.setDoOutput(true);
    try {
      // Output is capped at 320 tokens, and the template flag turns off the model's thinking mode.
      JSONObject body = new JSONObject()
          .put("model", "local")
          .put("max_tokens", 320)
          .put("temperature", temperature)
          .put("chat_template_kwargs", new JSONObject().put("enable_thinking", false))
          .put("messages", new JSONArray()
              .put(new JSONObject().put("role", "system").put("content", "質問と同じ言語で、実用的かつ簡潔に回答してください。"))
              .put(new JSONObject().put("role", "user").put("content", question)));
      try (OutputStream stream = connection.getOutputStream()) {
        stream.write(body.toString().getBytes(StandardCharsets.UTF_8));
      }
      if (connection.getResponseCode() != 200) {
        throw new UserError("端末のモデルが回答を生成できませんでした。");
      }
      try (InputStream input = connection.getInputStream()) {
        // Only the first choice's message content is used, trimmed; blank content is a UserError
        // rather than an empty answer.
        String text = new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8))
            .getJSONArray("choices")
            .getJSONObject(0)
            .getJSONObject("message")
            .getString("content")
            .trim();
        if (text.isEmpty()) {
          throw new UserError("有効な回答がありません。質問を変えてお試しください。");
        }
        return text;
      }
    } finally {
      currentRequest = null;
      connection.disconnect();
    }
  }
}
