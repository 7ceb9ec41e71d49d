/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage: the extras the push host hands over, whose
 * "google." keys are the message's own fields and the rest its data.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
  private final Bundle extras;

  public RemoteMessage(Bundle extras) {
    this.extras = extras;
  }

  public Map<String, String> getData() {
    Map<String, String> data = new HashMap<>();
    for (String key : extras.keySet()) {
      // Only google. keys are dropped here; FCM's RemoteMessage also drops gcm., from and
      // collapse_key.
      if (!key.startsWith("google.")) data.put(key, extras.getString(key));
    }
    return data;
  }

  public String getMessageId() {
    return extras.getString("google.message_id");
  }
}
