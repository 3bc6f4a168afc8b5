package jp.pelveno.craftica.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatGptTest extends AppTestBase {
  private JSONObject state() throws Exception {
    return (JSONObject) page.value("gptState", "{}");
  }

  private JSONObject connected() throws Exception {
    var pending = (JSONObject) page.value("gptConnect", new JSONObject().put("mode", "browser"));
    assertTrue(pending.getBoolean("pending"));
    assertFalse(pending.getBoolean("ready"));
    var opened = shadowOf(page.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, opened.getAction());
    assertEquals("auth.openai.com", opened.getData().getHost());
    for (var tries = 0; tries < 100; tries++) {
      var state = state();
      if (state.getBoolean("ready")) {
        return state;
      }
      Thread.sleep(100);
    }
    throw new AssertionError("The login did not complete");
  }

  @Test
  public void connectsAsksAndDisconnects() throws Exception {
    assertFalse(state().getBoolean("ready"));
    var state = connected();
    assertEquals("learner@example.com", state.getString("email"));
    var profile = state.getString("profile");
    var ask = new JSONObject().put("engine", "chatgpt").put("profile", profile).put("prompt", "分数とは");
    assertEquals(1, ((JSONArray) page.value("generate", ask.put("compare", false))).length());
    var two = (JSONArray) page.value("generate", ask.put("compare", true));
    assertEquals(2, two.length());
    assertTrue(two.getString(0).contains("分数とは"));
    assertFalse(two.getString(0).equals(two.getString(1)));
    assertEquals("本人のChatGPTアカウントへの接続を確認してください。",
        page.error("generate", ask.put("profile", "0".repeat(64))));
    assertFalse(((JSONObject) page.value("gptDisconnect", "{}")).getBoolean("ready"));
    assertFalse(state().getBoolean("ready"));
  }

  @Test
  public void deviceCodeLoginShowsTheCodeAndDisconnectCancelsIt() throws Exception {
    var pending = (JSONObject) page.value("gptConnect", new JSONObject().put("mode", "device"));
    assertTrue(pending.getString("deviceCode").matches("[A-Za-z0-9-]{4,20}"));
    assertEquals("/codex/device", shadowOf(page.activity).getNextStartedActivity().getData().getPath());
    var cancelled = (JSONObject) page.value("gptDisconnect", "{}");
    assertFalse(cancelled.getBoolean("pending"));
    Thread.sleep(2000);
    assertFalse(state().getBoolean("ready"));
  }

  @Test
  public void learningIsKeptPerAccount() throws Exception {
    var profile = connected().getString("profile");
    var scope = new JSONObject().put("engine", "chatgpt").put("profile", profile);
    page.value("saveLearning", new JSONObject(scope.toString()).put("state", new JSONObject().put("version", 1)
        .put("kept", "分数")));
    assertEquals("分数", ((JSONObject) page.value("loadLearning", scope)).getString("kept"));
    assertEquals(JSONObject.NULL, page.value("loadLearning", new JSONObject().put("engine", "device")));
    page.value("resetLearning", scope);
    assertEquals(JSONObject.NULL, page.value("loadLearning", scope));
    for (var action : new String[] {"status", "download"}) {
      assertEquals("invalid_input", page.call(action, new JSONObject().put("engine", "chatgpt")).getString("code"));
    }
  }

  @Test
  public void proxyRefusesWrongCredentialsHostsAndPorts() throws Exception {
    var directory = Files.createTempDirectory("transport").toFile();
    try (var transport = new AndroidGptTransport(directory)) {
      var variables = new HashMap<String, String>();
      transport.configure(variables);
      var proxy = URI.create(variables.get("HTTPS_PROXY"));
      assertTrue(new File(variables.get("SSL_CERT_FILE")).length() > 0);
      var good = "Basic " + Base64.getEncoder().encodeToString(proxy.getUserInfo().getBytes(StandardCharsets.US_ASCII));
      for (var request : new String[] {
          "CONNECT auth.openai.com:443 HTTP/1.1\r\nProxy-Authorization: Basic Y3JhZnRpY2E6d3Jvbmc=\r\n\r\n",
          "CONNECT example.com:443 HTTP/1.1\r\nProxy-Authorization: " + good + "\r\n\r\n",
          "CONNECT auth.openai.com:8443 HTTP/1.1\r\nProxy-Authorization: " + good + "\r\n\r\n"}) {
        try (var socket = new Socket(proxy.getHost(), proxy.getPort())) {
          socket.setSoTimeout(5000);
          socket.getOutputStream().write(request.getBytes(StandardCharsets.US_ASCII));
          assertEquals(-1, socket.getInputStream().read());
        }
      }
    }
  }
}
