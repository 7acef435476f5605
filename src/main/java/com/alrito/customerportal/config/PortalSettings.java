package com.alrito.customerportal.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * The portal's connection settings — the ERP address, its API key, the portal's configuration code
 * there, and the cp-admin credentials.  They live in a small properties file: the one named by
 * {@code portal.settings.file}, else the one in the Tomcat {@code lib} folder, else one in the
 * working directory (the path is logged at startup).
 *
 * <p>A clear-text cp-admin password found in the file is replaced in place by its hash.
 *
 * <p>{@link #current()} re-reads the file whenever its date or size changed, so changes the
 * operator makes by hand take effect on the next request.  Saving only patches the file's known keys
 * in place; unknown lines and comments stay untouched.
 */
@Component
public class PortalSettings {

  // The keys the portal reads and writes.
  public static final String ERP_URL = "portal.erp.url";
  public static final String API_KEY = "portal.erp.api-key";
  public static final String CONFIGURATION_CODE = "portal.erp.configuration-code";
  public static final String ADMIN_USERNAME = "portal.admin.username";
  public static final String ADMIN_PASSWORD = "portal.admin.password";

  private static final String FILE_NAME = "customer-portal.properties";
  private static final Logger log = LoggerFactory.getLogger(PortalSettings.class);

  /** Every setting in one immutable snapshot — read as a whole, replaced as a whole. */
  public record Values(String erpUrl, String apiKey, String configurationCode, String adminUsername, String adminPassword) {
    public static final Values NONE = new Values("", "", "", "", "");

    /** The portal is set up once all five settings are set. */
    public boolean complete() {
      return List.of(erpUrl, apiKey, configurationCode, adminUsername, adminPassword).stream().noneMatch(String::isBlank);
    }
  }

  /** The change-detection signature of a file: its modification date and its size. */
  private record Stamp(FileTime modified, long size) {}

  private final Path file;
  /**
   * Starts as NONE with a null readStamp, and a missing file also stamps as null, so with no file
   * current() never reads and the settings stay NONE.
   */
  private Values values = Values.NONE;
  private Stamp readStamp;

  public PortalSettings(
      @Value("${portal.settings.file:}") String settingsFile, @Value("${catalina.base:}") String catalinaBase) {
    // Precedence is the explicit portal.settings.file, then catalina.base/lib, then a path
    // relative to the working directory.
    file =
        !settingsFile.isBlank()
            ? Path.of(settingsFile)
            : !catalinaBase.isBlank()
                ? Path.of(catalinaBase, "lib", FILE_NAME)
                : Path.of(FILE_NAME);
    log.info("Customer portal settings file: {}", file.toAbsolutePath());
  }

  public Path file() {
    return file;
  }

  /** The current settings, re-reading the file first when it changed. */
  public synchronized Values current() {
    // A file deleted after a read stamps as null, which differs from the old stamp, so read(null)
    // resets every value to empty.
    var stamp = stampOf(file);
    if (!Objects.equals(stamp, readStamp)) {
      read(stamp);
    }
    return values;
  }

  public boolean isComplete() {
    return current().complete();
  }

  /** Saves all the settings to the file. */
  public synchronized void save(Values changed) {
    // Map.of rejects null values, so every field of changed must be non-null, even one that is
    // blank.
    write(Map.of(
        ERP_URL, changed.erpUrl(),
        API_KEY, changed.apiKey(),
        CONFIGURATION_CODE, changed.configurationCode(),
        ADMIN_USERNAME, changed.adminUsername(),
        ADMIN_PASSWORD, changed.adminPassword()));
    // values is replaced only once the write has succeeded. write() has already refreshed
    // readStamp, so the next current() does not re-read the file.
    values = changed;
  }

  private void read(Stamp stamp) {
    var properties = new Properties();
    if (stamp != null) {
      try (InputStream in = Files.newInputStream(file)) {
        properties.load(in);
      } catch (IOException e) {
        throw new UncheckedIOException("Could not read the portal settings file " + file.toAbsolutePath(), e);
      }
    }
    // Missing keys become empty strings and every value is trimmed, so complete() treats a
    // whitespace-only value as unset.
    var read = new Values(
        valueOf(properties, ERP_URL),
        valueOf(properties, API_KEY),
        valueOf(properties, CONFIGURATION_CODE),
        valueOf(properties, ADMIN_USERNAME),
        valueOf(properties, ADMIN_PASSWORD));
    // These are set before the hash save. save() then overwrites them with the hashed values,
    // re-entering the lock that current() already holds.
    readStamp = stamp;
    values = read;
    // A clear-text cp-admin password is replaced by its hash in the file.  The save re-stamps the
    // file, so this runs once.
    if (!read.adminPassword().isEmpty() && !AdminPassword.isHashed(read.adminPassword())) {
      log.info("Replacing the clear-text cp-admin password in {} with its hash", file.toAbsolutePath());
      save(new Values(
          read.erpUrl(),
          read.apiKey(),
          read.configurationCode(),
          read.adminUsername(),
          AdminPassword.hash(read.adminPassword())));
    }
  }

  private static String valueOf(Properties properties, String key) {
    return properties.getProperty(key, "").trim();
  }

  /**
   * Rewrites the known keys in place — a line keeps its position among the other lines — and
   * appends the ones not in the file yet, writing to a temporary file first and then moving it over
   * the settings file.
   */
  private void write(Map<String, String> changes) {
    try {
      List<String> lines = Files.exists(file) ? new ArrayList<>(Files.readAllLines(file, StandardCharsets.ISO_8859_1)) : new ArrayList<>();
      Set<String> written = new HashSet<>();
      for (int i = 0; i < lines.size(); i++) {
        for (var change : changes.entrySet()) {
          // Only the first line of a key is rewritten. Any later line with the same key stays
          // unchanged.
          if (!written.contains(change.getKey()) && isLineOf(lines.get(i), change.getKey())) {
            lines.set(i, change.getKey() + "=" + escape(change.getValue()));
            written.add(change.getKey());
          }
        }
      }
      // Map.of has no defined iteration order, so appended keys are sorted to give a stable file.
      changes.keySet().stream()
          .sorted()
          .filter(key -> !written.contains(key))
          .forEach(key -> lines.add(key + "=" + escape(changes.get(key))));

      Path folder = file.toAbsolutePath().getParent();
      Files.createDirectories(folder);
      // The temporary file sits in the settings file's own folder, so the move is a rename on one
      // file system rather than a copy.
      Path temporary = Files.createTempFile(folder, FILE_NAME, ".tmp");
      Files.write(temporary, lines, StandardCharsets.ISO_8859_1);
      Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
      // The stamp is taken after the move, so current() does not re-read what was just written.
      readStamp = stampOf(file);
    } catch (IOException e) {
      throw new UncheckedIOException("Could not write the portal settings file " + file.toAbsolutePath(), e);
    }
  }

  /** Whether the line is the given key's property (not another key it merely starts with). */
  private static boolean isLineOf(String line, String key) {
    // For portal.erp.url, the lines "portal.erp.url=x", "  portal.erp.url : x" and a bare
    // "portal.erp.url" all match; "portal.erp.url2=x" does not.
    return Pattern.compile("^\\s*" + Pattern.quote(key) + "(\\s*[=:]|\\s+|$)").matcher(line).find();
  }

  /** Escapes a value for a properties file line. */
  private static String escape(String value) {
    var escaped = new StringBuilder();
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      if (c == '\\') {
        escaped.append("\\\\");
      } else if (c == ' ' && i == 0) {
        escaped.append("\\ ");
      } else if (c < 0x20 || c > 0x7e) {
        escaped.append(String.format("\\u%04x", (int) c));
      } else {
        escaped.append(c);
      }
    }
    return escaped.toString();
  }

  private static Stamp stampOf(Path file) {
    try {
      // Null means no file or unreadable attributes; both look the same to current().
      return Files.exists(file) ? new Stamp(Files.getLastModifiedTime(file), Files.size(file)) : null;
    } catch (IOException e) {
      return null;
    }
  }
}
