/*
 * Mirrors Plane issues into the local work-item store and runs follow-up checks and chat alerts on
 * them. Items arrive through a bulk or single-item pull from the Plane API, or through webhook
 * activities that patch one field at a time; both paths go through convertJsonToWorkItem or
 * processActivityBasedUpdate. When an item moves to In Progress, handleInProgressTodo books a
 * one-time HTTP job that calls back into checkMissingDataByUid. That check either books itself
 * again ten minutes later with a higher count while data is missing, or books an overdue check at
 * the due date. Booked jobs and stage changes are kept in each item's JSON metadata under
 * schedulerJobs and activityLogs, which is why every save of a freshly converted item first copies
 * the stored metadata over.
 */
package io._2dots.apps.statusgrid.services;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;

import io._2dots.apps.statusgrid.controllers.BaseServiceController;
import io._2dots.apps.statusgrid.db.estimatepoints.EstimatePoints;
import io._2dots.apps.statusgrid.db.estimatepoints.EstimatePointsRepository;
import io._2dots.apps.statusgrid.db.notification.NotificationLog;
import io._2dots.apps.statusgrid.db.notification.NotificationLogRepository;
import io._2dots.apps.statusgrid.db.notification.NotificationType;
import io._2dots.apps.statusgrid.db.planeproject.PlaneProject;
import io._2dots.apps.statusgrid.db.planeproject.PlaneProjectRepository;
import io._2dots.apps.statusgrid.db.planeproject.ProjectService;
import io._2dots.apps.statusgrid.db.planeworkitem.PlaneWorkItem;
import io._2dots.apps.statusgrid.db.planeworkitem.PlaneWorkItemRepository;
import io._2dots.apps.statusgrid.db.planeworkitem.WorkItemPriority;
import io._2dots.apps.statusgrid.db.planeworkitem.WorkItemStage;
import io._2dots.apps.statusgrid.db.state.State;
import io._2dots.apps.statusgrid.db.state.StateRepository;
import io._2dots.apps.statusgrid.db.user.User;
import io._2dots.apps.statusgrid.db.user.UserRepository;
import io._2dots.apps.statusgrid.scheduler.SchedulerResponse;
import io._2dots.apps.statusgrid.utils.AIService;
import io._2dots.apps.statusgrid.utils.AppProperties;
import io._2dots.apps.statusgrid.utils.GoogleChatService;
import io._2dots.apps.statusgrid.utils.MessageTemplates;
import io._2dots.apps.statusgrid.utils.NotificationService;
import io._2dots.apps.statusgrid.utils.PlaneApiService;
import io._2dots.apps.statusgrid.utils.PromptAppService;
import io._2dots.apps.statusgrid.utils.SchedulerService;
import io._2dots.apps.statusgrid.utils.WeekendUtils;
import io._2dots.apps.statusgrid.webhook.WebhookPayload;

import jakarta.annotation.PostConstruct;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * Spring singleton whose fields are all injected beans, so it holds no per-request state of its
 * own. The objectMapper, fromJson and toJson used throughout come from BaseServiceController.
 */
@Service
public class ProductProjectService extends BaseServiceController {
    /**
     * Supplies the callback base URL used in every booked job, the Plane API URL and workspace
     * slug that getWorkItemUrl turns into a browse link, and the admin and manager chat ids used
     * for mentions.
     */
    @Autowired
    private AppProperties appProperties;

    /**
     * Lists the projects to sync. Each row's uid is passed to Plane as the project id, and its
     * identifier both picks the scheduling rule in getProjectSpecificScheduleUrl and prefixes the
     * browse link.
     */
    @Autowired
    private PlaneProjectRepository planeProjectRepository;
    /**
     * Maps Plane state uids to a WorkItemStage, which is needed when a webhook activity reports
     * state_id instead of a state name.
     */
    @Autowired
    private StateRepository stateRepository;
    private static final Logger logger = LoggerFactory.getLogger(ProductProjectService.class);
    /**
     * Local mirror of Plane issues, looked up by uid and by parentUid. Each row also carries a
     * JSON metadata string that holds booked jobs and the stage-change history.
     */
    @Autowired
    private PlaneWorkItemRepository workItemRepository;
    /**
     * Resolves Plane user ids (planeUid) to local users for creator and assignee, and finds admins
     * and managers by role for chat mentions.
     */
    @Autowired
    private UserRepository userRepository;

    /**
     * Reads the full issue list of a project and reads a single issue. It also writes the estimate
     * back when a change is blocked.
     */
    @Autowired
    private PlaneApiService planeApiService;

    @Autowired
    private ProjectService projectService;
    /**
     * Sends chat messages, mostly by filling a template from a placeholder map.
     */
    @Autowired
    private GoogleChatService googleChatService;
    /**
     * Books one-time jobs that send an HTTP GET to a URL of this app at a given time, and stops
     * jobs by UUID. These calls are what keep the check chains going.
     */
    @Autowired
    private SchedulerService schedulerService;
    /**
     * Per-item notification rows keyed by work item uid and NotificationType, and on some paths
     * also by user uid. The counts in these rows track repeated alerts.
     */
    @Autowired
    private NotificationLogRepository notificationLogRepository;

    @Autowired
    private NotificationService notificationService;
    /**
     * Answers the description-versus-title question asked by isDescriptionProperAlignToTask.
     */
    @Autowired
    private AIService aiService;
    /**
     * Supplies, by key, the system message and the prompt template for the description check.
     */
    @Autowired
    private PromptAppService promptAppService;

    /**
     * Per-project estimate point values that an allowed estimate change is compared against.
     */
    @Autowired
    private EstimatePointsRepository estimatePointsRepository;

    /**
     * Runs once after injection. A blank or missing chat id is only logged; startup goes on, and
     * the two getters below then fall back to placeholder mentions.
     */
    @PostConstruct
    private void init() {
        logger.info("Initializing ProductProjectService with appProperties.getGoogleAdminChatId(): {} and appProperties.getGoogleManagerChatId(): {}",
                appProperties.getGoogleAdminChatId(), appProperties.getGoogleManagerChatId());
        if (appProperties.getGoogleAdminChatId() == null || appProperties.getGoogleAdminChatId().trim().isEmpty()) {
            logger.error("appProperties.getGoogleAdminChatId() is null or empty! Check application.properties for 'google.admin.chatId'");
        }
        if (appProperties.getGoogleManagerChatId() == null || appProperties.getGoogleManagerChatId().trim().isEmpty()) {
            logger.error("appProperties.getGoogleManagerChatId() is null or empty! Check application.properties for 'google.manager.chatId'");
        }
    }

    /**
     * Wraps the configured admin id in Google Chat mention syntax, so an id of 123 gives
     * <users/123>. With no id, the fixed placeholder keeps templates from getting a null or empty
     * mention.
     */
    protected String getAdminUserGoogleId() {
        if (appProperties.getGoogleAdminChatId() != null && !appProperties.getGoogleAdminChatId().trim().isEmpty()) {
            return "<users/" + appProperties.getGoogleAdminChatId() + ">";
        }
        logger.warn("appProperties.getGoogleAdminChatId() is null or empty - check application.properties for google.admin.chatId");
        return "<users/ADMIN_NOT_CONFIGURED>";
    }

    /**
     * Same rule as the admin getter, with its own placeholder when the manager id is blank.
     */
    protected String getManagerUserGoogleId() {
        if (appProperties.getGoogleManagerChatId() != null && !appProperties.getGoogleManagerChatId().trim().isEmpty()) {
            return "<users/" + appProperties.getGoogleManagerChatId() + ">";
        }
        logger.warn("appProperties.getGoogleManagerChatId() is null or empty - check application.properties for google.manager.chatId");
        return "<users/MANAGER_NOT_CONFIGURED>";
    }

    /**
     * Turns a single whole-hour label into a time of day. It returns null when the label does not
     * have the exact start- or end- form. Only extractTimeFromLabels calls it.
     */
    private LocalTime parseTimeFromLabel(String label) {
        if (label == null || label.trim().isEmpty()) {
            return null;
        }

        // Lowercasing and trimming let labels such as "End-6PM " match the lowercase pattern.
        String lowerLabel = label.toLowerCase().trim();

        // Check for patterns: start-9am, end-11pm, start-6am, end-10pm, etc.
        String timePattern = "^(start|end)-(\\d{1,2})(am|pm)$";
        Pattern pattern = Pattern.compile(timePattern);
        Matcher matcher = pattern.matcher(lowerLabel);

        // matches() needs the whole string to fit, so "end-6:30pm" and "end-6pm-late" return null
        // instead of a partial time.
        if (matcher.matches()) {
            String type = matcher.group(1); // "start" or "end"
            // The group has at most two digits, so parseInt cannot overflow, but the hour is not
            // range-checked. "start-0am" gives 00:00 and "start-13am" gives 13:00, while
            // "start-13pm" becomes 25 and LocalTime.of throws DateTimeException back to the
            // caller.
            int hour = Integer.parseInt(matcher.group(2));
            String ampm = matcher.group(3);

            // Convert to 24-hour format
            if (ampm.equals("pm") && hour != 12) {
                hour += 12;
            } else if (ampm.equals("am") && hour == 12) {
                hour = 0;
            }

            LocalTime time = LocalTime.of(hour, 0);

            // For "end" labels, add 1 minute
            if (type.equals("end")) {
                // End labels land one minute past the hour: "end-6pm" gives 18:01 and "end-12am"
                // gives 00:01, while "start-6pm" stays at 18:00.
                time = time.plusMinutes(1);
            }

            return time;
        }

        return null;
    }

    /**
     * Picks the time of day for an overdue check from a comma-separated label string. An end label
     * takes precedence over a start label, and with several of one kind the last one wins, because
     * each match overwrites the previous. "Backend,start-9am,end-6pm" gives 18:01 and "start-10am"
     * gives 10:00; null, blank or time-free strings give 09:00.
     */
    private LocalTime extractTimeFromLabels(String labels) {
        if (labels == null || labels.trim().isEmpty()) {
            return LocalTime.of(9, 0); // Default to 9 AM if no labels
        }

        String[] labelArray = labels.split(",");
        LocalTime endTime = null;
        LocalTime startTime = null;

        // Unrecognised labels are skipped, so a string made only of project names falls through to
        // the 9 AM default.
        for (String label : labelArray) {
            label = label.trim();

            // Parse start-/end- time labels
            LocalTime parsedTime = parseTimeFromLabel(label);
            if (parsedTime != null) {
                // parseTimeFromLabel has already accepted the label, so this prefix test only
                // decides which slot the time fills.
                if (label.toLowerCase().startsWith("end-")) {
                    endTime = parsedTime;
                } else if (label.toLowerCase().startsWith("start-")) {
                    startTime = parsedTime;
                }
            }
        }

        // Return the end time if found, otherwise start time if found, otherwise default to 9 AM
        return endTime != null ? endTime : (startTime != null ? startTime : LocalTime.of(9, 0));
    }

    /**
     * Pulls every issue of one Plane project, upserts each into the local store, and returns
     * success, a message and three counts. A non-2xx status gives success false with the status in
     * the message. An exception while reading or parsing the body lands in the outer catch, also
     * with success false.
     */
    public Map<String, Object> syncWorkItemsFromPlane(String projectId) {
        Map<String, Object> response = new HashMap<>();

        try {
            ResponseEntity<String> planeResponse = planeApiService.getProjectIssues(projectId);

            // The counts start at zero on each call. An item that fails conversion or saving is
            // counted as skipped, and the loop moves on to the next issue.
            if (planeResponse.getStatusCode().is2xxSuccessful()) {
                JsonNode rootNode = objectMapper.readTree(planeResponse.getBody());
                int addedItems = 0;
                int updatedItems = 0;
                int skippedItems = 0;

                // path() returns a missing node rather than null, so a body with no results array
                // reports success with all counts at zero.
                JsonNode resultsNode = rootNode.path("results");
                if (resultsNode.isArray()) {
                    for (JsonNode issueNode : resultsNode) {
                        try {
                            PlaneWorkItem workItem = convertJsonToWorkItem(issueNode);

                            // Both branches save the freshly converted entity, which carries the
                            // same uid; an update keeps the stored metadata (scheduler jobs, logs).
                            Optional<PlaneWorkItem> existing = workItemRepository.findByUid(workItem.getUid());
                            if (existing.isPresent()) {
                                workItem.setMetadata(existing.get().getMetadata());
                                workItemRepository.save(workItem);
                                updatedItems++;
                            } else {
                                workItemRepository.save(workItem);
                                addedItems++;
                            }
                        } catch (Exception e) {
                            logger.error("Error processing work item: {}", e.getMessage(), e);
                            skippedItems++;
                        }
                    }
                }

                // success is true even when every item was skipped, so callers must read the
                // counts to tell a clean run from a failed one.
                response.put("success", true);
                response.put("message", String.format("Sync completed for project %s. Added %d, updated %d, skipped %d items.",
                        projectId, addedItems, updatedItems, skippedItems));
                response.put("addedItems", addedItems);
                response.put("updatedItems", updatedItems);
                response.put("skippedItems", skippedItems);
            } else {
                response.put("success", false);
                response.put("message", "Failed to fetch issues from Plane API: " + planeResponse.getStatusCode());
            }

        } catch (Exception e) {
            logger.error("Error syncing work items from Plane: {}", e.getMessage(), e);
            response.put("success", false);
            response.put("message", "Error syncing work items: " + e.getMessage());
        }

        return response;
    }

    /**
     * Runs the same upsert over every project in planeProjectRepository and sums the counts.
     * Failures are contained per project and per item, so one bad project does not stop the rest.
     */
    public Map<String, Object> syncWorkItemsFromPlane() {
        Map<String, Object> response = new HashMap<>();

        try {
            // Each project row's uid is used as the Plane project id.
            List<String> projectIds = planeProjectRepository.findAll().stream().map(planeProject -> planeProject.getUid()).toList();

            int addedItems = 0;
            int updatedItems = 0;
            int skippedItems = 0;

            for (String projectId : projectIds) {
                try {
                    ResponseEntity<String> planeResponse = planeApiService.getProjectIssues(projectId);

                    // A 2xx response with a null body is treated like an error status: the project
                    // adds one to skippedItems.
                    if (planeResponse.getStatusCode().is2xxSuccessful() && planeResponse.getBody() != null) {
                        // Check if response is actually JSON
                        String responseBody = planeResponse.getBody().trim();

                        // Check for HTML response (common error scenario)
                        if (responseBody.startsWith("<") || responseBody.startsWith("<!")) {
                            // Only the first 100 characters of the HTML are logged. The whole
                            // project then counts as one skipped entry, so skippedItems mixes
                            // skipped projects and skipped items.
                            logger.error("Received HTML response instead of JSON for project {}: {}",
                                    projectId, responseBody.substring(0, Math.min(100, responseBody.length())));
                            skippedItems++;
                            continue;
                        }

                        // Try to parse as JSON
                        JsonNode rootNode;
                        // A body that is not JSON is skipped the same way, and the other projects
                        // still run.
                        try {
                            rootNode = objectMapper.readTree(responseBody);
                        } catch (Exception jsonException) {
                            logger.error("Failed to parse JSON response for project {}: {}",
                                    projectId, jsonException.getMessage());
                            skippedItems++;
                            continue;
                        }

                        JsonNode resultsNode = rootNode.path("results");
                        if (resultsNode.isArray()) {
                            for (JsonNode issueNode : resultsNode) {
                                try {
                                    // Copying the stored metadata before the save matters: without
                                    // it, the row's schedulerJobs and activityLogs would be
                                    // replaced by null.
                                    PlaneWorkItem workItem = convertJsonToWorkItem(issueNode);

                                    Optional<PlaneWorkItem> existing = workItemRepository.findByUid(workItem.getUid());
                                    if (existing.isPresent()) {
                                        workItem.setMetadata(existing.get().getMetadata());
                                        workItemRepository.save(workItem);
                                        updatedItems++;
                                    } else {
                                        workItemRepository.save(workItem);
                                        addedItems++;
                                    }
                                } catch (Exception e) {
                                    logger.error("Error processing work item: {}", e.getMessage(), e);
                                    skippedItems++;
                                }
                            }
                        }
                    } else {
                        logger.warn("Failed to fetch issues from project {}: {}", projectId, planeResponse.getStatusCode());
                        skippedItems++;
                    }
                } catch (Exception e) {
                    logger.error("Error processing project {}: {}", projectId, e.getMessage(), e);
                    skippedItems++;
                }
            }

            // The outer catch only fires for failures outside the per-project loop, such as
            // loading the project list. Otherwise success is true whatever the counts are.
            response.put("success", true);
            response.put("message", String.format("Sync completed. Added %d, updated %d, skipped %d items.",
                    addedItems, updatedItems, skippedItems));
            response.put("addedItems", addedItems);
            response.put("updatedItems", updatedItems);
            response.put("skippedItems", skippedItems);

        } catch (Exception e) {
            logger.error("Error syncing work items from Plane: {}", e.getMessage(), e);
            response.put("success", false);
            response.put("message", "Error syncing work items: " + e.getMessage());
        }

        return response;
    }

    /**
     * Builds a new, unsaved PlaneWorkItem from one issue node of a Plane issue list. It reads
     * userRepository to link creator and assignee but leaves metadata unset, so each caller copies
     * the stored metadata before saving. A date that fails to parse throws DateTimeParseException
     * out of this method, and callers count that issue as skipped or log it.
     */
    private PlaneWorkItem convertJsonToWorkItem(JsonNode issueNode) {
        PlaneWorkItem workItem = new PlaneWorkItem();

        // asText() on a missing field gives an empty string, so an issue without an id would be
        // stored with an empty uid.
        workItem.setUid(issueNode.path("id").asText());
        workItem.setTitle(issueNode.path("name").asText());
        workItem.setDescription(issueNode.path("description_html").asText());

        logger.info("Converting JSON to PlaneWorkItem: {}", issueNode.path("description_stripped"));
        // These are ISO date-time strings. A trailing offset such as Z is accepted by
        // ISO_DATE_TIME and dropped by LocalDateTime, so the stored value is the time exactly as
        // written in the string.
        String createdAtStr = issueNode.path("created_at").asText();
        String updatedAtStr = issueNode.path("updated_at").asText();

        if (StringUtils.hasText(createdAtStr)) {
            workItem.setCreatedAt(LocalDateTime.parse(createdAtStr, DateTimeFormatter.ISO_DATE_TIME));
        }

        if (StringUtils.hasText(updatedAtStr)) {
            workItem.setUpdatedAt(LocalDateTime.parse(updatedAtStr, DateTimeFormatter.ISO_DATE_TIME));
        }

        // Priority text is recapitalised to match the enum constant names, so "high" and "HIGH"
        // both become High. Text that names no constant, including the string "null" that asText
        // gives for a JSON null, falls back to None. A missing field leaves priority null.
        String priorityStr = issueNode.path("priority").asText();
        if (StringUtils.hasText(priorityStr)) {
            try {
                // Convert to proper enum case (first letter uppercase, rest lowercase)
                String priorityCapitalized = priorityStr.substring(0, 1).toUpperCase() +
                        priorityStr.substring(1).toLowerCase();
                workItem.setPriority(WorkItemPriority.valueOf(priorityCapitalized));
            } catch (IllegalArgumentException e) {
                workItem.setPriority(WorkItemPriority.None);
            }
        }

        // A missing or non-numeric sequence_id becomes 0. The sequence id is later joined with the
        // project identifier to build the browse link.
        int sequenceId = issueNode.path("sequence_id").asInt();
        workItem.setSequenceId(sequenceId);

        // Map the Plane creator to the local user
        String created_by = issueNode.path("created_by").asText();
        // asText() of a JSON null is the string "null", hence this comparison. A creator with no
        // matching local user leaves createdBy unset.
        if (created_by != null && !created_by.equals("null")) {
            User user = userRepository.findByPlaneUid(created_by).orElse(null);
            if (user != null) {
                workItem.setCreatedBy(user.getUid());
            }
        }

        String updated_by = issueNode.path("updated_by").asText();
        if (created_by != null && !created_by.equals("null")) {
            User user = userRepository.findByPlaneUid(created_by).orElse(null);
            if (user != null) {
                workItem.setCreatedBy(user.getUid());
            }
        }

        String stateName = String.valueOf(issueNode.path("state").get("name"));
        workItem.setStage(mapStateNameToStage(stateName.replaceAll("\"", "")));

        // projectLabel holds the Plane project id, not a name. Later lookups treat it as the
        // PlaneProject uid for the browse link, scheduling rules, estimate points and issue
        // updates.
        workItem.setProjectLabel(issueNode.path("project").asText());


        // Only the first assignee is kept. If that Plane user has no local record, the item stays
        // unassigned.
        JsonNode assigneesNode = issueNode.path("assignees");
        if (assigneesNode.isArray() && assigneesNode.size() > 0) {
            String assigneeId = assigneesNode.get(0).asText();

            Optional<User> mayBeUser = userRepository.findByPlaneUid(assigneeId);
            if (mayBeUser.isPresent()) {
                workItem.setAssignedUser(mayBeUser.get());
            }
        }

        // Labels are flattened to one comma-joined string. An object label contributes its name,
        // or its title if name is empty, or its id as a last resort;
        // [{"name":"Backend"},{"name":"end-6pm"}] gives "Backend,end-6pm". An empty or missing
        // array leaves labels null.
        JsonNode labelsNode = issueNode.path("labels");
        if (labelsNode.isArray() && labelsNode.size() > 0) {
            StringBuilder labels = new StringBuilder();
            for (JsonNode labelNode : labelsNode) {
                if (labels.length() > 0) {
                    labels.append(",");
                }

                // Handle both string labels and object labels
                if (labelNode.isObject()) {
                    // Try to get the label name or title from the object
                    String labelName = labelNode.path("name").asText();
                    if (labelName.isEmpty()) {
                        labelName = labelNode.path("title").asText();
                    }
                    if (labelName.isEmpty()) {
                        labelName = labelNode.path("id").asText();
                    }
                    labels.append(labelName);
                } else {
                    // For simple string/text nodes
                    labels.append(labelNode.asText());
                }
            }
            workItem.setLabels(labels.toString());
        }

        // projectName becomes the last label that is not a start- or end- time label, tested
        // case-insensitively. "Billing,start-9am,Backend" gives Backend, and a string of only time
        // labels leaves projectName unset.
        if (workItem.getLabels() != null) {
            String[] labels = workItem.getLabels().split(",");
            for (String label : labels) {
                if (!label.toLowerCase().startsWith("start-") && !label.toLowerCase().startsWith("end-")) {
                    workItem.setProjectName(label);
                }
            }
        }

        // get("value") returns null when estimate_point is missing, null or not an object, and the
        // estimate is then skipped. asInt(0) turns non-numeric text into 0, and only positive
        // values are stored, so an estimate of 0 leaves the field null.
        if (issueNode.path("estimate_point").get("value") != null) {
            int estimate = issueNode.path("estimate_point").get("value").asInt(0);

            if (estimate > 0) {
                workItem.setEstimate(estimate);
            }
        }

        // target_date is the field that becomes the due date.
        String startDateStr = issueNode.path("start_date").asText();
        String dueDateStr = issueNode.path("target_date").asText();
        // parentUid is stored as given: an empty string when the field is absent, and the text
        // "null" for a JSON null. checkMissingDataByUid finds children by matching their parentUid
        // to an item's uid.
        String parentUid = issueNode.path("parent").asText();

        workItem.setParentUid(parentUid);


        // A JSON null shows up as "null" and clears the date. Any other text must be an ISO date
        // of the form yyyy-MM-dd, or LocalDate.parse throws.
        if (StringUtils.hasText(startDateStr) && !startDateStr.equals("null")) {
            workItem.setStartDate(LocalDate.parse(startDateStr));
        }else{
            workItem.setStartDate(null);
        }

        if (StringUtils.hasText(dueDateStr) && !dueDateStr.equals("null")) {
            workItem.setDueDate(LocalDate.parse(dueDateStr));
        }else{
            workItem.setDueDate(null);
        }

        return workItem;
    }

    /**
     * Loads every row and filters in memory, so cost grows with the table. The content keeps
     * whatever order findAll returns; the updatedAt sort is only carried as metadata on the
     * returned Page. A null or empty search, and a null priority or stage, turn those filters off.
     */
    public Page<PlaneWorkItem> getWorkItems(String search, WorkItemPriority priority, WorkItemStage stage, int page, int size) {
        Pageable pageable = PageRequest.of(page, size, Sort.by("updatedAt").descending());
        List<PlaneWorkItem> allItems = workItemRepository.findAll();

        List<PlaneWorkItem> filteredItems = allItems.stream()
                .filter(item -> search == null || search.isEmpty() ||
                        (item.getTitle() != null && item.getTitle().toLowerCase().contains(search.toLowerCase())))
                .filter(item -> priority == null || item.getPriority() == priority)
                .filter(item -> stage == null || item.getStage() == stage)
                .collect(Collectors.toList());

        // Paging is done by hand. Page 2 with size 20 gives offset 40: with 45 matches the page
        // holds items 40 to 44, with 30 matches it is empty, and the reported total is still the
        // match count. PageRequest.of throws IllegalArgumentException for a negative page or a
        // size below 1.
        int start = (int) pageable.getOffset();
        int end = Math.min(start + pageable.getPageSize(), filteredItems.size());
        List<PlaneWorkItem> pageContent = start < filteredItems.size() ? filteredItems.subList(start, end) : new ArrayList<>();

        return new PageImpl<>(pageContent, pageable, filteredItems.size());
    }

    /**
     * Same in-memory filter and paging as the five-argument overload, plus exact matches on
     * assignee uid and projectLabel. A null or empty value for either turns that filter off. The
     * title search is a case-insensitive substring test.
     */
    public Page<PlaneWorkItem> getWorkItems(String search, WorkItemPriority priority, WorkItemStage stage, String assigneeUid, String projectLabel, int page, int size) {
        Pageable pageable = PageRequest.of(page, size, Sort.by("updatedAt").descending());
        List<PlaneWorkItem> allItems = workItemRepository.findAll();

        List<PlaneWorkItem> filteredItems = allItems.stream()
                .filter(item -> search == null || search.isEmpty() ||
                        (item.getTitle() != null && item.getTitle().toLowerCase().contains(search.toLowerCase())))
                .filter(item -> priority == null || item.getPriority() == priority)
                .filter(item -> stage == null || item.getStage() == stage)
                .filter(item -> assigneeUid == null || assigneeUid.isEmpty() ||
                        (item.getAssignedUser() != null && item.getAssignedUser().getUid().equals(assigneeUid)))
                .filter(item -> projectLabel == null || projectLabel.isEmpty() ||
                        (item.getProjectLabel() != null && item.getProjectLabel().equals(projectLabel)))
                .collect(Collectors.toList());

        int start = (int) pageable.getOffset();
        int end = Math.min(start + pageable.getPageSize(), filteredItems.size());
        List<PlaneWorkItem> pageContent = start < filteredItems.size() ? filteredItems.subList(start, end) : new ArrayList<>();

        return new PageImpl<>(pageContent, pageable, filteredItems.size());
    }

    /**
     * Returns the distinct non-blank projectLabel values, that is the Plane project ids stored by
     * the sync, in natural string order.
     */
    public List<String> getAllProjectLabels() {
        return workItemRepository.findAll().stream()
                .map(PlaneWorkItem::getProjectLabel)
                .filter(label -> label != null && !label.trim().isEmpty())
                .distinct()
                .sorted()
                .collect(Collectors.toList());
    }

    public long getTotalWorkItems() {
        return workItemRepository.count();
    }

    /**
     * Audits every stored item. A missing assignee, title or stage makes an item critical. Every
     * other gap, plus a bad date range or an overdue date, goes into missing_fields, so one item
     * can appear in both lists. Percentages are out of 100 and are 0 for an empty table.
     */
    public Map<String, Object> checkMissingData() {
        Map<String, Object> response = new HashMap<>();
        List<PlaneWorkItem> allItems = workItemRepository.findAll();

        List<Map<String, Object>> missingDataItems = new ArrayList<>();
        List<Map<String, Object>> criticalIssues = new ArrayList<>();
        int totalItems = allItems.size();
        int issuesCount = 0;
        int criticalCount = 0;

        // issues, missingFields and criticalFields are rebuilt for each item, so nothing carries
        // over from one item to the next.
        for (PlaneWorkItem item : allItems) {
            Map<String, Object> issues = new HashMap<>();
            List<String> missingFields = new ArrayList<>();
            List<String> criticalFields = new ArrayList<>();

            // Check all required fields
            // Assigned user details mandatory
            if (item.getAssignedUser() == null || item.getAssignedUser().getUid().trim().isEmpty()) {
                criticalFields.add("assigned_user");
            }

            // Title mandatory
            if (item.getTitle() == null || item.getTitle().trim().isEmpty()) {
                criticalFields.add("title");
            }

            // Stage mandatory
            if (item.getStage() == null) {
                criticalFields.add("stage");
            }

            // Due date mandatory
            if (item.getDueDate() == null) {
                missingFields.add("due_date");
            }

            // Start date mandatory
            if (item.getStartDate() == null) {
                missingFields.add("start_date");
            }

            // Estimate mandatory
            if (item.getEstimate() == null || item.getEstimate() <= 0) {
                missingFields.add("estimate");
            }

            // Description mandatory
            if (item.getDescription() == null || item.getDescription().trim().isEmpty()) {
                missingFields.add("description");
            }

            // Project label mandatory
            if (item.getProjectLabel() == null || item.getProjectLabel().trim().isEmpty()) {
                missingFields.add("project_label");
            }

            // Labels mandatory
            if (item.getLabels() == null || item.getLabels().trim().isEmpty()) {
                missingFields.add("labels");
            } else {
                // Labels must contain start and/or end labels
                String labels = item.getLabels().toLowerCase();
                boolean hasStartOrEndLabel = labels.contains("start-") || labels.contains("end-");
                if (!hasStartOrEndLabel) {
                    missingFields.add("required_labels (start, end)");
                }
            }

            // Priority mandatory
            if (item.getPriority() == null) {
                missingFields.add("priority");

            }

            // Business logic validations
            // Start date before due date
            if (item.getStartDate() != null && item.getDueDate() != null &&
                    item.getStartDate().isAfter(item.getDueDate())) {
                missingFields.add("invalid_date_range (start date after due date)");
            }
            // Check for overdue items
            if (item.getDueDate() != null && item.getDueDate().isBefore(LocalDate.now()) &&
                    item.getStage() != WorkItemStage.DONE &&
                    item.getStage() != WorkItemStage.CANCELLED) {
                // Overdue compares dates only, so an item due today is not overdue until tomorrow.
                // Any stage other than DONE or CANCELLED, including a null stage, counts as open.
                missingFields.add("overdue_item");
            }

            // Add to critical issues if there are any critical fields missing
            if (!criticalFields.isEmpty()) {
                // Critical entries leave out assigned_user, because a missing assignee is one of
                // the reasons an entry lands here.
                Map<String, Object> criticalIssue = new HashMap<>();
                criticalIssue.put("uid", item.getUid());
                criticalIssue.put("title", item.getTitle());
                criticalIssue.put("stage", item.getStage() != null ? item.getStage().toString() : "UNKNOWN");
                criticalIssue.put("critical_fields", criticalFields);
                criticalIssues.add(criticalIssue);
                criticalCount++;
            }

            // Add to regular missing data items
            if (!missingFields.isEmpty()) {
                issues.put("uid", item.getUid());
                issues.put("title", item.getTitle());
                issues.put("stage", item.getStage() != null ? item.getStage().toString() : "UNKNOWN");
                issues.put("assigned_user", item.getAssignedUser() != null ? item.getAssignedUser().getUid() : "UNASSIGNED");
                issues.put("missing_fields", missingFields);
                missingDataItems.add(issues);
                issuesCount++;
            }
        }

        response.put("success", true);
        response.put("total_items", totalItems);
        response.put("items_with_issues", issuesCount);
        response.put("critical_issues_count", criticalCount);
        // Three items with issues out of 12 gives 25.0. The empty case puts an Integer 0 rather
        // than a Double.
        response.put("issues_percentage", totalItems > 0 ? ((double) issuesCount / totalItems) * 100 : 0);
        response.put("critical_percentage", totalItems > 0 ? ((double) criticalCount / totalItems) * 100 : 0);
        response.put("missing_data_items", missingDataItems);
        response.put("critical_issues", criticalIssues);

        return response;
    }

    /**
     * Lists every stored item whose due date is before today and whose stage is not DONE or
     * CANCELLED. For each assigned item it also writes one OverDue NotificationLog the first time
     * it sees that item. Later runs find that log and add nothing, so the stored message keeps the
     * day count from the first run.
     */
    public Map<String, Object> checkOverdueItems() {
        Map<String, Object> response = new HashMap<>();
        List<PlaneWorkItem> allItems = workItemRepository.findAll();

        List<Map<String, Object>> overdueItems = new ArrayList<>();
        LocalDate today = LocalDate.now();
        int totalItems = allItems.size();
        int overdueCount = 0;

        for (PlaneWorkItem item : allItems) {
            // Check if due date is in the past and item is not completed
            if (item.getDueDate() != null &&
                    item.getDueDate().isBefore(today) &&
                    item.getStage() != WorkItemStage.DONE &&
                    item.getStage() != WorkItemStage.CANCELLED) {

                Map<String, Object> overdueItem = new HashMap<>();
                overdueItem.put("uid", item.getUid());
                overdueItem.put("title", item.getTitle());
                overdueItem.put("due_date", item.getDueDate().toString());
                overdueItem.put("stage", item.getStage() != null ? item.getStage().toString() : "UNKNOWN");
                overdueItem.put("assigned_uid", item.getAssignedUser() != null ? item.getAssignedUser().getUid() : null);
                overdueItem.put("priority", item.getPriority() != null ? item.getPriority().toString() : "None");

                // Calculate how many days overdue
                long daysPastDue = ChronoUnit.DAYS.between(item.getDueDate(), today);
                // days_overdue is the number of whole days from the due date to today. An item due
                // three days ago gives 3, and the lowest value here is 1, because items due today
                // are excluded.
                overdueItem.put("days_overdue", daysPastDue);

                // Save notification to log
                if (item.getAssignedUser() != null) {

                    // The lookup ignores the user, so an OverDue log from any source, including
                    // checkOverdueItemByUid, suppresses a new one.
                    List<NotificationLog> existingNotifications = notificationLogRepository.findByWorkItemUidAndNotificationType(item.getUid(), NotificationType.OverDue);
                    if (existingNotifications.isEmpty()) {
                        NotificationLog notification = new NotificationLog();
                        notification.setUid(UUID.randomUUID().toString());
                        notification.setUserUid(item.getAssignedUser().getUid());
                        notification.setWorkItemUid(item.getUid());
                        notification.setNotificationType(NotificationType.OverDue);
                        notification.setNotificationMsg(MessageTemplates.WORK_ITEM_OVERDUE.replace("<daysPastDue>", String.valueOf(daysPastDue)));
                        notification.setNotificationCount(1);
                        notification.setIsEmailNotification(false);
                        notificationLogRepository.save(notification);
                    }
                }

                overdueItems.add(overdueItem);
                overdueCount++;
            }
        }

        response.put("success", true);
        response.put("total_items", totalItems);
        response.put("overdue_count", overdueCount);
        response.put("overdue_percentage", totalItems > 0 ? ((double) overdueCount / totalItems) * 100 : 0);
        response.put("overdue_items", overdueItems);

        return response;
    }

    /**
     * Handles the booked /check-missing-data-by-uid callback; count is the run number carried in
     * the job URL. Outside working time it books itself again with the same count. Otherwise it
     * builds the missing-field list. For an IN_PROGRESS item with a present assignee, it then
     * either sends a chat alert, logs it and books run count+1 ten minutes later, or, when nothing
     * is missing, clears the MissingData log and books the overdue check. Any other stage, an
     * absent assignee or no assignee ends the chain without a new job.
     */
    public Map<String, Object> checkMissingDataByUid(String workItemUid, int count) throws JsonProcessingException {
        // Insertion order matters here. buildMissingDataTemplate prints the entries in the order
        // they are put, so the chat message lists SequenceId, Title, stage and missing fields in
        // that order.
        Map<String, Object> response = new LinkedHashMap<>();


        // Outside working days or hours - skip and reschedule
        if (WeekendUtils.shouldSkipTodayCheck() || !WeekendUtils.isWorkingHours(LocalDateTime.now())) {
            // Both tests come from WeekendUtils. A skipped run does not count, because the
            // rebooked job carries the same count.
            logger.info("Skipping weekend check for work item {}, will reschedule for next working day", workItemUid);

            // Reschedule for next working day at 9 AM with same count
            LocalDateTime nextWorkingDay = WeekendUtils.getNextWorkingDay(LocalDate.now(), 9, 0);
            // The rebooked job calls this check back through /api/check-missing-data-by-uid with
            // the same uid and count. The first job of a chain may use the /api/products path
            // instead, as chosen in getProjectSpecificScheduleUrl.
            String scheduledUrl = appProperties.getAppBaseUrl() + "/api/check-missing-data-by-uid?uid=" + workItemUid + "&count=" + count;

            try {
                // The job fires at 09:00 on the day WeekendUtils returns. The empty JSON strings
                // and the "IST" zone label are passed through to the scheduler unchanged, as in
                // every other booking here.
                SchedulerResponse schedulerResponse = schedulerService.scheduleOneTimeJob(
                        scheduledUrl,
                        nextWorkingDay,
                        "GET",
                        "Rescheduled weekend check for item " + workItemUid + " (check #" + count + ")",
                        "{}",
                        "{}",
                        "IST"
                );

                // Save job metadata if successful
                if (schedulerResponse != null && schedulerResponse.getUuid() != null) {
                    // Recording the job replaces any SCHEDULED MISSING_DATA_CHECK entry in the
                    // item's metadata.
                    saveSchedulerJobToMetadata(workItemUid, schedulerResponse.getUuid(), nextWorkingDay, "MISSING_DATA_CHECK");
                }

                response.put("success", true);
                response.put("message", "Weekend check skipped, rescheduled for next working day: " + nextWorkingDay);
                response.put("rescheduled_for", nextWorkingDay.toString());
                return response;
            } catch (Exception e) {
                // If rebooking fails, no job exists any more, so the chain stops until something
                // books a new check.
                logger.error("Error rescheduling weekend check for work item {}: {}", workItemUid, e.getMessage(), e);
                response.put("success", false);
                response.put("message", "Error rescheduling weekend check");
                return response;
            }
        }

        // Find the specific work item by UID
        Optional<PlaneWorkItem> optionalItem = workItemRepository.findByUid(workItemUid);
        // An unknown uid ends this run with success false and books nothing.
        if (!optionalItem.isPresent()) {
            response.put("success", false);
            response.put("message", "Work item not found with UID: " + workItemUid);
            return response;
        }


        // Children are items whose parentUid equals this uid. Having any child switches the rules
        // below.
        List<PlaneWorkItem> childWorkItems = workItemRepository.findByParentUid(optionalItem.get().getUid());
        PlaneWorkItem item = optionalItem.get();
        List<String> missingFields = new ArrayList<>();

        // Estimate is required only for items without child items
        if (childWorkItems.isEmpty() && (item.getEstimate() == null || item.getEstimate() <= 0)) {
            missingFields.add("estimate");
        }

        if(childWorkItems.size() > 0){
            // A lambda may only capture effectively final locals, so the flag lives in an
            // AtomicBoolean that the forEach can set.
            AtomicBoolean progress = new AtomicBoolean(false);
            childWorkItems.forEach(childWorkItem -> {
                if(childWorkItem.getStage() == WorkItemStage.IN_PROGRESS){
                    progress.set(true);
                }
            });
            if(!progress.get()){
                missingFields.add("No Any In Progress Child Item");
            }
        }

        if (item.getDueDate() == null) {
            missingFields.add("due_date");
        }

        if (item.getStartDate() == null) {
            missingFields.add("start_date");
        }

        // A blank description is flagged here and still goes to the AI check that follows, where
        // String.format renders a null description as the text null. That AI call happens on every
        // run that reaches this point, whatever the item's stage.
        if (item.getDescription() == null || item.getDescription().trim().isEmpty()) {
            missingFields.add("description");
        }

        // Ask the AI whether the description fits the task title
        String aiResponseForDescription = isDescriptionProperAlignToTask(item.getDescription(), item.getTitle());

        // Check labels

        if (item.getLabels() == null || item.getLabels().trim().isEmpty()) {
            missingFields.add("labels");
        } else {
            // Same substring rule as in checkMissingData: one start- or end- label anywhere is
            // enough.
            String labels = item.getLabels().toLowerCase();
            boolean hasStartOrEndLabel = labels.contains("start-") || labels.contains("end-");
            if (!hasStartOrEndLabel) {
                missingFields.add("required_labels (start, end)");
            }
        }

        // These keys use display text with spaces because buildMissingDataTemplate prints them as
        // the field names in the chat message.
        response.put("success", true);
        response.put("SequenceId", item.getSequenceId());
        response.put("Title", item.getTitle());
        response.put("Current Stage", item.getStage() != null ? item.getStage().toString() : "UNKNOWN");
        response.put("has_missing_data", !missingFields.isEmpty());
        response.put("Missing Fields", missingFields);


        // Any reply that lacks "yes", in any case, counts as unclear. The flag is added after
        // has_missing_data was set, but the list is the same object, so "Missing Fields" in the
        // response does show it.
        if (aiResponseForDescription != null && !aiResponseForDescription.toLowerCase().contains("yes")) {
            // The AI's explanation appears in the message under the key Description. A null reply
            // skips the clarity check, so an AI that gives no answer never adds this flag.
            response.put("Description", aiResponseForDescription);
            missingFields.add("Description-not-clear");
        }

        // Notifications and bookings happen only for IN_PROGRESS items. The missing-field list is
        // computed for every stage but otherwise just returned.
        if (item.getStage() == WorkItemStage.IN_PROGRESS) {
            User assignedUser = optionalItem.get().getAssignedUser();
            if (assignedUser != null) {
                // Check if user is absent - if so, pause checks and notify admin/manager
                if (assignedUser.getIsPresent() != null && !assignedUser.getIsPresent()) {
                    // A null getIsPresent is treated as present. An absent assignee ends the
                    // chain, because this return books no further check.
                    logger.info("User {} is absent, pausing checks and sending notification for work item {}",
                        assignedUser.getEmail(), workItemUid);
                    sendAbsentUserNotification(assignedUser, item);
                    response.put("success", true);
                    response.put("message", "User is absent, checks paused. Notification sent to admin/manager.");
                    response.put("user_absent", true);
                    response.put("user_email", assignedUser.getEmail());
                    response.put("action", "checks_paused");
                    return response;
                }else{
                    // Mentions are built from Google Chat user ids. When no admin or manager is
                    // found, the matching mention becomes <users/null>.
                    HashMap<String, String> mentionedUsers = new HashMap<>();
                    mentionedUsers.put("userUid", assignedUser.getGoogleChatId());

                    // Each admin or manager fills the key of its own role; the last of each role wins.
                    String[] roles = new String[]{"ROLE_ADMIN", "ROLE_MANAGER"};
                    List<User> authorizedUser = userRepository.findByRolesIn(roles);
                    authorizedUser.forEach(user -> {
                        mentionedUsers.put(user.getRoles().contains("ROLE_ADMIN") ? "admin" : "manager", user.getGoogleChatId());
                    });

                    // If anything is missing, the alert is sent, logged under MissingData, and the
                    // next run is booked. If nothing is missing, the MissingData log is deleted
                    // and the overdue check is booked at the due date, which must be set here
                    // because due_date was not flagged.
                    if (!missingFields.isEmpty()) {
                        String dataTemplate = buildMissingDataTemplate(response);
                        String template = MessageTemplates.MISSING_DATA_NOTIFICATION;

                        HashMap<String, String> placeHolder = new HashMap<>();
                        // Each mention wraps the stored chat id in Google Chat's <users/ID>
                        // syntax.
                        placeHolder.put("<userUid>", "<users/" + mentionedUsers.get("userUid") + ">");
                        placeHolder.put("<manager>", "<users/" + mentionedUsers.get("admin") + ">");
                        placeHolder.put("<admin>", "<users/" + mentionedUsers.get("manager") + ">");
                        placeHolder.put("<url>", getWorkItemUrl(workItemUid));
                        placeHolder.put("<data>", dataTemplate);

                        // The filled-in text returned here is what gets stored in the log entry
                        // below.
                        String sentMessage = googleChatService.generateNotificationWithTemplate(template, placeHolder, null);


                        // Create notification data for current notification
                        HashMap<String, Object> notificationData = new HashMap<>();
                        // One such entry is appended to the item's MissingData log on each run, so
                        // the log keeps the history of every alert in the chain.
                        notificationData.put("message", sentMessage);
                        notificationData.put("workItemUid", item.getUid());
                        notificationData.put("workItemTitle", item.getTitle());
                        notificationData.put("notificationNumber", count);
                        notificationData.put("timestamp", LocalDateTime.now().toString());
                        notificationData.put("missingFields", missingFields);

                        // Logging and booking each catch their own errors, so a failed log write
                        // still lets the next check be booked.
                        handleNotificationLogging(item, notificationData, count);

                        // Schedule next check

                        scheduleNextCheck(workItemUid, count + 1);
                        logger.info("Sent missing data notification for work item {} (notification #{})", workItemUid, count);
                    } else {
                        // Remove notification log if no missing data found
                        removeNotificationLogIfExists(item.getUid());

                        // Schedule overdue check instead
                        scheduleOverdueCheck(workItemUid, item.getDueDate());
                        logger.info("No missing data found for work item {}, removed notification log", workItemUid);
                    }
                }
            }


        } else {
            // Any other stage ends the chain: nothing is logged or booked, and the response
            // carries only this message and the field list.
            response.put("message", "Item is not in IN_PROGRESS stage, no checkup performed");
            logger.info("Work item {} is in {} stage, skipping checkup", workItemUid, item.getStage());
        }

        return response;
    }

    /**
     * Builds the Plane web link for an item from four parts: the API URL with /api/v1 removed, the
     * workspace slug, browse/, and the project identifier joined to the sequence id. Identifier
     * TDP with sequence 42 ends in /browse/TDP-42. An unknown item uid gives null.
     */
    private String getWorkItemUrl(String uid){
        Optional<PlaneWorkItem> workItem = workItemRepository.findByUid(uid);
        if(workItem.isPresent()){
            String projectUid = workItem.get().getProjectLabel();
            // Optional.get() throws NoSuchElementException when the item's projectLabel has no
            // PlaneProject row.
            String identifier = planeProjectRepository.findByUid(projectUid).get().getIdentifier();
            String workingItemUrlID = identifier + "-"+workItem.get().getSequenceId();
            return appProperties.getPlaneApiUrl().replace("/api/v1", "")+"/"+appProperties.getPlaneApiWorkplaceSlug()+"/browse/"+workingItemUrlID;
        }
        return null;
    }

    /**
     * Asks the AI whether the description fits the title and returns its raw reply, or null when
     * the AI call gives nothing. The caller treats any reply containing yes, in any case, as a
     * pass.
     */
    private String isDescriptionProperAlignToTask(String description, String title){
        // Get system message and prompt template from PromptAppService with fallback
        String systemTemplate = promptAppService.getStatusGridPrompt("description-check-sysmsg");
        String promptTemplate = promptAppService.getStatusGridPrompt("description-check-prompt");
        
        String promptMsg;
        // The stored template receives the title first and the description second, so it must hold
        // two %s slots in that order. A template with more slots makes String.format throw
        // MissingFormatArgumentException.
        if (promptTemplate != null && !promptTemplate.trim().isEmpty()) {
            // Use the prompt template from service
            promptMsg = String.format(promptTemplate, title, description);
        } else {
            // Fallback to hardcoded prompt
            logger.warn("Failed to fetch prompt from prompt app service, using fallback");
            promptMsg = String.format("Given the task title: \"%s\" and the task description: \"%s\", determine whether the description aligns well with the title. Respond with 'Yes' or 'No' and explain why. Strictly if yes then only say yes no need of explanation, if no then with the explanation and what maybe there as description.", title, description);
        }
        
        // Only a null system template triggers the built-in text; a blank one is sent as it is.
        // The prompt differs: it also falls back when blank.
        String systemMsg = systemTemplate != null ? systemTemplate : "You are an expert task reviewer. Your job is to evaluate whether a task description accurately reflects its title and provide a brief explanation.";

        String aiResponse = aiService.sendRequest(promptMsg, systemMsg);
        if (aiResponse != null) {
            logger.info("AI evaluation result: {}", aiResponse);
        } else {
            logger.warn("Failed to get a response from AI for task evaluation.");
        }
        return aiResponse;
    }

    /**
     * Formats the response map as chat text, one "*key* : value" line per entry, skipping the two
     * flags. SequenceId 42 and Missing Fields [estimate] give "*SequenceId* : 42" and "*Missing
     * Fields* : [estimate]"; lists print with Java's bracketed toString.
     */
    private String buildMissingDataTemplate(Map<String, Object> response) {
        StringBuilder dataTemplate = new StringBuilder();
        
        // Each entry except the success flags becomes a bold key and its value on its own line
        for (Map.Entry<String, Object> entry : response.entrySet()) {
            if(!"success".equals(entry.getKey()) && !"has_missing_data".equals(entry.getKey())){
                dataTemplate.append("*"+entry.getKey()).append("*").append(" : ").append(entry.getValue()).append("\n");
            }
        }

        return dataTemplate.toString();
    }


    /**
     * Keeps one MissingData log per item, whose message is a JSON object {"notifications":[...]}
     * that grows by one entry per run. The stored count is set to this run's count rather than
     * incremented. Errors are logged and swallowed, so the caller still books the next check.
     */
    private void handleNotificationLogging(PlaneWorkItem item, HashMap<String, Object> notificationData, int count) {
        try {
            // Check if notification log already exists for this work item
            List<NotificationLog> existingLog = notificationLogRepository.findByWorkItemUidAndNotificationType(
                    item.getUid(),
                    NotificationType.MissingData
            );

            // If more than one MissingData row exists, only the first is updated.
            if (!existingLog.isEmpty()) {
                // Update existing log
                NotificationLog log = existingLog.get(0);

                // Parse existing message array or create new one
                String existingMessages = log.getNotificationMsg();
                HashMap<String, Object> existingData;
                try {
                    // A message that is not this JSON shape, such as plain text, is replaced by a
                    // fresh structure, so its earlier content is lost from the log.
                    existingData = fromJson(existingMessages, HashMap.class);
                } catch (JsonProcessingException e) {
                    logger.warn("Failed to parse existing notification message, creating new structure: {}", e.getMessage());
                    existingData = new HashMap<>();
                }
                if (existingData == null) {
                    existingData = new HashMap<>();
                }

                // Older rows without a notifications array get one before the new entry is
                // appended.
                if (!existingData.containsKey("notifications")) {
                    existingData.put("notifications", new ArrayList<>());
                }

                @SuppressWarnings("unchecked")
                List<Object> notifications = (List<Object>) existingData.get("notifications");
                notifications.add(notificationData);

                // Update the log
                log.setNotificationMsg(toJson(existingData));
                log.setNotificationCount(count);
                log.setNotificationType(NotificationType.MissingData);
                log.setUpdatedAt(LocalDateTime.now());

                notificationLogRepository.save(log);
                logger.info("Updated existing notification log for work item {} with notification #{}", item.getUid(), count);

                // The CC alert goes out from the fourth run on, and again on every later run, but
                // only on this update path. A chain whose log was just created sends no CC even
                // with a high count.
                if(count > 3){
                    sendMissingDataCCNotification(item, count);
                }
            } else {
                // Create new notification log
                HashMap<String, Object> logData = new HashMap<>();
                List<Object> notifications = new ArrayList<>();
                notifications.add(notificationData);
                logData.put("notifications", notifications);

                NotificationLog newLog = new NotificationLog(
                        io._2dots.apps.statusgrid.utils.StringUtils.generateRandomUid(),
                        item.getAssignedUser() != null ? item.getAssignedUser().getUid() : null,
                        item.getUid(),
                        toJson(logData),
                        count,
                        NotificationType.MissingData,
                        false,
                        LocalDateTime.now(),
                        LocalDateTime.now()
                );

                notificationLogRepository.save(newLog);
                logger.info("Created new notification log for work item {} with notification #{}", item.getUid(), count);
            }
        } catch (Exception e) {
            logger.error("Error handling notification logging for work item {}: {}", item.getUid(), e.getMessage(), e);
        }
    }

    /**
     * Deletes the item's MissingData log, whatever check number it reached.
     */
    private void removeNotificationLogIfExists(String workItemUid) {
        // Called when a run finds nothing missing. Deleting every matching row resets the history,
        // so a later chain starts a new log with its own count.
        try {
            List<NotificationLog> existingLog = notificationLogRepository.findByWorkItemUidAndNotificationType(workItemUid, NotificationType.MissingData);

            if (!existingLog.isEmpty()) {
                notificationLogRepository.deleteAll(existingLog);
                logger.info("Removed notification log for work item {}", workItemUid);
            }
        } catch (Exception e) {
            logger.error("Error removing notification log for work item {}: {}", workItemUid, e.getMessage(), e);
        }
    }

    /**
     * Books run nextCount of the missing-data chain ten minutes from now. The count in the URL is
     * how the next run knows its number, so run 3 books count=4. A failure is only logged, which
     * leaves the chain with no next run.
     */
    private void scheduleNextCheck(String uid, int nextCount) {
        try {
            String scheduledUrl = appProperties.getAppBaseUrl() + "/api/check-missing-data-by-uid?uid=" + uid + "&count=" + nextCount;
            LocalDateTime nextCheckTime = LocalDateTime.now().plusMinutes(10);

            SchedulerResponse schedulerResponse = schedulerService.scheduleOneTimeJob(
                    scheduledUrl,
                    nextCheckTime,
                    "GET",
                    "Scheduled missing data check #" + nextCount + " for item " + uid,
                    "{}",
                    "{}",
                    "IST"
            );

            // Save job metadata if successful
            if (schedulerResponse != null && schedulerResponse.getUuid() != null) {
                // Recording replaces the SCHEDULED MISSING_DATA_CHECK entry left by the current
                // run, so metadata shows one pending check per chain.
                saveSchedulerJobToMetadata(uid, schedulerResponse.getUuid(), nextCheckTime, "MISSING_DATA_CHECK");
            }

            logger.info("Scheduled next check for work item {} at {} (check #{})", uid, nextCheckTime, nextCount);
        } catch (Exception e) {
            logger.error("Error scheduling next check for work item {}: {}", uid, e.getMessage(), e);
        }
    }

    /**
     * Books one overdue check on the due date at the label-derived time. Due date D with labels
     * "Backend,end-6pm" gives D at 18:01, and no time labels give D at 09:00. A null due date
     * books nothing.
     */
    private void scheduleOverdueCheck(String uid, LocalDate dueDate) {
        try {
            if (dueDate != null) {
                String scheduledUrl = appProperties.getAppBaseUrl() + "/api/check-overdue-item-by-uid?uid=" + uid;
                Optional<PlaneWorkItem> workItem = workItemRepository.findByUid(uid);
                // The item is read again because only the uid and date are passed in. An item that
                // has disappeared keeps the 9 AM default.
                LocalTime scheduledTime = LocalTime.of(9, 0); // Default to 9:00 AM

                if (workItem.isPresent()) {
                    scheduledTime = extractTimeFromLabels(workItem.get().getLabels());
                }

                LocalDateTime checkTime = dueDate.atTime(scheduledTime);

                SchedulerResponse schedulerResponse = schedulerService.scheduleOneTimeJob(
                        scheduledUrl,
                        checkTime,
                        "GET",
                        "Scheduled overdue check for item " + uid,
                        "{}",
                        "{}",
                        "IST"
                );

                // Save job metadata if successful
                if (schedulerResponse != null && schedulerResponse.getUuid() != null) {
                    // Only the metadata entry of an earlier OVERDUE_CHECK is replaced here.
                    // Stopping the earlier job is done by removeExistingSchedulerJobs, which the
                    // target_date path calls before booking.
                    saveSchedulerJobToMetadata(uid, schedulerResponse.getUuid(), checkTime, "OVERDUE_CHECK");
                }

                logger.info("Scheduled overdue check for work item {} at {} (parsed from labels)", uid, checkTime);
            }
        } catch (Exception e) {
            logger.error("Error scheduling overdue check for work item {}: {}", uid, e.getMessage(), e);
        }
    }

    /**
     * Unlike checkMissingDataByUid, this only skips by day, not by working hours. An item counts
     * as overdue only if it is IN_PROGRESS and its due date plus label time is already past. Every
     * overdue run on an assigned item writes a new OverDue log and sends a chat message.
     */
    public Map<String, Object> checkOverdueItemByUid(String workItemUid) {
        Map<String, Object> response = new HashMap<>();

        // A skipped run is booked for 09:00 on the next working day and recorded as the item's
        // pending OVERDUE_CHECK.
        if (WeekendUtils.shouldSkipTodayCheck()) {
            logger.info("Skipping weekend overdue check for work item {}, will reschedule for next working day", workItemUid);

            // Reschedule for next working day at 9 AM
            LocalDateTime nextWorkingDay = WeekendUtils.getNextWorkingDay(LocalDate.now(), 9, 0);
            // This is the same URL that scheduleOverdueCheck books, so the rebooked run repeats
            // this check.
            String scheduledUrl = appProperties.getAppBaseUrl() + "/api/check-overdue-item-by-uid?uid=" + workItemUid;

            try {
                SchedulerResponse schedulerResponse = schedulerService.scheduleOneTimeJob(
                        scheduledUrl,
                        nextWorkingDay,
                        "GET",
                        "Rescheduled weekend overdue check for item " + workItemUid,
                        "{}",
                        "{}",
                        "IST"
                );

                // Save job metadata if successful
                if (schedulerResponse != null && schedulerResponse.getUuid() != null) {
                    saveSchedulerJobToMetadata(workItemUid, schedulerResponse.getUuid(), nextWorkingDay, "OVERDUE_CHECK");
                }

                response.put("success", true);
                response.put("message", "Weekend overdue check skipped, rescheduled for next working day: " + nextWorkingDay);
                response.put("rescheduled_for", nextWorkingDay.toString());
                return response;
            } catch (Exception e) {
                logger.error("Error rescheduling weekend overdue check for work item {}: {}", workItemUid, e.getMessage(), e);
                response.put("success", false);
                response.put("message", "Error rescheduling weekend overdue check");
                return response;
            }
        }

        // Find the specific work item by UID
        Optional<PlaneWorkItem> optionalItem = workItemRepository.findByUid(workItemUid);
        if (!optionalItem.isPresent()) {
            response.put("success", false);
            response.put("message", "Work item not found with UID: " + workItemUid);
            return response;
        }

        PlaneWorkItem item = optionalItem.get();
        LocalDateTime today = LocalDateTime.now();
        boolean isOverdue = false;
        long daysPastDue = 0;
        // The label time turns the due date into a deadline. Due date D with end-6pm makes D at
        // 18:01 the cutoff, and no time labels make it D at 09:00.
        LocalTime scheduledTime = extractTimeFromLabels(item.getLabels());
        LocalDateTime checkTime = item.getDueDate() != null ? item.getDueDate().atTime(scheduledTime) : null;

        // The due-date null test comes first, so checkTime is only dereferenced when it was built.
        if (item.getDueDate() != null &&
                checkTime.isBefore(today) &&
                item.getStage() == WorkItemStage.IN_PROGRESS) {

            isOverdue = true;
            // Days count whole days from the due date to now. A run at 15:00 on the due date with
            // a 09:00 cutoff is overdue with 0 days, and the next day's run gives 1.
            daysPastDue = ChronoUnit.DAYS.between(item.getDueDate(), today);


                User assignedUser = optionalItem.get().getAssignedUser();
                if (assignedUser == null) {
                    logger.error("No assigned user for work item {}", workItemUid);
                    // Here the method returns an empty map: no log is written, no chat message is
                    // sent and no result fields are filled in.
                    return response;
                }

                // Each overdue run writes a new OverDue row with count 1 rather than updating an
                // earlier one, so rows pile up, one per run.
                NotificationLog notification = new NotificationLog();
                notification.setUid(UUID.randomUUID().toString());
                notification.setUserUid(assignedUser.getUid());
                notification.setWorkItemUid(workItemUid);
                notification.setNotificationType(NotificationType.OverDue);
                notification.setNotificationMsg(MessageTemplates.WORK_ITEM_OVERDUE.replace("<daysPastDue>", String.valueOf(daysPastDue)));
                notification.setNotificationCount(1);
                notification.setIsEmailNotification(false);
                notificationLogRepository.save(notification);


                HashMap<String, String> mentionedUsers = new HashMap<>();
                mentionedUsers.put("userUid", assignedUser.getGoogleChatId());

                String[] roles = new String[]{"ROLE_ADMIN", "ROLE_MANAGER"};
                List<User> authorizedUser = userRepository.findByRolesIn(roles);
                authorizedUser.forEach(user -> {
                    mentionedUsers.put(user.getRoles().contains("ROLE_ADMIN") ? "admin" : "manager", user.getGoogleChatId());
                });

                // The chat text names the item by uid and title; the browse link goes into the
                // <link> placeholder.
                String dataTemplate = "This is to inform you that the following work item has gone overdue:\n\n"+optionalItem.get().getUid() + "\nTitle: " + optionalItem.get().getTitle();
                String template = MessageTemplates.OVERDUE_NOTIFICATION;

                HashMap<String, String> placeHolder = new HashMap<>();
                placeHolder.put("<userUid>", "<users/" + mentionedUsers.get("userUid") + ">");
                placeHolder.put("<manager>", "<users/" + mentionedUsers.get("admin") + ">");
                placeHolder.put("<admin>", "<users/" + mentionedUsers.get("manager") + ">");
                placeHolder.put("<link>", getWorkItemUrl(workItemUid));
                placeHolder.put("<data>", dataTemplate);

                // The returned message text is not kept here.
                googleChatService.generateNotificationWithTemplate(template, placeHolder, null);

        }

        // A run that finds the item not overdue still returns its fields with is_overdue false,
        // and books no later check.
        response.put("success", true);
        response.put("uid", item.getUid());
        response.put("title", item.getTitle());
        response.put("is_overdue", isOverdue);
        response.put("due_date", item.getDueDate() != null ? item.getDueDate().toString() : null);
        response.put("stage", item.getStage() != null ? item.getStage().toString() : "UNKNOWN");
        response.put("assigned_uid", item.getAssignedUser() != null ? item.getAssignedUser().getUid() : null);
        response.put("priority", item.getPriority() != null ? item.getPriority().toString() : "None");

        if (isOverdue) {
            response.put("days_overdue", daysPastDue);
        }

        return response;
    }

    /**
     * Always refetches the item from Plane, whether or not it exists locally. The state check then
     * compares the activity's new_value against the display name of WorkItemStage.IN_PROGRESS.
     */
    public void handleCreateEvent(WebhookPayload webhookPayload) {
        // Any exception, including one from a payload without data or activity, is caught below
        // and only logged.
        try {
            String workItemUid = webhookPayload.getData().getId();
            
            // Check if work item already exists to avoid duplicates
            Optional<PlaneWorkItem> existingItem = workItemRepository.findByUid(workItemUid);
            if (existingItem.isPresent()) {
                logger.info("Work item already exists during create event, updating: {}", workItemUid);
                // Update the existing work item with latest data from API
                fetchAndCreateWorkItemFromAPI(workItemUid);
            } else {
                // Work item doesn't exist, create it from API to get complete data
                logger.info("Creating new work item, fetching from API: {}", workItemUid);
                fetchAndCreateWorkItemFromAPI(workItemUid);
            }

            // Get the saved/updated work item for scheduling
            existingItem = workItemRepository.findByUid(workItemUid);

            // The row was read again after the fetch so that scheduling sees the stored item. If
            // the issue was not found in Plane, the Optional is empty.
            Map<String, Object> activity = webhookPayload.getActivity();
            logger.debug("Activity: {}", activity);

            // Scheduling only happens for a state activity. A create event carrying any other
            // activity just syncs the item.
            if(activity.get("field") != null && activity.get("field").equals("state") && activity.get("new_value") != null && activity.get("new_value").equals(mapStateNameToStage("In Progress").toString())) {
                if (existingItem.isPresent()) {
                    handleInProgressTodo(existingItem.get());
                    logger.info("Work item {} is in progress, we are scheduling for next 5 min ", workItemUid);
                }else {
                    logger.error("Could not find work item {} after API sync for scheduling", workItemUid);
                }
            }

        } catch (Exception e) {
            logger.error("Error handling create event: {}", e.getMessage(), e);
        }
    }

    /**
     * Updates the stored item from one webhook activity and then, if the new state is In Progress,
     * starts the validation chain. isTaskProcessed stops the name-based path and the state_id path
     * from both scheduling for the same event.
     */
    public void handleUpdateEvent(WebhookPayload webhookPayload) {
        try {
            // Without an id there is nothing to look up, so the event is dropped.
            if (webhookPayload.getData() == null || webhookPayload.getData().getId() == null) {
                logger.error("Invalid webhook payload: missing data or ID");
                return;
            }

            String workItemUid = webhookPayload.getData().getId();
            Optional<PlaneWorkItem> existingItem = workItemRepository.findByUid(workItemUid);

            // An item not seen before is pulled from Plane first, and the activity is then applied
            // on top of that fresh copy.
            if (existingItem.isEmpty()) {
                logger.warn("Work item not found for update event, fetching latest data from API: {}", workItemUid);
                // Work item doesn't exist, create it from API to get complete data
                fetchAndCreateWorkItemFromAPI(workItemUid);
                existingItem = workItemRepository.findByUid(workItemUid);
                if (existingItem.isEmpty()) {
                    logger.error("Work item still not found after API fetch: {}", workItemUid);
                    return;
                }
            }

            // The activity is applied and saved first. The same entity object then goes to
            // handleInProgressTodo, so scheduling sees the updated stage and project label.
            processActivityBasedUpdate(webhookPayload, existingItem.get());
            boolean isTaskProcessed = false;
            Map<String, Object> activity = webhookPayload.getActivity();
            // A state activity matches on the literal state name In Progress. The create handler
            // differs: it compares with the stage's toString.
            if(activity.get("field") != null && activity.get("field").equals("state") && activity.get("new_value") != null && activity.get("new_value").equals("In Progress")) {
                handleInProgressTodo(existingItem.get());
                isTaskProcessed = true;
                logger.info("Work item {} is in progress, we are scheduling for next 5 min ", workItemUid);
            }

            if(activity.get("field") != null && activity.get("field").equals("state_id") && activity.get("new_value") != null){
                if(!isTaskProcessed) {
                    // A state_id activity carries a State uid. The local State row gives the
                    // stage, and its toString, lowercased, must equal "in progress" for the chain
                    // to start.
                    Optional<State> mayBeState = stateRepository.findByUid(activity.get("new_value").toString());
                    if(mayBeState.isPresent() ){
                        String stage = mayBeState.get().getStage().toString();
                        if(stage.toLowerCase().equals("in progress")){
                            handleInProgressTodo(existingItem.get());
                            isTaskProcessed = true;
                        }
                    }else{
                        logger.error("State not found for update event: {}", activity.get("new_value").toString());
                    }
                }
            }


        } catch (Exception e) {
            logger.error("Error handling update event: {}", e.getMessage(), e);
        }
    }

    /**
     * Finds one issue by scanning the full issue list of each configured project in turn, calling
     * Plane once per project until the uid turns up. The first match is converted, given the
     * stored metadata, and saved. A conversion error is logged and the scan goes on. If no project
     * has the uid, nothing is saved and only a warning is logged.
     */
    public void fetchAndCreateWorkItemFromAPI(String workItemUid) {
        try {
            logger.info("Fetching work item data from Plane API for UID: {}", workItemUid);

            // Get all configured project IDs
            List<String> projectIds = planeProjectRepository.findAll().stream()
                .map(planeProject -> planeProject.getUid())
                .toList();

            // Search through all projects to find the work item
            for (String projectId : projectIds) {
                try {
                    // Project uids are trimmed here, unlike in the bulk sync.
                    ResponseEntity<String> planeResponse = planeApiService.getProjectIssues(projectId.trim());

                    if (planeResponse.getStatusCode().is2xxSuccessful()) {
                        JsonNode rootNode = objectMapper.readTree(planeResponse.getBody());
                        JsonNode resultsNode = rootNode.path("results");

                        if (resultsNode.isArray()) {
                            for (JsonNode issueNode : resultsNode) {
                                String issueId = issueNode.path("id").asText();

                                if (workItemUid.equals(issueId)) {
                                    // Found the specific work item, convert and save it
                                    try {
                                        PlaneWorkItem workItem = convertJsonToWorkItem(issueNode);
                                        // The stored row's metadata is carried over before the
                                        // save replaces the row.
                                        workItemRepository.findByUid(workItemUid).ifPresent(stored -> workItem.setMetadata(stored.getMetadata()));
                                        workItemRepository.save(workItem);
                                        logger.info("Successfully fetched and saved work item from API: {}", workItemUid);
                                        return;
                                    } catch (Exception conversionError) {
                                        logger.error("Error converting work item from API data for {}: {}",
                                            workItemUid, conversionError.getMessage(), conversionError);
                                    }
                                }
                            }
                        }
                    } else {
                        logger.warn("Failed to fetch project {} data: {}", projectId, planeResponse.getStatusCode());
                    }
                } catch (Exception projectError) {
                    logger.error("Error fetching project {} data: {}", projectId, projectError.getMessage());
                }
            }

            logger.warn("Work item {} not found in any configured project", workItemUid);

        } catch (Exception e) {
            logger.error("Error fetching work item from API: {}", e.getMessage(), e);
        }
    }

    /**
     * Applies one webhook activity to the stored item in memory, then saves it. First it may alert
     * admin and manager when someone other than the admin or the assignee made the change. Then a
     * switch on the activity field updates that field, with extra rules for estimate_point and
     * target_date. An activity without a field triggers a full refetch from Plane instead. Errors
     * are logged, not rethrown.
     */
    private void processActivityBasedUpdate(WebhookPayload webhookPayload, PlaneWorkItem workItem) throws JsonProcessingException {
        try {
            String workItemUid = webhookPayload.getData().getId();

            // The first non-deleted admin is the user whose edits pass without checks. If there is
            // no such user, get(0) throws, the outer catch logs it, and the activity is not
            // applied.
            String adminUserEmail = userRepository.findByRolesAndDeleted("ROLE_ADMIN", 0).get(0).getEmail();

            Map<String, Object> activity = webhookPayload.getActivity();
            if (activity != null && activity.get("field") != null) {
                String field = activity.get("field").toString();
                Object newValue = activity.get("new_value");

                logger.info("Processing activity update for field: {} with new value: {}", field, newValue);

                // actor is expected to be a map with email, first_name and last_name keys; the
                // cast is unchecked.
                HashMap<String, String> actor = (HashMap<String, String>) activity.get("actor");
                // The alert needs an actor email, an actor other than the admin, and an assigned
                // item. Edits by the assignee or by the admin send nothing.
                if (actor != null && actor.get("email") != null && !Objects.equals(actor.get("email"), adminUserEmail) && workItem.getAssignedUser() != null) {
                    Optional<User> assignedUser = userRepository.findByUid(workItem.getAssignedUser().getUid());
                    if (assignedUser.isPresent()) {
                        String assignedUserEmail = assignedUser.get().getEmail();
                        String actorEmail = actor.get("email");

                        if (!Objects.equals(actorEmail, assignedUserEmail)) {
                            String actorName = actor.get("first_name") + " " + actor.get("last_name");

                            // Alert admin/manager when someone other than the assignee changes the item
                            Map<String, String> placeholders = new HashMap<>();
                            placeholders.put("<workItemTitle>", workItem.getTitle());
                            placeholders.put("<actorName>", actorName);
                            placeholders.put("<actorEmail>", actorEmail);
                            placeholders.put("<assignedName>", assignedUser.get().getFirstname() + " " + assignedUser.get().getSurname());
                            placeholders.put("<assignedEmail>", assignedUserEmail);
                            placeholders.put("<fieldChanged>", field);
                            placeholders.put("<newValue>", String.valueOf(newValue));
                            placeholders.put("<adminMention>", getAdminUserGoogleId());
                            placeholders.put("<managerMention>", getManagerUserGoogleId());

                            // The alert names the actor, the assignee, the changed field and its
                            // new value, and mentions the configured admin and manager.
                            googleChatService.generateNotificationWithTemplate(
                                    MessageTemplates.ACTOR_DIFFERENT_FROM_ASSIGNED,
                                    placeholders,
                                    null
                            );

                            logger.info("Sent notification: Actor {} updated work item {} assigned to {}",
                                    actorEmail, workItemUid, assignedUserEmail);
                        }
                    }
                }

                // Most cases only change the in-memory item and rely on the save after the switch.
                // The estimate case also saves inside its finally block.
                switch (field) {
                    case "estimate_point":
                        if (newValue != null) {
                            // An estimate change is blocked when the item is IN_PROGRESS, the
                            // actor is not the admin, an estimate is already stored, and the
                            // activity has an old value; setting a first estimate passes. A
                            // blocked change is reverted in Plane by writing old_value back, the
                            // assignee is told in chat, and an EstimateUpdated log counts the
                            // attempts.
                            if(workItem.getStage() == WorkItemStage.IN_PROGRESS && !Objects.equals(actor.get("email"), adminUserEmail) && workItem.getEstimate() != null &&  webhookPayload.getActivity().get("old_value") != null ) {
                                logger.warn("Estimate change attempt blocked for work item {} - item is in {} stage", workItemUid, workItem.getStage());

                                String assignedUserUid = workItem.getAssignedUser() != null ? workItem.getAssignedUser().getUid() : null;

                                logger.warn("assigned userUid is not null we can send a message {} ", assignedUserUid);
                                if(assignedUserUid != null) {
                                    Optional<User> assignedUser = userRepository.findByUid(assignedUserUid);
                                    if (assignedUser.isPresent()) {
                                        String chatUid = "<users/" + workItem.getAssignedUser().getGoogleChatId() + ">";

                                        Map<String, String> placeholders = new HashMap<>();
                                        placeholders.put("<userMention>", chatUid);
                                        placeholders.put("<workItemTitle>", workItem.getTitle());
                                        placeholders.put("<currentStage>", workItem.getStage() != null ? workItem.getStage().toString() : "UNKNOWN");
                                        placeholders.put("<adminMention>", getAdminUserGoogleId());
                                        placeholders.put("<managerMention>", getManagerUserGoogleId());

                                        HashMap<String, Object> body = new HashMap<>();
                                        body.put("estimate_point", activity.get("old_value"));

                                        if(!Objects.equals(actor.get("email"), adminUserEmail)) {
                                            googleChatService.generateNotificationWithTemplate(
                                                    MessageTemplates.ESTIMATE_CHANGE_BLOCKED,
                                                    placeholders,
                                                    null
                                            );

                                            // One EstimateUpdated row per item and assignee acts
                                            // as the attempt counter. The first block creates it
                                            // with count 1, and each later block adds one.
                                            Optional<NotificationLog> oldNotificationLog = notificationLogRepository.findByWorkItemUidAndNotificationTypeAndUserUid(workItem.getUid(), NotificationType.EstimateUpdated, workItem.getAssignedUser() != null?workItem.getAssignedUser().getUid():null);
                                            if(oldNotificationLog.isEmpty()) {
                                                NotificationLog notification = new NotificationLog();
                                                notification.setUid(UUID.randomUUID().toString());
                                                notification.setUserUid(workItem.getAssignedUser() != null ? workItem.getAssignedUser().getUid() : null);
                                                notification.setWorkItemUid(workItemUid);
                                                notification.setNotificationType(NotificationType.EstimateUpdated);
                                                notification.setNotificationMsg(MessageTemplates.ESTIMATE_CHANGE_BLOCKED_MSG.replace("<currentStage>", workItem.getStage() != null ? workItem.getStage().toString() : "UNKNOWN"));
                                                notification.setNotificationCount(1);
                                                notification.setIsEmailNotification(false);
                                                notificationLogRepository.save(notification);

                                            }else {
                                                oldNotificationLog.get().setNotificationCount(oldNotificationLog.get().getNotificationCount() + 1);
                                                notificationLogRepository.save(oldNotificationLog.get());
                                            }


                                            // The body sends {"estimate_point": old_value} to
                                            // Plane, undoing the change. The local estimate stays
                                            // as it was, because this path breaks out before
                                            // setEstimate.
                                            ResponseEntity<String> response = planeApiService.updateIssue(workItem.getProjectLabel(), workItem.getUid(), objectMapper.writeValueAsString(body));
                                            logger.info("Updated estimate for work item {} in Plane API: {}, {}", workItemUid, response.getStatusCode(), body);
                                        }
                                    }
                                    break;
                                }else{
                                    // With no assignee, a plain message goes out without mentions,
                                    // putting the actor's email in place of <actorName>.
                                    logger.warn("assigned userUid is null we can send a message {} ", assignedUserUid);
                                    googleChatService.sendMessage(MessageTemplates.ESTIMATE_CHANGE_BLOCKED_MSG.replace("<currentStage>", workItem.getStage() != null ? workItem.getStage().toString() : "UNKNOWN").replace("<actorName>", actor.get("email")), null);
                                }

                                break;
                            }
                            try {

                                // This is an allowed change. The new value is checked against the
                                // project's estimate points and stored, but the finally block then
                                // overwrites it with the estimate Plane reports for the issue.
                                Integer oldEstimate = workItem.getEstimate();
                                // A non-numeric new_value skips the points check and setEstimate,
                                // but the finally block still refetches and saves.
                                Integer newEstimate = Integer.parseInt(newValue.toString());
                                
                                // Check if estimate exceeds defined estimate points
                                checkEstimatePointsNotification(workItem, newEstimate);

                                workItem.setEstimate(newEstimate);

                                logger.info("Updated estimate for {} from {} to {}", workItemUid, oldEstimate, newEstimate);
                            } catch (NumberFormatException e) {
                                logger.warn("Failed to parse estimate value: {}", newValue);
                            } finally {
                                // The fetch and the save happen whether or not parsing succeeded.
                                // If this fetch throws, the outer catch logs it and the save after
                                // the switch is skipped.
                                ResponseEntity<String> issueResponse = planeApiService.getIssue(workItem.getProjectLabel(), workItem.getUid());
                                WebhookPayload updatedWebhookPayload = fromJson(issueResponse.getBody(), WebhookPayload.class);

                                workItem.setEstimate(Integer.valueOf(updatedWebhookPayload.getData().getEstimate()));
                                logger.info("Updated estimate for work item {} to {}", workItemUid, updatedWebhookPayload.getData().getEstimate());
                                workItemRepository.save(workItem);
                            }
                        }
                        break;

                    case "state":
                        if (newValue != null) {
                            String oldStage = workItem.getStage() != null ? workItem.getStage().toString() : "UNKNOWN";
                            workItem.setStage(mapStateNameToStage(newValue.toString()));
                            String newStage = workItem.getStage() != null ? workItem.getStage().toString() : "UNKNOWN";

                            // Save activity log to metadata
                            saveActivityLogToMetadata(workItem, oldStage, newStage);
                            logger.info("Updated stage for {}: {} also saved in metadata", workItemUid, newValue);
                        }
                        break;
                    case "state_id":
                        if (newValue != null) {
                            String oldStage = workItem.getStage() != null ? workItem.getStage().toString() : "UNKNOWN";
                            // An unknown state uid sets the stage to null, which the activity log
                            // records as UNKNOWN.
                            workItem.setStage(getStageFromStateId(newValue.toString()));
                            String newStage = workItem.getStage() != null ? workItem.getStage().toString() : "UNKNOWN";

                            // Save activity log to metadata
                            saveActivityLogToMetadata(workItem, oldStage, newStage);
                            logger.info("Updated stage for {}: {} also saved in metadata", workItemUid, newValue);
                        }
                        break;
                    // The assignee comes from the payload data, not from the activity value, and
                    // only the first entry counts. An empty list or an unknown Plane user leaves
                    // the stored assignee as it was.
                    case "assignees":
                        if (webhookPayload.getData().getAssignees() != null && !webhookPayload.getData().getAssignees().isEmpty()) {
                            try {
                                String assigneeId = webhookPayload.getData().getAssignees().get(0).get("id");
                                Optional<User> mayBeUser = userRepository.findByPlaneUid(assigneeId);
                                if (mayBeUser.isPresent()) {
                                    workItem.setAssignedUser(mayBeUser.get());
                                    logger.info("Updated assignee for {}: {}", workItemUid, assigneeId);
                                }
                            } catch (Exception e) {
                                logger.warn("Failed to update assignee: {}", e.getMessage());
                            }
                        }
                        break;

                    // Same recapitalisation as in convertJsonToWorkItem, except that text naming
                    // no priority keeps the old value rather than falling back to None.
                    case "priority":
                        if (newValue != null) {
                            try {
                                String priorityStr = newValue.toString();
                                String priorityCapitalized = priorityStr.substring(0, 1).toUpperCase() + priorityStr.substring(1).toLowerCase();
                                workItem.setPriority(WorkItemPriority.valueOf(priorityCapitalized));
                                logger.info("Updated priority for {}: {}", workItemUid, newValue);
                            } catch (Exception e) {
                                logger.warn("Failed to update priority: {}", newValue);
                            }
                        }
                        break;
                    case "name":
                        if (newValue != null) {
                            workItem.setTitle(newValue.toString());
                            logger.info("Updated title for {}: {}", workItemUid, newValue);
                        }
                        break;
                    // The sync stores description_html, but this path stores the stripped text
                    // from the payload data, so the stored description changes format after a
                    // description edit.
                    case "description_html":
                        if (webhookPayload.getData().getDescriptionHtml() != null) {
                            workItem.setDescription(webhookPayload.getData().getDescriptionStripped().toString());
                            logger.info("Updated description for {}", workItemUid);
                        }
                        break;
                    case "labels":
                        processLabelUpdate(workItem, activity, workItemUid);
                        break;
                    // A cleared start date arrives as null or "null" and is ignored, so the stored
                    // start date stays.
                    case "start_date":
                        if (newValue != null && !newValue.toString().equals("null")) {
                            try {
                                workItem.setStartDate(LocalDate.parse(newValue.toString()));
                                logger.info("Updated start date for {}: {}", workItemUid, newValue);
                            } catch (Exception e) {
                                logger.warn("Failed to parse start date: {}", newValue);
                            }
                        }
                        break;
                    case "target_date":
                        // Due-date changes are applied only while the payload's state name is In
                        // Progress. In any other state the new date is not stored.
                        if (newValue != null && !newValue.toString().equals("null") && webhookPayload.getData().getState().get("name").equals("In Progress")) {
                            try {
                                workItem.setDueDate(LocalDate.parse(newValue.toString().trim()));

                                // One DueDateUpdated row per item and assignee counts how many
                                // times the due date moved while the item was in progress.
                                Optional<NotificationLog> mayBeNotification = notificationLogRepository.findByWorkItemUidAndNotificationTypeAndUserUid(workItemUid, NotificationType.DueDateUpdated, workItem.getAssignedUser() != null ? workItem.getAssignedUser().getUid() : null);
                                if(mayBeNotification.isPresent()) {
                                    mayBeNotification.get().setNotificationCount(mayBeNotification.get().getNotificationCount() + 1);
                                    notificationLogRepository.save(mayBeNotification.get());

                                }else{
                                    NotificationLog notificationLog = new NotificationLog();
                                    notificationLog.setUid(UUID.randomUUID().toString());
                                    notificationLog.setUserUid(workItem.getAssignedUser() != null ? workItem.getAssignedUser().getUid() : null);
                                    notificationLog.setWorkItemUid(workItemUid);
                                    notificationLog.setNotificationType(NotificationType.DueDateUpdated);
                                    notificationLog.setNotificationMsg(MessageTemplates.DUE_DATE_UPDATED);
                                    notificationLog.setNotificationCount(1);
                                    notificationLog.setIsEmailNotification(false);
                                    notificationLogRepository.save(notificationLog);
                                }

                                LocalTime time = extractTimeFromLabels(workItem.getLabels());
                                String scheduledUrl = appProperties.getAppBaseUrl() + "/api/check-overdue-item-by-uid?uid=" + workItem.getUid();
                                // The overdue check moves with the date. OVERDUE_CHECK jobs still
                                // marked SCHEDULED are stopped first, then one job is booked at
                                // the new due date plus the label time; a new date D with end-6pm
                                // books D at 18:01.
                                LocalDateTime checkTime = workItem.getDueDate().atTime(time);

                                // Remove existing overdue check jobs before scheduling new one
                                removeExistingSchedulerJobs(workItem.getUid(), "OVERDUE_CHECK");

                                SchedulerResponse schedulerResponse = schedulerService.scheduleOneTimeJob(
                                        scheduledUrl,
                                        checkTime,
                                        "GET",
                                        "Scheduled overdue check for item " + workItem.getUid(),
                                        "{}",
                                        "{}",
                                        "IST"
                                );

                                // Save new job metadata if successful
                                if (schedulerResponse != null && schedulerResponse.getUuid() != null) {
                                    saveSchedulerJobToMetadata(workItem.getUid(), schedulerResponse.getUuid(), checkTime, "OVERDUE_CHECK");
                                }

                                logger.info("Updated due date for {}: {}", workItemUid, newValue);
                            } catch (Exception e) {
                                logger.warn("Failed to parse due date: {} e {}", newValue, e.getMessage());
                            }
                        }
                        break;
                    // Any other field only bumps updatedAt, through the save below.
                    default:
                        logger.info("Unhandled field update: {} = {}", field, newValue);
                        break;
                }

                workItem.setUpdatedAt(LocalDateTime.now());
                workItemRepository.save(workItem);
                logger.info("Successfully updated work item {} for field: {} {}", workItemUid, field, workItem.getStage());
            }else{
                // With no field to apply, the whole item is refetched from Plane and overwritten.
                logger.info("No specific activity field, fetching latest data from API for: {}", workItemUid);
                fetchAndCreateWorkItemFromAPI(workItemUid);
            }
        } catch (Exception e) {
            logger.error("Error processing activity-based update: {}", e.getMessage(), e);
        }
    }

    /**
     * Returns null for an unknown state uid, and callers store that null stage.
     */
    private WorkItemStage getStageFromStateId(String stateUid) {
        Optional<State> mayBeState = stateRepository.findByUid(stateUid);
        if (mayBeState.isPresent()){
            return mayBeState.get().getStage();
        }
        return null;
    }

    /**
     * Processes label updates with support for adding, removing, and modifying individual labels
     * without affecting other existing labels
     */
    private void processLabelUpdate(PlaneWorkItem existing, Map<String, Object> activity, String workItemUid) {
        try {
            Object newValue = activity.get("new_value");
            Object oldValue = activity.get("old_value");

            // Get current labels as a set for efficient manipulation
            Set<String> currentLabels = new LinkedHashSet<>();
            // The stored string is split into an ordered set, which keeps label order and drops
            // duplicates and blanks before the change is applied.
            if (existing.getLabels() != null && !existing.getLabels().trim().isEmpty()) {
                String[] labelArray = existing.getLabels().split(",");
                for (String label : labelArray) {
                    String trimmedLabel = label.trim();
                    if (!trimmedLabel.isEmpty()) {
                        currentLabels.add(trimmedLabel);
                    }
                }
            }

            // The kind of change is read from which of new_value and old_value hold something,
            // with "null" text counting as empty. Labels "Backend,start-9am" with new value
            // "end-6pm" and no old value become "Backend,start-9am,end-6pm". When both are empty,
            // no branch runs and the labels are written back unchanged.
            if (newValue != null && !newValue.toString().equals("null") &&
                    (oldValue == null || oldValue.toString().equals("null"))) {
                // This is a label ADDITION
                String labelToAdd = extractLabelName(newValue);
                if (!labelToAdd.isEmpty()) {
                    currentLabels.add(labelToAdd);
                    logger.info("Added label '{}' to work item {}", labelToAdd, workItemUid);
                }

            } else if ((newValue == null || newValue.toString().equals("null")) &&
                    oldValue != null && !oldValue.toString().equals("null")) {
                // This is a label REMOVAL
                String labelToRemove = extractLabelName(oldValue);
                // Removal matches the exact trimmed label text. A name that differs in case is not
                // found, and only a warning is logged.
                if (!labelToRemove.isEmpty()) {
                    boolean removed = currentLabels.remove(labelToRemove);
                    if (removed) {
                        logger.info("Removed label '{}' from work item {}", labelToRemove, workItemUid);
                    } else {
                        logger.warn("Label '{}' not found in work item {} for removal", labelToRemove, workItemUid);
                    }
                }

            } else if (newValue != null && !newValue.toString().equals("null") &&
                    oldValue != null && !oldValue.toString().equals("null")) {
                // This is a label MODIFICATION (old label replaced with new label)
                String labelToRemove = extractLabelName(oldValue);
                // A replacement removes the old label even when the new one comes out empty.
                String labelToAdd = extractLabelName(newValue);

                // Remove old label
                if (!labelToRemove.isEmpty()) {
                    currentLabels.remove(labelToRemove);
                    logger.info("Removed label '{}' from work item {}", labelToRemove, workItemUid);
                }

                // Add new label
                if (!labelToAdd.isEmpty()) {
                    currentLabels.add(labelToAdd);
                    logger.info("Added label '{}' to work item {}", labelToAdd, workItemUid);
                }

            }

            // Update the labels field with the current set
            String updatedLabels = String.join(",", currentLabels);
            // Removing the last label stores null rather than an empty string.
            existing.setLabels(updatedLabels.isEmpty() ? null : updatedLabels);

            // projectName is redone from the new labels, picking the last one without a start- or
            // end- prefix. This prefix test is case-sensitive, unlike the one in
            // convertJsonToWorkItem. When labels become null, projectName keeps its old value.
            if(existing.getLabels() != null){
                String[] labels = existing.getLabels().split(",");
                for (String label : labels) {
                    if(!label.startsWith("start-") && !label.startsWith("end-")){
                        existing.setProjectName(label);
                    }
                }
            }

            logger.info("Updated labels for work item {}: {}", workItemUid, updatedLabels.isEmpty() ? "No labels" : updatedLabels);

        } catch (Exception e) {
            logger.error("Error processing label update for work item {}: {}", workItemUid, e.getMessage(), e);
        }
    }

    /**
     * Extracts label name from various input formats (string, JSON object, etc.)
     */
    private String extractLabelName(Object labelValue) {
        if (labelValue == null) {
            return "";
        }

        String labelStr = labelValue.toString().trim();
        if (labelStr.equals("null") || labelStr.isEmpty()) {
            return "";
        }

        // Check if it's a JSON object format like {"id":"...","name":"..."}
        if (labelStr.startsWith("{") && labelStr.contains("name")) {
            // Only strings that start with { and contain name are parsed. A Map's toString form,
            // such as {id=1, name=x}, passes that test but is not JSON, so it comes back
            // unchanged.
            try {
                JsonNode labelNode = objectMapper.readTree(labelStr);
                String labelName = labelNode.path("name").asText();
                if (labelName.isEmpty()) {
                    labelName = labelNode.path("title").asText();
                }
                if (labelName.isEmpty()) {
                    labelName = labelNode.path("id").asText();
                }
                return labelName.trim();
            } catch (Exception e) {
                logger.warn("Failed to parse label JSON: {}", labelStr);
                return labelStr; // Return as-is if parsing fails
            }
        }

        return labelStr;
    }

    private WorkItemStage mapStateNameToStage(String stateName) {
        if (stateName == null) return WorkItemStage.TODO;

        switch (stateName.toLowerCase()) {
            case "backlog":
                return WorkItemStage.BACKLOG;
            case "todo":
            case "to do":
                return WorkItemStage.TODO;
            case "in progress":
                return WorkItemStage.IN_PROGRESS;
            case "done":
                return WorkItemStage.DONE;
            case "cancelled":
                return WorkItemStage.CANCELLED;
            case "in-review":
                return WorkItemStage.IN_REVIEW;
            case "testing on staging":
                return WorkItemStage.TESTING_ON_STAGING;
            case "testing on production":
                return WorkItemStage.TESTING_ON_PRODUCTION;
            case "on-hold":
                return WorkItemStage.ON_HOLD;
            case "priority":
                return WorkItemStage.PRIORITY;
            case "redo":
                return WorkItemStage.REDO;
            case "feedbacks":
                return WorkItemStage.FEEDBACKS;
            default:
                logger.info("Unknown state name '{}'", stateName);
                return WorkItemStage.TODO;
        }
    }


    /**
     * Starts the validation chain for an item that just became IN_PROGRESS. It needs a
     * projectLabel with a PlaneProject row, lets the project's identifier decide the callback URL,
     * and books one job five minutes out, recorded as VALIDATION_CHECK. Projects whose rule
     * returns no URL get no job.
     */
    private void handleInProgressTodo(PlaneWorkItem workItem) {
        logger.info("Work item {} is now IN_PROGRESS - executing todo actions", workItem.getUid());

        // Check if the work item has a project label
        if (workItem.getProjectLabel() == null) {
            logger.warn("Work item {} has no project label, skipping scheduling", workItem.getUid());
            return;
        }

        Optional<PlaneProject> projectOpt = planeProjectRepository.findByUid(workItem.getProjectLabel());
        if (projectOpt.isEmpty()) {
            logger.error("Project {} not found for work item {}", workItem.getProjectLabel(), workItem.getUid());
            return;
        }

        PlaneProject project = projectOpt.get();
        String scheduledUrl = getProjectSpecificScheduleUrl(project, workItem.getUid());

        if (scheduledUrl != null) {
            SchedulerResponse schedulerResponse = schedulerService.scheduleOneTimeJob(
                    scheduledUrl,
                    LocalDateTime.now().plusMinutes(5), // Run the check once, 5 minutes from now
                    "GET",
                    "Scheduled 5 min check for item " + workItem.getUid(),
                    "{}",
                    "{}",
                    "IST"
            );

            // Save job metadata if successful
            if (schedulerResponse.getUuid() != null) {
                // The recorded trigger time is computed again here, so it may be a few
                // milliseconds later than the time passed to the scheduler.
                saveSchedulerJobToMetadata(workItem.getUid(), schedulerResponse.getUuid(), LocalDateTime.now().plusMinutes(5), "VALIDATION_CHECK");
            }

            logger.info("Scheduled project-specific job for work item {} in project {}", workItem.getUid(), project.getName());
        } else {
            logger.info("No specific scheduling rules for project {}, skipping", project.getName());
        }
    }

    /**
     * Returns project-specific schedule URL. Returns null for projects with no specific rules.
     */
    private String getProjectSpecificScheduleUrl(PlaneProject project, String workItemUid) {
        // The identifier is compared in upper case, so tdp and TDP both match. Only TDP and TESTP
        // yield a URL, each starting the chain at count=1; every other listed identifier, and any
        // unknown one, returns null.
        String baseUrl = appProperties.getAppBaseUrl();

        // Project-specific scheduling rules based on project identifier
        switch (project.getIdentifier().toUpperCase()) {
            case "TDP":
                // Products project - specific validation rules
                logger.info("Scheduling Products project specific check for work item {}", workItemUid);
                return baseUrl + "/api/products/check-missing-data-by-uid?uid=" + workItemUid + "&count=1";

            case "TDS":
                // Services project - no scheduling
                logger.info("Services project - using generic check for work item {}", workItemUid);
                return null;

            case "TDM":
                // Management project - no scheduling
                logger.info("Management project - using generic check for work item {}", workItemUid);
                return null;

            case "SM":
                // Sales & Marketing project - no scheduling
                logger.info("Sales & Marketing project - using generic check for work item {}", workItemUid);
                return null;

            case "MKT":
                // Marketing project - no scheduling
                logger.info("Marketing project - using generic check for work item {}", workItemUid);
                return null;

            case "TESTP":
                // Test project - uses the Products check
                logger.info("Test project - using generic check for work item {}", workItemUid);
                return baseUrl + "/api/products/check-missing-data-by-uid?uid=" + workItemUid + "&count=1";

            default:
                // Unknown project - log and return null
                logger.warn("Unknown project identifier: {} for work item {}", project.getIdentifier(), workItemUid);
                return null;
        }
    }

    /**
     * Save activity log to work item metadata
     */
    private void saveActivityLogToMetadata(PlaneWorkItem workItem, String oldStage, String newStage) {
        // Appends one stage change to the metadata activityLogs of the given entity only. The
        // caller must save the item, as the save after the switch in processActivityBasedUpdate
        // does.
        try {
            Map<String, Object> metadata = getMetadataAsMap(workItem);

            // Get existing activity logs or create new list
            List<Map<String, Object>> activityLogs = (List<Map<String, Object>>) metadata.get("activityLogs");
            // The first change on an item starts a new list.
            if (activityLogs == null) {
                activityLogs = new ArrayList<>();
            }

            // Create new activity log entry
            Map<String, Object> activityLog = new HashMap<>();
            activityLog.put("uid", UUID.randomUUID().toString());
            activityLog.put("userUid", workItem.getAssignedUser() != null ? workItem.getAssignedUser().getUid() : null);
            activityLog.put("workItemUid", workItem.getUid());
            activityLog.put("oldStage", oldStage);
            activityLog.put("newStage", newStage);
            activityLog.put("updatedAt", LocalDateTime.now().toString());

            // Add to activity logs list
            activityLogs.add(activityLog);
            metadata.put("activityLogs", activityLogs);

            // Save updated metadata
            workItem.setMetadata(toJson(metadata));

        } catch (Exception e) {
            logger.error("Error saving activity log to metadata for work item {}: {}", workItem.getUid(), e.getMessage(), e);
        }
    }

    /**
     * Remove existing scheduler jobs of a specific type for a work item
     */
    private void removeExistingSchedulerJobs(String workItemUid, String jobType) {
        // Stops every job of jobType whose metadata status is SCHEDULED and records the outcome on
        // each entry: CANCELLED when the scheduler reports status success, CANCEL_FAILED
        // otherwise, and CANCEL_ERROR on an exception. Entries are kept, so the list also serves
        // as history. The item is reloaded and saved here.
        try {
            Optional<PlaneWorkItem> workItemOpt = workItemRepository.findByUid(workItemUid);
            if (!workItemOpt.isPresent()) {
                logger.warn("Work item not found for removing scheduler jobs: {}", workItemUid);
                return;
            }

            PlaneWorkItem workItem = workItemOpt.get();
            Map<String, Object> metadata = getMetadataAsMap(workItem);
            List<Map<String, Object>> schedulerJobs = (List<Map<String, Object>>) metadata.get("schedulerJobs");

            if (schedulerJobs == null || schedulerJobs.isEmpty()) {
                logger.debug("No scheduler jobs found for work item {}", workItemUid);
                return;
            }

            // Find jobs to cancel
            List<Map<String, Object>> jobsToCancel = schedulerJobs.stream()
                    .filter(job -> jobType.equals(job.get("jobType")) && "SCHEDULED".equals(job.get("status")))
                    .collect(Collectors.toList());

            // Entries without a jobUUID stay SCHEDULED.
            for (Map<String, Object> job : jobsToCancel) {
                String jobUuid = (String) job.get("jobUUID");

                if (jobUuid != null) {
                    try {
                        // Cancel the job via scheduler service
                        SchedulerResponse cancelResponse = schedulerService.stopJob(jobUuid);
                        if (cancelResponse != null && "success".equals(cancelResponse.getStatus())) {
                            job.put("status", "CANCELLED");
                            job.put("cancelledAt", LocalDateTime.now().toString());
                            logger.info("Successfully cancelled scheduler job {} for work item {}", jobUuid, workItemUid);
                        } else {
                            job.put("status", "CANCEL_FAILED");
                            logger.warn("Failed to cancel scheduler job {} for work item {}", jobUuid, workItemUid);
                        }
                    } catch (Exception e) {
                        job.put("status", "CANCEL_ERROR");
                        logger.error("Error cancelling scheduler job {} for work item {}: {}", jobUuid, workItemUid, e.getMessage());
                    }
                }
            }

            // Update metadata with cancelled status
            metadata.put("schedulerJobs", schedulerJobs);
            workItem.setMetadata(toJson(metadata));
            workItemRepository.save(workItem);

            logger.info("Processed removal of {} scheduler jobs of type {} for work item {}",
                    jobsToCancel.size(), jobType, workItemUid);

        } catch (Exception e) {
            logger.error("Error removing scheduler jobs for work item {}: {}", workItemUid, e.getMessage(), e);
        }
    }

    /**
     * Save scheduler job to work item metadata
     */
    private void saveSchedulerJobToMetadata(String workItemUid, String jobUuid, LocalDateTime nextTriggerTime, String jobType) {
        // Records a new job as the single SCHEDULED entry of its type: pending entries of that
        // type are dropped from the list, not stopped. With a SCHEDULED MISSING_DATA_CHECK job A,
        // saving job B leaves B as the only pending entry of that type, while CANCELLED and other
        // entries stay. The method reloads and saves the item itself; a missing item only logs a
        // warning.
        try {
            Optional<PlaneWorkItem> workItemOpt = workItemRepository.findByUid(workItemUid);
            if (!workItemOpt.isPresent()) {
                logger.warn("Work item not found for scheduler job metadata: {}", workItemUid);
                return;
            }

            PlaneWorkItem workItem = workItemOpt.get();
            Map<String, Object> metadata = getMetadataAsMap(workItem);

            // Get existing scheduler jobs or create new list
            List<Map<String, Object>> schedulerJobs = (List<Map<String, Object>>) metadata.get("schedulerJobs");
            if (schedulerJobs == null) {
                schedulerJobs = new ArrayList<>();
            }

            // Drop pending jobs of the same type
            schedulerJobs.removeIf(job -> jobType.equals(job.get("jobType")) && "SCHEDULED".equals(job.get("status")));

            // Create new scheduler job entry
            Map<String, Object> schedulerJob = new HashMap<>();
            schedulerJob.put("jobUUID", jobUuid);
            schedulerJob.put("nextTriggerTime", nextTriggerTime.toString());
            schedulerJob.put("jobType", jobType);
            schedulerJob.put("status", "SCHEDULED");
            schedulerJob.put("createdAt", LocalDateTime.now().toString());

            // Add to scheduler jobs list
            schedulerJobs.add(schedulerJob);
            metadata.put("schedulerJobs", schedulerJobs);

            // Save updated metadata
            workItem.setMetadata(toJson(metadata));
            workItemRepository.save(workItem);

        } catch (Exception e) {
            logger.error("Error saving scheduler job to metadata for work item {}: {}", workItemUid, e.getMessage(), e);
        }
    }

    /**
     * Get all scheduler jobs from all work items
     */
    public List<Map<String, Object>> getAllSchedulerJobs() {
        // Flattens every item's schedulerJobs into copies tagged with the item's title, stage,
        // priority, assignee name and due date, newest createdAt first. An exception stops the
        // scan and returns the jobs gathered so far, unsorted.
        List<Map<String, Object>> allJobs = new ArrayList<>();

        try {
            List<PlaneWorkItem> allWorkItems = workItemRepository.findAll();

            for (PlaneWorkItem workItem : allWorkItems) {
                Map<String, Object> metadata = getMetadataAsMap(workItem);

                List<Map<String, Object>> schedulerJobs = (List<Map<String, Object>>) metadata.get("schedulerJobs");
                if (schedulerJobs != null && !schedulerJobs.isEmpty()) {
                    for (Map<String, Object> job : schedulerJobs) {
                        // Add work item context to the job
                        Map<String, Object> jobWithWorkItem = new HashMap<>(job);
                        jobWithWorkItem.put("workItemUid", workItem.getUid());
                        jobWithWorkItem.put("workItemTitle", workItem.getTitle());
                        jobWithWorkItem.put("workItemStage", workItem.getStage() != null ? workItem.getStage().toString() : "UNKNOWN");
                        jobWithWorkItem.put("workItemPriority", workItem.getPriority().toString());
                        jobWithWorkItem.put("assignedUserName",
                                workItem.getAssignedUser() != null ?
                                        workItem.getAssignedUser().getFirstname() + " " + workItem.getAssignedUser().getSurname() : "Unassigned");
                        jobWithWorkItem.put("workItemDueDate", workItem.getDueDate() != null ? workItem.getDueDate().toString() : "No due date");

                        allJobs.add(jobWithWorkItem);
                    }
                }
            }

            // Sort jobs by creation time (newest first)
            allJobs.sort((a, b) -> {
                // createdAt values are compared as strings. An entry missing createdAt compares as
                // equal to everything.
                String createdAtA = (String) a.get("createdAt");
                String createdAtB = (String) b.get("createdAt");
                if (createdAtA != null && createdAtB != null) {
                    return createdAtB.compareTo(createdAtA); // Descending order
                }
                return 0;
            });

        } catch (Exception e) {
            logger.error("Error getting all scheduler jobs: {}", e.getMessage(), e);
        }

        return allJobs;
    }

    /**
     * Helper method to get metadata as Map
     */
    private Map<String, Object> getMetadataAsMap(PlaneWorkItem workItem)  {
        // Parses metadata JSON into a mutable map. Null, blank or unparseable text gives a new
        // empty map, so a writer that then saves starts over and drops whatever the old text held.
        // Callers cast the nested lists themselves.
        try {
            if (workItem.getMetadata() == null || workItem.getMetadata().trim().isEmpty()) {
                return new HashMap<>();
            }
            return fromJson(workItem.getMetadata(), HashMap.class);
        } catch (Exception e) {
            logger.warn("Error parsing metadata for work item {}, returning empty map: {}", workItem.getUid(), e.getMessage());
            return new HashMap<>();
        }
    }

    /**
     * Updates the status of a scheduler job in work item metadata
     */
    public Map<String, Object> updateSchedulerJobStatus(String workItemUid, String jobUuid, String status) {
        // Sets the status of the first metadata entry whose jobUUID matches, and stamps updatedAt.
        // Any status other than SCHEDULED takes the entry out of hasActiveValidationJob's view and
        // out of the pending set that saveSchedulerJobToMetadata replaces.
        Map<String, Object> response = new HashMap<>();

        try {
            Optional<PlaneWorkItem> workItemOpt = workItemRepository.findByUid(workItemUid);
            if (!workItemOpt.isPresent()) {
                response.put("success", false);
                response.put("message", "Work item not found");
                return response;
            }

            PlaneWorkItem workItem = workItemOpt.get();
            Map<String, Object> metadata = getMetadataAsMap(workItem);

            List<Map<String, Object>> schedulerJobs = (List<Map<String, Object>>) metadata.get("schedulerJobs");
            if (schedulerJobs == null) {
                response.put("success", false);
                response.put("message", "No scheduler jobs found");
                return response;
            }

            boolean updated = false;
            for (Map<String, Object> job : schedulerJobs) {
                if (jobUuid.equals(job.get("jobUUID"))) {
                    job.put("status", status);
                    job.put("updatedAt", LocalDateTime.now().toString());
                    updated = true;
                    break;
                }
            }

            if (updated) {
                metadata.put("schedulerJobs", schedulerJobs);
                workItem.setMetadata(toJson(metadata));
                workItemRepository.save(workItem);

                response.put("success", true);
                response.put("message", "Scheduler job status updated");
                return response;
            } else {
                response.put("success", false);
                response.put("message", "Scheduler job not found");
                return response;
            }

        } catch (Exception e) {
            logger.error("Error updating scheduler job status: {}", e.getMessage(), e);
            response.put("success", false);
            response.put("message", "Error updating job status");
        }

        return response;
    }

    /**
     * Validate all in-progress work items and schedule missing checks
     */
    public Map<String, Object> validateAllInProgressItems() {
        // Books a validation run, five minutes out at count=1, for every IN_PROGRESS item that
        // lacks a pending VALIDATION_CHECK. Unlike handleInProgressTodo, it ignores project rules
        // and uses /api/check-missing-data-by-uid for every item. skippedCount counts both items
        // already booked and bookings that came back without a UUID.
        Map<String, Object> response = new HashMap<>();

        try {
            List<PlaneWorkItem> inProgressItems = workItemRepository.findByStage(WorkItemStage.IN_PROGRESS);
            int scheduledCount = 0;
            int skippedCount = 0;

            for (PlaneWorkItem item : inProgressItems) {
                // Check if scheduler job already exists for this item
                if (!hasActiveValidationJob(item)) {
                    // Schedule validation check
                    String scheduledUrl = appProperties.getAppBaseUrl() + "/api/check-missing-data-by-uid?uid=" + item.getUid() + "&count=1";
                    LocalDateTime nextCheckTime = LocalDateTime.now().plusMinutes(5);

                    SchedulerResponse schedulerResponse = schedulerService.scheduleOneTimeJob(
                            scheduledUrl,
                            nextCheckTime,
                            "GET",
                            "Validation check for item " + item.getUid(),
                            "{}",
                            "{}",
                            "IST"
                    );

                    // Save job metadata if successful
                    if (schedulerResponse.getUuid() != null) {
                        saveSchedulerJobToMetadata(item.getUid(), schedulerResponse.getUuid(), nextCheckTime, "VALIDATION_CHECK");
                        scheduledCount++;
                    } else {
                        skippedCount++;
                    }
                } else {
                    skippedCount++;
                }
            }

            response.put("success", true);
            response.put("message", String.format("Validation scheduled for %d items, %d items skipped (already scheduled)",
                    scheduledCount, skippedCount));
            response.put("scheduledCount", scheduledCount);
            response.put("skippedCount", skippedCount);
            response.put("totalInProgress", inProgressItems.size());

        } catch (Exception e) {
            logger.error("Error validating all in-progress items: {}", e.getMessage(), e);
            response.put("success", false);
            response.put("message", "Error scheduling validation checks: " + e.getMessage());
        }

        return response;
    }

    /**
     * Check if there's already an active validation job for this work item
     */
    private boolean hasActiveValidationJob(PlaneWorkItem workItem) {
        // Only VALIDATION_CHECK entries count, so an item in the middle of a MISSING_DATA_CHECK
        // chain still gets a new validation run. An entry stays SCHEDULED until
        // updateSchedulerJobStatus changes it or a newer booking of the same type replaces it, so
        // an entry left SCHEDULED after its job ran still blocks rebooking.
        try {
            Map<String, Object> metadata = getMetadataAsMap(workItem);
            List<Map<String, Object>> schedulerJobs = (List<Map<String, Object>>) metadata.get("schedulerJobs");

            if (schedulerJobs == null) {
                return false;
            }

            // Check if there's an active VALIDATION_CHECK job
            return schedulerJobs.stream()
                    .anyMatch(job -> "VALIDATION_CHECK".equals(job.get("jobType")) &&
                                   "SCHEDULED".equals(job.get("status")));

        } catch (Exception e) {
            logger.warn("Error checking for active validation job for work item {}: {}", workItem.getUid(), e.getMessage());
            return false;
        }
    }

    /**
     * Send notification to admin/manager when assigned user is absent
     */
    private void sendAbsentUserNotification(User absentUser, PlaneWorkItem workItem) {
        // Tells admins and managers that the assignee is away and that checks are paused. Every
        // admin or manager with a chat id is mentioned, separated by spaces, and the inline
        // template is filled from the placeholder map.
        try {
            // Get admin and manager users
            String[] roles = new String[]{"ROLE_ADMIN", "ROLE_MANAGER"};
            List<User> authorizedUsers = userRepository.findByRolesIn(roles);

            // Prepare placeholders for template
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("<absentUserName>", absentUser.getFirstname() + " " + absentUser.getSurname());
            placeholders.put("<absentUserEmail>", absentUser.getEmail());
            placeholders.put("<workItemTitle>", workItem.getTitle());
            placeholders.put("<workItemId>", workItem.getUid());
            placeholders.put("<workItemUrl>", getWorkItemUrl(workItem.getUid()));
            placeholders.put("<currentStage>", workItem.getStage() != null ? workItem.getStage().toString() : "UNKNOWN");

            // Build admin mention list
            StringBuilder adminMentions = new StringBuilder();
            for (User admin : authorizedUsers) {
                if (admin.getGoogleChatId() != null && !admin.getGoogleChatId().trim().isEmpty()) {
                    adminMentions.append("<users/").append(admin.getGoogleChatId()).append("> ");
                }
            }
            placeholders.put("<adminMentions>", adminMentions.toString().trim());

            placeholders.put("<manageradmin>", appProperties.getGoogleManagerChatId() != null ? appProperties.getGoogleManagerChatId().trim() : "");
            String template = "🚨 *User Absent - Work Item Check Paused*\n\n" +
                    "User <absentUserName> (<absentUserEmail>) is currently absent.\n" +
                    "Work item checks have been paused for:\n\n" +
                    "📋 *Work Item:* <workItemTitle>\n" +
                    "🔗 *Link:* <workItemUrl>\n" +
                    "📊 *Stage:* <currentStage>\n" +
                    "🆔 *ID:* <workItemId>\n\n" +
                    "⏸️ *Action:* Automated checks paused until user returns\n" +
                    "👥 *Attention:* <adminMentions>\n\n";

            // Send the notification
            googleChatService.generateNotificationWithTemplate(template, placeholders, null);

            logger.info("Sent absent user notification for work item {} and user {}", workItem.getUid(), absentUser.getEmail());

        } catch (Exception e) {
            logger.error("Error sending absent user notification for work item {} and user {}: {}",
                        workItem.getUid(), absentUser.getEmail(), e.getMessage(), e);
        }
    }

    /**
     * Check if estimate exceeds defined estimate points and send notification
     */
    private void checkEstimatePointsNotification(PlaneWorkItem workItem, Integer newEstimate) {
        // Alerts when a new estimate is above a project's defined points. Because of anyMatch, it
        // fires when the estimate is above the smallest defined value: with points 1, 2, 3, 5 and
        // 8, an estimate of 3 triggers it and 1 does not. Projects without points, and items
        // without a projectLabel, are skipped.
        try {
            if (workItem.getProjectLabel() == null || newEstimate == null) {
                return;
            }

            // Get estimate points defined for this project
            List<EstimatePoints> projectEstimatePoints = estimatePointsRepository.findByProjectUid(workItem.getProjectLabel());

            if (projectEstimatePoints.isEmpty()) {
                logger.debug("No estimate points defined for project {}", workItem.getProjectLabel());
                return;
            }

            // Check if new estimate exceeds any defined estimate point
            boolean exceedsEstimatePoint = projectEstimatePoints.stream()
                    .anyMatch(ep -> newEstimate > ep.getValue());

            if (exceedsEstimatePoint) {
                logger.warn("Estimate {} exceeds defined estimate points for work item {} in project {}",
                           newEstimate, workItem.getUid(), workItem.getProjectLabel());

                // Send notification to CC admin and manager
                sendEstimateExceedsNotification(workItem, newEstimate, projectEstimatePoints);
            }

        } catch (Exception e) {
            logger.error("Error checking estimate points notification for work item {}: {}",
                        workItem.getUid(), e.getMessage(), e);
        }
    }

    /**
     * Send notification for estimate exceeding defined points
     */
    private void sendEstimateExceedsNotification(PlaneWorkItem workItem, Integer newEstimate,
                                               List<EstimatePoints> projectEstimatePoints) {
        // Reports the largest defined value as the allowed maximum; the 0 fallback does not apply,
        // because the only caller passes a non-empty list. Each alert on an assigned item also
        // adds a new EstimateUpdated row with count 1.
        try {
            // Find the highest estimate point for reference
            Integer maxAllowedEstimate = projectEstimatePoints.stream()
                    .mapToInt(EstimatePoints::getValue)
                    .max()
                    .orElse(0);

            // Prepare placeholders for template
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("<workItemTitle>", workItem.getTitle());
            placeholders.put("<workItemId>", workItem.getUid());
            placeholders.put("<newEstimate>", newEstimate.toString());
            placeholders.put("<maxAllowedEstimate>", maxAllowedEstimate.toString());
            placeholders.put("<workItemUrl>", getWorkItemUrl(workItem.getUid()));
            placeholders.put("<projectName>", workItem.getProjectName() != null ? workItem.getProjectName() : "Unknown");

            // Get assigned user info if available
            if (workItem.getAssignedUser() != null && workItem.getAssignedUser().getGoogleChatId() != null) {
                placeholders.put("<assignedUserMention>", "<users/" + workItem.getAssignedUser().getGoogleChatId() + ">");
            } else {
                placeholders.put("<assignedUserMention>", "Unassigned");
            }

            placeholders.put("<adminMention>", getAdminUserGoogleId());
            placeholders.put("<managerMention>", getManagerUserGoogleId());

            String template = "⚠️ *Estimate Exceeds Defined Points*\n\n" +
                    "Work item estimate has been set higher than project guidelines:\n\n" +
                    "📋 *Work Item:* <workItemTitle>\n" +
                    "🔗 *Link:* <workItemUrl>\n" +
                    "📊 *Project:* <projectName>\n" +
                    "🆔 *ID:* <workItemId>\n\n" +
                    "📈 *New Estimate:* <newEstimate> points\n" +
                    "📉 *Max Allowed:* <maxAllowedEstimate> points\n\n" +
                    "👤 *Assigned to:* <assignedUserMention>\n" +
                    "👥 *Please review:* <adminMention> <managerMention>\n";

            // Send the notification
            googleChatService.generateNotificationWithTemplate(template, placeholders, null);

            logger.info("Sent estimate exceeds notification for work item {} with estimate {}",
                       workItem.getUid(), newEstimate);

            // Also log in notification system for tracking
            if (workItem.getAssignedUser() != null) {
                NotificationLog notification = new NotificationLog();
                notification.setUid(UUID.randomUUID().toString());
                notification.setUserUid(workItem.getAssignedUser().getUid());
                notification.setWorkItemUid(workItem.getUid());
                notification.setNotificationType(NotificationType.EstimateUpdated);
                notification.setNotificationMsg("Estimate " + newEstimate + " exceeds max allowed " + maxAllowedEstimate);
                notification.setNotificationCount(1);
                notification.setIsEmailNotification(false);
                notificationLogRepository.save(notification);
            }

        } catch (Exception e) {
            logger.error("Error sending estimate exceeds notification for work item {}: {}",
                        workItem.getUid(), e.getMessage(), e);
        }
    }

    /**
     * Send CC notification for missing data once it exceeds 3 notifications
     */
    private void sendMissingDataCCNotification(PlaneWorkItem workItem, int notificationCount) {
        // Escalation sent by handleNotificationLogging once an existing MissingData log is at a
        // run count above 3, so it repeats on each later run. The admin and manager mentions come
        // from configuration, not from user roles, unlike the per-run missing-data alert.
        try {
            // Prepare placeholders for CC template
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("<workItemTitle>", workItem.getTitle());
            placeholders.put("<workItemId>", workItem.getUid());
            placeholders.put("<workItemUrl>", getWorkItemUrl(workItem.getUid()));
            placeholders.put("<projectName>", workItem.getProjectName() != null ? workItem.getProjectName() : "Unknown");
            placeholders.put("<notificationCount>", String.valueOf(notificationCount));

            // Get assigned user info
            if (workItem.getAssignedUser() != null && workItem.getAssignedUser().getGoogleChatId() != null) {
                placeholders.put("<assignedUserMention>", "<users/" + workItem.getAssignedUser().getGoogleChatId() + ">");
                placeholders.put("<assignedUserName>", workItem.getAssignedUser().getFirstname() + " " + workItem.getAssignedUser().getSurname());
            } else {
                placeholders.put("<assignedUserMention>", "Unassigned");
                placeholders.put("<assignedUserName>", "Unknown");
            }

            // Get admin and manager mentions
            placeholders.put("<adminMentions>", getAdminUserGoogleId() + " " + getManagerUserGoogleId());

            // Get current stage
            String currentStage = workItem.getStage() != null ? workItem.getStage().toString() : "UNKNOWN";
            placeholders.put("<currentStage>", currentStage);

            String template = "🚨 *Missing Data - Multiple Notifications Alert*\n\n" +
                    "A work item has reached <notificationCount> missing data notifications without resolution:\n\n" +
                    "📋 *Work Item:* <workItemTitle>\n" +
                    "🔗 *Link:* <workItemUrl>\n" +
                    "📊 *Project:* <projectName>\n" +
                    "📊 *Stage:* <currentStage>\n" +
                    "🆔 *ID:* <workItemId>\n\n" +
                    "📈 *Notification Count:* <notificationCount>\n" +
                    "👤 *Assigned to:* <assignedUserMention> (<assignedUserName>)\n\n" +
                    "⚠️ *Action Required:* Please review and assist with resolving missing data\n" +
                    "👥 *CC:* <adminMentions>\n";

            // Send the CC notification
            googleChatService.generateNotificationWithTemplate(template, placeholders, null);

            logger.info("Sent missing data CC notification for work item {} (notification #{})",
                       workItem.getUid(), notificationCount);

        } catch (Exception e) {
            logger.error("Error sending missing data CC notification for work item {}: {}",
                        workItem.getUid(), e.getMessage(), e);
        }
    }

}
