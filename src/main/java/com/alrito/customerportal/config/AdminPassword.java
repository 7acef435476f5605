package com.alrito.customerportal.config;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.regex.Pattern;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * The cp-admin password as the settings file keeps it: salted and slow to guess, with the JDK's
 * PBKDF2, written as {@code pbkdf2-sha256$iterations$salt$hash} so that a stored hash is told
 * apart from a clear-text password typed into the file.
 */
public final class AdminPassword {

  private static final String ALGORITHM = "PBKDF2WithHmacSHA256";
  private static final String PREFIX = "pbkdf2-sha256$";
  private static final int ITERATIONS = 210_000;
  private static final int SALT_BYTES = 16;
  private static final int HASH_BITS = 256;
  private static final Pattern HASHED = Pattern.compile("pbkdf2-sha256\\$\\d{1,9}\\$[A-Za-z0-9+/]+=*\\$[A-Za-z0-9+/]+=*");
  private static final SecureRandom random = new SecureRandom();

  private AdminPassword() {}

  public static String hash(String password) {
    byte[] salt = new byte[SALT_BYTES];
    random.nextBytes(salt);
    var base64 = Base64.getEncoder();
    return PREFIX + ITERATIONS + "$" + base64.encodeToString(salt) + "$"
        + base64.encodeToString(derive(password, salt, ITERATIONS));
  }

  /** Whether the password is the one the stored hash was made from; false for anything missing. */
  public static boolean matches(String password, String stored) {
    if (password == null || stored == null || !isHashed(stored)) {
      return false;
    }
    String[] parts = stored.split("\\$");
    var base64 = Base64.getDecoder();
    // The comparison time does not depend on where the hashes differ.
    return MessageDigest.isEqual(
        base64.decode(parts[3]), derive(password, base64.decode(parts[2]), Integer.parseInt(parts[1])));
  }

  public static boolean isHashed(String value) {
    return value != null && HASHED.matcher(value).matches();
  }

  private static byte[] derive(String password, byte[] salt, int iterations) {
    try {
      return SecretKeyFactory.getInstance(ALGORITHM)
          .generateSecret(new PBEKeySpec(password.toCharArray(), salt, iterations, HASH_BITS))
          .getEncoded();
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e); // every JRE has PBKDF2WithHmacSHA256
    }
  }
}
