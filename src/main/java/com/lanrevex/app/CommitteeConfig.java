package com.lanrevex.app;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

final class CommitteeConfig {
  static final String RELAY_URL =
    "https://relay.example/api/committee/notify";

  static final String TOPIC = "encounter-2026-committee";
  private static final String PASSWORD_SHA256 =
    "ec724d00b787eccca720d153e1ffb71962f2881ee3652792fa4c213090d3bbc7";

  /**
   * Hashes the UTF-8 password with SHA-256, formats it as 64 lowercase hex characters and compares
   * that with the stored hex in constant time. Any exception, including a null password, returns
   * false.
   */
  static boolean accepts(String password) {
    try {
      byte[] digest = MessageDigest.getInstance("SHA-256")
        .digest(password.getBytes(StandardCharsets.UTF_8));
      StringBuilder hex = new StringBuilder();
      for (byte value : digest) hex.append(String.format("%02x", value));
      return MessageDigest.isEqual(
        hex.toString().getBytes(StandardCharsets.UTF_8),
        PASSWORD_SHA256.getBytes(StandardCharsets.UTF_8)
      );
    } catch (Exception error) {
      return false;
    }
  }
}
