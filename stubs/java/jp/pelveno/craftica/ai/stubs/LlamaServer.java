/*
 * Stand-in for libcraftica_llama_server.so, the native model runtime that no registry serves for
 * this host. It takes the flags AndroidHost passes, reads the API key from --api-key-file,
 * announces "listening on http://HOST:PORT" and answers POST /v1/chat/completions for the right
 * Bearer key. The answer is worked out from the question and the temperature: the question's
 * words, ordered by a draw seeded with both, so two temperatures may answer differently.
 */
package jp.pelveno.craftica.ai.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LlamaServer {
  private LlamaServer() {}

  public static void main(String[] args) throws Exception {
    var flags = new HashMap<String, String>();
    for (var index = 0; index < args.length; index++) {
      var hasValue = index + 1 < args.length && !args[index + 1].startsWith("--");
      flags.put(args[index], hasValue ? args[++index] : "");
    }
    if (!new File(flags.getOrDefault("--model", "")).isFile()) {
      System.out.println("error: failed to load model");
      System.exit(1);
    }
    var key = Files.readString(new File(flags.get("--api-key-file")).toPath()).trim();
    var host = flags.getOrDefault("--host", "127.0.0.1");
    var server = HttpServer.create(new InetSocketAddress(host, Integer.parseInt(flags.get("--port"))), 4);
    server.createContext("/v1/chat/completions", exchange -> {
      var status = 200;
      var reply = new JSONObject();
      try {
        if (!"POST".equals(exchange.getRequestMethod())) {
          status = 405;
        } else if (!("Bearer " + key).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
          status = 401;
          reply.put("error", new JSONObject().put("message", "Invalid API Key"));
        } else {
          var request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
          var messages = request.getJSONArray("messages");
          var question = messages.getJSONObject(messages.length() - 1).getString("content");
          reply.put("choices", new JSONArray().put(new JSONObject()
              .put("index", 0)
              .put("finish_reason", "stop")
              .put("message", new JSONObject().put("role", "assistant")
                  .put("content", answer(question, request.optDouble("temperature", 0.8))))));
        }
      } catch (Exception error) {
        status = 400;
      }
      var body = reply.toString().getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "application/json");
      exchange.sendResponseHeaders(status, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    System.out.println("main: server is listening on http://" + host + ":" + server.getAddress().getPort()
        + " - starting the main loop");
  }

  static String answer(String question, double temperature) {
    var words = new ArrayList<>(Arrays.asList(question.trim().split("[\\s、。,.?？!！]+")));
    words.removeIf(String::isEmpty);
    Collections.shuffle(words, new Random(question.hashCode() * 31L + Math.round(temperature * 100)));
    return "「" + question.trim() + "」について、" + String.join("・", words)
        + "の順に考えると分かりやすくなります。(温度 " + temperature + ")";
  }
}
