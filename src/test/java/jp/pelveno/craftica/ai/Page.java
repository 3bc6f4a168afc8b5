package jp.pelveno.craftica.ai;

import java.util.HashMap;
import java.util.Map;

import jp.pelveno.craftica.ai.stubs.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.android.controller.ActivityController;

/** The app as a phone starts it, and the page's side of the bridge. */
final class Page {
  private static final String PREFIX = "window.crafticaReceive(";
  final ActivityController<MainActivity> controller;
  final MainActivity activity;
  private final Map<Integer, String> replies = new HashMap<>();
  private String last;
  private int id;

  Page() throws Exception {
    controller = Host.open();
    activity = controller.get();
  }

  /** Sends a call as the page does, without waiting; gives its id. */
  int post(String action, String value) throws Exception {
    Host.request(activity, ++id, action, value);
    return id;
  }

  /** Runs the main thread until window.crafticaReceive gets the reply to this id. */
  JSONObject await(int call) throws Exception {
    var view = Host.webView(activity);
    var deadline = System.currentTimeMillis() + 60_000;
    while (System.currentTimeMillis() < deadline) {
      last = Host.runMainThread(view, last, reply -> replies.put(
          Integer.parseInt(reply.substring(PREFIX.length(), reply.indexOf(",JSON.parse("))), reply));
      var script = replies.remove(call);
      if (script != null) {
        var start = script.indexOf(",JSON.parse(") + 12;
        return new JSONObject(new JSONArray("[" + script.substring(start, script.length() - 2) + "]").getString(0));
      }
      Thread.sleep(5);
    }
    throw new AssertionError("No reply to call " + call);
  }

  JSONObject send(String action, String value) throws Exception {
    return await(post(action, value));
  }

  JSONObject call(String action, Object body) throws Exception {
    return send(action, body.toString());
  }

  /** The value of a successful reply. */
  Object value(String action, Object body) throws Exception {
    var reply = call(action, body);
    if (!reply.getBoolean("ok")) {
      throw new AssertionError(action + " failed: " + reply);
    }
    return reply.get("value");
  }

  /** The error text of a failed reply. */
  String error(String action, Object body) throws Exception {
    var reply = call(action, body);
    if (reply.getBoolean("ok")) {
      throw new AssertionError(action + " did not fail: " + reply);
    }
    return reply.getString("error");
  }

  void close() {
    controller.pause().stop().destroy();
  }
}
