/*
 * The start: runs the host's part under Robolectric and serves the app's page on a loopback port
 * for a browser. Every page request goes through MainActivity's own
 * WebViewClient.shouldInterceptRequest. A small shim plays WebView's bridge part:
 * window.CrafticaAndroid.request posts to /craftica-bridge, which calls the real Bridge and
 * answers with the script MainActivity passed to evaluateJavascript, for the page to run.
 * The page is on port 18000; -Dcraftica.publish names an APK to publish as an update.
 */
package jp.pelveno.craftica.ai.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

public final class Start {
  private static final String ORIGIN = "https://app.craftica.invalid/";
  private static final String SHIM = "window.CrafticaAndroid = {\n"
      + "  request(id, action, value) {\n"
      + "    fetch('/craftica-bridge', {method: 'POST', body: JSON.stringify({id, action, value})})\n"
      + "      .then((response) => response.text())\n"
      + "      .then((script) => { if (script) (0, eval)(script); });\n"
      + "  }\n"
      + "};\n";
  private static final Pattern REPLY = Pattern.compile("^window\\.crafticaReceive\\((\\d+),");

  private record Call(int id, String action, String value, CompletableFuture<String> reply) {}

  private Start() {}

  public static void main(String[] args) {
    var result = JUnitCore.runClasses(App.class);
    result.getFailures().forEach(failure -> failure.getException().printStackTrace());
    System.exit(1);
  }

  @RunWith(RobolectricTestRunner.class)
  public static final class App {
    private final ConcurrentLinkedQueue<Call> calls = new ConcurrentLinkedQueue<>();
    private final Map<Integer, CompletableFuture<String>> pending = new ConcurrentHashMap<>();

    @Test
    public void serve() throws Exception {
      Activity activity = Host.open().get();
      var publish = System.getProperty("craftica.publish", "");
      if (!publish.isEmpty()) {
        Host.publish(activity, new File(publish));
        System.out.println("Published " + publish + " as an update.");
      }
      var view = Host.webView(activity);
      var port = 18000;
      var server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 16);
      server.setExecutor(Executors.newCachedThreadPool());
      server.createContext("/", exchange -> handle(view, exchange));
      server.start();
      System.out.println("Craftica AI: http://127.0.0.1:" + port + "/index.html");
      String last = shadowOf(view).getLastEvaluatedJavascript();
      var clock = System.nanoTime();
      while (true) {
        for (Call call; (call = calls.poll()) != null; ) {
          pending.put(call.id(), call.reply());
          Host.request(activity, call.id(), call.action(), call.value());
        }
        var now = System.nanoTime();
        ShadowSystemClock.advanceBy(Duration.ofNanos(now - clock));
        clock = now;
        // Unlike a real WebView, which runs every script passed to evaluateJavascript, this loop
        // sends a script to the page only if it starts with window.crafticaReceive( followed by
        // the id of a bridge call that is still waiting. The script then goes back as that call's
        // POST answer. Any other script is never sent to the page.
        last = Host.runMainThread(view, last, script -> {
          var matcher = REPLY.matcher(script);
          var reply = matcher.find() ? pending.remove(Integer.parseInt(matcher.group(1))) : null;
          if (reply != null) {
            reply.complete(script);
          }
        });
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
          System.out.println("Android opens: " + started);
          if (Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(started.getAction())) {
            // Plays the user in Android's settings screen, who allows updates from this app.
            shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
            System.out.println("Android settings: installing updates from this app is now allowed.");
          }
        }
        Thread.sleep(10);
      }
    }

    private void handle(WebView view, HttpExchange exchange) {
      try {
        var path = exchange.getRequestURI().getRawPath();
        if (path.equals("/craftica-shim.js")) {
          send(exchange, 200, "application/javascript", SHIM.getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/craftica-bridge") && "POST".equals(exchange.getRequestMethod())) {
          var call = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
          var reply = new CompletableFuture<String>();
          calls.add(new Call(call.getInt("id"), call.getString("action"), call.getString("value"), reply));
          // If no reply arrives within 15 minutes, the POST is answered with an empty body, and
          // the shim then runs nothing for that call.
          var script = reply.completeOnTimeout("", 15, TimeUnit.MINUTES).get();
          send(exchange, 200, "application/javascript", script.getBytes(StandardCharsets.UTF_8));
        } else {
          var query = exchange.getRequestURI().getRawQuery();
          var url = Uri.parse(ORIGIN + path.substring(1) + (query == null ? "" : "?" + query));
          var response = view.getWebViewClient().shouldInterceptRequest(view, Host.webRequest(url, exchange.getRequestMethod()));
          var body = response.getData().readAllBytes();
          // A response made without a status code is a 200 to WebView.
          var status = response.getStatusCode() == 0 ? 200 : response.getStatusCode();
          if (path.equals("/index.html") && status == 200) {
            body = new String(body, StandardCharsets.UTF_8)
                .replace("<head>", "<head><script src=\"/craftica-shim.js\"></script>")
                .getBytes(StandardCharsets.UTF_8);
          }
          send(exchange, status, response.getMimeType() + "; charset=" + response.getEncoding(), body);
        }
      } catch (Exception error) {
        error.printStackTrace();
        exchange.close();
      }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws Exception {
      exchange.getResponseHeaders().set("Content-Type", type);
      exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    }
  }
}
