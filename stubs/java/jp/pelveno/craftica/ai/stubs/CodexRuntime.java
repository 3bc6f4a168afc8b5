/*
 * Stand-in for libcraftica_codex.so, the ChatGPT runtime: `app-server --listen stdio://` speaking
 * newline-delimited JSON-RPC on stdin and stdout. Sign-in is a plain stand-in: a login started
 * with account/login/start completes a moment later, unless cancelled, as the account
 * learner@example.com, kept in $CODEX_HOME/auth.json until account/logout. Answers are worked out
 * from the prompt and the thread's instructions, as no ChatGPT can be reached here.
 */
package jp.pelveno.craftica.ai.stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public final class CodexRuntime {
  /** This runtime's version, the one gpt-policy.json names. */
  static final String VERSION = "0.1.0";
  static final String EMAIL = "learner@example.com";
  static final long LOGIN_DELAY_MS = 1500;
  /** UTF-8 whatever the locale: the app starts this process with almost no environment. */
  private static final PrintStream OUT = new PrintStream(new FileOutputStream(FileDescriptor.out), true,
      StandardCharsets.UTF_8);

  private final File auth = new File(System.getenv("CODEX_HOME"), "auth.json");
  private final Map<String, String> instructions = new ConcurrentHashMap<>();
  private final Map<String, Boolean> logins = new ConcurrentHashMap<>();

  private CodexRuntime() {}

  public static void main(String[] args) throws Exception {
    if (args.length < 3 || !"app-server".equals(args[0]) || !"stdio://".equals(args[2])) {
      System.err.println("usage: app-server --listen stdio://");
      System.exit(2);
    }
    var runtime = new CodexRuntime();
    var reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    String line;
    while ((line = reader.readLine()) != null) {
      var packet = new JSONObject(line);
      if (packet.has("id") && packet.has("method")) {
        try {
          runtime.handle(packet.get("id"), packet.getString("method"), packet.optJSONObject("params"));
        } catch (Exception error) {
          send(new JSONObject().put("id", packet.get("id")).put("error",
              new JSONObject().put("code", -32602).put("message", "Invalid params")));
        }
      }
    }
  }

  private static synchronized void send(JSONObject packet) throws Exception {
    OUT.println(packet);
  }

  private static void notify(String method, JSONObject params) throws Exception {
    send(new JSONObject().put("method", method).put("params", params));
  }

  private void handle(Object id, String method, JSONObject params) throws Exception {
    JSONObject result;
    switch (method) {
      case "initialize" -> result = new JSONObject().put("userAgent",
          params.getJSONObject("clientInfo").getString("name") + "/" + VERSION + " (stand-in runtime)");
      case "account/read" -> result = new JSONObject().put("requiresOpenaiAuth", true)
          .put("account", auth.isFile() ? new JSONObject(Files.readString(auth.toPath())) : JSONObject.NULL);
      case "account/login/start" -> result = startLogin(params.getString("type"));
      case "account/login/cancel" -> {
        var known = logins.remove(params.getString("loginId")) != null;
        result = new JSONObject().put("status", known ? "canceled" : "notFound");
      }
      case "account/logout" -> {
        Files.deleteIfExists(auth.toPath());
        result = new JSONObject();
      }
      case "thread/start" -> {
        var thread = UUID.randomUUID().toString();
        instructions.put(thread, params.optString("developerInstructions"));
        result = new JSONObject().put("thread", new JSONObject().put("id", thread));
      }
      case "turn/start" -> {
        turn(id, params);
        return;
      }
      case "thread/unsubscribe" -> {
        instructions.remove(params.getString("threadId"));
        result = new JSONObject().put("status", "unsubscribed");
      }
      default -> {
        send(new JSONObject().put("id", id).put("error",
            new JSONObject().put("code", -32601).put("message", "Method not found: " + method)));
        return;
      }
    }
    send(new JSONObject().put("id", id).put("result", result));
  }

  private JSONObject startLogin(String type) throws Exception {
    var loginId = UUID.randomUUID().toString();
    var result = new JSONObject().put("type", type).put("loginId", loginId);
    if ("chatgptDeviceCode".equals(type)) {
      // The user code is cut from the loginId here, whereas in a device-code flow the
      // authorization server issues it. For example, the loginId
      // 3f2a9c1e-7b4d-4e21-a0c5-9d8e7f6a5b4c gives characters 0–3 and 9–12, so the user code is
      // 3F2A-7B4D.
      var code = loginId.substring(0, 4).toUpperCase() + "-" + loginId.substring(9, 13).toUpperCase();
      result.put("verificationUrl", "https://auth.openai.com/codex/device").put("userCode", code);
    } else {
      result.put("authUrl", "https://auth.openai.com/oauth/authorize?state=" + loginId);
    }
    logins.put(loginId, true);
    var completion = new Thread(() -> {
      try {
        Thread.sleep(LOGIN_DELAY_MS);
        if (logins.remove(loginId) != null) {
          var written = new File(auth.getParentFile(), "auth.json.partial");
          Files.writeString(written.toPath(), new JSONObject().put("type", "chatgpt").put("email", EMAIL)
              .put("planType", "plus").toString());
          Files.move(written.toPath(), auth.toPath(), StandardCopyOption.REPLACE_EXISTING,
              StandardCopyOption.ATOMIC_MOVE);
          notify("account/login/completed", new JSONObject().put("loginId", loginId).put("success", true)
              .put("error", JSONObject.NULL));
        }
      } catch (Exception ignored) {
      }
    });
    completion.setDaemon(true);
    completion.start();
    return result;
  }

  private void turn(Object id, JSONObject params) throws Exception {
    var thread = params.getString("threadId");
    var turnId = UUID.randomUUID().toString();
    var prompt = new StringBuilder();
    var input = params.getJSONArray("input");
    for (var index = 0; index < input.length(); index++) {
      prompt.append(input.getJSONObject(index).optString("text"));
    }
    // Only the last line of the thread's developer instructions is quoted back. For a thread that
    // has no instructions or is already unsubscribed, getOrDefault gives "", split turns that into
    // [""], and the policy quoted in the answer is empty.
    var rules = instructions.getOrDefault(thread, "").strip().split("\n");
    var text = "「" + prompt.toString().strip() + "」について、方針「" + rules[rules.length - 1]
        + "」に沿って答えます。まず要点を一つ選び、例を一つ試してから次へ進みましょう。";
    send(new JSONObject().put("id", id).put("result",
        new JSONObject().put("turn", new JSONObject().put("id", turnId).put("status", "inProgress"))));
    notify("item/completed", new JSONObject().put("threadId", thread).put("turnId", turnId)
        .put("item", new JSONObject().put("type", "agentMessage").put("id", UUID.randomUUID().toString())
            .put("text", text).put("phase", "final_answer")));
    notify("turn/completed", new JSONObject().put("threadId", thread)
        .put("turn", new JSONObject().put("id", turnId).put("status", "completed")));
  }
}
