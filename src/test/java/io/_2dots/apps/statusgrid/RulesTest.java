/*
 * Unit tests, without a Spring context, for the static working-day and period helpers and for the
 * mapper from Plane state names to work item stages. The period test fakes LocalDate.now and
 * LocalDateTime.now with Mockito static mocks, which hold only inside the try block and only on
 * the calling thread; every other method of those classes stays real.
 */
package io._2dots.apps.statusgrid;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.mockStatic;

import io._2dots.apps.statusgrid.db.planeworkitem.WorkItemStage;
import io._2dots.apps.statusgrid.utils.DatePeriodUtils;
import io._2dots.apps.statusgrid.utils.PlaneStateMapper;
import io._2dots.apps.statusgrid.utils.WeekendUtils;

import java.time.LocalDate;
import java.time.LocalDateTime;

import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;

/** The date and state rules the checks rest on. */
class RulesTest {

    @Test
    void workingDaysAndHours() {
        // Friday moves to Monday and Monday to Tuesday, so the next working day is always later
        // than the given day.
        assertThat(WeekendUtils.getNextWorkingDay(LocalDate.of(2026, 12, 11))).isEqualTo(LocalDate.of(2026, 12, 14));
        // The overload with hour and minute returns a date-time: a Saturday gives Monday at 09:00.
        assertThat(WeekendUtils.getNextWorkingDay(LocalDate.of(2026, 12, 12), 9, 0)).isEqualTo(LocalDateTime.of(2026, 12, 14, 9, 0));
        assertThat(WeekendUtils.getNextWorkingDay(LocalDate.of(2026, 12, 14))).isEqualTo(LocalDate.of(2026, 12, 15));
        // From a Monday the next Monday is a week later, not the same day.
        assertThat(WeekendUtils.getNextMonday(LocalDate.of(2026, 12, 14))).isEqualTo(LocalDate.of(2026, 12, 21));
        // The window includes 17:59 but not 08:59 or 18:00 on a weekday, and a Sunday is outside
        // it at any hour.
        assertThat(WeekendUtils.isWorkingHours(LocalDateTime.of(2026, 12, 14, 8, 59))).isFalse();
        assertThat(WeekendUtils.isWorkingHours(LocalDateTime.of(2026, 12, 14, 17, 59))).isTrue();
        assertThat(WeekendUtils.isWorkingHours(LocalDateTime.of(2026, 12, 14, 18, 0))).isFalse();
        assertThat(WeekendUtils.isWorkingHours(LocalDateTime.of(2026, 12, 13, 11, 0))).isFalse();
    }

    @Test
    void periodsStartFromTheClock() {
        LocalDateTime wednesday = LocalDateTime.of(2026, 12, 16, 15, 30);
        // CALLS_REAL_METHODS keeps of(), arithmetic and parsing real, so only the stubbed now()
        // calls are faked.
        try (MockedStatic<LocalDate> date = mockStatic(LocalDate.class, CALLS_REAL_METHODS);
                MockedStatic<LocalDateTime> dateTime = mockStatic(LocalDateTime.class, CALLS_REAL_METHODS)) {
            date.when(LocalDate::now).thenReturn(wednesday.toLocalDate());
            dateTime.when(LocalDateTime::now).thenReturn(wednesday);
            assertThat(DatePeriodUtils.getStartDateForPeriod("today")).isEqualTo(LocalDateTime.of(2026, 12, 16, 0, 0));
            // From a Wednesday, thisWeek starts on the Monday of that week at midnight; lastMonth
            // starts on the first day of the previous month.
            assertThat(DatePeriodUtils.getStartDateForPeriod("thisWeek")).isEqualTo(LocalDateTime.of(2026, 12, 14, 0, 0));
            assertThat(DatePeriodUtils.getStartDateForPeriod("thisMonth")).isEqualTo(LocalDateTime.of(2026, 12, 1, 0, 0));
            assertThat(DatePeriodUtils.getStartDateForPeriod("lastMonth")).isEqualTo(LocalDateTime.of(2026, 11, 1, 0, 0));
            // An unknown period name falls back to exactly one month before now, time of day
            // included, not midnight.
            assertThat(DatePeriodUtils.getStartDateForPeriod("someday")).isEqualTo(wednesday.minusMonths(1));
            assertThat(WeekendUtils.shouldSkipTodayCheck()).isFalse();
        }
        // Outside the mocks a null period throws NullPointerException instead of falling back.
        assertThatThrownBy(() -> DatePeriodUtils.getStartDateForPeriod(null)).isInstanceOf(NullPointerException.class);
    }

    @Test
    void planeStateNamesMapToStages() {
        PlaneStateMapper mapper = new PlaneStateMapper();
        assertThat(mapper.mapPlaneStateToWorkItemStage(" In-Progress ")).isEqualTo(WorkItemStage.IN_PROGRESS);
        assertThat(mapper.mapPlaneStateToWorkItemStage("Completed")).isEqualTo(WorkItemStage.DONE);
        assertThat(mapper.mapPlaneStateToWorkItemStage("Canceled")).isEqualTo(WorkItemStage.CANCELLED);
        assertThat(mapper.mapPlaneStateToWorkItemStage("Review")).isEqualTo(WorkItemStage.IN_REVIEW);
        assertThat(mapper.mapPlaneStateToWorkItemStage("Something else")).isEqualTo(WorkItemStage.TODO);
        assertThat(mapper.mapPlaneStateToWorkItemStage("")).isNull();
    }
}
