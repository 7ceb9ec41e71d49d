/*
 * Exercises Committee.send against a local HTTPS relay started once for the whole class. The tests
 * check that the page gets the relay's reply, that the relay refuses a wrong token, and that the
 * plugin refuses bad input before making any request.
 */
package com.lanrevex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpsServer;

import relay.Relay;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Committee.send through the relay stand-in, which the hosts file and trust store put at relay.example. */
@RunWith(RobolectricTestRunner.class)
public class SendTest {
  private static final String TOKEN = "relay-token";
  private static final String NOTICE = "{\"type\":\"notice\",\"title\":\"Hall B\",\"message\":\"Doors open at nine\"}";
  private static HttpsServer relay;

  @BeforeClass
  public static void startRelay() throws Exception {
    relay = Relay.start(TOKEN);
  }

  @AfterClass
  public static void stopRelay() {
    // A delay of 0 stops the server without waiting for open exchanges.
    relay.stop(0);
  }

  /** Starts the app in Committee Mode with this relay token. */
  private static Page committee(String relayPassword) throws Exception {
    // The token is written as relayPassword, so committee("wrong") sends "Bearer wrong", which the
    // relay answers with 401.
    Page.enterCommitteeMode(relayPassword);
    return new Page(Page.launcher());
  }

  private static String error(JSONObject reply) throws Exception {
    assertFalse(reply.getBoolean("success"));
    return reply.getJSONObject("error").getString("message");
  }

  @Test
  public void sendResolvesWithTheRelaysReply() throws Exception {
    JSONObject reply = committee(TOKEN).call("send", NOTICE);
    assertTrue(reply.getBoolean("success"));
    assertTrue(reply.getJSONObject("data").getBoolean("ok"));
    // The id is the UUID the relay makes for each accepted message.
    assertFalse(reply.getJSONObject("data").getString("id").isEmpty());
  }

  @Test
  public void relayRefusesAWrongToken() throws Exception {
    assertEquals("委员会认证失败 · Authentication failed", error(committee("wrong").call("send", NOTICE)));
  }

  @Test
  public void invalidMessageIsRejectedBeforeAnyRequest() throws Exception {
    // party is none of emergency, notice or test, the only types the relay accepts.
    assertEquals("信息无效 · Invalid message",
      error(committee(TOKEN).call("send", "{\"type\":\"party\",\"title\":\"Hall B\",\"message\":\"Doors\"}")));
  }

  @Test
  public void sendNeedsCommitteeMode() throws Exception {
    // There is no enterCommitteeMode here, so the plugin refuses before reaching the relay.
    assertEquals("请先进入委员会模式 · Committee Mode required", error(new Page(Page.launcher()).call("send", NOTICE)));
  }
}
