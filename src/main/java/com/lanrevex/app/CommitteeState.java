/*
 * Keeps Committee Mode state: the enrolled flag lives in private shared preferences, while token
 * and subscription status are static volatile flags. sync makes the Firebase Messaging topic
 * subscription follow the flag, with only one run in flight; each completion listener reruns sync
 * if the flag changed meanwhile. everEnrolled records past enrollment so unsubscribing is skipped
 * for users who never joined.
 */
package com.lanrevex.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

final class CommitteeState {
  static volatile boolean tokenReady;
  static volatile boolean subscribed;
  /**
   * True from the start of a sync until its last task completes; calls in that window return at
   * once and rely on the completion re-check.
   */
  private static volatile boolean synchronizing;

  static SharedPreferences preferences(Context context) {
    return context.getSharedPreferences("encounter-committee", Context.MODE_PRIVATE);
  }

  static boolean enabled(Context context) {
    return preferences(context).getBoolean("committee", false);
  }

  static boolean configured(Context context) {
    try {
      // Initializes Firebase if no app exists yet; any exception counts as not configured.
      return !FirebaseApp.getApps(context).isEmpty() || FirebaseApp.initializeApp(context) != null;
    } catch (Exception ignored) {
      return false;
    }
  }

  static synchronized void sync(Context context) {
    if (synchronizing || !configured(context)) return;
    synchronizing = true;
    Context application = context.getApplicationContext();
    boolean enabled = enabled(application);
    FirebaseMessaging messaging = FirebaseMessaging.getInstance();
    // Auto-init only for enrolled users.
    messaging.setAutoInitEnabled(enabled);
    if (enabled) {
      messaging.getToken().addOnCompleteListener(task -> {
        tokenReady = task.isSuccessful();
        if (!task.isSuccessful()) {
          synchronizing = false;
          return;
        }
        messaging.subscribeToTopic(CommitteeConfig.TOPIC).addOnCompleteListener(subscribeTask -> {
          // Stays false if the user left Committee Mode while the subscription was in progress.
          subscribed = subscribeTask.isSuccessful() && enabled(application);
          synchronizing = false;
          // E.g. exit during a pending subscribe: enabled was true, the preference is now false,
          // so sync runs again and unsubscribes.
          if (enabled(application) != enabled) sync(application);
        });
      });
    } else {
      subscribed = false;
      if (!preferences(application).getBoolean("everEnrolled", false)) {
        // Nothing to unsubscribe from if the user never enrolled.
        synchronizing = false;
        return;
      }
      messaging.unsubscribeFromTopic(CommitteeConfig.TOPIC).addOnCompleteListener(task -> {
        synchronizing = false;
        if (enabled(application) != enabled) sync(application);
      });
    }
    // everEnrolled is only ever set here, never cleared.
    if (enabled) preferences(application).edit().putBoolean("everEnrolled", true).apply();
  }
}
