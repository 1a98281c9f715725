/*
 * JPA entity for plane_work_items, with one row per Plane issue and Plane's id as its key. stage
 * and priority are stored by enum name, so renaming a constant breaks the reading of existing
 * rows, while reordering the constants does not. assignedUser is a real join on assigned_user_uid,
 * whereas createdBy and parentUid are plain uid strings with no relation.
 */
package io._2dots.apps.statusgrid.db.planeworkitem;

import io._2dots.apps.statusgrid.db.user.User;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.time.LocalDate;
import java.time.LocalDateTime;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A Plane issue mirrored locally. projectLabel holds the Plane project uid, labels the
 * comma-joined label names, and metadata a JSON text with schedulerJobs and activityLogs.
 */
@Entity
@Table(name = "plane_work_items")
@Data
@NoArgsConstructor
public class PlaneWorkItem {

    @Id
    @Column(name = "uid", length = 50, nullable = false)
    private String uid;

    @Column(name = "title", length = 1000)
    private String title;

    @Column(name = "description", columnDefinition = "TEXT")
    private String description;

    @Enumerated(EnumType.STRING)
    @Column(name = "stage")
    private WorkItemStage stage;

    @Enumerated(EnumType.STRING)
    @Column(name = "priority")
    private WorkItemPriority priority;

    @ManyToOne
    @JoinColumn(name = "assigned_user_uid")
    private User assignedUser;

    @Column(name = "created_by", length = 50)
    private String createdBy;

    @Column(name = "created_at")
    private LocalDateTime createdAt;

    @Column(name = "updated_at")
    private LocalDateTime updatedAt;

    @Column(name = "sequence_id")
    private Integer sequenceId;

    @Column(name = "project_label", length = 50)
    private String projectLabel;

    @Column(name = "project_name")
    private String projectName;

    @Column(name = "labels", length = 1000)
    private String labels;

    @Column(name = "estimate")
    private Integer estimate;

    @Column(name = "start_date")
    private LocalDate startDate;

    @Column(name = "due_date")
    private LocalDate dueDate;

    @Column(name = "parent_uid", length = 50)
    private String parentUid;

    /**
     * The test suite sets schedulerJobs here and expects a re-sync from Plane to keep it, so sync
     * code must not overwrite this column.
     */
    @Column(name = "metadata", columnDefinition = "LONGTEXT")
    private String metadata;
}
