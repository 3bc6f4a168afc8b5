/*
 * Hosts the app's web UI in a WebView and bridges its requests to native components. onCreate
 * builds the host, GPT, business and update objects around one shared vault. It then loads
 * index.html from a made-up origin whose few files come from the APK assets. The page calls
 * Bridge.request with an id, an action and a JSON string. reply turns that into an ok/value or
 * ok/error object, and respond hands it back to window.crafticaReceive on the UI thread. Most
 * actions run in turn on one background thread, while update actions are answered on the calling
 * thread.
 */
package jp.pelveno.craftica.ai;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.WindowInsets;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class MainActivity extends Activity {
  private static final String ORIGIN = "https://app.craftica.invalid/";
  private static final Map<String, String> ASSETS = Map.of(
      "index.html", "text/html",
      "app.css", "text/css",
      "app.js", "application/javascript",
      "account.js", "application/javascript",
      "learning.js", "application/javascript");

  /**
   * A single thread, so non-update bridge actions run one at a time in arrival order, and a long
   * generate or download delays everything queued behind it.
   */
  private final ExecutorService operations = Executors.newSingleThreadExecutor();
  private WebView view;
  private AndroidHost host;
  private AndroidPersonalGpt gpt;
  private String deviceLearningScope;
  private AndroidBusiness business;
  private AndroidUpdates updates;
  /**
   * True only while a generate or download runs in dispatch; installUpdate reads it from another
   * thread, hence volatile.
   */
  private volatile boolean runningAi;
  /**
   * Set in onDestroy; the bridge and respond check it so nothing reaches a destroyed WebView.
   */
  private volatile boolean closed;

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    // If any component fails to build, a plain error message is shown and onCreate returns with
    // view left null, which onDestroy tolerates.
    try {
      var release = ClientRelease.load(this);
      var vault = new AndroidVault(this);
      host = new AndroidHost(this, vault);
      gpt = new AndroidPersonalGpt(this, vault);
      // Hex SHA-256 digest of a fixed string, passed to every on-device host request as its
      // learning scope.
      deviceLearningScope = AndroidHost.hex(MessageDigest.getInstance("SHA-256")
          .digest("craftica-device-learning".getBytes(StandardCharsets.UTF_8)));
      business = new AndroidBusiness(release, vault);
      updates = new AndroidUpdates(this, release);
    } catch (Exception e) {
      var message = new TextView(this);
      message.setText("AIの起動に必要なファイルを読み込めませんでした。");
      setContentView(message);
      return;
    }
    view = new WebView(this);
    if ((getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
      WebView.setWebContentsDebuggingEnabled(true);
    }
    view.getSettings().setJavaScriptEnabled(true);
    view.getSettings().setAllowFileAccess(false);
    view.getSettings().setAllowContentAccess(false);
    // With network loads blocked, the page can only get what shouldInterceptRequest returns.
    view.getSettings().setBlockNetworkLoads(true);
    view.getSettings().setSupportMultipleWindows(false);
    // Pads the WebView by the system bars and the keyboard so content stays visible above both.
    view.setOnApplyWindowInsetsListener((content, insets) -> {
      var bars = insets.getInsets(WindowInsets.Type.systemBars()
          | WindowInsets.Type.ime());
      content.setPadding(bars.left, bars.top, bars.right, bars.bottom);
      return insets;
    });
    view.setWebViewClient(new WebViewClient() {
      @Override
      public WebResourceResponse shouldInterceptRequest(WebView webView,
          WebResourceRequest request) {
        var url = request.getUrl().toString();
        if ("GET".equals(request.getMethod()) && url.startsWith(ORIGIN)) {
          var resource = url.substring(ORIGIN.length());
          var mimeType = ASSETS.get(resource);
          if (mimeType != null) {
            try {
              return new WebResourceResponse(mimeType, "UTF-8", getAssets().open(resource));
            } catch (IOException ignored) {
            }
          }
        }
        return new WebResourceResponse("text/plain", "UTF-8", 404, "Not found",
            Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
        // Returning true cancels every navigation the page attempts, so the WebView stays on
        // index.html.
        return true;
      }
    });
    view.setWebChromeClient(new WebChromeClient());
    view.addJavascriptInterface(new Bridge(), "CrafticaAndroid");
    setContentView(view);

    view.loadUrl(ORIGIN + "index.html");
    updates.start();
  }

  private final class Bridge {
    @JavascriptInterface
    public void request(int id, String action, String value) {
      if (closed || id < 1 || action == null || value == null) {
        return;
      }
      // An oversized value is answered at once under the "invalid" action, which dispatch rejects
      // as invalid_input.
      if (value.length() > 3_500_000) {
        respond(id, reply("invalid", "{}"));
        return;
      }
      // Update calls are answered directly; everything else runs on the operations thread.
      if ("updateState".equals(action) || "checkUpdates".equals(action)
          || "installUpdate".equals(action)) {
        respond(id, reply(action, value));
      } else {
        operations.execute(() -> respond(id, reply(action, value)));
      }
    }
  }

  private JSONObject reply(String action, String value) {
    var response = new JSONObject();
    try {
      // The value is parsed before any action runs, so malformed JSON gets the generic error even
      // for update actions.
      var body = new JSONObject(value);
      Object result;
      switch (action) {
        case "installUpdate" -> {
          if (runningAi) {
            throw new AndroidHost.UserError("進行中の処理が終わってから更新してください。");
          }
          result = updates.install();
        }
        case "updateState" -> result = updates.state();
        case "checkUpdates" -> result = updates.check();
        default -> result = dispatch(action, body);
      }
      response.put("ok", true).put("value", result);
    } catch (Exception e) {
      try {
        // Only UserError and Failure messages reach the page; other exceptions get a generic
        // message, and Failure also adds its code.
        var message = e instanceof AndroidHost.UserError || e instanceof AndroidBusiness.Failure
            ? e.getMessage()
            : "操作を完了できませんでした。";
        response.put("ok", false).put("error", message);
        if (e instanceof AndroidBusiness.Failure failure) {
          response.put("code", failure.code);
        }
      } catch (Exception ignored) {
      }
    }
    return response;
  }

  private Object dispatch(String action, JSONObject body) throws Exception {
    return switch (action) {
      case "gptState" -> gpt.state();
      case "gptConnect" -> gpt.connect("device".equals(body.optString("mode")));
      case "gptDisconnect" -> gpt.disconnect(); case "status", "generate", "loadLearning",
        "saveLearning", "resetLearning", "download" -> {
        // Marks generate and download as running so installUpdate refuses meanwhile; finally
        // clears it even when the request throws.
        runningAi = "generate".equals(action) || "download".equals(action);
        try {
          var engine = body.optString("engine");
          // The chatgpt engine takes every action here except status and download. Otherwise the
          // engine must be device, and saveLearning sends only its nested state object to the
          // host.
          if ("chatgpt".equals(engine) && !"status".equals(action) && !"download".equals(action)) {
            yield gpt.request(action, body);
          }
          if (!"device".equals(engine)) {
            throw new AndroidBusiness.Failure("invalid_input");
          }
          yield host.request(action, "saveLearning".equals(action)
              ? body.getJSONObject("state") : body, deviceLearningScope);
        } finally {
          runningAi = false;
        }
      }
      case "teamLoginStart", "teamLoginFinish", "teamEnter", "teamJoin", "teamLogOut", "teamState",
        "teamCreate" -> business.teamAccount(action, body);
      case "tenants", "roster", "createTenant", "disableMember", "createInvite",
        "revokeInvite" -> business.manage(action, body);
      case "copyInvite" -> {
        var code = body.optString("code");
        // Accepts 43 letters, digits, underscores or dashes, optionally led by a lowercase label
        // of 2 to 40 characters and a dot, such as "team-a." followed by the 43.
        if (!code.matches("(?:[a-z0-9][a-z0-9-]{1,39}\\.)?[A-Za-z0-9_-]{43}")) {
          throw new AndroidBusiness.Failure("invalid_input");
        }
        // The clipboard is set on the UI thread and flagged as sensitive; true is returned without
        // waiting for it.
        runOnUiThread(() -> {
          var clipboard = getSystemService(ClipboardManager.class);
          var clip = ClipData.newPlainText("Craftica AI 招待コード", code);
          var extras = new PersistableBundle();
          extras.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true);
          clip.getDescription().setExtras(extras);
          clipboard.setPrimaryClip(clip);
        });
        yield true;
      }
      case "sendSignInLink" -> business.start(body);
      case "completeSignIn" -> {
        // Both sign-in completion and auth refresh answer with the business view, not the call's
        // own result.
        business.finish(body);
        yield business.view();
      }
      case "authState" -> {
        business.current(body.optBoolean("force"));
        yield business.view();
      }
      case "signOut" -> business.signOut(); case "windowsSettings" -> new JSONObject()
        .put("supported", false); default -> throw new AndroidBusiness.Failure("invalid_input");
    };
  }

  private void respond(int id, JSONObject response) {
    // Quoting turns the JSON text into a JavaScript string literal, which the page parses back
    // into an object.
    var payload = JSONObject.quote(response.toString());
    runOnUiThread(() -> {
      if (!closed) {
        view.evaluateJavascript(
            "window.crafticaReceive(" + id + ",JSON.parse(" + payload + "))", null);
      }
    });
  }

  @Override
  protected void onDestroy() {
    // Set first, so bridge calls during teardown are ignored and pending replies are dropped.
    closed = true;
    if (updates != null) {
      updates.close();
    }
    if (host != null) {
      host.close();
    }
    if (gpt != null) {
      gpt.close();
    }
    // shutdownNow drops queued actions and interrupts the running one.
    operations.shutdownNow();
    if (view != null) {
      view.removeJavascriptInterface("CrafticaAndroid");
      view.destroy();
    }
    super.onDestroy();
  }
}
