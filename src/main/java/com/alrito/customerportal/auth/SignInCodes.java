package com.alrito.customerportal.auth;

import com.alrito.customerportal.erp.CustomerLookup;

import java.time.Duration;
import java.util.List;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

@Component
class SignInCodes {

    private final JdbcTemplate jdbc;

    SignInCodes(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    /** The last sign-in code asked for a number; an empty hash means no usable code. */
    record Issued(long id, String codeHash, long requestedAt, Sessions.Customer customer) {
        boolean hasCode() {
            return !codeHash.isEmpty();
        }
    }

    /** Every request asked for this number, newest first. */
    List<Long> requestTimesInTheLastHour(String mobile, long now) {
        // Purges rows of every number that are an hour old or more, so the select needs no time
        // filter.
        jdbc.update("delete from login_code where created_at <= ?", now - Duration.ofHours(1).toMillis());
        return jdbc.queryForList(
                "select created_at from login_code where mobile = ? order by id desc", Long.class, mobile);
    }

    /** Every code sent to this customer, newest first, whatever number they were sent to. */
    List<Long> codeTimesInTheLastHour(String customerId, long now) {
        // Only rows given a code by issue carry a customer_id, so bare requests are not counted.
        return jdbc.queryForList(
                "select created_at from login_code where customer_id = ? and created_at > ? order by id desc",
                Long.class, customerId, now - Duration.ofHours(1).toMillis());
    }

    void recordRequest(String mobile, long now) {
        // Starts as a request only: empty hash and no customer until issue fills them.
        jdbc.update("insert into login_code (mobile, code_hash, created_at) values (?, '', ?)", mobile, now);
    }

    /** Gives the code to the exact asked-for row; a request that lost its quota race never overwrites a code that was sent. */
    void issue(String mobile, long requestedAt, String code, CustomerLookup customer) {
        jdbc.update("update login_code set code_hash = ?, customer_id = ?, code = ?, name1 = ?, name2 = ?"
                        + " where mobile = ? and created_at = ? and code_hash = ''",
                hash(mobile, code), customer.customerId(), customer.code(), customer.name1(), customer.name2(),
                mobile, requestedAt);
    }

    /** Closes the customer's other live codes, so only the newest one can sign them in. */
    void endOtherCodesOfTheCustomer(String mobile, long requestedAt, CustomerLookup customer) {
        // The new code's row is found by its mobile and request time.
        jdbc.update("update login_code set code_hash = '' where customer_id = ?"
                        + " and not (mobile = ? and created_at = ?)",
                customer.customerId(), mobile, requestedAt);
    }

    /** Removes a request whose code could not be sent, so it does not count against the limits. */
    void forgetRequest(String mobile, long requestedAt) {
        jdbc.update("delete from login_code where mobile = ? and created_at = ?", mobile, requestedAt);
    }

    Issued latestFor(String mobile) {
        // Rows never given a code come back with a customer whose fields are all null.
        var found = jdbc.query("select id, code_hash, created_at, customer_id, code, name1, name2"
                        + " from login_code where mobile = ? order by id desc limit 1",
                (r, i) -> new Issued(r.getLong(1), r.getString(2), r.getLong(3),
                        new Sessions.Customer(r.getString(4), r.getString(5), r.getString(6), r.getString(7))),
                mobile);
        return found.isEmpty() ? null : found.getFirst();
    }

    /** Counts the attempt in the database; false once the limit is reached. */
    boolean countAttempt(Issued issued, int maxAttempts) {
        // Check and increment are one update; with a maximum of 5 it returns true only while 0 to
        // 4 attempts were counted before.
        return jdbc.update("update login_code set attempts = attempts + 1 where id = ? and attempts < ?",
                issued.id(), maxAttempts) == 1;
    }

    /** Only the one request whose update changes the row gets to create a session. */
    boolean useOnce(Issued issued) {
        return jdbc.update("update login_code set code_hash = '' where id = ? and code_hash <> ''",
                issued.id()) == 1;
    }

    static String hash(String mobile, String code) {
        // The number is part of the hash, so the same digits typed for another number do not
        // match.
        return Sessions.sha256(mobile + ":" + code);
    }
}
