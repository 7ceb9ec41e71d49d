/*
 * Reads the call file line by line, posts each line's call to the Committee plugin and prints it
 * after ">", then prints every reply and event the page got after "<". Blank lines are skipped,
 * and options default to {}.
 */
package com.lanrevex.app;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, left out of the plain test run: launches MainActivity as
 * Android does, then plays the page calls of the file named by -Dcalls, one JSON a line
 * ({"method": ..., "options": {...}}), printing each reply and event that reaches the page.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test
  public void run() throws Exception {
    Page page = new Page(Page.launcher());
    for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
      if (line.isBlank()) continue;
      JSONObject call = new JSONObject(line);
      String method = call.getString("method");
      System.out.println("> " + line);
      String id = page.post(method, call.optString("options", "{}"));
      // A listener's call stays open and answers only with events.
      if (method.equals("addListener")) page.drain(); else page.received.add(0, page.await(id));
      // The reply prints first because it went in at index 0, ahead of events drained while
      // waiting; clearing the list afterwards keeps each call's output to its own messages.
      for (JSONObject message : page.received) System.out.println("< " + message);
      page.received.clear();
    }
  }
}
