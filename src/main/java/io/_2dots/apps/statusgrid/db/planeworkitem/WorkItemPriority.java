package io._2dots.apps.statusgrid.db.planeworkitem;

/**
 * Plane's priorities with the first letter capitalised, as ProductProjectService builds them.
 */
public enum WorkItemPriority {
    /**
     * Stored by name. A Plane priority that matches none of these is stored as None.
     */
    Urgent,
    High,
    Medium,
    Low,
    None
}
