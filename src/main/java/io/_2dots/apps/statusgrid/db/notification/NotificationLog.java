/*
 * JPA entity for one row of notification_logs: a notification sent to a user, optionally about a
 * work item. It records the message, a count, a type and whether it went by email. Lifecycle
 * callbacks fill in the timestamps.
 */
package io._2dots.apps.statusgrid.db.notification;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Entity
@Table(name = "notification_logs")
@Data
@NoArgsConstructor
@AllArgsConstructor
public class NotificationLog {
    
    /**
     * The uid is not generated, so callers must assign it before saving.
     */
    @Id
    @Column(name = "uid", length = 50, nullable = false)
    private String uid;
    
    @Column(name = "user_uid", length = 50, nullable = false)
    private String userUid;
    
    @Column(name = "work_item_uid", length = 50)
    private String workItemUid;
    
    @Column(name = "notification_msg", columnDefinition = "TEXT")
    private String notificationMsg;
    
    @Column(name = "notification_count")
    private Integer notificationCount;
    
    /**
     * Stored as the constant's name, so renaming a NotificationType constant leaves old rows
     * unreadable; reordering them is harmless.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "notification_type")
    private NotificationType notificationType;
    
    /**
     * Non-null, so it must be set before saving.
     */
    @Column(name = "isEmailNotification", nullable = false)
    private Boolean isEmailNotification;
    
    /**
     * Marked not updatable, so later updates never rewrite the creation time.
     */
    @Column(name = "created_at", nullable = false, updatable = false)
    private LocalDateTime createdAt;
    
    @Column(name = "updated_at", nullable = false)
    private LocalDateTime updatedAt;
    
    @PrePersist
    protected void onCreate() {
        // Overwrites any createdAt the caller set, so a new row's creation time is always the time
        // of insert.
        createdAt = LocalDateTime.now();
        updatedAt = LocalDateTime.now();
    }
    
    @PreUpdate
    protected void onUpdate() {
        updatedAt = LocalDateTime.now();
    }
}
