/*
 * JPA entity for plane_projects, keyed by Plane's project uid, with name, identifier, workspace id
 * and timestamps. Lombok's @Data builds equals and hashCode from every field, and description is a
 * TEXT column, so long texts are not cut to a short varchar.
 */
package io._2dots.apps.statusgrid.db.planeproject;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

import lombok.Data;
import lombok.NoArgsConstructor;

@Entity
@Table(name = "plane_projects")
@Data
@NoArgsConstructor
public class PlaneProject {

    @Id
    @Column(name = "uid", length = 50, nullable = false)
    private String uid;

    @Column(name = "name")
    private String name;

    @Column(name = "description", columnDefinition = "TEXT")
    private String description;

    @Column(name = "identifier", length = 20)
    private String identifier;

    @Column(name = "network")
    private Integer network;

    @Column(name = "workspace_id", length = 50)
    private String workspaceId;

    @Column(name = "created_at")
    private LocalDateTime createdAt;

    @Column(name = "updated_at")
    private LocalDateTime updatedAt;
}
