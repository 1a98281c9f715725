/*
 * Collects the application's URL paths as string constants, one per page or endpoint, grouped by
 * area with comments. Every value is a literal starting with a slash; API paths mostly begin with
 * /api and admin paths with /admin, and no path is built from another constant.
 */
package io._2dots.apps.statusgrid.utils;

import org.springframework.context.annotation.Configuration;

/**
 * Declares no bean methods. Every member is a public static final String set from a literal, so
 * each is a compile-time constant that can be used inside annotation attributes such as request
 * mappings.
 */
@Configuration
public class Routes {

    // API Routes
    public static final String api = "/api";
    /**
     * The paths below write the /api prefix out in full instead of joining it to api, so editing
     * api alone leaves all of them unchanged.
     */
    public static final String planeWebhook = "/api/plane/webhook";

    public static final String portalWebhook = "/api/portal/webhook";

    public static final String userPresentMark = "/api/present";

    // Auth Routes
    public static final String index = "/";
    public static final String error = "/error";
    public static final String login = "/login";
    public static final String logout = "/logout";
    public static final String googleAuth = "/oauth2/authorization/google";

    /**
     * Listed with the auth routes, yet its path sits under /api/users, so it follows the /api
     * prefix rather than the root-level auth paths.
     */
    public static final String allUsers = "/api/users/all";

    // Web Routes
    public static final String dashboard = "/dashboard";
    public static final String userProfile = "/profile";
    public static final String userManagement = "/users";
    public static final String utils = "/utils";
    public static final String admin = "/admin";

    // Admin Routes
    public static final String syncUsers = "/admin/sync-users";
    public static final String updateUserRole = "/admin/update/role";
    public static final String switchUser = "/admin/switch-user";
    public static final String getAllIssues = "/admin/issues/all";
    public static final String workItemsManagement = "/admin/work-items";
    public static final String schedulerManagement = "/admin/schedulers";
    public static final String syncWorkItems = "/admin/sync-work-items";
    public static final String syncWorkItemsByProject = "/admin/sync-work-items-by-project";

    public static final String projectsManagement = "/admin/projects";
    public static final String syncProjects = "/admin/sync-projects";

    public static final String checkMissingData = "/admin/check-missing-data";
    public static final String checkOverdueItems = "/admin/check-overdue-items";
    public static final String validateAllInProgress = "/admin/validate-all-in-progress";
    public static final String accessToLogs = "/admin/access-to-logs";

    public static final String productProject = "/products";
    /**
     * Unlike productProject at /products, these two product checks sit under /api/products, so the
     * page and its checks do not share a prefix.
     */
    public static final String checkMissingDataByUidForProductProject = "/api/products/check-missing-data-by-uid";
    public static final String checkOverdueItemByUidForProductProject = "/api/products/check-overdue-item-by-uid";
    public static final String checkInProgressTasks = "/api/check-in-progress-tasks";
    public static final String checkUserTasks = "/api/check-user-tasks";

    // Dashboard API Routes
    public static final String dashboardStats = "/api/dashboard/stats";
    public static final String dashboardChartData = "/api/dashboard/chart-data";
    public static final String dashboardWorkSummary = "/api/dashboard/work-summary";
    public static final String dashboardSchedulerInfo = "/api/dashboard/scheduler-info";

    // Due Date Calculator API Routes
    public static final String dueDateCalculate = "/api/due-date/calculate";
    public static final String dueDateTimeOptions = "/api/due-date/time-options";
    public static final String dueDateEstimateOptions = "/api/due-date/estimate-options";
    public static final String dueDateEndTimeOptions = "/api/due-date/end-time-options";
    public static final String dueDateCalculateStartTime = "/api/due-date/calculate-start-time";

    // Scheduler Control API Routes
    public static final String schedulerPauseJob = "/admin/scheduler/pause";
    /**
     * The braces mark a path variable named jobUuid, so this path matches one more segment after
     * /admin/scheduler/pause. For example, /admin/scheduler/pause/abc binds jobUuid to abc. The
     * resume and stop pairs below follow the same pattern.
     */
    public static final String schedulerPauseJobByUuid = "/admin/scheduler/pause/{jobUuid}";
    public static final String schedulerResumeJob = "/admin/scheduler/resume";
    public static final String schedulerResumeJobByUuid = "/admin/scheduler/resume/{jobUuid}";
    public static final String schedulerStopJob = "/admin/scheduler/stop";
    public static final String schedulerStopJobByUuid = "/admin/scheduler/stop/{jobUuid}";

    // State Management Routes
    public static final String statesManagement = "/admin/states";
    public static final String syncStates = "/admin/sync-states";
    public static final String syncStatesByProject = "/admin/sync-states-by-project";

    // Label Management Routes
    public static final String labelsManagement = "/admin/labels";
    public static final String syncLabels = "/admin/sync-labels";

    // Estimate Point Management Routes
    public static final String estimatePointsManagement = "/admin/estimate-points";
}
