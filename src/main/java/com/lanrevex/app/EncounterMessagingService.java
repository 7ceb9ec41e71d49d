/*
 * Receives Firebase messages and turns committee ones into alerts while Committee Mode is on. Each
 * valid message becomes a JSON alert that is cached as lastAlert, forwarded live through
 * CommitteePlugin.received, and shown as a notification on a channel picked by alert type. Tapping
 * it reopens MainActivity with the alert as the encounterAlert extra, which CommitteePlugin reads
 * in capture.
 */
package com.lanrevex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSObject;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

public class EncounterMessagingService extends FirebaseMessagingService {
  @Override
  public void onNewToken(String token) {
    // A new token means one now exists; sync then subscribes if the user is enrolled.
    CommitteeState.tokenReady = true;
    CommitteeState.sync(this);
  }

  @Override
  public void onMessageReceived(RemoteMessage message) {
    if (!CommitteeState.enabled(this)) return;
    Map<String, String> data = message.getData();
    if (!"committee".equals(data.get("target"))) return;
    String alertType = data.get("alertType");
    String body = data.get("message");
    // The message must hold 1–500 non-blank characters, the same limit send enforces.
    if (body == null || body.isBlank() || body.length() > 500) return;
    // Any alertType other than "emergency", a missing one included, is treated as a notice.
    String title = "emergency".equals(alertType) ? "🚨 遇见 · 委员会紧急通知" : "📢 遇见 · 委员通知";
    JSObject alert = new JSObject();
    alert.put("screen", "committee");
    alert.put("alertType", alertType);
    alert.put("title", title);
    alert.put("message", body);
    // Timestamp is always taken in the Kuala Lumpur zone, whatever the device zone.
    alert.put("receivedAt", ZonedDateTime.now(ZoneId.of("Asia/Kuala_Lumpur"))
      .format(DateTimeFormatter.ofPattern("d MMM, HH:mm 'MYT'")));
    // Cached and forwarded before the permission check, so status and live listeners see the alert
    // even with notifications off.
    CommitteeState.preferences(this).edit().putString("lastAlert", alert.toString()).apply();
    CommitteePlugin.received(alert);
    NotificationManagerCompat notifications = NotificationManagerCompat.from(this);
    if (!notifications.areNotificationsEnabled()) return;
    String channelId = "emergency".equals(alertType) ? "encounter-emergency" : "encounter-notice";
    NotificationChannel channel = new NotificationChannel(channelId,
      "emergency".equals(alertType) ? "Committee emergency" : "Committee notices",
      "emergency".equals(alertType) ? NotificationManager.IMPORTANCE_HIGH : NotificationManager.IMPORTANCE_DEFAULT);
    channel.enableVibration(true);
    // Recreating an existing channel leaves its importance unchanged.
    getSystemService(NotificationManager.class).createNotificationChannel(channel);
    // Uses the data id, else the message id, else the current time in milliseconds.
    String notificationId = data.getOrDefault("id", message.getMessageId() == null ? String.valueOf(System.currentTimeMillis()) : message.getMessageId());
    Intent intent = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("encounterAlert", alert.toString());
    // The id's hash serves as request code and notification id, so a repeated id replaces its
    // earlier notification, and FLAG_UPDATE_CURRENT refreshes the extra.
    PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification notification = new NotificationCompat.Builder(this, channelId)
      .setSmallIcon(R.drawable.ic_stat_encounter)
      .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_notification_brand))
      .setColor(0xffd66b60)
      .setContentTitle(title)
      .setContentText(body)
      .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
      .setAutoCancel(true)
      .setContentIntent(pendingIntent)
      .setPriority("emergency".equals(alertType) ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_DEFAULT)
      .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
      .build();
    // A SecurityException, such as when posting is not permitted, drops the notification silently.
    try { notifications.notify("committee", notificationId.hashCode(), notification); } catch (SecurityException ignored) {}
  }
}
