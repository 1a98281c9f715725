/*
 * The Java field value maps to the column point_value, so JPQL queries must use value while native
 * SQL uses point_value.
 */
package io._2dots.apps.statusgrid.db.estimatepoints;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One estimate point defined for a Plane project.
 */
@Entity
@Table(name = "estimate_points")
@Data
@NoArgsConstructor
public class EstimatePoints {

    @Id
    @Column(name = "uid", length = 50, nullable = false)
    private String uid;

    @Column(name = "project_uid", length = 50)
    private String projectUid;

    @Column(name = "point_value")
    private Integer value;
}
