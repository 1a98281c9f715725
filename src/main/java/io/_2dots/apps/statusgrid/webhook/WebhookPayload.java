package io._2dots.apps.statusgrid.webhook;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import lombok.Data;

/**
 * Plane's webhook body. The activity keeps its nested JSON objects as maps (field, old_value,
 * new_value, actor).
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class WebhookPayload {
    @JsonProperty("event")
    private String event;

    @JsonProperty("action")
    private String action;

    @JsonProperty("data")
    private ProjectData data;

    /**
     * Jackson gives nested objects as maps and arrays as lists, so readers must cast each value.
     */
    @JsonProperty("activity")
    private Map<String, Object> activity;
}
