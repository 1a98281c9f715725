package io._2dots.apps.statusgrid.db.notification;

/**
 * Stored by name in notification_logs.notification_type.
 */
public enum NotificationType {
    /**
     * Renaming a constant strands rows already stored under the old name.
     */
    MissingData,
    OverDue,
    NoCurrentTask,
    EstimateUpdated,
    DueDateUpdated
}
