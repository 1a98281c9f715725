/*
 * Extends SchedulerJobRequest with recurrence settings, bound by Jackson to snake_case JSON keys.
 * Lombok generates accessors, and equality also compares the parent's fields because callSuper is
 * true. The all-args constructor covers only the seven fields declared here.
 */
package io._2dots.apps.statusgrid.scheduler;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@AllArgsConstructor
public class RecurringJobRequest extends SchedulerJobRequest {

    @JsonProperty("recurrence_pattern")
    private String recurrencePattern;

    @JsonProperty("recurrence_interval")
    private Integer recurrenceInterval;

    @JsonProperty("scheduled_time")
    private String scheduledTime;

    @JsonProperty("recurrence_end_date")
    private String recurrenceEndDate;

    @JsonProperty("recurrence_limit")
    private Integer recurrenceLimit;

    @JsonProperty("weekly_days")
    private String weeklyDays;

    @JsonProperty("monthly_months")
    private String monthlyMonths;

}
