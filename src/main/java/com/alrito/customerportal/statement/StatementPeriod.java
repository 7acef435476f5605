package com.alrito.customerportal.statement;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;

/** The date range of the account statement. */
record StatementPeriod(LocalDate from, LocalDate to) {

    /**
     * The preset's dates as of today, the end being today: month to date, the last three
     * months, year to date, or a custom range from its own two dates (needing both). Null
     * for anything else.
     */
    static StatementPeriod of(String preset, String from, String to, LocalDate today) {
        // The preset must not be null: switching on a null string throws NullPointerException. The
        // controller's default value keeps it set.
        return switch (preset) {
            case "month" -> new StatementPeriod(today.withDayOfMonth(1), today);
            // minusMonths clamps to the month's last day: on the 31st, with three months back
            // having 30 days, the range starts on the 30th.
            case "3m" -> new StatementPeriod(today.minusMonths(3), today);
            case "ytd" -> new StatementPeriod(today.withDayOfYear(1), today);
            case "custom" -> between(from, to);
            default -> null;
        };
    }

    /** The custom range between two ISO dates from the query, null when either is missing, malformed, or after the other. */
    static StatementPeriod between(String from, String to) {
        // LocalDate.parse throws NullPointerException for a missing parameter, which is why that
        // exception is caught along with the parse error.
        try {
            var period = new StatementPeriod(LocalDate.parse(from), LocalDate.parse(to));
            // A from equal to the to is kept, giving a one-day range.
            return period.from.isAfter(period.to) ? null : period;
        } catch (DateTimeParseException | NullPointerException missingOrMalformedDate) {
            return null;
        }
    }
}
