package io._2dots.apps.statusgrid.db.planeworkitem;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * Keyed by a String id; all finders are derived from property names, so renaming an entity field
 * breaks the matching method.
 */
@Repository
public interface PlaneWorkItemRepository extends JpaRepository<PlaneWorkItem, String> {

    /**
     * Find work items by assigned user
     * 
     * @param assignedUserUid the UID of the assigned user
     * @return List of work items assigned to the user
     */
    List<PlaneWorkItem> findByAssignedUserUid(String assignedUserUid);

    /**
     * Find work items by creator
     * 
     * @param createdBy the UID of the creator
     * @return List of work items created by the user
     */
    List<PlaneWorkItem> findByCreatedBy(String createdBy);

    /**
     * Find work items by stage
     * 
     * @param stage the stage of the work items
     * @return List of work items in the specified stage
     */
    List<PlaneWorkItem> findByStage(WorkItemStage stage);

    /**
     * Find work items by priority
     * 
     * @param priority the priority of the work items
     * @return List of work items with the specified priority
     */
    List<PlaneWorkItem> findByPriority(WorkItemPriority priority);

    /**
     * Find work items by project label
     * 
     * @param projectLabel the project label
     * @return List of work items in the specified project
     */
    List<PlaneWorkItem> findByProjectLabel(String projectLabel);

    /**
     * Find work items by assigned user and stage
     * 
     * @param assignedUserUid the UID of the assigned user
     * @param stage           the stage of the work items
     * @return List of work items assigned to the user in the specified stage
     */
    List<PlaneWorkItem> findByAssignedUserUidAndStage(String assignedUserUid, WorkItemStage stage);

    /**
     * Find Work Items by UID from our DB
     * 
     * @param uid the uid of the workItem
     * @return Work Item, if available.
     */
    Optional<PlaneWorkItem> findByUid(String uid);

    /**
     * Find work items by parent work item UID
     * 
     * @param parentUid the UID of the parent work item
     * @return List of child work items
     */
    List<PlaneWorkItem> findByParentUid(String parentUid);

}
