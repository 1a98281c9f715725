/*
 * Spring Data repository of notification logs. It derives queries from method names to look up
 * rows by user, work item, type, email flag, count and creation time. The Optional finders assume
 * at most one matching row.
 */
package io._2dots.apps.statusgrid.db.notification;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface NotificationLogRepository extends JpaRepository<NotificationLog, String> {
    
    List<NotificationLog> findByUserUid(String userUid);
    
    List<NotificationLog> findByWorkItemUid(String workItemUid);
    
    List<NotificationLog> findByNotificationType(NotificationType notificationType);
    List<NotificationLog> findByUserUidAndNotificationType(String userUid, NotificationType notificationType);
    List<NotificationLog> findByWorkItemUidAndNotificationType(String workItemUid, NotificationType notificationType);
    
    List<NotificationLog> findByIsEmailNotification(Boolean isEmailNotification);
    
    List<NotificationLog> findByUserUidAndIsEmailNotification(String userUid, Boolean isEmailNotification);

    Optional<NotificationLog> findByUid(String uid);
    
    /**
     * Strictly greater than: passing 0 returns rows whose count is 1 or more, and rows with a null
     * count are not returned.
     */
    List<NotificationLog> findByNotificationCountGreaterThan(int count);

    /**
     * Spring Data throws IncorrectResultSizeDataAccessException if more than one row has this
     * count.
     */
    Optional<NotificationLog> findByNotificationCount(Integer notificationCount);

    Optional<NotificationLog> findByWorkItemUidAndNotificationCount(String workItemUid, int count);
    
    /**
     * CreatedAtAfter is a strict comparison, so a row created exactly at the given time is not
     * returned. More than one match throws rather than picking one.
     */
    Optional<NotificationLog> findByWorkItemUidAndNotificationTypeAndCreatedAtAfter(
        String workItemUid, NotificationType notificationType, LocalDateTime after);
    
    Optional<NotificationLog> findByUserUidAndNotificationTypeAndCreatedAtAfter(
        String userUid, NotificationType notificationType, LocalDateTime after);
    
    /**
     * Returns one row per work item, type and user; if a duplicate exists, the call throws instead
     * of returning either row.
     */
    Optional<NotificationLog> findByWorkItemUidAndNotificationTypeAndUserUid(
            String workItemUid, NotificationType notificationType, String userUid);
}
