package com.alrito.customerportal.config;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.ApplicationRunner;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.core.JdbcTemplate;

@Configuration
public class PortalSetup {

  /**
   * Prepares the SQLite database at startup: creates its folder, turns WAL on, and creates the
   * {@code login_code} and {@code session} tables when they do not exist yet.
   */
  @Bean
  ApplicationRunner createDatabaseFile(@Value("${portal.db.path}") Path databaseFile, JdbcTemplate jdbc) {
    return args -> {
      Files.createDirectories(databaseFile.toAbsolutePath().getParent());
      jdbc.queryForObject("PRAGMA journal_mode=WAL", String.class);
      // "if not exists" lets every start run this against an existing database.
      jdbc.execute(
          """
          create table if not exists login_code (id integer primary key autoincrement, mobile text not null, code_hash text not null,
          customer_id text, code text, name1 text, name2 text, created_at integer not null, attempts integer not null default 0)""");
      jdbc.execute(
          """
          create table if not exists session (token_hash text primary key, customer_id text not null, code text, name1 text, name2 text,
          last_used_at integer not null)""");
    };
  }

  /** The system clock in the default time zone. */
  @Bean
  public Clock clock() {
    return Clock.systemDefaultZone();
  }
}
