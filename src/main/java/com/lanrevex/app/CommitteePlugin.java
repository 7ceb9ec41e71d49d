/*
 * Bridges the web layer to Committee Mode as a Capacitor plugin. enter checks the password with
 * CommitteeConfig.accepts, stores the flag and password in CommitteeState preferences, then calls
 * CommitteeState.sync to subscribe; exit clears them and cancels committee notifications. send
 * validates input and posts it to the relay on a single background thread. Alerts reach JavaScript
 * three ways: a tap intent on launch is held for takePending, a tap while running fires
 * notificationTap, and received relays live messages from EncounterMessagingService as
 * committeeAlert through a static weak reference.
 */
package com.lanrevex.app;

import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

@CapacitorPlugin(name = "Committee")
public class CommitteePlugin extends Plugin {
  /**
   * Lets the messaging service reach the loaded plugin without keeping it alive; handleOnDestroy
   * clears it only if it still points at this instance, so a newer plugin's registration survives.
   */
  private static WeakReference<CommitteePlugin> instance = new WeakReference<>(null);
  /**
   * One thread means queued send requests run one at a time, in the order they were made.
   */
  private final ExecutorService executor = Executors.newSingleThreadExecutor();
  /**
   * Alert from the launch intent, kept until JavaScript asks for it through takePending.
   */
  private JSObject pending;

  @Override
  public void load() {
    instance = new WeakReference<>(this);
    CommitteeState.sync(getContext());
    // On a cold start listeners may not be attached yet, so the launch alert is stored as pending
    // instead of fired.
    capture(getActivity().getIntent(), false);
  }

  @Override
  protected void handleOnResume() {
    CommitteeState.sync(getContext());
  }

  @Override
  protected void handleOnDestroy() {
    executor.shutdown();
    if (instance.get() == this) instance.clear();
  }

  @Override
  protected void handleOnNewIntent(Intent intent) {
    capture(intent, true);
  }

  private void capture(Intent intent, boolean live) {
    if (intent == null) return;
    String raw = intent.getStringExtra("encounterAlert");
    if (raw == null) return;
    // Removing the extra stops a later read of the same intent from delivering the alert twice.
    intent.removeExtra("encounterAlert");
    try {
      // Malformed JSON is dropped silently by the empty catch.
      JSObject alert = new JSObject(raw);
      if (live) {
        notifyListeners("notificationTap", alert, true);
      } else {
        pending = alert;
      }
    } catch (Exception ignored) {}
  }

  /**
   * Posts to the UI thread whatever thread delivers the message; with no plugin loaded the event
   * is lost, though the service has already cached it as lastAlert.
   */
  static void received(JSObject alert) {
    CommitteePlugin plugin = instance.get();
    if (plugin != null) {
      plugin.getActivity().runOnUiThread(() -> plugin.notifyListeners("committeeAlert", alert, true));
    }
  }

  @PluginMethod
  public void takePending(PluginCall call) {
    JSObject result = new JSObject();
    if (pending != null) result.put("data", pending);
    // Clearing after each read hands a pending alert out at most once; with none, the result has
    // no data key.
    pending = null;
    call.resolve(result);
  }

  @PluginMethod
  public void status(PluginCall call) {
    JSObject result = new JSObject();
    result.put("committee", CommitteeState.enabled(getContext()));
    result.put("notifications", NotificationManagerCompat.from(getContext()).areNotificationsEnabled());
    result.put("firebaseConfigured", CommitteeState.configured(getContext()));
    // These static flags are set asynchronously by CommitteeState.sync, so they can lag a change
    // just made by enter or exit.
    result.put("fcmReady", CommitteeState.tokenReady);
    result.put("subscribed", CommitteeState.subscribed);
    result.put("relayConfigured",
      CommitteeConfig.RELAY_URL.startsWith("https://"));
    result.put("version", BuildConfig.VERSION_NAME);
    SharedPreferences preferences = CommitteeState.preferences(getContext());
    String cachedAlert = preferences.getString("lastAlert", null);
    // The cached alert is only reported while Committee Mode is on, and cached JSON that fails to
    // parse is left out.
    if (CommitteeState.enabled(getContext()) && cachedAlert != null) {
      try { result.put("lastAlert", new JSObject(cachedAlert)); } catch (Exception ignored) {}
    }
    call.resolve(result);
  }

  @PluginMethod
  public void enter(PluginCall call) {
    String password = call.getString("password", "");
    // The PBKDF2 check in accepts is slow by design and runs on the thread that invoked this
    // method.
    if (!CommitteeConfig.accepts(password)) {
      call.reject("密码不正确 · Incorrect password");
      return;
    }
    // The stored password is later sent as the bearer token by send; sync afterwards starts the
    // token fetch and topic subscription.
    CommitteeState.preferences(getContext()).edit()
      .putBoolean("committee", true)
      .putString("relayPassword", password)
      .apply();
    CommitteeState.sync(getContext());
    call.resolve();
  }

  @PluginMethod
  public void exit(PluginCall call) {
    // everEnrolled is kept, so sync still knows it must unsubscribe from the topic.
    CommitteeState.preferences(getContext()).edit()
      .remove("committee")
      .remove("relayPassword")
      .remove("lastAlert")
      .apply();
    // Reset at once so status reports unsubscribed before the asynchronous unsubscribe finishes.
    CommitteeState.subscribed = false;
    CommitteeState.sync(getContext());
    NotificationManagerCompat notifications = NotificationManagerCompat.from(getContext());
    for (StatusBarNotification notification : getContext().getSystemService(NotificationManager.class).getActiveNotifications()) {
      // Only notifications tagged "committee", the tag EncounterMessagingService posts with, are
      // cancelled.
      if ("committee".equals(notification.getTag())) notifications.cancel("committee", notification.getId());
    }
    call.resolve();
  }

  @PluginMethod
  public void openNotificationSettings(PluginCall call) {
    Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
      .putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
    getActivity().startActivity(intent);
    call.resolve();
  }

  @PluginMethod
  public void send(PluginCall call) {
    if (!CommitteeState.enabled(getContext())) {
      call.reject("请先进入委员会模式 · Committee Mode required");
      return;
    }
    if (!CommitteeConfig.RELAY_URL.startsWith("https://")) {
      call.reject("推送尚未配置 · Push service not configured");
      return;
    }
    String type = call.getString("type", "");
    String title = call.getString("title", "").trim();
    String message = call.getString("message", "").trim();
    // Type must be one of three values, and after trimming the title must be 1–100 characters and
    // the message 1–500; a 101-character title is rejected.
    if (!Arrays.asList("emergency", "notice", "test").contains(type)
      || title.isEmpty() || title.length() > 100 || message.isEmpty() || message.length() > 500) {
      call.reject("信息无效 · Invalid message");
      return;
    }
    // Network work runs on the executor, and each path inside ends in exactly one resolve or
    // reject of the call.
    executor.execute(() -> {
      HttpsURLConnection connection = null;
      try {
        // Committee Mode may have been left while the request was queued.
        if (!CommitteeState.enabled(getContext())) {
          call.reject("Committee Mode required");
          return;
        }
        URL relayUrl = new URL(CommitteeConfig.RELAY_URL);
        connection = (HttpsURLConnection) relayUrl.openConnection();
        // Redirects are not followed, so a 3xx answer falls into the non-2xx rejection below.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(20_000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Authorization", "Bearer " + CommitteeState.preferences(getContext()).getString("relayPassword", ""));
        JSONObject body = new JSONObject()
          .put("type", type)
          .put("title", title)
          .put("message", message)
          .put("target", "committee");
        try (OutputStream output = connection.getOutputStream()) {
          output.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        int status = connection.getResponseCode();
        if (status < 200 || status >= 300) {
          // 401 and 429 get their own messages; any other status outside 200–299 gets the generic
          // one.
          call.reject(status == 401 ? "委员会认证失败 · Authentication failed" : status == 429 ? "请稍后再试 · Too many requests" : "推送未成功 · Push service rejected the request");
          return;
        }
        // A 2xx status alone is not enough; the relay must answer with "ok": true.
        String text;
        try (InputStream input = connection.getInputStream()) {
          ByteArrayOutputStream buffer = new ByteArrayOutputStream();
          byte[] chunk = new byte[1024];
          // Reads 1024-byte chunks and throws once the buffer passes 8192 bytes, e.g. eight full
          // chunks (8192) pass but a ninth (9216) aborts into the catch.
          for (int read; (read = input.read(chunk)) != -1; ) {
            buffer.write(chunk, 0, read);
            if (buffer.size() > 8192) throw new IOException();
          }
          text = buffer.toString("UTF-8");
        }
        // A body that is not JSON throws and is rejected by the catch; on success the relay's
        // whole JSON object is returned.
        JSObject result = new JSObject(text);
        if (!result.optBoolean("ok", false)) {
          call.reject("推送未成功 · Push service did not confirm acceptance");
          return;
        }
        call.resolve(result);
      } catch (Exception error) {
        // The request may already have reached the relay, so the wording asks the user to check
        // before resending.
        call.reject("无法确认发送结果，请检查网络及已收到的通知后再试 · Could not confirm sending. Check connection and received notifications before retrying.");
      } finally {
        if (connection != null) connection.disconnect();
      }
    });
  }
}
