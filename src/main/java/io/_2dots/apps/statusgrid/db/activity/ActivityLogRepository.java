/*
 * Spring Data repository of activity log entries keyed by a string id, with finders by user, by
 * work item, and by both.
 */
package io._2dots.apps.statusgrid.db.activity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ActivityLogRepository extends JpaRepository<ActivityLog, String> {
    
    List<ActivityLog> findByUserUid(String userUid);
    
    List<ActivityLog> findByWorkItemUid(String workItemUid);
    
    List<ActivityLog> findByUserUidAndWorkItemUid(String userUid, String workItemUid);
    
    // Get logs ordered by creation time (newest first)
    List<ActivityLog> findByWorkItemUidOrderByCreatedAtDesc(String workItemUid);
}
