/*
 * JPA entity for activity_logs rows, each linking a user uid to a work item uid with a creation
 * time. Lombok generates the accessors, equals and the no-argument constructor that JPA needs.
 */
package io._2dots.apps.statusgrid.db.activity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

import lombok.Data;
import lombok.NoArgsConstructor;

@Entity
@Table(name = "activity_logs")
@Data
@NoArgsConstructor
public class ActivityLog {

    @Id
    @Column(name = "uid", length = 50, nullable = false)
    private String uid;

    @Column(name = "user_uid", length = 50)
    private String userUid;

    @Column(name = "work_item_uid", length = 50)
    private String workItemUid;

    @Column(name = "created_at")
    private LocalDateTime createdAt;
}
