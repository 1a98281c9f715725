/*
 * Maps a period keyword to the moment that period starts, as a static helper.
 */
package io._2dots.apps.statusgrid.utils;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;

public class DatePeriodUtils {

    public static LocalDateTime getStartDateForPeriod(String period) {
        // A null period throws NullPointerException, and unknown keywords fall through to the
        // default.
        switch (period) {
            case "today":
                return LocalDateTime.now().toLocalDate().atStartOfDay();
            case "thisWeek":
                return LocalDate.now().with(DayOfWeek.MONDAY).atStartOfDay();
            case "thisMonth":
                return LocalDate.now().withDayOfMonth(1).atStartOfDay();
            case "lastMonth":
                return LocalDate.now().minusMonths(1).withDayOfMonth(1).atStartOfDay();
            default:
                // Unlike the other cases, this is not midnight but the current time one month
                // back.
                return LocalDateTime.now().minusMonths(1);
        }
    }
}
