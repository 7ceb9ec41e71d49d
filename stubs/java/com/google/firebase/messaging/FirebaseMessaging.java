/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging, which needs Google Play services and
 * Google's push servers: a token issued once per process and the subscribed topics kept in a set,
 * with results as real Tasks.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseMessaging {
  private static final FirebaseMessaging instance = new FirebaseMessaging();
  private final String token = UUID.randomUUID().toString();
  private final Set<String> topics = ConcurrentHashMap.newKeySet();

  public static FirebaseMessaging getInstance() {
    return instance;
  }

  /** Auto-init only decides whether a token is made at start-up; here it is made on request. */
  public void setAutoInitEnabled(boolean enabled) {}

  /**
   * Completes at once and never fails, unlike FCM, whose token task can fail without network or
   * Play services.
   */
  public Task<String> getToken() {
    return Tasks.forResult(token);
  }

  public Task<Void> subscribeToTopic(String topic) {
    topics.add(topic);
    return Tasks.forResult(null);
  }

  public Task<Void> unsubscribeFromTopic(String topic) {
    topics.remove(topic);
    return Tasks.forResult(null);
  }
}
