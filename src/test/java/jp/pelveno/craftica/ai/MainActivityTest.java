package jp.pelveno.craftica.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.net.Uri;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.util.Map;

import jp.pelveno.craftica.ai.stubs.Host;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestBase {
  @Test
  public void opensThePageInAWebView() {
    var view = Host.webView(page.activity);
    assertNotNull(view);
    assertEquals("https://app.craftica.invalid/index.html", shadowOf(view).getLastLoadedUrl());
  }

  private WebResourceResponse fetch(String method, String url) {
    WebView view = Host.webView(page.activity);
    return shadowOf(view).getWebViewClient().shouldInterceptRequest(view, Host.webRequest(Uri.parse(url), method));
  }

  @Test
  public void servesOnlyTheListedAssets() throws Exception {
    var types = Map.of("index.html", "text/html", "app.css", "text/css", "app.js", "application/javascript",
        "account.js", "application/javascript", "learning.js", "application/javascript");
    for (var asset : types.entrySet()) {
      var response = fetch("GET", "https://app.craftica.invalid/" + asset.getKey());
      assertEquals(asset.getValue(), response.getMimeType());
      assertTrue(response.getData().readAllBytes().length > 0);
    }
    assertEquals(404, fetch("GET", "https://app.craftica.invalid/app.js?v=1").getStatusCode());
    assertEquals(404, fetch("POST", "https://app.craftica.invalid/app.js").getStatusCode());
    assertEquals(404, fetch("GET", "https://app.craftica.invalid/model.json").getStatusCode());
  }

  @Test
  public void bridgeAnswersAndRefusesBadCalls() throws Exception {
    assertFalse(((JSONObject) page.value("windowsSettings", "{}")).getBoolean("supported"));
    var unknown = page.call("format", "{}");
    assertFalse(unknown.getBoolean("ok"));
    assertEquals("invalid_input", unknown.getString("code"));
    var oversized = page.send("windowsSettings", "\"" + "a".repeat(3_500_000) + "\"");
    assertFalse(oversized.getBoolean("ok"));
    assertEquals("invalid_input", oversized.getString("code"));
  }

  @Test
  public void copyInviteMarksTheClipSensitive() throws Exception {
    var code = "team-a." + "A".repeat(43);
    assertTrue((Boolean) page.value("copyInvite", new JSONObject().put("code", code)));
    Host.idle();
    var clip = page.activity.getSystemService(ClipboardManager.class).getPrimaryClip();
    assertEquals(code, clip.getItemAt(0).getText().toString());
    assertTrue(clip.getDescription().getExtras().getBoolean(ClipDescription.EXTRA_IS_SENSITIVE));
    var malformed = page.call("copyInvite", new JSONObject().put("code", "team-a.short"));
    assertEquals("invalid_input", malformed.getString("code"));
  }

  @Test
  public void vaultReadsBackWhatItWroteAndForgetsRemovedRecords() throws Exception {
    var vault = new AndroidVault(page.activity);
    vault.write("session", new JSONObject().put("tenant", "team-a"));
    assertEquals("team-a", vault.read("session").getString("tenant"));
    vault.remove("session");
    assertNull(vault.read("session"));
  }
}
