/*
 * Each test builds one Page per started activity. post, call and await all go through drain, which
 * runs the queued work on the plugin and main loopers and collects every fromNative script into
 * received. Replies and events share that list and are matched to calls by callbackId.
 */
package com.lanrevex.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Plays the app's web page: starts MainActivity as Android launches it, posts page calls through
 * Capacitor's "androidBridge" as the page does, and collects what the plugin sends back to the page.
 */
final class Page {
  final ActivityController<MainActivity> controller;
  final WebView webView;
  /** Replies and events sent to the page, in order, not yet taken by await. */
  final List<JSONObject> received = new ArrayList<>();
  /**
   * Holds the last callback id handed out; ids start at 1 and count per Page.
   */
  private int callbacks;
  /**
   * Holds the script seen after the previous main-looper task, so that one evaluation is not
   * collected again by later tasks that evaluate nothing.
   */
  private String last;

  Page(Intent intent) throws Exception {
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    webView = controller.get().getBridge().getWebView();
    // Runs the work posted during setup, so the bridge and plugin have loaded before the first
    // call.
    drain();
  }

  /** The intent Android launches the app with. */
  static Intent launcher() {
    return RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.lanrevex.app");
  }

  /**
   * Leaves the preferences as a good password does, the password kept as the relay token: the
   * committee password itself is known only by its hash.
   */
  static void enterCommitteeMode(String relayPassword) {
    CommitteeState.preferences(RuntimeEnvironment.getApplication()).edit()
      .putBoolean("committee", true).putString("relayPassword", relayPassword).commit();
  }

  /** Runs what is due, then posts a page call to the Committee plugin and returns its callback id. */
  String post(String method, String options) throws Exception {
    drain();
    String id = String.valueOf(++callbacks);
    ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(new JSONObject()
      .put("callbackId", id).put("pluginId", "Committee").put("methodName", method)
      .put("options", new JSONObject(options)).put("type", "message").toString());
    return id;
  }

  JSONObject call(String method, String options) throws Exception {
    return await(post(method, options));
  }

  /** Waits up to 30 s for the next message to the page with this callback id and takes it. */
  JSONObject await(String id) throws Exception {
    // Polls every 10 ms; each round drains the plugin looper, where the answer is made.
    for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; Thread.sleep(10)) {
      drain();
      for (JSONObject message : received) {
        // Returning right after remove keeps the loop from going on over a changed list; remove is
        // true here because the message is in it.
        if (id.equals(message.getString("callbackId")) && received.remove(message)) return message;
      }
    }
    throw new AssertionError("no answer to call " + id);
  }

  /** Runs the plugin thread's and the main thread's due work, keeping each script sent to the page. */
  void drain() throws Exception {
    for (Looper looper : ShadowLooper.getAllLoopers()) {
      // Only Capacitor's plugin thread is idled; other background loopers are left alone.
      if (looper.getThread().getName().equals("CapacitorPlugins")) shadowOf(looper).idle();
    }
    ShadowLooper main = shadowOf(Looper.getMainLooper());
    // Runs one task at a time, because getLastEvaluatedJavascript keeps only the latest script,
    // and two tasks run together would lose the first.
    while (!main.isIdle()) {
      main.runOneTask();
      String script = shadowOf(webView).getLastEvaluatedJavascript();
      if (script != last && script.startsWith("window.Capacitor.fromNative(")) {
        // "window.Capacitor.fromNative(" is 28 characters; dropping those and the closing
        // parenthesis leaves the JSON argument.
        received.add(new JSONObject(script.substring(28, script.length() - 1)));
      }
      last = script;
    }
  }
}
