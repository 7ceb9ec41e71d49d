package com.lanrevex.app;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

final class CommitteeConfig {
  static final String RELAY_URL =
    "https://relay.example/api/committee/notify";

  static final String TOPIC = "encounter-2026-committee";
  private static final String PASSWORD_PBKDF2 =
    "019c35fca34c90af91fc755ba124d265af29fe18fe229afce95310bf36861264";
  private static final byte[] SALT = "6c37f27f30cce8f433b0a87da98be28d".getBytes(StandardCharsets.UTF_8);
  private static final int ITERATIONS = 1_300_000;

  /**
   * Hashes the UTF-8 password with SHA-256, formats it as 64 lowercase hex characters, stretches
   * that with salted PBKDF2-HMAC-SHA1 and compares the result's hex with the stored hex in constant
   * time. Any exception, including a null password, returns false.
   */
  static boolean accepts(String password) {
    try {
      byte[] digest = MessageDigest.getInstance("SHA-256")
        .digest(password.getBytes(StandardCharsets.UTF_8));
      StringBuilder hex = new StringBuilder();
      for (byte value : digest) hex.append(String.format("%02x", value));
      digest = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
        .generateSecret(new PBEKeySpec(hex.toString().toCharArray(), SALT, ITERATIONS, 256))
        .getEncoded();
      hex.setLength(0);
      for (byte value : digest) hex.append(String.format("%02x", value));
      return MessageDigest.isEqual(
        hex.toString().getBytes(StandardCharsets.UTF_8),
        PASSWORD_PBKDF2.getBytes(StandardCharsets.UTF_8)
      );
    } catch (Exception error) {
      return false;
    }
  }
}
