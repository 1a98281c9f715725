/*
 * Static calendar helpers that treat Saturday and Sunday as the only non-working days, with no
 * holidays, and hours 9 through 17 as working hours. The search helpers step forward one day at a
 * time, starting the day after the given date. The no-argument variants read today from the JVM
 * default clock and zone.
 */
package io._2dots.apps.statusgrid.utils;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;

public class WeekendUtils {

    public static boolean isWeekend(LocalDate date) {
        DayOfWeek dayOfWeek = date.getDayOfWeek();
        return dayOfWeek == DayOfWeek.SATURDAY || dayOfWeek == DayOfWeek.SUNDAY;
    }

    public static boolean isWorkingDay(LocalDate date) {
        return !isWeekend(date);
    }

    public static boolean shouldSkipTodayCheck() {
        LocalDate today = LocalDate.now();
        return isWeekend(today);
    }

    /**
     * The result is always at least one day later: Friday and Saturday both give the following
     * Monday, and Thursday gives Friday. The loop runs at most twice.
     */
    public static LocalDate getNextWorkingDay(LocalDate fromDate) {
        LocalDate nextDay = fromDate.plusDays(1);

        while (isWeekend(nextDay)) {
            nextDay = nextDay.plusDays(1);
        }

        return nextDay;
    }

    /**
     * hour and minute go to LocalDate.atTime, which throws DateTimeException outside 0-23 and
     * 0-59.
     */
    public static LocalDateTime getNextWorkingDay(LocalDate fromDate, int hour, int minute) {
        LocalDate nextWorkingDay = getNextWorkingDay(fromDate);
        return nextWorkingDay.atTime(hour, minute);
    }

    /**
     * Only the hour is checked, so 17:59 counts and 18:00 does not.
     */
    public static boolean isWorkingHours(LocalDateTime dateTime) {
        if (isWeekend(dateTime.toLocalDate())) {
            return false;
        }

        int hour = dateTime.getHour();
        return hour >= 9 && hour < 18;
    }

    public static LocalDate getNextWorkingDay() {
        return getNextWorkingDay(LocalDate.now());
    }

    /**
     * The result is strictly after fromDate, so a Monday yields the Monday seven days later.
     */
    public static LocalDate getNextMonday(LocalDate fromDate) {
        LocalDate nextDay = fromDate.plusDays(1);

        while (nextDay.getDayOfWeek() != DayOfWeek.MONDAY) {
            nextDay = nextDay.plusDays(1);
        }

        return nextDay;
    }

    public static LocalDateTime getNextMondayMorning() {
        LocalDate nextMonday = getNextMonday(LocalDate.now());
        return nextMonday.atTime(9, 0);
    }
}
