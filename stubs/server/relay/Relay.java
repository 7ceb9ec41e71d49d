/*
 * Stand-in for the committee relay behind https://relay.example/api/committee/notify, a server
 * that can't be had here. It listens with HTTPS on 127.0.0.1:443, with the key pair of the key store
 * that javax.net.ssl.keyStore names, accepts only the Bearer token it is started with, checks the
 * message as the relay does, prints the push it would publish to the committee topic and answers
 * {"ok": true, "id": ...}.
 */
package relay;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public final class Relay {
  static final String TOPIC = "encounter-2026-committee";

  public static void main(String[] args) throws Exception {
    start(args[0]);
    System.out.println("Relay listening on https://relay.example/api/committee/notify");
  }

  public static HttpsServer start(String token) throws Exception {
    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
    server.createContext("/api/committee/notify", exchange -> {
      if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
        answer(exchange, 401, "{\"ok\":false,\"error\":\"unauthorized\"}");
        return;
      }
      int status = 400;
      String reply = "{\"ok\":false,\"error\":\"invalid message\"}";
      try {
        JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String type = body.optString("type");
        String title = body.optString("title").trim();
        String message = body.optString("message").trim();
        if (List.of("emergency", "notice", "test").contains(type)
          && !title.isEmpty() && title.length() <= 100 && !message.isEmpty() && message.length() <= 500
          && "committee".equals(body.optString("target"))) {
          String id = UUID.randomUUID().toString();
          JSONObject data = new JSONObject().put("target", "committee").put("alertType", type)
            .put("message", message).put("id", id);
          System.out.println("Push to topic " + TOPIC + ": " + data);
          status = 200;
          reply = new JSONObject().put("ok", true).put("id", id).toString();
        }
      } catch (JSONException notJson) {
        // Answered as an invalid message.
      }
      answer(exchange, status, reply);
    });
    server.start();
    return server;
  }

  private static void answer(HttpExchange exchange, int status, String reply) throws IOException {
    byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream output = exchange.getResponseBody()) {
      output.write(bytes);
    }
  }
}
