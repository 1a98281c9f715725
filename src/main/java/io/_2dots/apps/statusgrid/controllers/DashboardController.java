/*
 * Serves the dashboard page and a set of JSON endpoints that feed its statistics, charts, work
 * summaries, scheduler listing, due-date helpers and user list. Each request first resolves the
 * signed-in user through the inherited getCurrentUser, then picks whose data to show from that
 * user's roles, checking ROLE_ADMIN before ROLE_MANAGER and treating everyone else as a regular
 * user. Private helpers load work items, users and notification logs from the repositories and
 * filter them in memory, usually by a period start from DatePeriodUtils and the current time. They
 * return maps of parallel "labels" and "series" lists for the charts. The JSON endpoints that read
 * the database catch every exception and answer with an error key instead of failing the request.
 */
package io._2dots.apps.statusgrid.controllers;

import io._2dots.apps.statusgrid.db.notification.NotificationLog;
import io._2dots.apps.statusgrid.db.notification.NotificationLogRepository;
import io._2dots.apps.statusgrid.db.planeworkitem.PlaneWorkItem;
import io._2dots.apps.statusgrid.db.planeworkitem.PlaneWorkItemRepository;
import io._2dots.apps.statusgrid.db.planeworkitem.WorkItemStage;
import io._2dots.apps.statusgrid.db.user.User;
import io._2dots.apps.statusgrid.db.user.UserRepository;
import io._2dots.apps.statusgrid.utils.DatePeriodUtils;
import io._2dots.apps.statusgrid.utils.DueDateCalculator;
import io._2dots.apps.statusgrid.utils.Routes;
import io._2dots.apps.statusgrid.utils.Templates;
import io._2dots.apps.statusgrid.utils.WorkSummaryService;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class DashboardController extends BaseServiceController {

    private static final Logger logger = LoggerFactory.getLogger(DashboardController.class);

    @Autowired
    private PlaneWorkItemRepository workItemRepository;

    @Autowired
    private UserRepository userRepository;

    @Autowired
    private NotificationLogRepository notificationLogRepository;

    @Autowired
    private WorkSummaryService workSummaryService;

    /**
     * Supplies the due-date and start-time calculations and the option lists returned by the
     * due-date endpoints below.
     */
    @Autowired
    private DueDateCalculator dueDateCalculator;

    /**
     * Renders the index template for every outcome except a missing user, which redirects to the
     * login page. Exactly one of the three data helpers runs, chosen in admin, manager, user
     * order, so a user holding both admin and manager roles gets only the admin figures. Any
     * exception still renders the index, with an "error" attribute added after whatever attributes
     * were already set.
     */
    @GetMapping(Routes.dashboard)
    public String dashboard(Model model, Authentication authentication) {
        try {
            // Common attributes go in before the user check, so they are present even when a later
            // step throws.
            addCommonAttributes(model);
            
            User currentUser = getCurrentUser(authentication);
            if (currentUser == null) {
                return "redirect:/login";
            }
            
            model.addAttribute("user", currentUser);
            // The two flags are computed independently, so both can be true for the same user even
            // though only one data helper runs below.
            model.addAttribute("isAdmin", currentUser.getRoles().contains("ROLE_ADMIN"));
            model.addAttribute("isManager", currentUser.getRoles().contains("ROLE_MANAGER"));
            
            // Add dashboard-specific data based on user role
            if (currentUser.getRoles().contains("ROLE_ADMIN")) {
                addAdminDashboardData(model);
            } else if (currentUser.getRoles().contains("ROLE_MANAGER")) {
                addManagerDashboardData(model, currentUser);
            } else {
                addUserDashboardData(model, currentUser);
            }
            
            return Templates.index;
        } catch (Exception e) {
            logger.error("Error loading dashboard: {}", e.getMessage(), e);
            model.addAttribute("error", "Error loading dashboard");
            return Templates.index;
        }
    }

    /**
     * Returns JSON stats for a period. The userUid parameter switches to a single-user view unless
     * it is null, empty or the literal "current". A target user is loaded only for admins and
     * managers, and only when the uid is found. Otherwise effectiveUser stays the caller, so a
     * regular user passing another user's uid, or a manager passing an unknown uid, both get the
     * caller's own stats.
     */
    @GetMapping(Routes.dashboardStats)
    @ResponseBody
    public Map<String, Object> getDashboardStats(
            Authentication authentication,
            @RequestParam(defaultValue = "thisMonth") String period,
            @RequestParam(required = false) String userUid) {

        Map<String, Object> response = new HashMap<>();
        
        try {
            User currentUser = getCurrentUser(authentication);
            if (currentUser == null) {
                response.put("error", "User not authenticated");
                return response;
            }
            
            // The window runs from the period start to the moment of the request. The helpers
            // compare with strict isAfter/isBefore, so a record created exactly at either bound is
            // left out.
            LocalDateTime startDate = DatePeriodUtils.getStartDateForPeriod(period);
            LocalDateTime endDate = LocalDateTime.now();

            // Determine which user's data to show
            User effectiveUser = currentUser;
            if (userUid != null && !userUid.isEmpty() && !userUid.equals("current") &&
                (currentUser.getRoles().contains("ROLE_ADMIN") || currentUser.getRoles().contains("ROLE_MANAGER"))) {
                Optional<User> targetUser = userRepository.findByUid(userUid);
                if (targetUser.isPresent()) {
                    effectiveUser = targetUser.get();
                }
            }

            // Get data based on user role and parameters
            if (userUid != null && !userUid.isEmpty() && !userUid.equals("current")) {
                // Individual user data
                response = getUserStats(effectiveUser, startDate, endDate);
            } else if (currentUser.getRoles().contains("ROLE_ADMIN")) {
                // Admin gets all data
                response = getAdminStats(startDate, endDate);
            } else if (currentUser.getRoles().contains("ROLE_MANAGER")) {
                // Manager gets team data
                response = getManagerStats(currentUser, startDate, endDate);
            } else {
                // Regular user gets their own data
                response = getUserStats(currentUser, startDate, endDate);
            }

            // "success" is added to the map the helper returned, because response was replaced
            // above. If a helper throws, that assignment never happens and the catch writes into
            // the original empty map.
            response.put("success", true);
            
        } catch (Exception e) {
            logger.error("Error getting dashboard stats: {}", e.getMessage(), e);
            response.put("error", "Error loading statistics");
        }

        return response;
    }

    /**
     * Returns one chart's data, chosen by chartType, for the effective user resolved the same way
     * as in getDashboardStats. Every chart helper receives effectiveUser, and each helper decides
     * from that user's roles whether to read all records or only that user's.
     */
    @GetMapping(Routes.dashboardChartData)
    @ResponseBody
    public Map<String, Object> getChartData(
            Authentication authentication,
            @RequestParam(defaultValue = "thisMonth") String period,
            @RequestParam(defaultValue = "workItems") String chartType,
            @RequestParam(required = false) String userUid) {

        Map<String, Object> response = new HashMap<>();
        
        try {
            User currentUser = getCurrentUser(authentication);
            if (currentUser == null) {
                response.put("error", "User not authenticated");
                return response;
            }
            
            LocalDateTime startDate = DatePeriodUtils.getStartDateForPeriod(period);
            LocalDateTime endDate = LocalDateTime.now();

            // Determine which user's data to show
            User effectiveUser = currentUser;
            if (userUid != null && !userUid.isEmpty() && !userUid.equals("current") &&
                (currentUser.getRoles().contains("ROLE_ADMIN") || currentUser.getRoles().contains("ROLE_MANAGER"))) {
                Optional<User> targetUser = userRepository.findByUid(userUid);
                if (targetUser.isPresent()) {
                    effectiveUser = targetUser.get();
                }
            }

            // Generate chart data based on type
            switch (chartType) {
                case "workItems":
                    response = getWorkItemsChartData(effectiveUser, startDate, endDate);
                    break;
                case "notifications":
                    response = getNotificationsChartData(effectiveUser, startDate, endDate);
                    break;
                case "progress":
                    response = getProgressChartData(effectiveUser, startDate, endDate);
                    break;
                case "activityTrend":
                    response = getActivityTrendChartData(effectiveUser, startDate, endDate);
                    break;
                case "notificationTypes":
                    response = getNotificationTypesChartData(effectiveUser, startDate, endDate);
                    break;
                case "workItemPriority":
                    response = getWorkItemPriorityChartData(effectiveUser, startDate, endDate);
                    break;
                case "userPerformance":
                    response = getUserPerformanceChartData(effectiveUser, startDate, endDate);
                    break;
                case "userComparison":
                    response = getUserComparisonChartData(effectiveUser, startDate, endDate);
                    break;
                case "notificationCount":
                    response = getNotificationCountChartData(effectiveUser, startDate, endDate);
                    break;
                // An unknown chart type returns here, before "success" is set, so the response
                // holds only the error.
                default:
                    response.put("error", "Invalid chart type");
                    return response;
            }

            // For userPerformance with a non-admin, non-manager effective user, the helper's map
            // already holds an "error" key, and success is still added next to it.
            response.put("success", true);
            
        } catch (Exception e) {
            logger.error("Error getting chart data: {}", e.getMessage(), e);
            response.put("error", "Error loading chart data");
        }

        return response;
    }

    /**
     * Delegates to WorkSummaryService. A non-null userUid is honoured for admins and managers, or
     * when it equals the caller's own uid; here the string "current" and an empty string are not
     * special and are passed on as the uid. Without userUid, admins and managers get the team
     * summary and others get their own. A regular user naming someone else also falls through to
     * their own summary.
     */
    @GetMapping(Routes.dashboardWorkSummary)
    @ResponseBody
    public Map<String, Object> getWorkSummary(
            Authentication authentication,
            @RequestParam(defaultValue = "thisMonth") String period,
            @RequestParam(required = false) String userUid) {

        Map<String, Object> response = new HashMap<>();
        
        try {
            User currentUser = getCurrentUser(authentication);
            if (currentUser == null) {
                response.put("error", "User not authenticated");
                return response;
            }
            
            Map<String, Object> summary;
            
            if (userUid != null && (currentUser.getRoles().contains("ROLE_ADMIN") || 
                currentUser.getRoles().contains("ROLE_MANAGER") || currentUser.getUid().equals(userUid))) {
                summary = workSummaryService.generateUserWorkSummary(userUid, period);
            } else if (currentUser.getRoles().contains("ROLE_ADMIN") || currentUser.getRoles().contains("ROLE_MANAGER")) {
                summary = workSummaryService.generateTeamWorkSummary(period);
            } else {
                summary = workSummaryService.generateUserWorkSummary(currentUser.getUid(), period);
            }
            
            response.putAll(summary);
            // Put after the copy, so this value replaces any "success" key the summary carried.
            response.put("success", true);
            
        } catch (Exception e) {
            logger.error("Error generating work summary: {}", e.getMessage(), e);
            response.put("error", "Error generating work summary");
        }

        return response;
    }

    /**
     * Lists work items that carry scheduler jobs in their JSON metadata. Items are chosen with the
     * same userUid rules as getWorkSummary: the named user's items when allowed, all items for
     * admins and managers without a uid, and otherwise the caller's own.
     */
    @GetMapping(Routes.dashboardSchedulerInfo)
    @ResponseBody
    public Map<String, Object> getSchedulerInfo(
            Authentication authentication,
            @RequestParam(required = false) String userUid) {

        Map<String, Object> response = new HashMap<>();
        
        try {
            User currentUser = getCurrentUser(authentication);
            if (currentUser == null) {
                response.put("error", "User not authenticated");
                return response;
            }
            
            List<PlaneWorkItem> items;

            if (userUid != null && (currentUser.getRoles().contains("ROLE_ADMIN") || 
                currentUser.getRoles().contains("ROLE_MANAGER") || currentUser.getUid().equals(userUid))) {
                items = workItemRepository.findByAssignedUserUid(userUid);
            } else if (currentUser.getRoles().contains("ROLE_ADMIN") || currentUser.getRoles().contains("ROLE_MANAGER")) {
                items = workItemRepository.findAll();
            } else {
                items = workItemRepository.findByAssignedUserUid(currentUser.getUid());
            }

            List<Map<String, Object>> schedulerData = new ArrayList<>();

            // Items with null or blank metadata are skipped. The rest are parsed with the
            // inherited objectMapper into a map whose "schedulerJobs" entry is read as a list of
            // job maps.
            for (PlaneWorkItem item : items) {
                if (item.getMetadata() != null && !item.getMetadata().trim().isEmpty()) {
                    try {
                        Map<String, Object> metadata = objectMapper.readValue(item.getMetadata(), Map.class);
                        List<Map<String, Object>> schedulerJobs = (List<Map<String, Object>>) metadata.get("schedulerJobs");

                        // Only items with at least one job are listed. An item with three jobs, of
                        // which one has status "SCHEDULED", reports totalJobs 3 and activeJobs 1,
                        // with only that job in its schedulerJobs list.
                        if (schedulerJobs != null && !schedulerJobs.isEmpty()) {
                            Map<String, Object> itemData = new HashMap<>();
                            itemData.put("uid", item.getUid());
                            itemData.put("title", item.getTitle());
                            itemData.put("stage", item.getStage().toString());
                            itemData.put("assignedUser", item.getAssignedUser() != null ?
                                item.getAssignedUser().getFirstname() + " " + item.getAssignedUser().getSurname() : "Unassigned");

                            // Filter only SCHEDULED jobs
                            List<Map<String, Object>> activeJobs = schedulerJobs.stream()
                                .filter(job -> "SCHEDULED".equals(job.get("status")))
                                .collect(Collectors.toList());

                            itemData.put("schedulerJobs", activeJobs);
                            itemData.put("totalJobs", schedulerJobs.size());
                            itemData.put("activeJobs", activeJobs.size());

                            schedulerData.add(itemData);
                        }
                    } catch (Exception e) {
                        // A failure for one item is logged and that item is skipped while the
                        // others are still processed. This covers malformed JSON, a wrong shape
                        // under schedulerJobs, or a null stage reaching toString.
                        logger.warn("Error parsing metadata for work item {}: {}", item.getUid(), e.getMessage());
                    }
                }
            }

            response.put("success", true);
            response.put("schedulerData", schedulerData);
            // totalItems counts the listed items that have jobs, not all items fetched.
            response.put("totalItems", schedulerData.size());

        } catch (Exception e) {
            logger.error("Error getting scheduler info: {}", e.getMessage(), e);
            response.put("error", "Error loading scheduler information");
        }

        return response;
    }

    // API endpoints for due date calculation
    @GetMapping(Routes.dueDateCalculate)
    @ResponseBody
    public Map<String, Object> calculateDueDate(
            @RequestParam String startDate,
            @RequestParam(required = false) String startTime,
            @RequestParam double estimateHours) {
        // startDate must be ISO text such as yyyy-MM-dd and startTime text such as HH:mm; a
        // missing or empty startTime defaults to 09:00. The try covers only the parsing and the
        // calculator call, so a parse error becomes a success=false map carrying the exception
        // message. A missing or non-numeric estimateHours is rejected by Spring's parameter
        // binding before this method runs.
        try {
            LocalDate start = LocalDate.parse(startDate);
            LocalTime time = startTime != null && !startTime.isEmpty() ? 
                LocalTime.parse(startTime) : LocalTime.of(9, 0);
            
            // The calculator's map is returned as is; no success key is added here.
            return dueDateCalculator.calculateDueDate(start, time, estimateHours);
        } catch (Exception e) {
            Map<String, Object> result = new HashMap<>();
            result.put("success", false);
            result.put("message", "Error calculating due date: " + e.getMessage());
            return result;
        }
    }

    @GetMapping(Routes.dueDateTimeOptions)
    @ResponseBody
    public Map<String, Object> getTimeOptions() {
        // The option-list endpoints wrap the calculator's lists under one key with success=true
        // and have no try block, so an exception from the calculator propagates to Spring's error
        // handling.
        Map<String, Object> response = new HashMap<>();
        response.put("success", true);
        response.put("timeOptions", dueDateCalculator.getTimeOptions());
        return response;
    }

    @GetMapping(Routes.dueDateEstimateOptions)
    @ResponseBody
    public Map<String, Object> getEstimateOptions() {
        Map<String, Object> response = new HashMap<>();
        response.put("success", true);
        response.put("estimateOptions", dueDateCalculator.getEstimateOptions());
        return response;
    }

    @GetMapping(Routes.dueDateEndTimeOptions)
    @ResponseBody
    public Map<String, Object> getEndTimeOptions() {
        Map<String, Object> response = new HashMap<>();
        response.put("success", true);
        response.put("endTimeOptions", dueDateCalculator.getEndTimeOptions());
        return response;
    }

    @GetMapping(Routes.dueDateCalculateStartTime)
    @ResponseBody
    public Map<String, Object> calculateStartTime(
            @RequestParam String endTime,
            @RequestParam double estimateHours) {
        // endTime is parsed as ISO local time, for example "17:30"; a bad value yields
        // success=false with the parse message.
        try {
            LocalTime end = LocalTime.parse(endTime);
            return dueDateCalculator.calculateStartTime(end, estimateHours);
        } catch (Exception e) {
            Map<String, Object> result = new HashMap<>();
            result.put("success", false);
            result.put("message", "Error calculating start time: " + e.getMessage());
            return result;
        }
    }

    /**
     * Returns up to 100 users for admins and managers only. "total" is the full count from the
     * repository and "showing" the number returned, so 250 matching users give total 250 and
     * showing 100. List order is whatever the repository returns.
     */
    @GetMapping(Routes.allUsers)
    @ResponseBody
    public Map<String, Object> getAllUsers(Authentication authentication) {
        Map<String, Object> response = new HashMap<>();

        try {
            User currentUser = getCurrentUser(authentication);
            if (currentUser == null) {
                response.put("success", false);
                response.put("error", "User not authenticated");
                return response;
            }

            // Both roles missing means denial. success=false is set explicitly here, unlike the
            // stats endpoints, which only add an error key.
            if (!currentUser.getRoles().contains("ROLE_ADMIN") &&
                !currentUser.getRoles().contains("ROLE_MANAGER")) {
                response.put("success", false);
                response.put("error", "Access denied");
                return response;
            }

            // Selects users with enabled flag 1 and deleted flag 0; the same query defines "all
            // users" for the performance and comparison charts.
            List<User> allUsers = userRepository.findByEnabledAndDeleted(1, 0);

            List<User> limitedUsers = allUsers.stream()
                .limit(100)
                .collect(Collectors.toList());

            List<Map<String, Object>> userList = new ArrayList<>();
            for (User user : limitedUsers) {
                Map<String, Object> userMap = new HashMap<>();
                userMap.put("uid", user.getUid());
                userMap.put("firstname", user.getFirstname());
                userMap.put("surname", user.getSurname());
                userMap.put("email", user.getEmail());
                userMap.put("roles", user.getRoles());
                userList.add(userMap);
            }

            response.put("success", true);
            response.put("users", userList);
            response.put("total", allUsers.size());
            response.put("showing", limitedUsers.size());

        } catch (Exception e) {
            logger.error("Error getting all users: {}", e.getMessage(), e);
            response.put("success", false);
            response.put("error", "Error loading users");
        }

        return response;
    }

    // Helper methods for different user roles
    private void addAdminDashboardData(Model model) {
        List<PlaneWorkItem> allItems = workItemRepository.findAll();
        List<User> allUsers = userRepository.findAll();
        List<NotificationLog> allNotifications = notificationLogRepository.findAll();

        model.addAttribute("totalUsers", allUsers.size());
        model.addAttribute("totalWorkItems", allItems.size());
        model.addAttribute("totalNotifications", allNotifications.size());

        // In-progress work items
        long inProgressItems = allItems.stream()
            .filter(item -> item.getStage() == WorkItemStage.IN_PROGRESS)
            .count();
        model.addAttribute("inProgressItems", inProgressItems);

        // Overdue items
        long overdueItems = allItems.stream()
            .filter(item -> item.getDueDate() != null &&
                          item.getDueDate().isBefore(LocalDate.now()) &&
                          item.getStage() != WorkItemStage.DONE &&
                          item.getStage() != WorkItemStage.CANCELLED)
            .count();
        model.addAttribute("overdueItems", overdueItems);
    }

    /**
     * Team size counts users returned for ROLE_USER with deleted flag 0, while the work-item
     * figures cover all items rather than only those users' items. Overdue uses the same rule as
     * the admin view.
     */
    private void addManagerDashboardData(Model model, User manager) {
        // Get team data
        List<PlaneWorkItem> allItems = workItemRepository.findAll();
        List<User> teamUsers = userRepository.findByRolesAndDeleted("ROLE_USER", 0);

        model.addAttribute("teamSize", teamUsers.size());
        model.addAttribute("totalWorkItems", allItems.size());

        // Team performance metrics
        long inProgressItems = allItems.stream()
            .filter(item -> item.getStage() == WorkItemStage.IN_PROGRESS)
            .count();
        model.addAttribute("inProgressItems", inProgressItems);

        long overdueItems = allItems.stream()
            .filter(item -> item.getDueDate() != null &&
                          item.getDueDate().isBefore(LocalDate.now()) &&
                          item.getStage() != WorkItemStage.DONE &&
                          item.getStage() != WorkItemStage.CANCELLED)
            .count();
        model.addAttribute("overdueItems", overdueItems);
    }

    /**
     * Works on the user's own assigned items and notifications. Besides in-progress and overdue
     * counts computed with the admin rules, it adds a count of DONE items.
     */
    private void addUserDashboardData(Model model, User user) {
        // Get user's personal data
        List<PlaneWorkItem> userItems = workItemRepository.findByAssignedUserUid(user.getUid());
        List<NotificationLog> userNotifications = notificationLogRepository.findByUserUid(user.getUid());

        model.addAttribute("totalWorkItems", userItems.size());
        model.addAttribute("totalNotifications", userNotifications.size());

        // User's active items
        long inProgressItems = userItems.stream()
            .filter(item -> item.getStage() == WorkItemStage.IN_PROGRESS)
            .count();
        model.addAttribute("inProgressItems", inProgressItems);

        // User's completed items
        long completedItems = userItems.stream()
            .filter(item -> item.getStage() == WorkItemStage.DONE)
            .count();
        model.addAttribute("completedItems", completedItems);

        // User's overdue items
        long overdueItems = userItems.stream()
            .filter(item -> item.getDueDate() != null &&
                          item.getDueDate().isBefore(LocalDate.now()) &&
                          item.getStage() != WorkItemStage.DONE &&
                          item.getStage() != WorkItemStage.CANCELLED)
            .count();
        model.addAttribute("overdueItems", overdueItems);
    }

    // Stats and chart data methods
    private Map<String, Object> getAdminStats(LocalDateTime startDate, LocalDateTime endDate) {
        Map<String, Object> stats = new HashMap<>();

        List<PlaneWorkItem> allItems = workItemRepository.findAll().stream()
            .filter(item -> item.getCreatedAt().isAfter(startDate) && item.getCreatedAt().isBefore(endDate))
            .collect(Collectors.toList());
        List<User> allUsers = userRepository.findAll();
        List<NotificationLog> notifications = notificationLogRepository.findAll().stream()
            .filter(n -> n.getCreatedAt().isAfter(startDate) && n.getCreatedAt().isBefore(endDate))
            .collect(Collectors.toList());

        stats.put("totalUsers", allUsers.size());
        stats.put("totalWorkItems", allItems.size());
        stats.put("totalNotifications", notifications.size());

        // Group by stage
        Map<String, Long> stageStats = allItems.stream()
            .collect(Collectors.groupingBy(
                item -> item.getStage() != null ? item.getStage().toString() : "DELETED",
                Collectors.counting()
            ));
        stats.put("stageStats", stageStats);

        return stats;
    }

    /**
     * Uses the same period filter and stage grouping as getAdminStats, but reports team size
     * instead of the user and notification totals.
     */
    private Map<String, Object> getManagerStats(User manager, LocalDateTime startDate, LocalDateTime endDate) {
        Map<String, Object> stats = new HashMap<>();

        // Get the period's work items and all non-deleted regular users
        List<PlaneWorkItem> allItems = workItemRepository.findAll().stream()
            .filter(item -> item.getCreatedAt().isAfter(startDate) && item.getCreatedAt().isBefore(endDate))
            .collect(Collectors.toList());
        List<User> teamUsers = userRepository.findByRolesAndDeleted("ROLE_USER", 0);

        stats.put("teamSize", teamUsers.size());
        stats.put("totalWorkItems", allItems.size());

        Map<String, Long> stageStats = allItems.stream()
            .collect(Collectors.groupingBy(
                item -> item.getStage() != null ? item.getStage().toString() : "DELETED",
                Collectors.counting()
            ));
        stats.put("stageStats", stageStats);

        return stats;
    }

    /**
     * Restricts to items assigned to the user and notifications for the user's uid, both filtered
     * by createdAt within the period. A null stage groups under "UNKNOWN" here rather than
     * "DELETED".
     */
    private Map<String, Object> getUserStats(User user, LocalDateTime startDate, LocalDateTime endDate) {
        Map<String, Object> stats = new HashMap<>();

        List<PlaneWorkItem> userItems = workItemRepository.findByAssignedUserUid(user.getUid()).stream()
            .filter(item -> item.getCreatedAt().isAfter(startDate) && item.getCreatedAt().isBefore(endDate))
            .collect(Collectors.toList());
        List<NotificationLog> userNotifications = notificationLogRepository.findByUserUid(user.getUid()).stream()
            .filter(n -> n.getCreatedAt().isAfter(startDate) && n.getCreatedAt().isBefore(endDate))
            .collect(Collectors.toList());

        stats.put("totalWorkItems", userItems.size());
        stats.put("totalNotifications", userNotifications.size());

        Map<String, Long> stageStats = userItems.stream()
            .collect(Collectors.groupingBy(
                item -> item.getStage() != null ? item.getStage().toString() : "UNKNOWN",
                Collectors.counting()
            ));
        stats.put("stageStats", stageStats);

        return stats;
    }

    /**
     * Groups items by their current stage and counts every fetched item regardless of its creation
     * date.
     */
    private Map<String, Object> getWorkItemsChartData(User user, LocalDateTime startDate, LocalDateTime endDate) {
        Map<String, Object> chartData = new HashMap<>();

        List<PlaneWorkItem> items;
        // Scope follows the roles of the passed-in user. An admin viewing a regular user's uid
        // sees only that user's items, while an admin or manager target sees everything.
        if (user.getRoles().contains("ROLE_ADMIN") || user.getRoles().contains("ROLE_MANAGER")) {
            items = workItemRepository.findAll();
        } else {
            items = workItemRepository.findByAssignedUserUid(user.getUid());
        }

        // Group by current stage
        Map<String, Long> stageData = items.stream()
            .collect(Collectors.groupingBy(
                item -> item.getStage() != null ? item.getStage().toString() : "UNKNOWN",
                Collectors.counting()
            ));

        // labels and series come from the same HashMap, whose keySet and values iterate in the
        // same order, so index i of both lists refers to the same stage. The stage order itself is
        // unspecified.
        chartData.put("labels", new ArrayList<>(stageData.keySet()));
        chartData.put("series", new ArrayList<>(stageData.values()));

        return chartData;
    }

    /**
     * Only ROLE_ADMIN reads all notifications; managers, unlike in the work-item charts, see only
     * their own.
     */
    private Map<String, Object> getNotificationsChartData(User user, LocalDateTime startDate, LocalDateTime endDate) {
        Map<String, Object> chartData = new HashMap<>();

        List<NotificationLog> notifications;
        if (user.getRoles().contains("ROLE_ADMIN")) {
            notifications = notificationLogRepository.findAll();
        } else {
            notifications = notificationLogRepository.findByUserUid(user.getUid());
        }

        // Group by day, oldest first
        Map<String, Long> dateData = notifications.stream()
            .filter(n -> n.getCreatedAt().isAfter(startDate) && n.getCreatedAt().isBefore(endDate))
            .sorted(Comparator.comparing(NotificationLog::getCreatedAt))
            .collect(Collectors.groupingBy(
                n -> n.getCreatedAt().toLocalDate().format(DateTimeFormatter.ofPattern("MM-dd")),
                LinkedHashMap::new,
                Collectors.counting()
            ));

        // Sorting by createdAt before grouping into a LinkedHashMap keeps keys in first-seen
        // order, so days come out oldest first. Days with no notification are absent rather than
        // zero, unlike in the progress and activity charts.
        chartData.put("labels", new ArrayList<>(dateData.keySet()));
        chartData.put("series", new ArrayList<>(dateData.values()));

        return chartData;
    }

    /**
     * For each day from the period start's date through today, counts DONE items whose updatedAt
     * falls on that day, treating updatedAt as the completion time. A period starting two days ago
     * gives three labels, the last being today. Each day rescans the full item list, so the work
     * grows with days times items.
     */
    private Map<String, Object> getProgressChartData(User user, LocalDateTime startDate, LocalDateTime endDate) {
        Map<String, Object> chartData = new HashMap<>();

        List<PlaneWorkItem> items;
        if (user.getRoles().contains("ROLE_ADMIN") || user.getRoles().contains("ROLE_MANAGER")) {
            items = workItemRepository.findAll();
        } else {
            items = workItemRepository.findByAssignedUserUid(user.getUid());
        }

        // Group by completion date (DONE items)
        Map<String, Long> progressData = new LinkedHashMap<>();

        // Create a map for each day in the range
        LocalDate current = startDate.toLocalDate();
        LocalDate end = endDate.toLocalDate();

        // The loop condition is inclusive, so the end date itself gets a key.
        while (!current.isAfter(end)) {
            final LocalDate currentDate = current;
            long completedByDate = items.stream()
                .filter(item -> item.getStage() == WorkItemStage.DONE)
                .filter(item -> item.getUpdatedAt() != null &&
                               item.getUpdatedAt().toLocalDate().equals(currentDate))
                .count();

            progressData.put(current.format(DateTimeFormatter.ofPattern("MM-dd")), completedByDate);
            current = current.plusDays(1);
        }

        chartData.put("labels", new ArrayList<>(progressData.keySet()));
        chartData.put("series", new ArrayList<>(progressData.values()));

        return chartData;
    }

    /**
     * Builds daily counts of activity-log entries stored in each item's metadata JSON under
     * "activityLogs". Every day in the range is pre-filled with 0 so the chart has no gaps. Days
     * are compared inclusively at both ends, unlike the strict timestamp checks elsewhere.
     */
    private Map<String, Object> getActivityTrendChartData(User user, LocalDateTime startDate, LocalDateTime endDate) {
        Map<String, Object> chartData = new HashMap<>();

        List<PlaneWorkItem> items;
        if (user.getRoles().contains("ROLE_ADMIN") || user.getRoles().contains("ROLE_MANAGER")) {
            items = workItemRepository.findAll();
        } else {
            items = workItemRepository.findByAssignedUserUid(user.getUid());
        }

        // Initialize all days in range
        Map<String, Integer> activityData = new LinkedHashMap<>();
        LocalDate current = startDate.toLocalDate();
        LocalDate end = endDate.toLocalDate();

        while (!current.isAfter(end)) {
            activityData.put(current.format(DateTimeFormatter.ofPattern("MM-dd")), 0);
            current = current.plusDays(1);
        }

        // Parse metadata for activity logs
        for (PlaneWorkItem item : items) {
            if (item.getMetadata() != null && !item.getMetadata().trim().isEmpty()) {
                try {
                    Map<String, Object> metadata = objectMapper.readValue(item.getMetadata(), Map.class);
                    List<Map<String, Object>> activityLogs = (List<Map<String, Object>>) metadata.get("activityLogs");

                    if (activityLogs != null) {
                        for (Map<String, Object> activity : activityLogs) {
                            // updatedAt must be a string in ISO local date-time form. A non-string
                            // value or unparsable text throws, and the catch below then skips the
                            // rest of that item's logs while keeping those already counted.
                            String updatedAtStr = (String) activity.get("updatedAt");
                            if (updatedAtStr != null) {
                                LocalDate activityDate = LocalDateTime.parse(updatedAtStr).toLocalDate();
                                if (!activityDate.isBefore(startDate.toLocalDate()) && !activityDate.isAfter(endDate.toLocalDate())) {
                                    String dateKey = activityDate.format(DateTimeFormatter.ofPattern("MM-dd"));
                                    // Two logs on the same in-range day raise that day's count
                                    // from 0 to 2.
                                    activityData.put(dateKey, activityData.getOrDefault(dateKey, 0) + 1);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    logger.warn("Error parsing metadata for work item {}: {}", item.getUid(), e.getMessage());
                }
            }
        }

        chartData.put("labels", new ArrayList<>(activityData.keySet()));
        chartData.put("series", new ArrayList<>(activityData.values()));

        return chartData;
    }

    /**
     * Uses the same scope rule as the notifications chart and groups period notifications by the
     * string form of their type, in HashMap order. A null type throws into the caller's error
     * response.
     */
    private Map<String, Object> getNotificationTypesChartData(User user, LocalDateTime startDate, LocalDateTime endDate) {
        Map<String, Object> chartData = new HashMap<>();

        List<NotificationLog> notifications;
        if (user.getRoles().contains("ROLE_ADMIN")) {
            notifications = notificationLogRepository.findAll();
        } else {
            notifications = notificationLogRepository.findByUserUid(user.getUid());
        }

        // Group by notification type
        Map<String, Long> typeData = notifications.stream()
            .filter(n -> n.getCreatedAt().isAfter(startDate) && n.getCreatedAt().isBefore(endDate))
            .collect(Collectors.groupingBy(
                n -> n.getNotificationType().toString(),
                Collectors.counting()
            ));

        chartData.put("labels", new ArrayList<>(typeData.keySet()));
        chartData.put("series", new ArrayList<>(typeData.values()));

        return chartData;
    }

    /**
     * Filters by updatedAt strictly inside the period, which drops items never updated. A null
     * priority is labelled "None".
     */
    private Map<String, Object> getWorkItemPriorityChartData(User user, LocalDateTime startDate, LocalDateTime endDate) {
        Map<String, Object> chartData = new HashMap<>();

        List<PlaneWorkItem> items;
        if (user.getRoles().contains("ROLE_ADMIN") || user.getRoles().contains("ROLE_MANAGER")) {
            items = workItemRepository.findAll();
        } else {
            items = workItemRepository.findByAssignedUserUid(user.getUid());
        }

        // Group by priority
        Map<String, Long> priorityData = items.stream()
            .filter(item -> item.getUpdatedAt() != null && item.getUpdatedAt().isAfter(startDate) && item.getUpdatedAt().isBefore(endDate))
            .collect(Collectors.groupingBy(
                item -> item.getPriority() != null ? item.getPriority().toString() : "None",
                Collectors.counting()
            ));

        chartData.put("labels", new ArrayList<>(priorityData.keySet()));
        chartData.put("series", new ArrayList<>(priorityData.values()));

        return chartData;
    }

    /**
     * Ranks users by the number of DONE items assigned to them, over all time. The role check is
     * on the user passed in, which from getChartData is the effective user, so an admin viewing a
     * regular user's uid gets the access-denied map.
     */
    private Map<String, Object> getUserPerformanceChartData(User user, LocalDateTime startDate, LocalDateTime endDate) {
        Map<String, Object> chartData = new HashMap<>();

        if (!user.getRoles().contains("ROLE_ADMIN") && !user.getRoles().contains("ROLE_MANAGER")) {
            chartData.put("error", "Access denied");
            return chartData;
        }

        // Get all users and their completed work items
        List<User> allUsers = userRepository.findByEnabledAndDeleted(1, 0);
        Map<String, Long> userPerformance = new HashMap<>();

        for (User u : allUsers) {
            // Runs one repository query per user; users with no completed items are left out of
            // the chart.
            long doneCount = workItemRepository.findByAssignedUserUidAndStage(u.getUid(), WorkItemStage.DONE).size();
            if (doneCount > 0) {
                // Keyed by first name and surname, so two users with the same full name share one
                // entry and the later user's count replaces the earlier one.
                userPerformance.put(u.getFirstname() + " " + u.getSurname(), doneCount);
            }
        }

        // Sort by performance and take top 10
        List<Map.Entry<String, Long>> sortedEntries = userPerformance.entrySet().stream()
            .sorted(Map.Entry.<String, Long>comparingByValue().reversed())
            .limit(10)
            .collect(Collectors.toList());

        // Entries are sorted by count in descending order and cut to ten. Ties keep HashMap
        // iteration order, so which of several equal counts makes the cut is not fixed; counts 12,
        // 9, 9 appear in that order, with the two 9s in either order.
        List<String> labels = new ArrayList<>();
        List<Long> values = new ArrayList<>();

        for (Map.Entry<String, Long> entry : sortedEntries) {
            labels.add(entry.getKey());
            values.add(entry.getValue());
        }

        chartData.put("labels", labels);
        chartData.put("series", values);
        chartData.put("title", "Top Performers (Completed Work Items)");

        return chartData;
    }

    /**
     * Compares the user's DONE counts with the average across enabled, non-deleted users for three
     * windows: all time, yesterday, and the rolling seven days before now.
     */
    private Map<String, Object> getUserComparisonChartData(User user, LocalDateTime startDate, LocalDateTime endDate) {
        Map<String, Object> chartData = new HashMap<>();

        // Get user's performance metrics
        List<PlaneWorkItem> userItems = workItemRepository.findByAssignedUserUid(user.getUid());
        long userDoneOverall = userItems.stream()
                .filter(item -> item.getStage() == WorkItemStage.DONE)
                .count();

        // Yesterday's performance
        LocalDateTime yesterdayStart = LocalDateTime.now().minusDays(1).toLocalDate().atStartOfDay();
        // Yesterday runs from midnight at its start to midnight today, with both bounds exclusive,
        // so an item updated exactly at midnight counts in neither day.
        LocalDateTime yesterdayEnd = LocalDateTime.now().toLocalDate().atStartOfDay();
        long userDoneYesterday = userItems.stream()
                .filter(item -> item.getStage() == WorkItemStage.DONE)
                .filter(item -> item.getUpdatedAt() != null &&
                               item.getUpdatedAt().isAfter(yesterdayStart) &&
                               item.getUpdatedAt().isBefore(yesterdayEnd))
                .count();

        // Past 7 days performance
        LocalDateTime sevenDaysAgo = LocalDateTime.now().minusDays(7);
        // The seven-day window is measured from this moment rather than from calendar days, and it
        // has no upper bound.
        long userDone7Days = userItems.stream()
                .filter(item -> item.getStage() == WorkItemStage.DONE)
                .filter(item -> item.getUpdatedAt() != null &&
                               item.getUpdatedAt().isAfter(sevenDaysAgo))
                .count();

        // Calculate averages for all users
        List<User> allUsers = userRepository.findByEnabledAndDeleted(1, 0);

        // Each average divides by every enabled, non-deleted user, including those with zero
        // completions. Each of the three averages issues one repository query per user.
        double avgOverall = allUsers.stream()
                .mapToLong(u -> workItemRepository.findByAssignedUserUidAndStage(u.getUid(), WorkItemStage.DONE).size())
                .average()
                .orElse(0.0);

        double avgYesterday = allUsers.stream()
                .mapToLong(u -> workItemRepository.findByAssignedUserUid(u.getUid()).stream()
                        .filter(item -> item.getStage() == WorkItemStage.DONE)
                        .filter(item -> item.getUpdatedAt() != null &&
                                       item.getUpdatedAt().isAfter(yesterdayStart) &&
                                       item.getUpdatedAt().isBefore(yesterdayEnd))
                        .count())
                .average()
                .orElse(0.0);

        double avg7Days = allUsers.stream()
                .mapToLong(u -> workItemRepository.findByAssignedUserUid(u.getUid()).stream()
                        .filter(item -> item.getStage() == WorkItemStage.DONE)
                        .filter(item -> item.getUpdatedAt() != null &&
                                       item.getUpdatedAt().isAfter(sevenDaysAgo))
                        .count())
                .average()
                .orElse(0.0);

        // The two series each hold three values aligned to these labels. Team averages are cast to
        // int, truncating toward zero, so an average of 2.7 shows as 2 while the user's own counts
        // stay exact.
        List<String> labels = List.of("Overall", "Yesterday", "Last 7 Days");
        List<Map<String, Object>> series = List.of(
                Map.of("name", "Your Performance", "data", List.of(userDoneOverall, userDoneYesterday, userDone7Days)),
                Map.of("name", "Team Average", "data", List.of((int)avgOverall, (int)avgYesterday, (int)avg7Days))
        );

        chartData.put("labels", labels);
        chartData.put("series", series);
        chartData.put("title", "Your Performance vs Team Average");

        return chartData;
    }

    /**
     * Counts the user's notifications per day over the last 30 days, today included; the requested
     * period bounds are not used here.
     */
    private Map<String, Object> getNotificationCountChartData(User user, LocalDateTime startDate, LocalDateTime endDate) {
        Map<String, Object> chartData = new HashMap<>();

        // Get all notifications of the user
        List<NotificationLog> userNotifications = notificationLogRepository.findByUserUid(user.getUid());

        // Group by day for the past 30 days
        Map<String, Long> dailyNotifications = new LinkedHashMap<>();
        // Starting 29 days back makes the inclusive loop produce exactly 30 keys, each pre-filled
        // with zero.
        LocalDate current = LocalDate.now().minusDays(29);
        LocalDate end = LocalDate.now();

        while (!current.isAfter(end)) {
            dailyNotifications.put(current.format(DateTimeFormatter.ofPattern("MM-dd")), 0L);
            current = current.plusDays(1);
        }

        // Count notifications per day
        for (NotificationLog notification : userNotifications) {
            LocalDate notificationDate = notification.getCreatedAt().toLocalDate();
            // Only the lower bound is checked, so a notification dated after today adds a new key
            // at the end of the map.
            if (!notificationDate.isBefore(LocalDate.now().minusDays(29))) {
                String dateKey = notificationDate.format(DateTimeFormatter.ofPattern("MM-dd"));
                dailyNotifications.put(dateKey, dailyNotifications.getOrDefault(dateKey, 0L) + 1);
            }
        }

        chartData.put("labels", new ArrayList<>(dailyNotifications.keySet()));
        chartData.put("series", new ArrayList<>(dailyNotifications.values()));
        chartData.put("title", "Notifications Received (Last 30 Days)");
        // totalCount is the user's notification count over all time, not the sum of the 30 daily
        // values.
        chartData.put("totalCount", userNotifications.size());

        return chartData;
    }
}
