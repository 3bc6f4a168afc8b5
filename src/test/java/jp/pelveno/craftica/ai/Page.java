package jp.pelveno.craftica.ai;

import static org.robolectric.Shadows.shadowOf;

import jp.pelveno.craftica.ai.stubs.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.android.controller.ActivityController;

/** The app as a phone starts it, and the page's side of the bridge. */
final class Page {
  final ActivityController<MainActivity> controller;
  final MainActivity activity;
  private int id;

  Page() throws Exception {
    controller = Host.open();
    activity = controller.get();
  }

  /** Calls an action as the page does and waits for window.crafticaReceive's reply. */
  JSONObject call(String action, Object body) throws Exception {
    return send(action, body.toString());
  }

  JSONObject send(String action, String value) throws Exception {
    var current = ++id;
    Host.request(activity, current, action, value);
    var view = shadowOf(Host.webView(activity));
    var prefix = "window.crafticaReceive(" + current + ",JSON.parse(";
    var deadline = System.currentTimeMillis() + 60_000;
    while (System.currentTimeMillis() < deadline) {
      Host.idle();
      var script = view.getLastEvaluatedJavascript();
      if (script != null && script.startsWith(prefix)) {
        var quoted = script.substring(prefix.length(), script.length() - 2);
        return new JSONObject(new JSONArray("[" + quoted + "]").getString(0));
      }
      Thread.sleep(5);
    }
    throw new AssertionError("No reply to " + action);
  }

  /** The value of a successful reply. */
  Object value(String action, Object body) throws Exception {
    var reply = call(action, body);
    if (!reply.getBoolean("ok")) {
      throw new AssertionError(action + " failed: " + reply);
    }
    return reply.get("value");
  }
}
