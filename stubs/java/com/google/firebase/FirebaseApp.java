/*
 * Stand-in for Firebase's FirebaseApp, which needs Google Play services on the device: only the
 * calls this app makes. The app counts as configured when it ships a non-empty google_app_id
 * string, read by name from its resources as Firebase reads it.
 */
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class FirebaseApp {
  private static final List<FirebaseApp> apps = new ArrayList<>();

  public static synchronized List<FirebaseApp> getApps(Context context) {
    return new ArrayList<>(apps);
  }

  /** Returns the default app, made now if needed, or null when the app ships no google_app_id. */
  public static synchronized FirebaseApp initializeApp(Context context) {
    if (!apps.isEmpty()) return apps.get(0);
    int id = context.getResources().getIdentifier("google_app_id", "string", context.getPackageName());
    if (id == 0 || context.getString(id).isEmpty()) return null;
    apps.add(new FirebaseApp());
    return apps.get(0);
  }
}
