package io._2dots.apps.statusgrid.db.state;

import io._2dots.apps.statusgrid.db.planeworkitem.WorkItemStage;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A Plane state of one project, keyed by Plane's state id, with the stage its name maps to.
 */
@Entity
@Table(name = "states")
@Data
@NoArgsConstructor
public class State {

    /**
     * Plane's state id is the key, so a resync updates the row in place. States with an empty name
     * are not stored.
     */
    @Id
    @Column(name = "uid", length = 50, nullable = false)
    private String uid;

    @Column(name = "project_uid", length = 50)
    private String projectUid;

    @Enumerated(EnumType.STRING)
    @Column(name = "stage")
    private WorkItemStage stage;
}
