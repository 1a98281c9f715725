/*
 * Jackson target for a Plane workspace object with id, name and slug; ignoreUnknown drops any
 * other JSON field instead of failing the parse.
 */
package io._2dots.apps.statusgrid.webhook;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class WorkspaceDetail {
    @JsonProperty("id")
    private String id;

    @JsonProperty("name")
    private String name;

    @JsonProperty("slug")
    private String slug;
}
