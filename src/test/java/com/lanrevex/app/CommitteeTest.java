/*
 * Drives the Committee plugin as the page and the push host would: page calls go through Page, and
 * pushes go straight into EncounterMessagingService. The tests then check the shared preferences
 * and the shadow notification manager. Committee Mode is set by writing the preferences directly
 * with Page.enterCommitteeMode, so the password check is exercised only with a wrong password.
 * Robolectric gives each test a fresh application, preferences and notifications. The static
 * enrolment flags of CommitteeState outlive a test, so they are cleared before each one.
 */
package com.lanrevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class CommitteeTest {
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * These are the same preferences the plugin reads, taken from CommitteeState so the tests write
   * and check the app's own keys.
   */
  private final SharedPreferences preferences = CommitteeState.preferences(app);
  private final ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
  /**
   * setupService creates the service, so onMessageReceived and onNewToken can be called on it
   * directly, as the push host would.
   */
  private final EncounterMessagingService service = Robolectric.setupService(EncounterMessagingService.class);

  @Before
  public void resetEnrolment() {
    // Static fields keep their values across tests in one JVM, so a previous test's token or
    // subscription would otherwise make fcmReady and subscribed pass without any sync.
    CommitteeState.tokenReady = false;
    CommitteeState.subscribed = false;
  }

  /**
   * Builds a push from alternating keys and values: message("target", "committee", "id", "42")
   * gives extras {target=committee, id=42}. An odd count throws ArrayIndexOutOfBoundsException on
   * the last key.
   */
  private static RemoteMessage message(String... extras) {
    Bundle bundle = new Bundle();
    for (int i = 0; i < extras.length; i += 2) bundle.putString(extras[i], extras[i + 1]);
    return new RemoteMessage(bundle);
  }

  @Test
  public void statusReportsEveryFieldAndTheCachedAlertOnlyInCommitteeMode() throws Exception {
    // The alert is cached before the page starts, to show that status holds it back until
    // Committee Mode is on.
    preferences.edit().putString("lastAlert", "{\"message\":\"Hall B\"}").commit();
    Page page = new Page(Page.launcher());
    JSONObject status = page.call("status", "{}").getJSONObject("data");
    // getBoolean throws when a field is missing, so the loop fails the test for any absent field.
    for (String field : new String[] {"committee", "notifications", "firebaseConfigured", "fcmReady", "subscribed", "relayConfigured"}) {
      status.getBoolean(field);
    }
    assertTrue(status.getBoolean("relayConfigured"));
    assertFalse(status.has("lastAlert"));
    // The mode is written after the page started, yet the next status sees it, so status reads the
    // preferences on each call.
    Page.enterCommitteeMode("relay-token");
    status = page.call("status", "{}").getJSONObject("data");
    assertTrue(status.getBoolean("committee"));
    assertEquals("Hall B", status.getJSONObject("lastAlert").getString("message"));
  }

  @Test
  public void enterRejectsAWrongPasswordAndEnrolmentSyncsBehindTheGate() throws Exception {
    Page page = new Page(Page.launcher());
    JSONObject reply = page.call("enter", "{\"password\":\"wrong\"}");
    assertFalse(reply.getBoolean("success"));
    assertEquals("密码不正确 · Incorrect password", reply.getJSONObject("error").getString("message"));
    // A wrong password must leave the mode off; the bilingual error text is compared exactly.
    assertFalse(CommitteeState.enabled(app));

    Page.enterCommitteeMode("relay-token");
    // The mode was set behind the page's back, so no plugin call announced it; the pause and
    // resume cycle is what must bring the token and subscription here.
    page.controller.pause().resume();
    JSONObject status = page.call("status", "{}").getJSONObject("data");
    assertTrue(status.getBoolean("fcmReady"));
    assertTrue(status.getBoolean("subscribed"));
  }

  @Test
  public void exitClearsTheModeAndCancelsOnlyCommitteeNotifications() throws Exception {
    Page.enterCommitteeMode("relay-token");
    preferences.edit().putString("lastAlert", "{}").commit();
    Page page = new Page(Page.launcher());
    Notification notification = new Notification.Builder(app, "c").setSmallIcon(R.drawable.ic_stat_encounter).build();
    // Both notifications share one builder but differ in tag and id, so exit must cancel by the
    // committee tag alone and leave the other one posted.
    app.getSystemService(NotificationManager.class).notify("committee", 1, notification);
    app.getSystemService(NotificationManager.class).notify("other", 2, notification);

    assertTrue(page.call("exit", "{}").getBoolean("success"));
    // Exit must remove all three keys, not just turn committee off.
    assertFalse(preferences.contains("committee") || preferences.contains("relayPassword") || preferences.contains("lastAlert"));
    assertFalse(page.call("status", "{}").getJSONObject("data").getBoolean("subscribed"));
    assertNull(notifications.getNotification("committee", 1));
    assertEquals(notification, notifications.getNotification("other", 2));
  }

  @Test
  public void receivedAlertIsCachedSentToThePageAndNotified() throws Exception {
    // The push host finds the service by its intent filter.
    Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
    // This fails unless the manifest declares the service with the messaging event filter, which
    // is how pushes would reach it.
    assertEquals(EncounterMessagingService.class.getName(), app.getPackageManager().resolveService(event, 0).serviceInfo.name);
    Page.enterCommitteeMode("relay-token");
    Page page = new Page(Page.launcher());
    // An event reuses its listener's callback id, so await(listener) later picks up the alert
    // event.
    String listener = page.post("addListener", "{\"eventName\":\"committeeAlert\"}");

    // The notification id is the hashCode of the push's id field: "42".hashCode() is 52*31+50 =
    // 1662.
    service.onMessageReceived(message("target", "committee", "alertType", "emergency", "message", "Evacuate hall B", "id", "42"));
    JSONObject alert = page.await(listener).getJSONObject("data");
    assertEquals("Evacuate hall B", alert.getString("message"));
    // The cached copy must serialise the same as the data the page received.
    assertEquals(alert.toString(), new JSONObject(preferences.getString("lastAlert", null)).toString());
    Notification notification = notifications.getNotification("committee", "42".hashCode());
    assertEquals("encounter-emergency", notification.getChannelId());
    assertEquals("Evacuate hall B", notification.extras.getString(Notification.EXTRA_TEXT));

    // Without an id field, the google.message_id gives the notification id, and type notice picks
    // the encounter-notice channel.
    service.onMessageReceived(message("target", "committee", "alertType", "notice", "message", "Lunch moved", "google.message_id", "m-7"));
    assertEquals("encounter-notice", notifications.getNotification("committee", "m-7".hashCode()).getChannelId());
  }

  @Test
  public void messagesOutsideCommitteeModeForOthersOrTooLongAreIgnored() {
    // This push arrives before Committee Mode is on, so it must be dropped.
    service.onMessageReceived(message("target", "committee", "message", "Hall B", "id", "1"));
    Page.enterCommitteeMode("relay-token");
    service.onMessageReceived(message("target", "everyone", "message", "Hall B", "id", "2"));
    // The message is one character too long; the relay also accepts at most 500.
    service.onMessageReceived(message("target", "committee", "message", "x".repeat(501), "id", "3"));
    assertFalse(preferences.contains("lastAlert"));
    // None of the three pushes may post a notification under any tag.
    assertEquals(0, notifications.size());
  }

  @Test
  public void tappedNotificationReachesThePageOnce() throws Exception {
    Page.enterCommitteeMode("relay-token");
    Page page = new Page(Page.launcher());
    String listener = page.post("addListener", "{\"eventName\":\"notificationTap\"}");
    service.onMessageReceived(message("target", "committee", "alertType", "notice", "message", "Hall B", "id", "5"));
    // The saved intent of the notification's PendingIntent is what Android would deliver on a tap.
    Intent tap = shadowOf(notifications.getNotification("committee", "5".hashCode()).contentIntent).getSavedIntent();

    Intent once = new Intent(tap);
    // The same intent object is delivered twice, yet the page must receive the alert only once.
    page.controller.newIntent(once);
    page.controller.newIntent(once);
    assertEquals("Hall B", page.await(listener).getJSONObject("data").getString("message"));
    page.drain();
    assertTrue(page.received.isEmpty());

    service.onMessageReceived(message("target", "committee", "alertType", "notice", "message", "Hall C", "id", "6"));
    // This page starts from the tap intent and has no listener, so the alert waits until the page
    // takes it.
    Page started = new Page(new Intent(tap));
    // takePending still gives the first tap's Hall B, and a second call finds nothing, so this
    // later tap is not queued behind it.
    started.controller.newIntent(shadowOf(notifications.getNotification("committee", "6".hashCode()).contentIntent).getSavedIntent());
    assertEquals("Hall B", started.call("takePending", "{}").getJSONObject("data").getJSONObject("data").getString("message"));
    assertFalse(started.call("takePending", "{}").getJSONObject("data").has("data"));
  }

  @Test
  public void openNotificationSettingsOpensThisAppsSettings() throws Exception {
    Page page = new Page(Page.launcher());
    page.call("openNotificationSettings", "{}");
    Intent intent = shadowOf(page.controller.get()).getNextStartedActivity();
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, intent.getAction());
    // EXTRA_APP_PACKAGE must carry the app's own package so that Settings opens this app's page.
    assertEquals("com.lanrevex.app", intent.getStringExtra(Settings.EXTRA_APP_PACKAGE));
  }

  @Test
  public void newTokenMakesFcmReadyAndSyncsEnrolmentAgain() throws Exception {
    Page.enterCommitteeMode("relay-token");
    Page page = new Page(Page.launcher());
    // The flags are cleared after the page's start-up sync, so only onNewToken can set them again.
    CommitteeState.tokenReady = false;
    CommitteeState.subscribed = false;
    service.onNewToken("token");
    JSONObject status = page.call("status", "{}").getJSONObject("data");
    assertTrue(status.getBoolean("fcmReady"));
    assertTrue(status.getBoolean("subscribed"));
  }
}
