package io._2dots.apps.statusgrid.scheduler;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The scheduler's reply: the job's uuid, its status ("scheduled", "success" or "error") and a
 * message.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class SchedulerResponse {

    /**
     * Plain strings; nothing here limits status to the listed values.
     */
    private String uuid;

    private String status;

    private String message;
}
