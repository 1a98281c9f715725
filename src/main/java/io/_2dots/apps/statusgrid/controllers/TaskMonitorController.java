/*
 * Exposes two HTTP endpoints that find users without in-progress work and notify them in Google
 * Chat. The scheduled check pulls each stored project's issues from the Plane API, keeps those
 * whose state name is In Progress, and maps each to a PlaneWorkItem whose first assignee is
 * resolved to a local User. It then notifies each active user who holds none of those items; the
 * per-user check reads the local work-item table instead. The notification helpers look up today's
 * NotificationLog, bump or create it, and pick a first or repeat template from the resulting count
 * before filling placeholders and posting through GoogleChatService.
 */
package io._2dots.apps.statusgrid.controllers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io._2dots.apps.statusgrid.db.notification.NotificationLog;
import io._2dots.apps.statusgrid.db.notification.NotificationLogRepository;
import io._2dots.apps.statusgrid.db.notification.NotificationType;
import io._2dots.apps.statusgrid.db.planeproject.PlaneProjectRepository;
import io._2dots.apps.statusgrid.db.planeworkitem.PlaneWorkItem;
import io._2dots.apps.statusgrid.db.planeworkitem.PlaneWorkItemRepository;
import io._2dots.apps.statusgrid.db.planeworkitem.WorkItemStage;
import io._2dots.apps.statusgrid.db.user.User;
import io._2dots.apps.statusgrid.db.user.UserRepository;
import io._2dots.apps.statusgrid.utils.AppProperties;
import io._2dots.apps.statusgrid.utils.GoogleChatService;
import io._2dots.apps.statusgrid.utils.MessageTemplates;
import io._2dots.apps.statusgrid.utils.PlaneApiService;
import io._2dots.apps.statusgrid.utils.Routes;
import io._2dots.apps.statusgrid.utils.StringUtils;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class TaskMonitorController {

    private static final Logger logger = LoggerFactory.getLogger(TaskMonitorController.class);

    @Autowired
    private PlaneApiService planeApiService;

    @Autowired
    private PlaneWorkItemRepository workItemRepository;

    @Autowired
    private UserRepository userRepository;

    @Autowired
    private NotificationLogRepository notificationLogRepository;

    @Autowired
    private GoogleChatService googleChatService;

    @Autowired
    private AppProperties appProperties;

    /**
     * Own mapper with no custom settings, used only to parse Plane API response bodies into trees.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    @Autowired
    private PlaneProjectRepository planeProjectRepository;

    /**
     * Runs in a fixed order: time gate, fetch from Plane, then per-user notifications. The fetch
     * runs before any user is handled and throws on any failure, so a broken project fetch ends in
     * a 500 with no messages sent. Outside the gate it still answers 200 with success true, so a
     * scheduler caller sees a skip as a normal outcome.
     */
    @GetMapping(Routes.checkInProgressTasks)
    public ResponseEntity<Map<String, Object>> checkInProgressTasks() {
        Map<String, Object> response = new HashMap<>();

        try {
            // Check if it's business hours (Monday-Friday, 9AM-5PM)
            if (!isBusinessDay() || !isBusinessHours()) {
                response.put("success", true);
                response.put("message", "Task monitoring only runs during business hours (9 AM - 6 PM) on weekdays"
                        + LocalDateTime.now().toString());
                logger.info("Skipping in-progress tasks check - not business day or not business hours");
                return ResponseEntity.ok(response);
            }

            logger.info("Starting in-progress tasks check via scheduler");

            // Fetch all in-progress tasks from Plane API
            List<PlaneWorkItem> inProgressTasks = getInProgressTasksFromAPI();

            List<Map<String, Object>> unassignedTasks = new ArrayList<>();
            List<Map<String, Object>> usersWithoutTasks = new ArrayList<>();

            // Check for users with no active tasks
            List<User> activeUsers = userRepository.findByEnabledAndDeletedAndIsPresent(1, 0, true);
            // A user counts as busy only when some fetched task's assigned user has the same uid.
            // Tasks with no assignee, or whose assignee had no local match, credit nobody, and
            // only each task's first assignee is recorded, so co-assignees show up as taskless.
            // The scan costs users times tasks.
            for (User user : activeUsers) {
                boolean hasInProgressTask = inProgressTasks.stream()
                        .anyMatch(task -> task.getAssignedUser() != null
                                && user.getUid().equals(task.getAssignedUser().getUid()));

                if (!hasInProgressTask) {
                    // handleUserWithoutTask catches its own errors and returns a map holding an
                    // error key, so a failing user is still listed and does not stop the loop.
                    Map<String, Object> userWithoutTask = handleUserWithoutTask(user);
                    usersWithoutTasks.add(userWithoutTask);
                }
            }

            response.put("success", true);
            response.put("total_in_progress", inProgressTasks.size());
            response.put("unassigned_tasks", unassignedTasks);
            response.put("users_without_tasks", usersWithoutTasks);
            response.put("check_time", LocalDateTime.now().toString());

            logger.info("Completed in-progress tasks check. Found {} unassigned tasks, {} users without tasks",
                    unassignedTasks.size(), usersWithoutTasks.size());

        } catch (Exception e) {
            logger.error("Error during in-progress tasks check: {}", e.getMessage(), e);
            response.put("success", false);
            response.put("error", e.getMessage());
            return ResponseEntity.status(500).body(response);
        }

        return ResponseEntity.ok(response);
    }
    // Additional utility endpoint to check a specific user's tasks
    @GetMapping(Routes.checkUserTasks)
    public ResponseEntity<Map<String, Object>> checkUserTasks(@RequestParam String userUid) {
        // Unlike the scheduled sweep, this check has no business-hours gate and reads in-progress
        // items from the local work-item table rather than the Plane API, so its answer depends on
        // what has been stored there. An empty result runs the same log-and-notify path as the
        // sweep.
        Map<String, Object> response = new HashMap<>();

        try {
            Optional<User> userOpt = userRepository.findByUid(userUid);
            if (!userOpt.isPresent()) {
                response.put("success", false);
                response.put("message", "User not found");
                return ResponseEntity.badRequest().body(response);
            }

            User user = userOpt.get();
            List<PlaneWorkItem> userTasks = workItemRepository.findByAssignedUserUidAndStage(userUid, WorkItemStage.IN_PROGRESS);

            response.put("success", true);
            response.put("user_name", user.getFirstname() + " " + user.getSurname());
            response.put("user_email", user.getEmail());
            response.put("active_tasks_count", userTasks.size());
            // The entity list is returned as-is and serialized by the web layer's JSON converter.
            response.put("active_tasks", userTasks);

            if (userTasks.isEmpty()) {
                handleUserWithoutTask(user);
                response.put("message", "User has no active tasks - notification sent");
            } else {
                response.put("message", "User has active tasks");
            }

        } catch (Exception e) {
            logger.error("Error checking user tasks: {}", e.getMessage(), e);
            response.put("success", false);
            response.put("error", e.getMessage());
            return ResponseEntity.status(500).body(response);
        }

        return ResponseEntity.ok(response);
    }

    /**
     * Builds the in-progress list across every project uid stored locally. Issues are filtered
     * here by state name, compared case-insensitively; a missing state reads as empty text and is
     * dropped. Bad individual issues are logged and skipped, but a non-2xx project response or a
     * body parse failure aborts the whole fetch.
     */
    private List<PlaneWorkItem> getInProgressTasksFromAPI() {
        List<PlaneWorkItem> inProgressTasks = new ArrayList<>();

        try {
            // Get all project IDs
            List<String> projectIds = planeProjectRepository.findAll().stream().map(planeProject -> planeProject.getUid()).toList();

            for (String projectId : projectIds) {
                // Trimmed before the API call so stray whitespace in the stored uid never reaches
                // the request.
                projectId = projectId.trim();
                logger.info("Fetching tasks from project: {}", projectId);

                ResponseEntity<String> apiResponse = planeApiService.getProjectIssuesForInProgress(projectId);

                if (apiResponse.getStatusCode().is2xxSuccessful()) {
                    JsonNode rootNode = objectMapper.readTree(apiResponse.getBody());
                    JsonNode resultsNode = rootNode.path("results");

                    if (resultsNode.isArray()) {
                        for (JsonNode issueNode : resultsNode) {
                            // Per-issue guard: a conversion or user-lookup failure loses only that
                            // issue, not the project.
                            try {
                                // Filter by state name = "In Progress"
                                String stateName = issueNode.path("state").path("name").asText();

                                if ("In Progress".equalsIgnoreCase(stateName)) {
                                    PlaneWorkItem workItem = convertJsonToWorkItem(issueNode);
                                    inProgressTasks.add(workItem);
                                }

                            } catch (Exception e) {
                                logger.warn("Error processing work item from API: {}", e.getMessage());
                            }
                        }
                    }
                } else {
                    logger.warn("Failed to fetch project {} issues: {}", projectId,
                            apiResponse.getStatusCode());
                    // Thrown inside the outer try, so it is logged there and rethrown wrapped in
                    // another IllegalStateException carrying the same message.
                    throw new IllegalStateException("Failed to fetch project " + projectId + " issues: " + apiResponse.getStatusCode());
                }
            }

        } catch (Exception e) {
            logger.error("Error fetching in-progress tasks from API: {}", e.getMessage(), e);
            // A partial list would count every user of the missing projects as taskless.
            throw new IllegalStateException(e.getMessage(), e);
        }

        return inProgressTasks;
    }

    /**
     * Keys today's log on the work item uid instead of a user, then follows the same
     * count-and-notify steps as handleUserWithoutTask with the missing-assignment templates. The
     * lookup only matches logs created since midnight, so a log from an earlier day is never found
     * and a fresh one with count 1 is written. daysUnassigned counts calendar days from the log's
     * creation date to today inclusive: a log created today gives 0 + 1 = 1.
     */
    private Map<String, Object> handleUnassignedTask(PlaneWorkItem task) {
        Map<String, Object> result = new HashMap<>();

        try {
            // Check if notification already sent today
            Optional<NotificationLog> existingLog = notificationLogRepository
                    .findByWorkItemUidAndNotificationTypeAndCreatedAtAfter(
                            task.getUid(), NotificationType.NoCurrentTask,
                            LocalDate.now().atStartOfDay());

            int notificationCount = 1;
            long daysUnassigned = 1;

            if (existingLog.isPresent()) {
                NotificationLog log = existingLog.get();
                notificationCount = log.getNotificationCount() + 1;
                daysUnassigned = ChronoUnit.DAYS.between(
                        log.getCreatedAt().toLocalDate(), LocalDate.now()) + 1;

                // Update existing log
                log.setNotificationCount(notificationCount);
                log.setUpdatedAt(LocalDateTime.now());
                notificationLogRepository.save(log);
            } else {
                // Create new notification log
                NotificationLog newLog = new NotificationLog();
                newLog.setUid(StringUtils.generateRandomUid());
                newLog.setUserUid(task.getAssignedUser().getUid());
                newLog.setWorkItemUid(task.getUid());
                newLog.setNotificationType(NotificationType.NoCurrentTask);
                newLog.setNotificationCount(notificationCount);
                newLog.setIsEmailNotification(false);
                newLog.setNotificationMsg("Unassigned in-progress task detected");
                notificationLogRepository.save(newLog);
            }

            // Send Google Chat notification
            sendUnassignedTaskNotification(task, notificationCount, daysUnassigned);

            result.put("task_id", task.getUid());
            result.put("task_title", task.getTitle());
            result.put("notification_count", notificationCount);
            result.put("days_unassigned", daysUnassigned);
            result.put("action", "notification_sent");

        } catch (Exception e) {
            logger.error("Error handling unassigned task {}: {}", task.getUid(), e.getMessage(), e);
            result.put("error", e.getMessage());
        }

        return result;
    }

    /**
     * Finds this user's NoCurrentTask log created since midnight today; if found it raises the
     * count and measures elapsed time, otherwise it writes a new log with count 1. Because only
     * today's log matches, counts and hours restart each morning. The log is saved before the
     * message is sent and send failures are swallowed, so the count advances even when no message
     * reaches Chat.
     */
    private Map<String, Object> handleUserWithoutTask(User user) {
        Map<String, Object> result = new HashMap<>();

        try {
            // Check if notification already sent today
            Optional<NotificationLog> existingLog = notificationLogRepository
                    .findByUserUidAndNotificationTypeAndCreatedAtAfter(
                            user.getUid(), NotificationType.NoCurrentTask,
                            LocalDate.now().atStartOfDay());

            int notificationCount = 1;
            long hoursWithoutTask = 1;
            LocalDateTime lastNotificationTime = null;

            if (existingLog.isPresent()) {
                NotificationLog log = existingLog.get();
                notificationCount = log.getNotificationCount() + 1;
                // Whole hours since the day's first log, truncated: a log created at 10:05 and
                // checked at 13:20 gives 3.
                hoursWithoutTask = ChronoUnit.HOURS.between(
                        log.getCreatedAt(), LocalDateTime.now());
                // Read before updatedAt is overwritten below, so it holds the previous
                // notification's time, not this one.
                lastNotificationTime = log.getUpdatedAt();

                // Update existing log
                log.setNotificationCount(notificationCount);
                log.setUpdatedAt(LocalDateTime.now());
                notificationLogRepository.save(log);
            } else {
                // Create new notification log
                NotificationLog newLog = new NotificationLog();
                newLog.setUid(StringUtils.generateRandomUid());
                newLog.setUserUid(user.getUid());
                newLog.setNotificationType(NotificationType.NoCurrentTask);
                newLog.setNotificationCount(notificationCount);
                newLog.setIsEmailNotification(false);
                newLog.setNotificationMsg("User has no assigned in-progress tasks");
                notificationLogRepository.save(newLog);
            }

            // Send Google Chat notification
            sendNoTaskNotification(user, notificationCount, hoursWithoutTask, lastNotificationTime);

            result.put("user_id", user.getUid());
            result.put("user_name", user.getFirstname() + " " + user.getSurname());
            result.put("notification_count", notificationCount);
            result.put("hours_without_task", hoursWithoutTask);
            result.put("action", "notification_sent");

        } catch (Exception e) {
            logger.error("Error handling user without task {}: {}", user.getUid(), e.getMessage(), e);
            result.put("error", e.getMessage());
        }

        return result;
    }

    /**
     * Attempt 1 uses the FIRST template and every later attempt the REPEAT template. Both
     * userMention and adminMention resolve to the admin mention. A null title or project name
     * becomes Unknown. Errors are logged and not rethrown, so the caller still records
     * notification_sent.
     */
    private void sendUnassignedTaskNotification(PlaneWorkItem task, int attemptCount, long daysUnassigned) {
        try {
            String template = (attemptCount == 1) ?
                    MessageTemplates.MISSING_ASSIGNMENT_FIRST : MessageTemplates.MISSING_ASSIGNMENT_REPEAT;

            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("<userMention>", getAdminUserMention()); // Mention the admin
            placeholders.put("<workItemTitle>", task.getTitle() != null ? task.getTitle() : "Unknown");
            placeholders.put("<workItemId>", task.getUid());
            placeholders.put("<projectName>", task.getProjectName() != null ? task.getProjectName() : "Unknown");
            placeholders.put("<attemptCount>", String.valueOf(attemptCount));
            placeholders.put("<daysUnassigned>", String.valueOf(daysUnassigned));
            placeholders.put("<adminMention>", getAdminUserMention());
            placeholders.put("<managerMention>", getManagerUserMention());

            googleChatService.generateNotificationWithTemplate(template, placeholders, null);

            logger.info("Sent unassigned task notification for {} (attempt {})", task.getUid(), attemptCount);

        } catch (Exception e) {
            logger.error("Error sending unassigned task notification: {}", e.getMessage(), e);
        }
    }

    /**
     * Same template switch on attemptCount as the unassigned case. The user is mentioned by their
     * stored Google Chat id in the <users/...> form. On a first attempt lastNotificationTime is
     * null, and String.valueOf turns it into the text null.
     */
    private void sendNoTaskNotification(User user, int attemptCount, long hoursWithoutTask, LocalDateTime lastNotificationTime) {
        try {
            String template = (attemptCount == 1) ?
                    MessageTemplates.NO_CURRENT_TASK_FIRST : MessageTemplates.NO_CURRENT_TASK_REPEAT;

            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("<userMention>", "<users/" + user.getGoogleChatId() + ">"); // Mention the specific user
            placeholders.put("<attemptCount>", String.valueOf(attemptCount));
            placeholders.put("<hoursWithoutTask>", String.valueOf(hoursWithoutTask));
            placeholders.put("<currentTime>", LocalDateTime.now().toString());
            placeholders.put("<lastNotificationTime>", String.valueOf(lastNotificationTime));
            placeholders.put("<adminMention>", getAdminUserMention());
            placeholders.put("<managerMention>", getManagerUserMention());

            googleChatService.generateNotificationWithTemplate(template, placeholders, null);

            logger.info("Sent no task notification for user {} (attempt {})", user.getEmail(), attemptCount);

        } catch (Exception e) {
            logger.error("Error sending no task notification: {}", e.getMessage(), e);
        }
    }

    /**
     * A null, empty or whitespace-only id falls back to a fixed ADMIN_NOT_CONFIGURED mention; only
     * the blank check trims, and the id itself is inserted untrimmed.
     */
    private String getAdminUserMention() {
        // Return the configured admin user mention, or a placeholder when none is set
        if (appProperties.getGoogleAdminChatId() != null && !appProperties.getGoogleAdminChatId().trim().isEmpty()) {
            return "<users/" + appProperties.getGoogleAdminChatId() + ">";
        }
        return "<users/ADMIN_NOT_CONFIGURED>";
    }

    /**
     * Same rule as the admin mention: a blank or missing id yields the MANAGER_NOT_CONFIGURED
     * mention.
     */
    private String getManagerUserMention() {
        // Return the configured manager user mention, or a placeholder when none is set
        if (appProperties.getGoogleManagerChatId() != null && !appProperties.getGoogleManagerChatId().trim().isEmpty()) {
            return "<users/" + appProperties.getGoogleManagerChatId() + ">";
        }
        return "<users/MANAGER_NOT_CONFIGURED>";
    }


    /**
     * Start hour inclusive, end exclusive, minutes ignored: 8:59 gives hour 8 and false, 9:00 and
     * 16:59 give true, 17:00 gives false.
     */
    private boolean isBusinessHours() {
        LocalDateTime now = LocalDateTime.now();
        int currentHour = now.getHour();
        return currentHour >= 9 && currentHour < 17;
    }

    /**
     * Monday to Friday pass; no holiday calendar is consulted.
     */
    private boolean isBusinessDay() {
        LocalDateTime now = LocalDateTime.now();
        return now.getDayOfWeek() != DayOfWeek.SATURDAY && now.getDayOfWeek() != DayOfWeek.SUNDAY;
    }

    /**
     * Maps one Plane issue node onto an unsaved PlaneWorkItem. JsonNode.path never returns null
     * and asText on a missing field gives an empty string, so absent text fields end up empty,
     * absent timestamps stay unset, and the null checks below only ever see empty values. Stage is
     * set to IN_PROGRESS because the caller has already filtered by state name.
     */
    private PlaneWorkItem convertJsonToWorkItem(JsonNode issueNode) {
        PlaneWorkItem workItem = new PlaneWorkItem();

        workItem.setUid(issueNode.path("id").asText());
        workItem.setTitle(issueNode.path("name").asText());
        String description = issueNode.path("description_stripped").asText();
        workItem.setDescription((description != null && !description.isEmpty()) ? description : "");
        workItem.setStage(WorkItemStage.IN_PROGRESS);

        String projectLabel = issueNode.path("project").asText();
        workItem.setProjectLabel((projectLabel != null && !projectLabel.isEmpty()) ? projectLabel : "");

        // Parse assigned user
        JsonNode assigneesNode = issueNode.path("assignees");
        if (assigneesNode.isArray() && assigneesNode.size() > 0) {
            // For simplicity, taking the first assignee
            String assigneeId = assigneesNode.get(0).asText();
            // Plane assignee ids are matched against each user's planeUid; an id with no matching
            // user leaves the item unassigned, so it counts toward nobody's workload.
            Optional<User> user = userRepository.findByPlaneUid(assigneeId);
            if (user.isPresent()) {
                workItem.setAssignedUser(user.get());
            }
        }

        // Set timestamps
        String createdAtStr = issueNode.path("created_at").asText();
        if (createdAtStr != null && !createdAtStr.isEmpty()) {
            try {
                // ISO_DATE_TIME accepts a trailing offset or Z, but parsing into LocalDateTime
                // drops it and keeps the wall-clock time as written, without shifting it to the
                // JVM zone. A failure here leaves createdAt unset.
                workItem.setCreatedAt(LocalDateTime.parse(createdAtStr, DateTimeFormatter.ISO_DATE_TIME));
            } catch (Exception e) {
                logger.warn("Failed to parse created_at from JSON: {}", createdAtStr);
            }
        }
        // asText(null) returns null for a missing or JSON-null parent, so either case stores null
        // rather than an empty string.
        String parentUid = issueNode.path("parent").asText(null);
        workItem.setParentUid((parentUid != null && !parentUid.isEmpty()) ? parentUid : null);


        String updatedAtStr = issueNode.path("updated_at").asText();
        if (updatedAtStr != null && !updatedAtStr.isEmpty()) {
            try {
                workItem.setUpdatedAt(LocalDateTime.parse(updatedAtStr, DateTimeFormatter.ISO_DATE_TIME));
            } catch (Exception e) {
                logger.warn("Failed to parse updated_at from JSON: {}", updatedAtStr);
                // Unlike createdAt, an unparseable updatedAt falls back to the current time.
                workItem.setUpdatedAt(LocalDateTime.now());
            }
        }

        return workItem;
    }

}
