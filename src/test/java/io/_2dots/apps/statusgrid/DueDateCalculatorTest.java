/*
 * Exercises the due-date endpoints as a signed-in plain user, both forward from a start and
 * backward from an end, and checks the formatted result. The expected values assume work from
 * 09:00 to 17:00 on weekdays with weekends skipped. Bad input must come back as a normal response
 * with success false.
 */
package io._2dots.apps.statusgrid;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import io._2dots.apps.statusgrid.db.user.User;

import java.time.LocalDateTime;

import org.junit.jupiter.api.Test;

/** Job 7: the due-date calculator. */
class DueDateCalculatorTest extends StatusgridTestBase {

    /**
     * Friday 16:00 plus two hours gives one hour up to Friday 17:00 and one hour from Monday
     * 09:00, ending Monday 10:00.
     */
    @Test
    void dueDateSkipsTheWeekend() throws Exception {
        // Friday 2026-12-11 16:00 plus 2 hours: one hour on Friday, one on Monday.
        mvc.perform(get("/api/due-date/calculate").with(as(user("ann@example.com", "ROLE_USER")))
                        .param("startDate", "2026-12-11").param("startTime", "16:00").param("estimateHours", "2"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.success").value(true))
                .andExpect(jsonPath("$.dueDateFormatted").value("2026-12-14 10:00"))
                .andExpect(jsonPath("$.message").value("Due date calculated: 2026-12-14 10:00 (excluding weekends)"));
    }

    @Test
    void workThatStartsOnASaturdayOrAfterHoursBeginsOnTheNextWorkingMorning() throws Exception {
        // A Saturday start with no time given begins Monday 09:00, and eight hours fill that whole
        // day to 17:00.
        mvc.perform(get("/api/due-date/calculate").with(as(user("ann@example.com", "ROLE_USER")))
                        .param("startDate", "2026-12-12").param("estimateHours", "8"))
                .andExpect(jsonPath("$.dueDateFormatted").value("2026-12-14 17:00"));
        // The user created by the first call is looked up again by email. A Monday 18:30 start is
        // after hours, so the half hour runs from Tuesday 09:00 to 09:30.
        mvc.perform(get("/api/due-date/calculate").with(as(users.findByEmail("ann@example.com").get()))
                        .param("startDate", "2026-12-14").param("startTime", "18:30").param("estimateHours", "0.5"))
                .andExpect(jsonPath("$.dueDateFormatted").value("2026-12-15 09:30"));
    }

    @Test
    void badInputIsAnsweredWithoutAnError() throws Exception {
        User ann = user("ann@example.com", "ROLE_USER");
        // A date that is not ISO year-month-day is still answered with 200, flagged by success
        // false.
        mvc.perform(get("/api/due-date/calculate").with(as(ann)).param("startDate", "12/11/2026").param("estimateHours", "2"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.success").value(false));
        // A zero estimate is refused with its own message; the endpoint requires a positive
        // number.
        mvc.perform(get("/api/due-date/calculate").with(as(ann)).param("startDate", "2026-12-11").param("estimateHours", "0"))
                .andExpect(jsonPath("$.success").value(false))
                .andExpect(jsonPath("$.message").value("Invalid estimate provided. Must be a positive number."));
        // An end time such as 6pm that is not hours:minutes is refused the same way.
        mvc.perform(get("/api/due-date/calculate-start-time").with(as(ann)).param("endTime", "6pm").param("estimateHours", "2"))
                .andExpect(jsonPath("$.success").value(false));
    }

    @Test
    void startTimeAndOptions() throws Exception {
        User ann = user("ann@example.com", "ROLE_USER");
        // The clock is pinned to Monday 08:00, so an end time given without a date falls on that
        // Monday: one hour back to 09:00 and one more from Friday 17:00, giving Friday 16:00.
        clockAt(LocalDateTime.of(2026, 12, 14, 8, 0));
        // Monday 10:00 less 2 hours: one hour on Monday, one back on Friday.
        mvc.perform(get("/api/due-date/calculate-start-time").with(as(ann)).param("endTime", "10:00").param("estimateHours", "2"))
                .andExpect(jsonPath("$.startDateFormatted").value("2026-12-11 16:00"));
        // The first time option offered is 09:00, the start of the working day.
        mvc.perform(get("/api/due-date/time-options").with(as(ann)))
                .andExpect(jsonPath("$.timeOptions[0].value").value("09:00"));
        mvc.perform(get("/api/due-date/estimate-options").with(as(ann)))
                .andExpect(jsonPath("$.estimateOptions").isNotEmpty());
        mvc.perform(get("/api/due-date/end-time-options").with(as(ann)))
                .andExpect(jsonPath("$.endTimeOptions").isNotEmpty());
    }
}
