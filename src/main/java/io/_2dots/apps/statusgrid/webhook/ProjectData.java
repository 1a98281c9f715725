/*
 * Holds one JSON object from a webhook payload after Jackson deserializes it: each `@JsonProperty`
 * ties a snake_case key to a field, and Lombok supplies the accessors Jackson and callers use.
 * Keys missing from the JSON leave their fields at Java defaults.
 */
package io._2dots.apps.statusgrid.webhook;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProjectData {
    @JsonProperty("id")
    private String id;

    /**
     * Fields typed `Object` take whatever JSON shape arrives, such as a string, number, map, list
     * or null, and keep that raw shape for callers to inspect.
     */
    @JsonProperty("size")
    private Object size;

    @JsonProperty("labels")
    private List<Object> labels;

    @JsonProperty("assignees")
    private List<Map<String, String>> assignees;

    /**
     * `LinkedHashMap` keeps the key order of the incoming JSON object.
     */
    @JsonProperty("state")
    private LinkedHashMap<String, String> state;

    /**
     * Jackson builds the `Timestamp` from the JSON value, and a JSON null leaves it null.
     */
    @JsonProperty("created_at")
    private Timestamp createdAt;

    @JsonProperty("deleted_at")
    private Timestamp deletedAt;

    @JsonProperty("point")
    private Object point;

    @JsonProperty("name")
    private Object name;

    @JsonProperty("description")
    private Object description;

    @JsonProperty("description_html")
    private Object descriptionHtml;

    @JsonProperty("description_stripped")
    private Object descriptionStripped;

    @JsonProperty("description_binary")
    private Object descriptionBinary;

    @JsonProperty("priority")
    private Object priority;

    @JsonProperty("start_date")
    private Object startDate;

    @JsonProperty("target_date")
    private Object targetDate;

    @JsonProperty("sequence_id")
    private Object sequenceId;

    /**
     * As a primitive, `sortOrder` reads 0.0 when the key is absent, so a missing value cannot be
     * told apart from a real zero.
     */
    @JsonProperty("sort_order")
    private double sortOrder;

    @JsonProperty("completed_at")
    private Timestamp completedAt;

    @JsonProperty("archived_at")
    private Timestamp archivedAt;

    /**
     * Lombok names the accessors `isDraft()` and `setDraft(...)` for this boolean, so the
     * annotation on the field is what keeps the JSON key `is_draft`.
     */
    @JsonProperty("is_draft")
    private boolean isDraft;

    @JsonProperty("external_source")
    private String externalSource;

    @JsonProperty("external_id")
    private String externalId;

    @JsonProperty("created_by")
    private String createdBy;

    @JsonProperty("updated_by")
    private String updatedBy;

    @JsonProperty("project")
    private String project;

    @JsonProperty("workspace")
    private String workspace;

    @JsonProperty("parent")
    private String parent;

    @JsonProperty("estimate_point")
    private String estimatePoint;

    @JsonProperty("type")
    private String type;

    /**
     * Nested object, deserialized into its own type by the same mapper.
     */
    @JsonProperty("workspace_detail")
    private WorkspaceDetail workspaceDetail;

    /**
     * Kept as raw text, unlike the `Timestamp` fields above.
     */
    @JsonProperty("updated_at")
    private String updatedAt;

    @JsonProperty("description_text")
    private String descriptionText;

    /**
     * Boxed types such as this `Integer` and the `Boolean` flags below stay null when absent,
     * unlike the primitive `sortOrder`.
     */
    @JsonProperty("network")
    private Integer network;

    @JsonProperty("identifier")
    private String identifier;

    @JsonProperty("emoji")
    private String emoji;

    @JsonProperty("icon_prop")
    private String iconProp;

    @JsonProperty("module_view")
    private Boolean moduleView;

    @JsonProperty("cycle_view")
    private Boolean cycleView;

    @JsonProperty("issue_views_view")
    private Boolean issueViewsView;

    @JsonProperty("page_view")
    private Boolean pageView;

    @JsonProperty("inbox_view")
    private Boolean inboxView;

    @JsonProperty("cover_image")
    private String coverImage;

    @JsonProperty("archive_in")
    private Integer archiveIn;

    @JsonProperty("close_in")
    private Integer closeIn;

    @JsonProperty("default_assignee")
    private String defaultAssignee;

    @JsonProperty("project_lead")
    private String projectLead;

    @JsonProperty("estimate")
    private String estimate;

    @JsonProperty("default_state")
    private String defaultState;
}
