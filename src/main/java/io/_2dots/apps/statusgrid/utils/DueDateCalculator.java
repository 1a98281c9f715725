/*
 * Turns a start point plus an hour estimate into a due date, or an end time plus an estimate into
 * a start, by stepping through a weekday 09:00–17:00 working window one day at a time.
 * calculateDueDate and calculateStartTime check their input, build a LocalDateTime and hand it to
 * addWorkingHours or subtractWorkingHours, then pack the outcome into a map keyed by "success",
 * "message" and date/time fields. The three option builders return fixed lists of value/label maps
 * that fit the same window. No state is kept between calls; the window bounds are rebuilt as
 * locals in each walk.
 */
package io._2dots.apps.statusgrid.utils;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class DueDateCalculator {

        /**
         * Returns a map rather than throwing: a null date or non-positive estimate yields only
         * "success"=false and a message; otherwise it holds dueDate, dueTime and the same instant
         * as "yyyy-MM-dd HH:mm", both alone and inside the DUE_DATE_CALCULATED text. A NaN
         * estimate passes the check, rounds to zero minutes and yields the start itself.
         */
        public Map<String, Object> calculateDueDate(LocalDate startDate, LocalTime startTime, double estimateHours) {
                Map<String, Object> result = new HashMap<>();

                if (startDate == null) {
                        result.put("success", false);
                        result.put("message", MessageTemplates.INVALID_START_DATE);
                        return result;
                }

                if (estimateHours <= 0) {
                        result.put("success", false);
                        result.put("message", MessageTemplates.INVALID_ESTIMATE);
                        return result;
                }

                // Combine date and time if startTime is provided, otherwise use 9:00 AM default
                LocalDateTime startDateTime = startDate.atTime(startTime != null ? startTime : LocalTime.of(9, 0));

                // A start outside the window is moved forward rather than rejected, so Saturday
                // 10:00 with 1 hour gives Monday 10:00.
                LocalDateTime dueDateTime = addWorkingHours(startDateTime, estimateHours);

                result.put("success", true);
                result.put("dueDate", dueDateTime.toLocalDate());
                result.put("dueTime", dueDateTime.toLocalTime());
                result.put("dueDateFormatted", dueDateTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")));
                result.put("message",
                                MessageTemplates.DUE_DATE_CALCULATED.replace("<calculatedDate>",
                                                dueDateTime.format(DateTimeFormatter
                                                                .ofPattern("yyyy-MM-dd HH:mm"))));

                return result;
        }

        /**
         * Each pass either finishes inside the current day or spends the rest of it and jumps to
         * the next day's 09:00. Example: Friday 15:00 plus 4 hours is 240 minutes; Friday supplies
         * 120, Saturday and Sunday are skipped, and Monday 09:00 plus the remaining 120 gives
         * Monday 11:00. Because the comparison below is <=, a task that exactly fills the day ends
         * at 17:00: 09:00 plus 8 hours returns 17:00, not the next morning.
         */
        private LocalDateTime addWorkingHours(LocalDateTime startDateTime, double hours) {
                LocalDateTime current = startDateTime;
                // Rounds to whole minutes, so 1.5 becomes 90 and 0.004 becomes 0; with zero
                // minutes the loop never runs and the start is returned as given, even on a
                // weekend.
                long remainingMinutes = Math.round(hours * 60);
                LocalTime WORK_START = LocalTime.of(9, 0);
                LocalTime WORK_END = LocalTime.of(17, 0);

                while (remainingMinutes > 0) {
                        // Check if current day is a working day (Monday-Friday)
                        if (current.getDayOfWeek() == DayOfWeek.SATURDAY ||
                                        current.getDayOfWeek() == DayOfWeek.SUNDAY) {
                                // Skip to next day
                                current = current.toLocalDate().plusDays(1).atTime(WORK_START);
                                // continue re-checks the new day, so Saturday leads to Sunday and
                                // then Monday before any time is counted.
                                continue;
                        }

                        LocalTime currentTime = current.toLocalTime();

                        // If before work start time, set to work start
                        if (currentTime.isBefore(WORK_START)) {
                                // No continue is needed: the day is a weekday and currentTime,
                                // still holding the old value, cannot also be after 17:00.
                                current = current.toLocalDate().atTime(WORK_START);
                        }

                        // If after work end time, move to next working day
                        if (currentTime.isAfter(WORK_END)) {
                                // continue is required because minutesUntilEndOfDay would be
                                // negative after 17:00 and would increase remainingMinutes; the
                                // next day may be a weekend, which the next pass handles.
                                current = current.toLocalDate().plusDays(1).atTime(WORK_START);
                                continue;
                        }

                        // Calculate minutes left in current working day
                        // At exactly 17:00 this is 0, so the else branch subtracts nothing and
                        // moves to the next day.
                        long minutesUntilEndOfDay = ChronoUnit.MINUTES.between(
                                        current.toLocalTime(),
                                        WORK_END);

                        if (remainingMinutes <= minutesUntilEndOfDay) {
                                // Can finish today
                                current = current.plusMinutes(remainingMinutes);
                                remainingMinutes = 0;
                        } else {
                                // Use up rest of today and continue tomorrow
                                remainingMinutes -= minutesUntilEndOfDay;
                                current = current.toLocalDate().plusDays(1).atTime(WORK_START);
                        }
                }

                return current;
        }

        /**
         * Nine options, 09:00 to 17:00 on the hour; value is LocalTime.toString(), "09:00" for
         * whole hours, and label is a key from "start-9am" to "start-5pm". A 17:00 start is rolled
         * to the next working day's 09:00 by addWorkingHours.
         */
        public List<Map<String, String>> getTimeOptions() {
                List<Map<String, String>> timeOptions = new ArrayList<>();
                // Generate time options for every hour during working hours
                for (int hour = 9; hour < 18; hour++) {
                        LocalTime time = LocalTime.of(hour, 0);
                        Map<String, String> option = new HashMap<>();
                        option.put("value", time.toString());
                        if (hour == 9) {
                                option.put("label", "start-9am");
                        } else if (hour < 12) {
                                option.put("label", "start-" + hour + "am");
                        } else if (hour == 12) {
                                option.put("label", "start-12pm");
                        } else {
                                option.put("label", "start-" + (hour - 12) + "pm");
                        }
                        timeOptions.add(option);
                }
                return timeOptions;
        }

        /**
         * Eleven fixed estimates, each a map of value (a Double), label and type "hours". The day
         * counts in labels match the eight-hour window, so 8, 16 and 24 hours read as 1, 2 and 3
         * days.
         */
        public List<Map<String, Object>> getEstimateOptions() {
                List<Map<String, Object>> estimateOptions = new ArrayList<>();

                // Hour-based estimates (0.5-24 hours)
                double[] hourValues = { 0.5, 1.0, 1.5, 2.0, 3.0, 4.0, 6.0, 8.0, 12.0, 16.0, 24.0 };

                for (double hours : hourValues) {
                        Map<String, Object> option = new HashMap<>();
                        option.put("value", hours);

                        String label;
                        if (hours == 0.5) {
                                label = "30 minutes";
                        } else if (hours == 1.0) {
                                label = "1 hour";
                        } else if (hours == 1.5) {
                                label = "1.5 hours";
                        } else if (hours == 8.0) {
                                label = hours == (int) hours ? (int) hours + " hours (1 day)"
                                                : hours + " hours (1 day)";
                        } else if (hours == 16.0) {
                                label = hours == (int) hours ? (int) hours + " hours (2 days)"
                                                : hours + " hours (2 days)";
                        } else if (hours == 24.0) {
                                label = hours == (int) hours ? (int) hours + " hours (3 days)"
                                                : hours + " hours (3 days)";
                        } else {
                                // Every remaining array value is whole, so this prints "6 hours"
                                // rather than "6.0 hours"; exact double comparisons above hold
                                // because values come straight from the literals.
                                label = hours == (int) hours ? (int) hours + " hours" : hours + " hours";
                        }

                        option.put("label", label);
                        option.put("type", "hours");
                        estimateOptions.add(option);
                }

                return estimateOptions;
        }

        /**
         * Nine options, 10:00 to 18:00; on a weekday subtractWorkingHours clamps 18:00 to 17:00,
         * so it behaves like 17:00.
         */
        public List<Map<String, String>> getEndTimeOptions() {
                List<Map<String, String>> endTimeOptions = new ArrayList<>();
                // Generate end time options for every hour after working hours start (10am to
                // 6pm)
                for (int hour = 10; hour <= 18; hour++) {
                        LocalTime time = LocalTime.of(hour, 0);
                        Map<String, String> option = new HashMap<>();
                        option.put("value", time.toString());
                        if (hour < 12) {
                                option.put("label", "end-" + hour + "am");
                        } else if (hour == 12) {
                                option.put("label", "end-12pm");
                        } else {
                                option.put("label", "end-" + (hour - 12) + "pm");
                        }
                        endTimeOptions.add(option);
                }
                return endTimeOptions;
        }

        /**
         * Counts working time backwards from endTime on LocalDate.now() in the system default
         * zone, so identical inputs give different results on different days. The success map
         * carries startDate, startTime and startDateFormatted.
         */
        public Map<String, Object> calculateStartTime(LocalTime endTime, double estimateHours) {
                Map<String, Object> result = new HashMap<>();

                if (endTime == null) {
                        result.put("success", false);
                        result.put("message", "Invalid end time provided");
                        return result;
                }

                if (estimateHours <= 0) {
                        result.put("success", false);
                        result.put("message", MessageTemplates.INVALID_ESTIMATE);
                        return result;
                }

                // On a weekend the walk first steps back to Friday 17:00, so the chosen end time
                // is dropped.
                LocalDateTime endDateTime = LocalDate.now().atTime(endTime);

                LocalDateTime startDateTime = subtractWorkingHours(endDateTime, estimateHours);

                result.put("success", true);
                result.put("startDate", startDateTime.toLocalDate());
                result.put("startTime", startDateTime.toLocalTime());
                result.put("startDateFormatted", startDateTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")));
                result.put("message", "Start time calculated based on end time and estimate");

                return result;
        }

        /**
         * Weekend days and times before 09:00 step back to the previous day's 17:00, and times
         * after 17:00 are pulled down to 17:00. Example: Monday 10:00 minus 3 hours is 180
         * minutes; Monday gives 60, Sunday and Saturday are skipped, and Friday 17:00 minus 120
         * gives Friday 15:00. A result exactly at 09:00 stays on that day.
         */
        private LocalDateTime subtractWorkingHours(LocalDateTime endDateTime, double hours) {
                LocalDateTime current = endDateTime;
                long remainingMinutes = Math.round(hours * 60);
                LocalTime WORK_START = LocalTime.of(9, 0);
                LocalTime WORK_END = LocalTime.of(17, 0);

                while (remainingMinutes > 0) {
                        // Check if current day is a working day (Monday-Friday)
                        if (current.getDayOfWeek() == DayOfWeek.SATURDAY ||
                                        current.getDayOfWeek() == DayOfWeek.SUNDAY) {
                                // Skip to previous day
                                current = current.toLocalDate().minusDays(1).atTime(WORK_END);
                                continue;
                        }

                        LocalTime currentTime = current.toLocalTime();

                        // If after work end time, set to work end
                        if (currentTime.isAfter(WORK_END)) {
                                current = current.toLocalDate().atTime(WORK_END);
                        }

                        // If before work start time, move to previous working day
                        if (currentTime.isBefore(WORK_START)) {
                                current = current.toLocalDate().minusDays(1).atTime(WORK_END);
                                // continue is required because minutesFromStartOfDay would be
                                // negative before 09:00.
                                continue;
                        }

                        // Calculate minutes from current time to start of work day
                        // At exactly 09:00 this is 0, so the loop steps back to the previous day's
                        // 17:00.
                        long minutesFromStartOfDay = ChronoUnit.MINUTES.between(WORK_START,
                                        current.toLocalTime());

                        if (remainingMinutes <= minutesFromStartOfDay) {
                                // Can finish today
                                current = current.minusMinutes(remainingMinutes);
                                remainingMinutes = 0;
                        } else {
                                // Use up rest of today and continue previous day
                                remainingMinutes -= minutesFromStartOfDay;
                                current = current.toLocalDate().minusDays(1).atTime(WORK_END);
                        }
                }

                return current;
        }

}
