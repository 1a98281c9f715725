/*
 * Jackson-bound request describing one webhook job, with every field a String read from a
 * snake_case key. Lombok supplies accessors, equality, a no-arg constructor and an all-args
 * constructor taking the fields in declared order.
 */
package io._2dots.apps.statusgrid.scheduler;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class SchedulerJobRequest {

    @JsonProperty("webhook_url")
    private String webhookUrl;

    @JsonProperty("trigger_timestamp")
    private String triggerTimestamp;

    @JsonProperty("request_type")
    private String requestType;

    @JsonProperty("name")
    private String name;

    @JsonProperty("payload")
    private String payload;

    @JsonProperty("headers")
    private String headers;

    @JsonProperty("timezone")
    private String timezone;

}
