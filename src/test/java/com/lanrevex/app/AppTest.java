/*
 * Starts the app from its launcher intent under Robolectric and checks, through one status call,
 * that the Committee plugin is registered and reports version 1.2.2 with Firebase configured.
 */
package com.lanrevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
  @Test
  public void startsWithTheCommitteePluginAnsweringThePage() throws Exception {
    // The launcher intent must name MainActivity, since every Page starts from it.
    assertEquals(MainActivity.class.getName(), Page.launcher().getComponent().getClassName());
    Page page = new Page(Page.launcher());
    assertNotNull(page.controller.get().getBridge().getPlugin("Committee"));
    JSONObject status = page.call("status", "{}");
    assertTrue(status.getBoolean("success"));
    assertEquals("1.2.2", status.getJSONObject("data").getString("version"));
    assertTrue(status.getJSONObject("data").getBoolean("firebaseConfigured"));
  }
}
