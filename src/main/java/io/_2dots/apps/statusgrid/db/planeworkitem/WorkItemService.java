/*
 * Keeps a local table of Plane work items in step with the Plane API and runs automated follow-up
 * checks on them. Bulk syncs and webhook handlers fetch issue JSON, turn each issue into an entity
 * with convertJsonToWorkItem and save it. Before saving they copy over the stored metadata column,
 * a JSON map that holds scheduler job records and stage-change logs. When an item becomes in
 * progress, a one-time scheduler job requests the check-missing-data-by-uid URL with a count.
 * checkMissingDataByUid checks the item's fields, posts a Google Chat reminder, logs it, and
 * schedules the next run ten minutes later until nothing is missing; it then schedules an overdue
 * check at the due date and label time. Report methods scan every stored item in memory for
 * missing fields and past due dates.
 */
package io._2dots.apps.statusgrid.db.planeworkitem;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io._2dots.apps.statusgrid.controllers.BaseServiceController;
import io._2dots.apps.statusgrid.db.notification.NotificationLog;
import io._2dots.apps.statusgrid.db.notification.NotificationLogRepository;
import io._2dots.apps.statusgrid.db.notification.NotificationType;
import io._2dots.apps.statusgrid.db.planeproject.PlaneProjectRepository;
import io._2dots.apps.statusgrid.db.planeproject.ProjectService;
import io._2dots.apps.statusgrid.db.state.State;
import io._2dots.apps.statusgrid.db.state.StateRepository;
import io._2dots.apps.statusgrid.db.user.User;
import io._2dots.apps.statusgrid.db.user.UserRepository;
import io._2dots.apps.statusgrid.scheduler.SchedulerResponse;
import io._2dots.apps.statusgrid.utils.AIService;
import io._2dots.apps.statusgrid.utils.GoogleChatService;
import io._2dots.apps.statusgrid.utils.NotificationService;
import io._2dots.apps.statusgrid.utils.PlaneApiService;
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
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * Spring singleton whose collaborators are field-injected, so every request thread shares the same
 * repositories, ObjectMapper and configuration strings. No mutable per-call state is kept in
 * fields; each method reads and writes the database through the repositories.
 */
@Service
public class WorkItemService extends BaseServiceController{

    // Google Chat related fields
    @Value("${google.admin.chatId}")
    private String googleAdminChatId;
    
    /**
     * Google Chat user id read from configuration. getManagerUserGoogleId wraps it in the mention
     * syntax, while sendAbsentUserNotification reads it raw.
     */
    @Value("${google.manager.chatId}")
    private String googleManagerChatId;
    
    @Value("${plane.api.url}")
    private String planeApiUrl;
    
    /**
     * Workspace slug used as the first path segment of the browse URLs built in getWorkItemUrl.
     */
    @Value("${plane.api.workplace.slug}")
    private String planeApiWorkplaceSlug;
    
    /**
     * Local list of projects: the bulk sync and fetchAndCreateWorkItemFromAPI take their project
     * uids from it, and getWorkItemUrl reads the project identifier from it.
     */
    @Autowired
    private PlaneProjectRepository planeProjectRepository;
    
    /**
     * Maps Plane state uids to local stages for webhook updates whose field is state_id.
     */
    @Autowired
    private StateRepository stateRepository;
    
    /**
     * Get admin user Google Chat ID with null safety
     * @return Properly formatted Google Chat mention for admin user
     */
    protected String getAdminUserGoogleId() {
        // A missing, empty or whitespace-only id gives a fixed fallback mention, so templates that
        // use it always get a non-null value instead of "<users/null>".
        if (googleAdminChatId == null || googleAdminChatId.trim().isEmpty()) {
            logger.warn("googleAdminChatId is null or empty - check application.properties for google.admin.chatId");
            return "<users/ADMIN_NOT_CONFIGURED>"; // Fallback value
        }
        // Google Chat mention syntax: an id of "123" becomes "<users/123>".
        return "<users/" + googleAdminChatId + ">";
    }
    
    /**
     * Get manager user Google Chat ID with null safety
     * @return Properly formatted Google Chat mention for manager user
     */
    protected String getManagerUserGoogleId() {
        // Same rule as the admin mention: a blank configured id gives a fixed fallback mention and
        // logs a warning on every call.
        if (googleManagerChatId == null || googleManagerChatId.trim().isEmpty()) {
            logger.warn("googleManagerChatId is null or empty - check application.properties for google.manager.chatId");
            return "<users/MANAGER_NOT_CONFIGURED>"; // Fallback value
        }
        return "<users/" + googleManagerChatId + ">";
    }
    
    private static final Logger logger = LoggerFactory.getLogger(WorkItemService.class);
    
    /**
     * Local store of work items, looked up by the Plane issue id held in uid and by parent uid and
     * stage.
     */
    @Autowired
    private PlaneWorkItemRepository workItemRepository;
    
    @Autowired
    private UserRepository userRepository;
    
    /**
     * Plane REST client used to list a project's issues and to write a field back to an issue.
     */
    @Autowired
    private PlaneApiService planeApiService;
    
    @Autowired
    private ProjectService projectService;
    
    @Autowired
    private AIService service;
    
    @Autowired
    private GoogleChatService googleChatService;
    
    /**
     * Creates the one-time HTTP callback jobs that drive the repeated missing-data and overdue
     * checks; each call returns a response whose uuid is recorded in item metadata.
     */
    @Autowired
    private SchedulerService schedulerService;
    
    /**
     * Holds MissingData, OverDue, EstimateUpdated and DueDateUpdate rows keyed by work item uid
     * and type, and for some lookups also by user uid.
     */
    @Autowired
    private NotificationLogRepository notificationLogRepository;
    
    /**
     * Prefix for every callback URL handed to the scheduler, so the jobs reach this application's
     * own check endpoints.
     */
    @Value("${app.base.url}")
    private String appBaseUrl;
    
    /**
     * Initialize and validate Google Chat configuration
     */
    @PostConstruct
    private void init() {
        // Runs after the @Value fields are injected, so the log shows the resolved ids. A missing
        // id is only logged and startup goes on; the getters above then return fallback mentions.
        logger.info("Initializing WorkItemService with googleAdminChatId: {} and googleManagerChatId: {}", 
            googleAdminChatId, googleManagerChatId);
        
        if (googleAdminChatId == null || googleAdminChatId.trim().isEmpty()) {
            logger.error("googleAdminChatId is null or empty! Check application.properties for 'google.admin.chatId'");
        }
        
        if (googleManagerChatId == null || googleManagerChatId.trim().isEmpty()) {
            logger.error("googleManagerChatId is null or empty! Check application.properties for 'google.manager.chatId'");
        }
    }
    
    /**
     * One default ObjectMapper shared by all threads; it parses Plane responses and label JSON
     * with readTree, which needs no per-call setup.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    @Autowired
    private NotificationService notificationService;
    
    /**
     * Used only by isDescriptionProperAlignToTask to get a yes or no judgement on a description.
     */
    @Autowired
    private AIService aiService;
    
    /**
     * Parse time from label like start-9am, end-10am, etc.
     * @param label Time label to parse
     * @return LocalTime object or null if invalid format
     */
    private LocalTime parseTimeFromLabel(String label) {
        // Null or blank labels give null, which extractTimeFromLabels treats as "no time here".
        if (label == null || label.trim().isEmpty()) {
            return null;
        }
        
        // Convert to lowercase for pattern matching
        String lowerLabel = label.toLowerCase().trim();
        
        // Pattern to match: start-9am, end-10am, start-9pm, etc.
        String timePattern = "^(start|end)-(\\d{1,2})(am|pm)$";
        // The pattern is compiled on every call and must match the whole lowercased label, so
        // "start-9am" matches but "start-9:30am" or "begin-9am" gives null.
        Pattern pattern = Pattern.compile(timePattern);
        Matcher matcher = pattern.matcher(lowerLabel);
        
        if (matcher.matches()) {
            String type = matcher.group(1); // "start" or "end"
            // The hour group accepts any one or two digits, so only LocalTime.of checks the range:
            // "end-13pm" becomes 25 and LocalTime.of throws a DateTimeException to the caller.
            int hour = Integer.parseInt(matcher.group(2));
            String ampm = matcher.group(3); // "am" or "pm"
            
            // Convert to 24-hour format
            if (ampm.equals("pm") && hour != 12) {
                hour += 12;
            } else if (ampm.equals("am") && hour == 12) {
                hour = 0;
            }
            
            // Set minute to 0 for start, and 1 for end
            LocalTime time = LocalTime.of(hour, 0);
            // End labels land one minute past the hour: "start-10am" gives 10:00, "end-10am" gives
            // 10:01, "end-12am" gives 00:01 and "start-3pm" gives 15:00.
            if (type.equals("end")) {
                time = time.plusMinutes(1); // end time will be 1 minute after
            }
            
            return time;
        }
        
        return null; // Invalid format
    }
    
    /**
     * Extract time from labels, prioritizing end time over start time
     * @param labels Comma-separated label string
     * @return LocalTime object, defaults to 09:00 if no valid time found
     */
    private LocalTime extractTimeFromLabels(String labels) {
        // A null or blank label string gives the 09:00 default, the same value used when no label
        // parses.
        if (labels == null || labels.trim().isEmpty()) {
            return LocalTime.of(9, 0); // Default time
        }
        
        // Labels are one comma-separated string, and each part is trimmed before parsing. The loop
        // overwrites, so the last valid end label and the last valid start label win. Example:
        // "web, start-9am, end-6pm" gives start 09:00 and end 18:01, and 18:01 is returned.
        String[] labelArray = labels.split(",");
        LocalTime endTime = null;
        LocalTime startTime = null;
        
        // Parse all labels to find start and end times
        for (String label : labelArray) {
            label = label.trim();
            LocalTime parsedTime = parseTimeFromLabel(label);
            
            if (parsedTime != null) {
                // The prefix test repeats the type that parseTimeFromLabel already matched, so a
                // label that parsed is sorted into the end or start slot by its lowercased prefix.
                if (label.toLowerCase().startsWith("end-")) {
                    endTime = parsedTime;
                } else if (label.toLowerCase().startsWith("start-")) {
                    startTime = parsedTime;
                }
            }
        }
        
        // Return end time if available, otherwise start time, otherwise default 09:00
        return endTime != null ? endTime : (startTime != null ? startTime : LocalTime.of(9, 0));
    }
    
    /**
     * Bulk sync work items from Plane API
     * @param projectId The project UID to sync work items from
     * @return Sync response with statistics
     */
    public java.util.Map<String, Object> syncWorkItemsFromPlane(String projectId) {
        // Syncs one project and returns a map with success, a message and, on success, the added,
        // updated and skipped counts. All exceptions are caught, so callers always get a map and
        // never an exception.
        java.util.Map<String, Object> response = new java.util.HashMap<>();
        
        try {
            // Fetch issues from Plane API
            ResponseEntity<String> planeResponse = planeApiService.getProjectIssues(projectId);
            // A non-2xx status returns success false with no counts. If the body is not JSON,
            // readTree throws into the outer catch, which also reports success false.
            if (planeResponse.getStatusCode().is2xxSuccessful()) {
                JsonNode rootNode = objectMapper.readTree(planeResponse.getBody());
                
                int addedItems = 0;
                int updatedItems = 0;
                int skippedItems = 0;
                
                // Parse each work item
                JsonNode resultsNode = rootNode.path("results");
                // If there is no results array, path gives a missing node and the loop is skipped,
                // so the sync reports success with all counts at zero.
                if (resultsNode.isArray()) {
                    for (JsonNode issueNode : resultsNode) {
                        try {
                            // Each issue becomes a fresh entity with no metadata.
                            // convertJsonToWorkItem can throw on bad dates, and that only skips
                            // the one issue.
                            PlaneWorkItem workItem = convertJsonToWorkItem(issueNode);
                            
                            // Check if work item already exists
                            Optional<PlaneWorkItem> existing = workItemRepository.findByUid(workItem.getUid());
                            if (existing.isPresent()) {
                                // The fresh entity is saved in place of the stored one, so the
                                // stored metadata JSON (scheduler jobs and activity logs) is
                                // copied over first to keep it in the saved copy.
                                workItem.setMetadata(existing.get().getMetadata());
                                workItemRepository.save(workItem);
                                updatedItems++;
                            } else {
                                workItemRepository.save(workItem);
                                addedItems++;
                            }
                        } catch (Exception e) {
                            // A failing issue is logged and counted in skippedItems, and the loop
                            // goes on with the next issue.
                            logger.error("Error processing work item: {}", e.getMessage(), e);
                            skippedItems++;
                        }
                    }
                }
                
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
     * Bulk sync work items from Plane API for all projects
     * @return Sync response with statistics
     */
    public java.util.Map<String, Object> syncWorkItemsFromPlane() {
        // Walks every locally stored project and adds up counts across them. skippedItems mixes
        // two units: a project whose fetch or parse fails adds one, however many issues it has,
        // and a failing single issue also adds one.
        java.util.Map<String, Object> response = new java.util.HashMap<>();
        
        try {
            // Get all project IDs from Plane
            List<String> projectIds = planeProjectRepository.findAll().stream().map(planeProject-> planeProject.getUid()).toList();
        
            // Counters start at zero once and are shared by all projects, so the totals in the
            // message cover the whole run.
            int addedItems = 0;
            int updatedItems = 0;
            int skippedItems = 0;
            
            // Process each project
            for (String projectId : projectIds) {
                // Each project has its own try, so one failing project is logged and counted and
                // the next project still runs; success stays true even if every project fails.
                try {
                    ResponseEntity<String> planeResponse = planeApiService.getProjectIssues(projectId);
                    // A 2xx reply with a null body falls to the else branch and is counted as
                    // skipped, just like a non-2xx status.
                    if (planeResponse.getStatusCode().is2xxSuccessful() && planeResponse.getBody() != null) {
                        String responseBody = planeResponse.getBody().trim();
                        
                        // Check if response starts with HTML (starts with < or <!)
                        if (responseBody.startsWith("<") || responseBody.startsWith("<!")) {
                            // A body that begins with "<" is taken for markup rather than JSON. At
                            // most the first 100 characters are logged; Math.min keeps substring
                            // inside shorter bodies.
                            logger.error("Received HTML response instead of JSON for project {}: {}", 
                                projectId, responseBody.substring(0, Math.min(100, responseBody.length())));
                            skippedItems++;
                            continue;
                        }
                        
                        // Try to parse as JSON
                        JsonNode rootNode;
                        // Parsing is wrapped on its own so that a malformed body skips just this
                        // project with one count instead of reaching the outer catch.
                        try {
                            rootNode = objectMapper.readTree(responseBody);
                        } catch (Exception jsonException) {
                            logger.error("Failed to parse JSON response for project {}: {}", 
                                projectId, jsonException.getMessage());
                            skippedItems++;
                            continue;
                        }
                        
                        // Parse each work item
                        JsonNode resultsNode = rootNode.path("results");
                        // Same per-issue handling as the single-project sync: stored metadata is
                        // kept, and added or updated is chosen by whether the uid already exists.
                        if (resultsNode.isArray()) {
                            for (JsonNode issueNode : resultsNode) {
                                try {
                                    PlaneWorkItem workItem = convertJsonToWorkItem(issueNode);
                                    
                                    // Check if work item already exists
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
            
            // Success is reported whenever the project list could be read, even if every project
            // was skipped; only an error outside the loop gives success false.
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
     * Builds an unsaved entity from one Plane issue node. path() returns a missing node for absent
     * fields, and asText on it gives "", while a JSON null gives the text "null". That is why the
     * checks below test for both empty text and "null".
     */
    private PlaneWorkItem convertJsonToWorkItem(JsonNode issueNode) {
        PlaneWorkItem workItem = new PlaneWorkItem();
        
        // uid holds the Plane issue id, which every later lookup and callback URL uses.
        workItem.setUid(issueNode.path("id").asText());
        workItem.setTitle(issueNode.path("name").asText());
        workItem.setDescription(issueNode.path("description_stripped").asText());
        
        // ISO_DATE_TIME accepts an offset or zone suffix, and LocalDateTime.parse drops it and
        // keeps the clock fields as written. So "…T10:00:00Z" is stored as 10:00 with no zone
        // conversion. Text that is not ISO throws and makes the caller skip the issue.
        String createdAtStr = issueNode.path("created_at").asText();
        String updatedAtStr = issueNode.path("updated_at").asText();
        
        if (StringUtils.hasText(createdAtStr)) {
            workItem.setCreatedAt(LocalDateTime.parse(createdAtStr, DateTimeFormatter.ISO_DATE_TIME));
        }
        if (StringUtils.hasText(updatedAtStr)) {
            workItem.setUpdatedAt(LocalDateTime.parse(updatedAtStr, DateTimeFormatter.ISO_DATE_TIME));
        }
        
        // Absent or empty priority leaves the field null. A JSON null gives the text "null", which
        // becomes "Null", is not a constant and ends up as None.
        String priorityStr = issueNode.path("priority").asText();
        if (StringUtils.hasText(priorityStr)) {
            try {
                // Plane sends lowercase names, and this makes them match the enum's capitalised
                // constants: "high" becomes "High" and "URGENT" becomes "Urgent". An unknown name
                // throws IllegalArgumentException and falls back to None.
                workItem.setPriority(WorkItemPriority.valueOf(priorityStr.substring(0, 1).toUpperCase() + priorityStr.substring(1).toLowerCase()));
            } catch (IllegalArgumentException e) {
                workItem.setPriority(WorkItemPriority.None);
            }
        }
        
        // asInt gives 0 when sequence_id is absent or not numeric. getWorkItemUrl joins this
        // number to the project identifier.
        int sequenceId = issueNode.path("sequence_id").asInt();
        workItem.setSequenceId(sequenceId);
        // created_by is a Plane user id; it is turned into the local user uid only when a local
        // user with that plane uid exists, otherwise createdBy stays unset.
        String created_by = issueNode.path("created_by").asText();
        // asText never returns Java null here, so the test that matters is the literal text "null"
        // from a JSON null field.
        if(!(created_by == null || created_by.equals("null"))){
            User user = userRepository.findByPlaneUid(created_by).orElse(null);
            if (user != null) {
                workItem.setCreatedBy(user.getUid());
            }
        }
        String updated_by = issueNode.path("updated_by").asText();
        if(!(created_by == null || created_by.equals("null"))){
            User user = userRepository.findByPlaneUid(created_by).orElse(null);
            if (user != null) {
                workItem.setCreatedBy(user.getUid());
            }
        }
        String stateName = String.valueOf(issueNode.path("state").get("name"));
        workItem.setStage(mapStateNameToStage(stateName.replaceAll("\"","")));
        // projectLabel holds the Plane project id, not a display label; getWorkItemUrl and the
        // estimate write-back use it to address the project.
        workItem.setProjectLabel(issueNode.path("project").asText());
        JsonNode assigneesNode = issueNode.path("assignees");
        // Only the first assignee is kept. If no local user has that plane uid, assignedUid stays
        // unset and the item later shows up as unassigned in the reports.
        if (assigneesNode.isArray() && assigneesNode.size() > 0) {
            String assigneeId = assigneesNode.get(0).asText();
            Optional<User> mayBeUser = userRepository.findByPlaneUid(assigneeId);
            if(mayBeUser.isPresent()) workItem.setAssignedUid(mayBeUser.get().getUid());
        }
        
        // Extract labels if present
        JsonNode labelsNode = issueNode.path("labels");
        // Labels are flattened into one comma-separated string. A label name that itself holds a
        // comma turns into two entries whenever the string is split later.
        if (labelsNode.isArray() && labelsNode.size() > 0) {
            StringBuilder labels = new StringBuilder();
            for (JsonNode labelNode : labelsNode) {
                if (labels.length() > 0) {
                    labels.append(",");
                }
                // Object labels use name, then title, then id, whichever is first non-empty; plain
                // string entries, such as label ids, are stored as they are.
                if (labelNode.isObject()) {
                    // If it's a JSON object, try to extract name, title, or id
                    String labelName = labelNode.path("name").asText();
                    if (labelName.isEmpty()) {
                        labelName = labelNode.path("title").asText();
                    }
                    if (labelName.isEmpty()) {
                        labelName = labelNode.path("id").asText();
                    }
                    labels.append(labelName);
                } else {
                    // If it's already a string
                    labels.append(labelNode.asText());
                }
            }
            workItem.setLabels(labels.toString());
        }
        // projectName becomes the last label that is not a start- or end- time label, e.g.
        // "start-9am,web,end-6pm" gives "web". With only time labels it stays unset.
        if(workItem.getLabels() != null){
            String[] labels = workItem.getLabels().split(",");
            for (String label : labels) {
                // The prefix test here is on the lowercased label, so "Start-9am" is also skipped;
                // processLabelUpdate tests the prefix with case kept.
                if(!label.toLowerCase().startsWith("start-") && !label.toLowerCase().startsWith("end-")){
                    workItem.setProjectName(label);
                }
            }
        }

        // Extract estimate if present
        if(issueNode.path("estimate_point").get("value") != null){
            // This runs only when estimate_point is an object with a value field. asInt(0) turns
            // non-numeric text into 0, and only positive numbers are stored, so 0 or a negative
            // value leaves the estimate null.
            int estimate = issueNode.path("estimate_point").get("value").asInt(0);
            // Zero is not stored, which keeps "estimate" counted as missing by both data checks.
            if(estimate > 0){
                workItem.setEstimate(estimate);
            }
        };

        String startDateStr = issueNode.path("start_date").asText();
        String dueDateStr = issueNode.path("target_date").asText();
        
        // The parent id is stored as raw text: a JSON null parent becomes the text "null" and an
        // absent one becomes "". checkMissingDataByUid finds children by comparing this field with
        // a parent's uid.
        String parentUid = issueNode.path("parent").asText();
        workItem.setParentUid(parentUid);
        // Dates must be ISO yyyy-MM-dd. Any other form makes LocalDate.parse throw, and the caller
        // skips the whole issue.
        if (StringUtils.hasText(startDateStr) && !startDateStr.equals("null")) {
            workItem.setStartDate(LocalDate.parse(startDateStr));
        } else {
            workItem.setStartDate(null);
        }
        
        if (StringUtils.hasText(dueDateStr) && !dueDateStr.equals("null")) {
            workItem.setDueDate(LocalDate.parse(dueDateStr));
        } else {
            workItem.setDueDate(null);
        }
        
        return workItem;
    }
    
    /**
     * Loads every work item and filters in memory, so cost grows with the whole table, not the
     * page size. The search is a case-insensitive substring test on the title only; null or empty
     * filters let everything through.
     */
    public Page<PlaneWorkItem> getWorkItems(
            String search,
            WorkItemPriority priority,
            WorkItemStage stage,
            int page,
            int size) {
        
        // PageRequest.of throws IllegalArgumentException for a negative page or a size below one,
        // before any data is loaded.
        Pageable pageable = PageRequest.of(page, size, Sort.by("updatedAt").descending());
        
        // The full table is read on each call; nothing is pushed down to the database.
        List<PlaneWorkItem> allItems = workItemRepository.findAll();
        
        // Apply filters in memory
        List<PlaneWorkItem> filteredItems = allItems.stream()
            .filter(item -> search == null || search.isEmpty() || 
                (item.getTitle() != null && item.getTitle().toLowerCase().contains(search.toLowerCase())))
            .filter(item -> priority == null || item.getPriority() == priority)
            .filter(item -> stage == null || item.getStage() == stage)
            .collect(Collectors.toList());
        
        // Apply pagination manually
        int start = (int) pageable.getOffset();
        // Offset is page times size: page 2 with size 10 starts at 20. With 25 matches, end is
        // min(30, 25) = 25, so the page holds items 20 to 24.
        int end = Math.min((start + pageable.getPageSize()), filteredItems.size());
        // A start at or past the match count gives an empty page instead of letting subList throw.
        // subList returns a view over filteredItems, not a copy.
        List<PlaneWorkItem> pageContent = start < filteredItems.size() ? filteredItems.subList(start, end) : new ArrayList<>();
        
        // The total passed is the filtered count, so page counts reflect the filters rather than
        // the table size.
        return new PageImpl<>(pageContent, pageable, filteredItems.size());
    }
    
    /**
     * Get work items with assignee filter
     * @param search Optional search term for title
     * @param priority Optional priority filter
     * @param stage Optional stage filter
     * @param assigneeUid Optional assignee UID filter
     * @param page Page number
     * @param size Page size
     * @return Page of filtered work items
     */
    public Page<PlaneWorkItem> getWorkItems(
            String search,
            WorkItemPriority priority,
            WorkItemStage stage,
            String assigneeUid,
            int page,
            int size) {
        
        // Same in-memory paging as the overload above, with one more filter: an exact match of the
        // local assignee uid; a null or empty assigneeUid skips that filter.
        Pageable pageable = PageRequest.of(page, size, Sort.by("updatedAt").descending());
        
        List<PlaneWorkItem> allItems = workItemRepository.findAll();
        
        // Apply filters in memory
        List<PlaneWorkItem> filteredItems = allItems.stream()
            .filter(item -> search == null || search.isEmpty() || 
                (item.getTitle() != null && item.getTitle().toLowerCase().contains(search.toLowerCase())))
            .filter(item -> priority == null || item.getPriority() == priority)
            .filter(item -> stage == null || item.getStage() == stage)
            .filter(item -> assigneeUid == null || assigneeUid.isEmpty() || 
                (item.getAssignedUid() != null && item.getAssignedUid().equals(assigneeUid)))
            .collect(Collectors.toList());
        
        // Apply pagination manually
        int start = (int) pageable.getOffset();
        int end = Math.min((start + pageable.getPageSize()), filteredItems.size());
        List<PlaneWorkItem> pageContent = start < filteredItems.size() ? filteredItems.subList(start, end) : new ArrayList<>();
        
        return new PageImpl<>(pageContent, pageable, filteredItems.size());
    }
    
    /**
     * Counts every stored row with no filter applied, unlike the paged methods.
     */
    public long getTotalWorkItems() {
        return workItemRepository.count();
    }
    
    /**
     * Check for missing data in work items
     * @return Map containing results of the missing data check
     */
    public Map<String, Object> checkMissingData() {
        // Scans every item and sorts problems into two lists. Critical means no assignee, title or
        // stage; the rest are missing or invalid fields. One item can show up in both lists.
        // Nothing is written back to the database.
        Map<String, Object> response = new HashMap<>();
        // Get all work items from the database
        List<PlaneWorkItem> allItems = workItemRepository.findAll();
        List<Map<String, Object>> missingDataItems = new ArrayList<>();
        List<Map<String, Object>> criticalIssues = new ArrayList<>();
        int totalItems = allItems.size();
        int issuesCount = 0;
        int criticalCount = 0;
        // Each item gets fresh lists, so the findings of one item never carry over to the next.
        for (PlaneWorkItem item : allItems) {
            Map<String, Object> issues = new HashMap<>();
            List<String> missingFields = new ArrayList<>();
            List<String> criticalFields = new ArrayList<>();
            // Check for critical issues (assigned user, title and stage)
            if (item.getAssignedUid() == null || item.getAssignedUid().trim().isEmpty()) {
                // Whitespace-only text counts as missing here, the same as null or empty.
                criticalFields.add("assigned_user");
            }
            if (item.getTitle() == null || item.getTitle().trim().isEmpty()) {
                criticalFields.add("title");
            }
            if (item.getStage() == null) {
                criticalFields.add("stage");
            }

            // Check for regular issues
            if (item.getDueDate() == null) {
                missingFields.add("due_date");
            }
            if (item.getStartDate() == null) {
                missingFields.add("start_date");
            }
            if (item.getEstimate() == null || item.getEstimate().intValue() <= 0) {
                // A stored estimate of zero or below counts as missing, matching the positive-only
                // rule used when syncing.
                missingFields.add("estimate");
            }
            if (item.getDescription() == null || item.getDescription().trim().isEmpty()) {
                missingFields.add("description");
            }
            if (item.getProjectLabel() == null || item.getProjectLabel().trim().isEmpty()) {
                missingFields.add("project_label");
            }
            // Check for required labels (start/end)
            if (item.getLabels() == null || item.getLabels().trim().isEmpty()) {
                // A blank labels string is reported as "labels". The time-label check below runs
                // only when some labels exist, so an item never gets both entries.
                missingFields.add("labels");
            } else {
                // Parse labels and check for start/end patterns
                String labels = item.getLabels().toLowerCase();
                // This is a substring test on the lowercased string, so one start- or one end-
                // label anywhere satisfies it, and so does a label such as "restart-x".
                if (!labels.contains("start-") && !labels.contains("end-")) {
                    missingFields.add("required_labels (start, end)");
                }
            }
            if (item.getPriority() == null) {
                missingFields.add("priority");
            }
            // Check for date logic issues
            if (item.getStartDate() != null && item.getDueDate() != null) {
                // Only flagged when both dates exist; equal dates are allowed.
                if (item.getStartDate().isAfter(item.getDueDate())) {
                    missingFields.add("invalid_date_range (start date after due date)");
                }
            }
            // Check for overdue items
            if (item.getDueDate() != null && item.getDueDate().isBefore(LocalDate.now()) 
                && item.getStage() != WorkItemStage.DONE && item.getStage() != WorkItemStage.CANCELLED) {
                // Due strictly before today by the server's default-zone date. A null stage is
                // neither DONE nor CANCELLED, so it counts as open.
                missingFields.add("overdue_item");
            }
            // Add to critical issues list if critical fields are missing
            if (!criticalFields.isEmpty()) {
                // Critical entries carry only uid, title, stage and the critical field names; a
                // null stage is shown as "UNKNOWN".
                Map<String, Object> criticalIssue = new HashMap<>();
                criticalIssue.put("uid", item.getUid());
                criticalIssue.put("title", item.getTitle());
                criticalIssue.put("stage", item.getStage() != null ? item.getStage().toString() : "UNKNOWN");
                criticalIssue.put("critical_fields", criticalFields);
                criticalIssues.add(criticalIssue);
                criticalCount++;
            }
            // Add to missing data list if there are any issues
            if (!missingFields.isEmpty()) {
                // Only regular findings go here; an item whose only problems are critical is not
                // in this list.
                issues.put("uid", item.getUid());
                issues.put("title", item.getTitle());
                issues.put("stage", item.getStage() != null ? item.getStage().toString() : "UNKNOWN");
                issues.put("assigned_user", item.getAssignedUid() != null ? item.getAssignedUid() : "UNASSIGNED");
                issues.put("missing_fields", missingFields);
                missingDataItems.add(issues);
                issuesCount++;
            }
        }
        response.put("success", true);
        response.put("total_items", totalItems);
        response.put("items_with_issues", issuesCount);
        response.put("critical_issues_count", criticalCount);
        // Shares of 0 to 100 as doubles, e.g. 3 of 8 gives 37.5. With no items the value is the
        // integer 0, so the JSON type differs in that case.
        response.put("issues_percentage", totalItems > 0 ? (double) issuesCount / totalItems * 100 : 0);
        response.put("critical_percentage", totalItems > 0 ? (double) criticalCount / totalItems * 100 : 0);
        response.put("missing_data_items", missingDataItems);
        response.put("critical_issues", criticalIssues);
        return response;
    }
    
    /**
     * Check for overdue work items
     * @return Map containing results of the overdue items check
     */
    public Map<String, Object> checkOverdueItems() {
        // Lists items past their due date that are not DONE or CANCELLED. As a side effect, it
        // saves one OverDue notification row for each assigned item that has none yet.
        Map<String, Object> response = new HashMap<>();
        // Get all work items from the database
        List<PlaneWorkItem> allItems = workItemRepository.findAll();
        List<Map<String, Object>> overdueItems = new ArrayList<>();
        // today is read once, so every item is compared against the same date even if the scan
        // crosses midnight.
        LocalDate today = LocalDate.now();
        int totalItems = allItems.size();
        int overdueCount = 0;
        // This is the same overdue rule as in checkMissingData: due strictly before today and
        // stage not DONE or CANCELLED.
        for (PlaneWorkItem item : allItems) {
            // Check for overdue items (due date is past and stage is not Done or Cancelled)
            if (item.getDueDate() != null 
                && item.getDueDate().isBefore(today) 
                && item.getStage() != WorkItemStage.DONE 
                && item.getStage() != WorkItemStage.CANCELLED) {
                Map<String, Object> overdueItem = new HashMap<>();
                overdueItem.put("uid", item.getUid());
                overdueItem.put("title", item.getTitle());
                overdueItem.put("due_date", item.getDueDate().toString());
                overdueItem.put("stage", item.getStage().toString());
                overdueItem.put("assigned_uid", item.getAssignedUid());
                overdueItem.put("priority", item.getPriority() != null ? item.getPriority().toString() : "None");
                // Calculate days overdue
                long daysPastDue = ChronoUnit.DAYS.between(item.getDueDate(), today);
                // Whole calendar days: due on day 1 and checked on day 4 gives 3. Items due today
                // are not overdue here, so the value is at least 1.
                overdueItem.put("days_overdue", daysPastDue);

                // A notification row needs the user it is for, so unassigned overdue items are
                // listed but not logged.
                if(item.getAssignedUid() != null) {
                    List<NotificationLog> existingNotifications = notificationLogRepository
                        .findByWorkItemUidAndNotificationType(item.getUid(), NotificationType.OverDue);

                    // The lookup is by work item and type only, so an item gets a single OverDue
                    // row; later runs do not update its message with the growing day count.
                    if(existingNotifications.isEmpty()){
                        NotificationLog notification = new NotificationLog();
                        notification.setUid(UUID.randomUUID().toString());
                        notification.setUserUid(item.getAssignedUid());
                        notification.setWorkItemUid(item.getUid());
                        notification.setNotificationType(NotificationType.OverDue);
                        // The day count is written into the text once, when the row is first
                        // saved.
                        notification.setNotificationMsg("Work item is overdue by <daysPastDue> days".replace("<daysPastDue>", String.valueOf(daysPastDue)));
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
        response.put("overdue_percentage", totalItems > 0 ? (double) overdueCount / totalItems * 100 : 0);
        response.put("overdue_items", overdueItems);
        return response;
    }
    
    /**
     * Check for missing data in a specific work item by UID with 10-minute scheduling.
     * This method checks for missing data in an existing work item from the database,
     * notifies the assigned user via Google Chat, and schedules the next check.

     * @param uid The work item UID to check
     * @param count The current check count (starts from 1)
     * @return Map containing results of the missing data check for the specific work item
     */
    public Map<String, Object> checkMissingDataByUid(String uid, int count) throws JsonProcessingException {
        // LinkedHashMap keeps insertion order. buildMissingDataTemplate walks this map to build
        // the chat message, so the order of the puts below sets the order of lines in the
        // reminder.
        Map<String, Object> response = new LinkedHashMap<>();
        
        // Checks only run on working days in working hours; otherwise reschedule for next working day
        if (WeekendUtils.shouldSkipTodayCheck() || !WeekendUtils.isWorkingHours(LocalDateTime.now())) {
            // Outside working days or hours the same check number is rescheduled for 09:00 on the
            // next working day, so the reminder count does not advance over nights and weekends.
            logger.info("Skipping weekend check for work item {}, will reschedule for next working day", uid);
            
            // Calculate next working day at 9 AM IST
            LocalDateTime nextWorkingDay = WeekendUtils.getNextWorkingDay(LocalDate.now(), 9, 0);
            
            // Create URL for next attempt
            String scheduledUrl = appBaseUrl + "/api/check-missing-data-by-uid?uid=" + uid + "&count=" + count;
            
            try {
                // Uid and count are joined into the query string unencoded. The job is labelled
                // IST, while nextWorkingDay is computed with no zone attached.
                SchedulerResponse schedulerResponse = schedulerService.scheduleOneTimeJob(
                    scheduledUrl, 
                    nextWorkingDay,
                    "GET",
                    "Rescheduled weekend check for item " + uid + " (check #" + count + ")",
                    "{}", "{}",
                    "IST"
                );
                
                // Save scheduler job UUID to metadata
                if (schedulerResponse != null && schedulerResponse.getUuid() != null) {
                    // Recorded as MISSING_DATA_CHECK, which replaces any earlier SCHEDULED job of
                    // that type in the item's metadata.
                    saveSchedulerJobToMetadata(uid, schedulerResponse.getUuid(), nextWorkingDay, "MISSING_DATA_CHECK");
                }
                
                response.put("success", true);
                response.put("message", "Weekend check skipped, rescheduled for next working day: " + nextWorkingDay);
                response.put("rescheduled_for", nextWorkingDay.toString());
                return response;
            } catch (Exception e) {
                // If rescheduling fails, no check runs and nothing is queued, so the check chain
                // for this item stops here.
                logger.error("Error rescheduling weekend check for work item {}: {}", uid, e.getMessage(), e);
                response.put("success", false);
                response.put("message", "Error rescheduling weekend check");
                return response;
            }
        }
        
        // An unknown uid stops the chain: nothing is scheduled and success is false.
        Optional<PlaneWorkItem> optionalItem = workItemRepository.findByUid(uid);
        if (!optionalItem.isPresent()) {
            response.put("success", false);
            response.put("message", "Work item not found with UID: " + uid);
            return response;
        }
        // Children are items whose stored parentUid equals this uid.
        List<PlaneWorkItem> childWorkItems = workItemRepository.findByParentUid(optionalItem.get().getUid());
        PlaneWorkItem item = optionalItem.get();

        List<String> missingFields = new ArrayList<>();
        if (childWorkItems.isEmpty()&&(item.getEstimate() == null || item.getEstimate().intValue() <= 0)) {
            missingFields.add("estimate");
        }
        if (childWorkItems.size() > 0) {
            // AtomicBoolean gives the lambda a flag it can change, since a plain local variable
            // would have to be effectively final.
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
        // When due_date is absent it is always listed here, so the no-missing-data branch further
        // down only runs with a due date present.
        if (item.getDueDate() == null) {
            missingFields.add("due_date");
        }
        if (item.getStartDate() == null) {
            missingFields.add("start_date");
        }
        if (item.getDescription() == null || item.getDescription().trim().isEmpty()) {
            missingFields.add("description");
        }
        // The AI request goes out on every run, before the stage check, even for items that will
        // not be notified. Its reply is used only in the absent-user branch.
        String aiResponseForDescription  = isDescriptionProperAlignToTask(item.getDescription(), item.getTitle());
        // Same label rule as checkMissingData: blank labels give "labels", otherwise at least one
        // start- or end- substring is needed.
        if (item.getLabels() == null || item.getLabels().trim().isEmpty()) {
            missingFields.add("labels");
        } else {
            // Parse labels and check for start/end patterns
            String labels = item.getLabels().toLowerCase();
            if (!labels.contains("start-") && !labels.contains("end-")) {
                missingFields.add("required_labels (start, end)");
            }
        }
        // These keys are what the reminder shows. success and has_missing_data are left out when
        // the message is built.
        response.put("success", true);
        response.put("SequenceId", item.getSequenceId());
        response.put("Title", item.getTitle());
        response.put("Current Stage", item.getStage().toString());
        response.put("has_missing_data", !missingFields.isEmpty());
        response.put("Missing Fields", missingFields);
        // Only send notifications for IN_PROGRESS items and schedule next check
        if (item.getStage() == WorkItemStage.IN_PROGRESS) {
            // The chain of checks goes on only while the item is in progress. A run in any other
            // stage returns the findings and schedules nothing, which ends the chain.
            String assignedUid = optionalItem.get().getAssignedUid();
            // If the assignee uid is null or matches no user, neither branch runs: no message is
            // sent and no next check is scheduled.
            Optional<User> mayBeUser = userRepository.findByUid(assignedUid);
            if (mayBeUser.isPresent()) {
                User assignedUser = mayBeUser.get();
                
                // Check if user is present
                if (assignedUser.getIsPresent() != null && !assignedUser.getIsPresent()) {
                    // User is absent, send notification to admin/manager but don't schedule next check
                    logger.info("User {} is absent, pausing checks and sending notification for work item {}", 
                        assignedUser.getEmail(), uid);
                    // Only an explicit false pauses the checks; a null isPresent is treated as
                    // present. A reply that does not contain "yes" in any case is added to the
                    // response as the AI's reason.
                    if(aiResponseForDescription != null && !aiResponseForDescription.toLowerCase().contains("yes")){
                        response.put("Description", aiResponseForDescription);
                    }

                    // Send notification to admin and manager about absent user
                    sendAbsentUserNotification(assignedUser, item);
                    
                    // Return without scheduling next check - checks are paused
                    response.put("success", true);
                    response.put("message", "User is absent, checks paused. Notification sent to admin/manager.");
                    response.put("user_absent", true);
                    response.put("user_email", assignedUser.getEmail());
                    response.put("action", "checks_paused");
                    return response;
                }
                
                // User is present, continue with normal checks
                HashMap<String, String> mentionedUsers = new HashMap<>();
                // Keys are userUid for the assignee, plus admin and manager filled by the loop
                // below.
                mentionedUsers.put("userUid", mayBeUser.get().getGoogleChatId());
                String[] roles = {"ROLE_ADMIN", "ROLE_MANAGER"};
                // An empty result leaves the admin and manager keys unset, so their mentions are
                // built from null ids.
                List<User> authorizedUser = userRepository.findByRolesIn(roles);
                // Each admin or manager fills the key of its own role; the last of each role wins.
                authorizedUser.forEach(user -> {
                    mentionedUsers.put(user.getRoles().contains("ROLE_ADMIN") ? "admin" : "manager", user.getGoogleChatId());
                });

                // Notify and reschedule if data is missing, otherwise schedule the overdue check
                if (!missingFields.isEmpty()) {
                    
                    // Built from the response so far. Example: sequence 42, title "Login", stage
                    // IN_PROGRESS and missing [due_date, labels] give the lines "*SequenceId* :
                    // 42", "*Title* : Login", "*Current Stage* : IN_PROGRESS" and "*Missing
                    // Fields* : [due_date, labels]".
                    String dataTemplate = buildMissingDataTemplate(response);
                    // The angle-bracket tokens are keys of placeHolder below and are swapped for
                    // their values by the chat service.
                    String template = "Hello <userUid>,\n\n" +
                            "We noticed that some required information is missing from your records. Please review and complete the following data:\n\n" +
                            "<data>\n" +
                            "You can update the information using the following link:\n<url>\n\nCC: <manager>, <admin>";

                    HashMap<String, String> placeHolder = new HashMap<>();
                    placeHolder.put("<userUid>", "<users/" + mentionedUsers.get("userUid") + ">");
                    placeHolder.put("<manager>", "<users/" + mentionedUsers.get("admin") + ">");
                    placeHolder.put("<admin>", "<users/" + mentionedUsers.get("manager") + ">");
                    // Link to the item's Plane browse page, built from the project identifier and
                    // sequence number.
                    placeHolder.put("<url>", getWorkItemUrl(uid));
                    placeHolder.put("<data>", dataTemplate);
                    
                    // The text this returns is stored in the notification log as the message that
                    // went out.
                    String message = googleChatService.sendNotificationWithTemplate(template, placeHolder, null);
                    
                    // Handle notification logging for missing data
                    HashMap<String, Object> notificationData = new HashMap<>();
                    // This payload is one entry in the item's MissingData log history;
                    // notificationNumber is the check count it went out under.
                    notificationData.put("message", message);
                    notificationData.put("workItemUid", item.getUid());
                    notificationData.put("workItemTitle", item.getTitle());
                    notificationData.put("notificationNumber", count);
                    notificationData.put("timestamp", LocalDateTime.now().toString());
                    notificationData.put("missingFields", missingFields);
                    
                    // Runs before scheduling, and its errors are swallowed, so a logging failure
                    // never stops the next check from being queued.
                    handleNotificationLogging(item, notificationData, count);
                    
                    // Schedule next check in 10 minutes (only if missing data exists)
                    scheduleNextCheck(uid, count + 1);
                    
                    // The next call comes in with count + 1, so after three reminders the log
                    // shows counts 1, 2 and 3. The chain stops once the fields are complete, the
                    // item leaves in progress, the assignee is absent or scheduling fails.
                    logger.info("Sent missing data notification for work item {} (notification #{})", uid, count);
                } else {
                    // No missing data found, remove notification log if it exists
                    removeNotificationLogIfExists(item.getUid());
                    
                    // Still schedule overdue check at due date
                    scheduleOverdueCheck(uid, item.getDueDate());
                    
                    // Once complete, the MissingData history is deleted and a single overdue job
                    // is queued for the due date at the label time; no further missing-data check
                    // is scheduled.
                    logger.info("No missing data found for work item {}, removed notification log", uid);
                }
            }
        } else {
            // No Google Chat message or job is made for other stages, so a stage change away from
            // in progress ends the reminder chain at its next run.
            response.put("message", "Item is not in IN_PROGRESS stage, no checkup performed");
            logger.info("Work item {} is in {} stage, skipping checkup", uid, item.getStage());
        }
        return response;
    }

    private String getWorkItemUrl(String uid){
        // The item is reloaded by uid, so the link reflects what is stored at the moment of the
        // call.
        Optional<PlaneWorkItem> workItem = workItemRepository.findByUid(uid);
        if(workItem.isPresent()){
            String projectUid = workItem.get().getProjectLabel();
            String identifier = planeProjectRepository.findByUid(projectUid).get().getIdentifier();
            String workingItemUrlID = identifier+ "-"+workItem.get().getSequenceId();
            // Only the literal "/api/v1" is removed; an API address in any other form is used as
            // it is.
            String url = planeApiUrl.replace("/api/v1", "")+"/"+planeApiWorkplaceSlug+"/browse/"+workingItemUrlID;
            return url;
        }
        // An unknown uid gets a fixed workspace address instead of an item link.
        return "https://app.plane.so/example-workspace";
    }

    /**
     * Asks the AI service whether the description fits the title and returns its raw reply, or
     * null if there was none. String.format puts a null title or description in as the text
     * "null".
     */
    private String isDescriptionProperAlignToTask(String description, String title) {
        String promptMsg = String.format(
                "Given the task title: \"%s\" and the task description: \"%s\", determine whether the description aligns well with the title. " +
                        "Respond with 'Yes' or 'No' and explain why. " +
                        "strictly if yes then only say yes no need of explanation, if no then with the explanation and what maybe there as description.",
                title, description
        );
        // System prompt sent with each request, framing the model as a task reviewer.
        String systemMsg = "You are an expert task reviewer. Your job is to evaluate whether a task description accurately reflects its title and provide a brief explanation.";

        String aiResponse = aiService.sendRequest(promptMsg, systemMsg);
        // A null reply is only logged; the caller tests for null before reading it.
        if (aiResponse != null) {
            logger.info("AI evaluation result: {}", aiResponse);
        } else {
            logger.warn("Failed to get a response from AI for task evaluation.");
        }
        return aiResponse;
    }
    
    /**
     * Build the missing data template for notifications
     * @param response The response map containing missing data information
     * @return Formatted template string
     */
    private String buildMissingDataTemplate(Map<String, Object> response) {
        // Turns each response entry except the two status flags into a "*key* : value" line. List
        // values print in Java's "[a, b]" form.
        StringBuilder dataTemplate = new StringBuilder();
        for (Map.Entry<String, Object> entry : response.entrySet()) {
            // Skipping these keys keeps internal flags out of the user-facing message; every other
            // key, including ones added later, is shown.
            if (!"success".equals(entry.getKey()) && !"has_missing_data".equals(entry.getKey())) {
                dataTemplate.append("*" + entry.getKey()).append("* : ")
                        .append(entry.getValue())
                        .append("\n");
            }
        }
        return dataTemplate.toString();
    }
    
    
    /**
     * Handle notification logging for missing data notifications
     * @param item The work item
     * @param notificationData The notification data to save
     * @param count The notification count
     */
    private void handleNotificationLogging(PlaneWorkItem item, HashMap<String, Object> notificationData, int count) {
        // Keeps one MissingData row per work item, with every reminder stored as JSON of the form
        // {"notifications":[...]}. After checks 1 to 3 the list holds three entries and the count
        // is 3. All errors are logged and swallowed so the reminder flow goes on.
        try {
            // Check if notification log already exists for this work item with MissingData type
            List<NotificationLog> existingLog = notificationLogRepository
                    .findByWorkItemUidAndNotificationType(item.getUid(), NotificationType.MissingData);
            
            // If several rows exist, only the first one returned is appended to; the others are
            // left as they are.
            if (!existingLog.isEmpty()) {
                // Append to existing notification message JSON
                NotificationLog log = existingLog.get(0); // Get the first entry
                String existingMessages = log.getNotificationMsg();
                
                HashMap<String, Object> existingData;
                // fromJson and toJson are helpers from the base controller. A message that does
                // not parse is replaced by a new structure, which drops the earlier history.
                try {
                    existingData = fromJson(existingMessages, HashMap.class);
                } catch (JsonProcessingException e) {
                    logger.warn("Failed to parse existing notification message, creating new structure: {}", e.getMessage());
                    existingData = new HashMap<>();
                }
                // A stored JSON null parses to null, so it is replaced with an empty map before
                // use.
                if (existingData == null) {
                    existingData = new HashMap<>();
                }
                
                // Ensure we have a notifications list
                if (!existingData.containsKey("notifications")) {
                    // A parsed message without a notifications key, such as one from another
                    // writer, gets an empty list before the new entry is added.
                    existingData.put("notifications", new ArrayList<>());
                }
                
                // Add the new notification data
                ((List) existingData.get("notifications")).add(notificationData);
                // The list is cast raw because the parsed map is untyped; Jackson reads a JSON
                // array into a List.
                log.setNotificationMsg(toJson(existingData));
                // The count is overwritten with the current check number rather than incremented,
                // so it shows the latest reminder number.
                log.setNotificationCount(count);
                log.setNotificationType(NotificationType.MissingData);
                log.setUpdatedAt(LocalDateTime.now());
                
                notificationLogRepository.save(log);
                logger.info("Updated existing notification log for work item {} with notification #{}", item.getUid(), count);
            } else {
                // Create new notification log entry
                HashMap<String, Object> logData = new HashMap<>();
                // A new row starts its history with this reminder as the only entry.
                List<Object> notifications = new ArrayList<>();
                notifications.add(notificationData);
                logData.put("notifications", notifications);
                
                // The new row gets a random uid and the assignee's uid, and is created and updated
                // now.
                NotificationLog newLog = new NotificationLog(
                        io._2dots.apps.statusgrid.utils.StringUtils.generateRandomUid(),
                        item.getAssignedUid(),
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
     * Remove notification log if it exists for the work item
     * @param workItemUid The work item UID
     */
    private void removeNotificationLogIfExists(String workItemUid) {
        try {
            // Find the item's MissingData log, whatever check number it reached
            List<NotificationLog> existingLog = notificationLogRepository.findByWorkItemUidAndNotificationType(workItemUid, NotificationType.MissingData);
            // Every matching row is deleted, so the next in-progress chain for this item starts a
            // new history at count 1.
            if (!existingLog.isEmpty()) {
                // Any failure is only logged; checkMissingDataByUid still goes on to schedule the
                // overdue check.
                notificationLogRepository.deleteAll(existingLog);
                logger.info("Removed notification log for work item {}", workItemUid);
            }
        } catch (Exception e) {
            logger.error("Error removing notification log for work item {}: {}", workItemUid, e.getMessage(), e);
        }
    }
    
    /**
     * Schedule next check for missing data
     * @param uid The work item UID
     * @param nextCount The next check count
     */
    private void scheduleNextCheck(String uid, int nextCount) {
        // Queues the next missing-data check ten minutes from now and records it in metadata. Any
        // error is only logged, which quietly ends the check chain for that item.
        try {
            // The count in the URL is what the next checkMissingDataByUid call receives, so it
            // rises by one with each reminder.
            String scheduledUrl = appBaseUrl + "/api/check-missing-data-by-uid?uid=" + uid + "&count=" + nextCount;
            // Read from the JVM's default clock zone and handed to the scheduler with the zone
            // name IST.
            LocalDateTime nextCheckTime = LocalDateTime.now().plusMinutes(10);
            
            SchedulerResponse schedulerResponse = schedulerService.scheduleOneTimeJob(
                scheduledUrl, nextCheckTime, "GET", "Scheduled missing data check #" + nextCount + " for item " + uid, "{}", "{}", "IST");
            
            // Save scheduler job UUID to metadata
            if (schedulerResponse != null && schedulerResponse.getUuid() != null) {
                // Metadata is updated only when the scheduler returned a uuid; otherwise the job
                // may run without being recorded.
                saveSchedulerJobToMetadata(uid, schedulerResponse.getUuid(), nextCheckTime, "MISSING_DATA_CHECK");
            }
            
            logger.info("Scheduled next check for work item {} at {} (check #{})", uid, nextCheckTime, nextCount);
        } catch (Exception e) {
            // A failure here leaves no next check queued, so reminders stop until something
            // schedules a new check.
            logger.error("Error scheduling next check for work item {}: {}", uid, e.getMessage(), e);
        }
    }
    
    /**
     * Schedule overdue check at due date using time from labels
     * @param uid The work item UID
     * @param dueDate The due date
     */
    private void scheduleOverdueCheck(String uid, LocalDate dueDate) {
        // Queues one overdue check on the due date, at the time taken from the item's labels. A
        // null due date does nothing.
        try {
            if (dueDate != null) {
                // This endpoint takes no count; each request is a single overdue check.
                String scheduledUrl = appBaseUrl + "/api/check-overdue-item-by-uid?uid=" + uid;
                
                // Get the work item to extract time from labels
                Optional<PlaneWorkItem> workItem = workItemRepository.findByUid(uid);
                // Stays at 09:00 if the item has gone missing since the caller loaded it.
                LocalTime scheduledTime = LocalTime.of(9, 0); // Default time
                
                if (workItem.isPresent()) {
                    // Reads the stored labels, e.g. due day D with "end-6pm" gives a check at D
                    // 18:01, and with no time label at D 09:00.
                    scheduledTime = extractTimeFromLabels(workItem.get().getLabels());
                }
                
                // Create LocalDateTime with due date and time from labels
                LocalDateTime checkTime = dueDate.atTime(scheduledTime);
                
                SchedulerResponse schedulerResponse = schedulerService.scheduleOneTimeJob(
                    scheduledUrl, checkTime, "GET", "Scheduled overdue check for item " + uid, "{}", "{}", "IST");
                
                // Save scheduler job UUID to metadata
                if (schedulerResponse != null && schedulerResponse.getUuid() != null) {
                    // Recorded as OVERDUE_CHECK, which replaces any earlier SCHEDULED overdue job
                    // for this item in metadata.
                    saveSchedulerJobToMetadata(uid, schedulerResponse.getUuid(), checkTime, "OVERDUE_CHECK");
                }
                
                logger.info("Scheduled overdue check for work item {} at {} (parsed from labels)", uid, checkTime);
            }
        } catch (Exception e) {
            logger.error("Error scheduling overdue check for work item {}: {}", uid, e.getMessage(), e);
        }
    }

    /**
     * Check if a specific work item is overdue
     * @param workItemUid The work item UID to check
     * @return Map containing overdue status and details
     */
    public Map<String, Object> checkOverdueItemByUid(String workItemUid) {
        // Checks one item when its overdue job fires. Unlike checkMissingDataByUid it only skips
        // non-working days and not hours, and it schedules nothing after running. When the item is
        // overdue, it saves an OverDue row and posts a chat alert.
        Map<String, Object> response = new HashMap<>();

        // Check if today is weekend - if so, reschedule for next working day
        if (WeekendUtils.shouldSkipTodayCheck()) {
            // On a skipped day the same check is moved to 09:00 on the next working day and
            // recorded as OVERDUE_CHECK.
            logger.info("Skipping weekend overdue check for work item {}, will reschedule for next working day", workItemUid);
            
            // Calculate next working day at 9 AM IST
            LocalDateTime nextWorkingDay = WeekendUtils.getNextWorkingDay(LocalDate.now(), 9, 0);
            
            // Create URL for next attempt
            String scheduledUrl = appBaseUrl + "/api/check-overdue-item-by-uid?uid=" + workItemUid;
            
            try {
                // Same URL with no count, so the moved check is the same single check.
                SchedulerResponse schedulerResponse = schedulerService.scheduleOneTimeJob(
                    scheduledUrl, 
                    nextWorkingDay,
                    "GET",
                    "Rescheduled weekend overdue check for item " + workItemUid,
                    "{}", "{}",
                    "IST"
                );
                
                // Save scheduler job UUID to metadata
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

        // An unknown uid returns success false with nothing logged or sent.
        Optional<PlaneWorkItem> optionalItem = workItemRepository.findByUid(workItemUid);
        
        if (!optionalItem.isPresent()) {
            response.put("success", false);
            response.put("message", "Work item not found with UID: " + workItemUid);
            return response;
        }
        
        PlaneWorkItem item = optionalItem.get();
        // Compared at full date-time, not just the date, so the label time matters.
        LocalDateTime today = LocalDateTime.now();
        
        // These defaults are reported when the item is not overdue.
        boolean isOverdue = false;
        long daysPastDue = 0;

        // Extract time from labels for comparison
        LocalTime scheduledTime = extractTimeFromLabels(item.getLabels());
        // Due date plus label time, e.g. due D with "end-6pm" gives D 18:01. It stays null when
        // there is no due date, and the null check in the condition below runs before checkTime is
        // used.
        LocalDateTime checkTime = item.getDueDate() != null ? item.getDueDate().atTime(scheduledTime) : null;

        // Check if the item is overdue
        if (item.getDueDate() != null 
                && checkTime.isBefore(today) 
                && item.getStage() == WorkItemStage.IN_PROGRESS) {
            // Only IN_PROGRESS counts here, whereas checkOverdueItems counts any stage that is not
            // DONE or CANCELLED.
            isOverdue = true;
            // Whole days from the due date to today's date: a check at 18:05 on the due day itself
            // is overdue with 0 days, and the next day gives 1.
            daysPastDue = java.time.temporal.ChronoUnit.DAYS.between(item.getDueDate(), today);


            // No existing row is looked up here, so every overdue run for an assigned item saves
            // another OverDue row.
            NotificationLog notification = new NotificationLog();
            notification.setUid(UUID.randomUUID().toString());
            notification.setUserUid(item.getAssignedUid());
            notification.setWorkItemUid(workItemUid);
            notification.setNotificationType(NotificationType.OverDue);
            notification.setNotificationMsg("Work item is overdue by <daysPastDue> days".replace("<daysPastDue>", String.valueOf(daysPastDue)));
            notification.setNotificationCount(1);
            notification.setIsEmailNotification(false);
            // A log needs the user it is for, so an unassigned item gets none.
            if (item.getAssignedUid() != null) {
                notificationLogRepository.save(notification);
            }

            // The alert goes to the assignee's chat id, so it needs a local user.
            Optional<User> mayBeUser = userRepository.findByUid(optionalItem.get().getAssignedUid());
            // With no user, the still-empty response is returned, with no success key and no chat
            // message, even though the row above may have been saved for a uid that matches no
            // user.
            if (mayBeUser.isEmpty()) {
                logger.error("No assigned user for work item {}", workItemUid);
                return response;
            }
            // Keys and filling are the same as in checkMissingDataByUid: the assignee, then one
            // admin and one manager id from the role query.
            HashMap<String, String> mentionedUsers = new HashMap<>();
            mentionedUsers.put("userUid", mayBeUser.get().getGoogleChatId());
            String[] roles = {"ROLE_ADMIN", "ROLE_MANAGER"};
            List<User> authorizedUser = userRepository.findByRolesIn(roles);
            authorizedUser.forEach(user -> {
                mentionedUsers.put(user.getRoles().contains("ROLE_ADMIN") ? "admin" : "manager", user.getGoogleChatId());
            });

            // The alert body names the item by its uid and title.
            String dataTemplate = "This is to inform you that the following work item has gone overdue:\n\n" + optionalItem.get().getUid() + "\n" + "Title: " + optionalItem.get().getTitle();
            // Tokens here are replaced from placeHolder by the chat service; <link> carries the
            // browse URL.
            String template = "Hello <userUid>,\n\n" +
                    "[Overdue]\n\n" +
                    "<data>\n\n" +
                    " <link> \n" +
                    " CC <manager> <admin>";

            HashMap<String, String> placeHolder = new HashMap<>();
            placeHolder.put("<userUid>", "<users/" + mentionedUsers.get("userUid") + ">");
            placeHolder.put("<manager>", "<users/" + mentionedUsers.get("admin") + ">");
            placeHolder.put("<admin>", "<users/" + mentionedUsers.get("manager") + ">");
            placeHolder.put("<link>", getWorkItemUrl(workItemUid));
            placeHolder.put("<data>", dataTemplate);
            // The text this returns is not stored; only the OverDue row above records the alert.
            googleChatService.sendNotificationWithTemplate(template, placeHolder, null);
        }
        
        // Written whether or not the item is overdue; days_overdue is present only when it is.
        response.put("success", true);
        response.put("uid", item.getUid());
        response.put("title", item.getTitle());
        response.put("is_overdue", isOverdue);
        response.put("due_date", item.getDueDate() != null ? item.getDueDate().toString() : null);
        response.put("stage", item.getStage().toString());
        response.put("assigned_uid", item.getAssignedUid());
        response.put("priority", item.getPriority() != null ? item.getPriority().toString() : "None");
        
        if (isOverdue) {
            response.put("days_overdue", daysPastDue);
        }
        
        return response;
    }

    // ==================== Event Handlers ====================

    /**
     * Handle create event from webhook
     * @param webhookPayload The webhook payload
     */
    public void handleCreateEvent(WebhookPayload webhookPayload) {
        // Handles a create webhook. Either way it reloads the whole issue from Plane, then starts
        // the in-progress checks if the activity says the state changed to the stage's display
        // name. Any exception, including a payload with no activity, is logged and swallowed.
        try {
            // The payload id is the Plane issue id, used as the local uid.
            String workItemUid = webhookPayload.getData().getId();

            // Both branches make the same call, which inserts or overwrites by uid; the lookup
            // only chooses the log line.
            Optional<PlaneWorkItem> existingItem = workItemRepository.findByUid(workItemUid);
            if (existingItem.isPresent()) {
                logger.info("Work item already exists during create event, updating: {}", workItemUid);
                fetchAndCreateWorkItemFromAPI(workItemUid);
            } else {
                // Create new work item by fetching latest data from API
                logger.info("Creating new work item, fetching from API: {}", workItemUid);
                fetchAndCreateWorkItemFromAPI(workItemUid);
            }


            // A payload with no activity makes the get calls below throw, which ends in the catch
            // after the item has been saved.
            Map<String, Object> activity = webhookPayload.getActivity();
            System.out.println("Activity: "+activity);
            // Here new_value is compared to the display name of the stage mapStateNameToStage
            // returns. In handleUpdateEvent it is compared to the text "In Progress".
            if(activity.get("field") != null && activity.get("field").equals("state")){
            	// Starts the chain with check #1 one minute from now through handleInProgressTodo.
            	if(activity.get("new_value") != null && activity.get("new_value").equals(mapStateNameToStage("In Progress").toString()))
            	{
            		// Handle in-progress todo specific actions
                    handleInProgressTodo(workItemUid);
                    logger.info("Work item {} is in progress, we are scheduling for next 5 min ", workItemUid);
            	}
            		
            }

        } catch (Exception e) {
            logger.error("Error handling create event: {}", e.getMessage(), e);
        }
    }
    
    /**
     * Handle update event from webhook
     * Fetches latest data from API when work item exists, creates if missing
     * @param webhookPayload The webhook payload
     */
    public void handleUpdateEvent(WebhookPayload webhookPayload) {
        // Handles an update webhook in a fixed order: reload the item from Plane, apply the
        // activity field on top and save, then start the in-progress checks if the state changed
        // to in progress. Errors are logged and swallowed.
        try {
            // Without an id there is nothing to look up, so the event is dropped before any API
            // call.
            if (webhookPayload.getData() == null || webhookPayload.getData().getId() == null) {
                logger.error("Invalid webhook payload: missing data or ID");
                return;
            }
            
            // Plane issue id, used as the local uid for every lookup below.
            String workItemUid = webhookPayload.getData().getId();
           
            // Only decides whether a first fetch is needed; the item is fetched again below in
            // every case.
            Optional<PlaneWorkItem> existingItem = workItemRepository.findByUid(workItemUid);

            // Handle case where work item doesn't exist - fetch from Plane API
            if (!existingItem.isPresent()) {
                // An update for an item never seen locally is first loaded from Plane, so the
                // activity has a row to apply to.
                logger.warn("Work item not found for update event, fetching latest data from API: {}", workItemUid);
                fetchAndCreateWorkItemFromAPI(workItemUid);
                
                // Check again after API fetch
                existingItem = workItemRepository.findByUid(workItemUid);
                // The fetch swallows its own errors, so this second lookup is the only sign it
                // failed; the event is dropped.
                if (!existingItem.isPresent()) {
                    logger.error("Work item still not found after API fetch: {}", workItemUid);
                    return;
                }
            }
            
            // Always fetch latest data from API to ensure we have complete work item data
            fetchAndCreateWorkItemFromAPI(workItemUid);
            
            // Now process the specific activity-based updates
            processActivityBasedUpdate(webhookPayload);

            // Set when the state path already started the checks, so the state_id path below
            // cannot start them a second time.
            boolean isTaskProcessed = false;
            // A null activity makes the get calls below throw into the catch;
            // processActivityBasedUpdate has already refetched in that case.
            Map<String,Object> activity = webhookPayload.getActivity();
            // Here new_value is a state display name; it must equal "In Progress" exactly, with
            // that case.
            if(activity.get("field") != null && activity.get("field").equals("state")){

                // The chain starts with check #1 one minute out; handleInProgressTodo records it
                // as VALIDATION_CHECK.
                if(activity.get("new_value") != null && activity.get("new_value").equals("In Progress")){
                    // Handle in-progress todo specific actions
                    handleInProgressTodo(workItemUid);
                    isTaskProcessed = true;
                    logger.info("Work item {} is in progress, we are scheduling for next 5 min ", workItemUid);
                }
            }
            // Here new_value is a state uid, which is turned into a stage through the local states
            // table.
            if(activity.get("field") != null && activity.get("field").equals("state_id")){
                // Skipped when the name path above already started the checks for this event.
                if(activity.get("new_value") != null && !isTaskProcessed) {
                    // An unknown state uid is only logged and no checks are started.
                    Optional<State> mayBeState = stateRepository.findByUid(activity.get("new_value").toString());
                    if (!mayBeState.isPresent())
                    {
                        logger.error("State not found for update event: {}", activity.get("new_value").toString());
                    }else{
                        String stage = mayBeState.get().getStage().toString();
                        // Matches only when the stage's text form, lowercased, is exactly "in
                        // progress".
                        if(stage.toLowerCase().equals("in progress")){
                            handleInProgressTodo(workItemUid);
                            isTaskProcessed = true;
                        }
                    }
                }
            }

        } catch (Exception e) {
            logger.error("Error handling update event: {}", e.getMessage(), e);
        }
    }
    
    /**
     * Fetch work item data from Plane API and create/update in local database
     * @param workItemUid The work item UID to fetch
     */
    public void fetchAndCreateWorkItemFromAPI(String workItemUid) {
        // Finds one issue by asking Plane for the issue list of each stored project in turn and
        // scanning it for the uid. That costs one API call per project until a match. The first
        // match is converted, keeps the stored metadata and is saved, and the method then returns.
        // Failures are logged, never thrown.
        try {
            logger.info("Fetching work item data from Plane API for UID: {}", workItemUid);
            
            // Get all project IDs from Plane to search for the work item
            List<String> projectIds = planeProjectRepository.findAll().stream()
                    .map(planeProject -> planeProject.getUid())
                    .toList();
            
            // Search for the work item across all projects
            for (String projectId : projectIds) {
                // Each project has its own try, so a failing project is logged and the search
                // moves on to the next.
                try {
                    // Project uids are trimmed here, unlike in the bulk sync.
                    ResponseEntity<String> planeResponse = planeApiService.getProjectIssues(projectId.trim());
                    
                    if (planeResponse.getStatusCode().is2xxSuccessful()) {
                        // A body that is not JSON throws here and is caught per project.
                        JsonNode rootNode = objectMapper.readTree(planeResponse.getBody());
                        JsonNode resultsNode = rootNode.path("results");
                        
                        if (resultsNode.isArray()) {
                            // Find the specific work item by UID
                            for (JsonNode issueNode : resultsNode) {
                                // Plane issue ids are compared exactly with the uid the webhook
                                // supplied.
                                String issueId = issueNode.path("id").asText();
                                if (workItemUid.equals(issueId)) {
                                    try {
                                        // A conversion error is logged and the scan goes on, so
                                        // the same uid could still be found under a later project.
                                        PlaneWorkItem workItem = convertJsonToWorkItem(issueNode);
                                        // Carries over scheduler jobs and activity logs, since the
                                        // converted entity starts without metadata.
                                        workItemRepository.findByUid(workItemUid).ifPresent(stored -> workItem.setMetadata(stored.getMetadata()));
                                        workItemRepository.save(workItem);
                                        logger.info("Successfully fetched and saved work item from API: {}", workItemUid);
                                        // Returning here ends the search after the first
                                        // successful save; later projects are not requested.
                                        return; // Found and saved, exit
                                    } catch (Exception conversionError) {
                                        logger.error("Error converting work item from API data for {}: {}", workItemUid, conversionError.getMessage(), conversionError);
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
            
            // Reached only when no project produced a successful save; nothing changes locally.
            logger.warn("Work item {} not found in any configured project", workItemUid);
            
        } catch (Exception e) {
            logger.error("Error fetching work item from API: {}", e.getMessage(), e);
        }
    }
    
    /**
     * Process activity-based updates for specific fields
     * @param webhookPayload The webhook payload
     */
    private void processActivityBasedUpdate(WebhookPayload webhookPayload) throws JsonProcessingException {
        // Applies the single field named in the webhook activity to the stored item, then saves it
        // with updatedAt set to now. On the way it alerts admins when someone other than the admin
        // or the assignee edits the item, and blocks estimate edits on in-progress items. Errors
        // are logged and swallowed.
        try {
            // Payload data is assumed non-null; handleUpdateEvent checks it before calling.
            String workItemUid = webhookPayload.getData().getId();
            Optional<PlaneWorkItem> existingItem = workItemRepository.findByUid(workItemUid);
            // Needs at least one non-deleted ROLE_ADMIN user. With none, get(0) throws into the
            // catch below and the activity is not applied.
            String adminUserEmail = userRepository.findByRolesAndDeleted("ROLE_ADMIN",0).get(0).getEmail();
            // The item was just fetched by the caller, so a miss means that fetch failed.
            if (!existingItem.isPresent()) {
                logger.error("Work item not found during activity-based update: {}", workItemUid);
                return;
            }
            
            // This loaded copy is edited by the switch and saved once at the end.
            PlaneWorkItem existing = existingItem.get();
            Map<String, Object> activity = webhookPayload.getActivity();
            
            // Without a field name, the method refetches from Plane instead of applying anything.
            if (activity != null && activity.get("field") != null) {
                // The field name picks the switch case below; names not listed only reach the
                // default log line.
                String field = activity.get("field").toString();
                Object newValue = activity.get("new_value");

                // newValue stays an Object; each case converts it with toString or String.valueOf.
                logger.info("Processing activity update for field: {} with new value: {}", field, newValue);

                // Send notification when someone other than the admin or the assignee updates the item

                HashMap<String,String> actor = (HashMap<String, String>) activity.get("actor");
                // No actor or no actor email means no edit alert, and the field update still goes
                // ahead.
                if(actor != null && actor.get("email") != null){
                    // notify only if actor is not admin
                    if (!Objects.equals(actor.get("email"), adminUserEmail) && existing.getAssignedUid() != null) {
                        // The alert is only possible when the assignee is a known local user,
                        // because it quotes their name and email.
                        Optional<User> assignedUser = userRepository.findByUid(existing.getAssignedUid());

                        if (assignedUser.isPresent()) {
                            String assignedUserEmail = assignedUser.get().getEmail();
                            String actorEmail = actor.get("email");

                            // Edits by the assignee are expected; only edits by a third person
                            // raise the alert.
                            if (!Objects.equals(actorEmail, assignedUserEmail)) {
                                // Actor name parts are joined with a space; a missing part shows
                                // up as "null".
                                String actorName = actor.get("first_name") + " " + actor.get("last_name");
                                Map<String, String> placeholders = new HashMap<>();
                                placeholders.put("<workItemTitle>", existing.getTitle());
                                placeholders.put("<actorName>", actorName);
                                placeholders.put("<actorEmail>", actorEmail);
                                placeholders.put("<assignedName>", assignedUser.get().getFirstname() + " " + assignedUser.get().getSurname());
                                placeholders.put("<assignedEmail>", assignedUserEmail);
                                placeholders.put("<fieldChanged>", field);
                                placeholders.put("<newValue>", String.valueOf(newValue));
                                placeholders.put("<adminMention>",getAdminUserGoogleId());
                                placeholders.put("<managerMention>", getManagerUserGoogleId());

                                // Placeholder tokens match the keys of the placeholders map;
                                // <newValue> is the raw new_value text.
                                String template = "Alert: Work item \"<workItemTitle>\" was updated by <actorName> (<actorEmail>) but is assigned to <assignedName> (<assignedEmail>). " +
                                        "Field changed: <fieldChanged>. New value: <newValue>. " +
                                        "Please verify if this change is authorized. \n " +
                                        "\nCC <adminMention> <managerMention>";
                                String message = googleChatService.sendNotificationWithTemplate(template, placeholders, null);
                                googleChatService.sendMessage(message, null);

                                logger.info("Sent notification: Actor {} updated work item {} assigned to {}",
                                        actorEmail, workItemUid, assignedUserEmail);
                            }
                        }
                    }
                }
                // Each case only changes the loaded entity; the single save after the switch
                // persists whatever it changed. A case that ends in break without changing
                // anything still saves with a new updatedAt.
                switch (field) {
                    // Handles an estimate edit: it is blocked when the item is in progress, the
                    // actor is not the admin and an estimate is already set; otherwise the new
                    // value is stored.
                    case "estimate_point":
                        // A null new_value leaves the estimate unchanged.
                        if (newValue != null) {
                            // Prevent estimate changes if work item is in IN_PROGRESS stage and estimate is already set, except for admin user
                            if (existing.getStage() == WorkItemStage.IN_PROGRESS && !Objects.equals(actor.get("email"), adminUserEmail) && existingItem.get().getEstimate() != null) {
                                // The blocked value is never copied onto the entity, so the stored
                                // estimate keeps its old value.
                                logger.warn("Estimate change attempt blocked for work item {} - item is in {} stage", workItemUid, existing.getStage());

                                // Send notification to user about blocked estimate change
                                String assignedUserUid = existing.getAssignedUid();
                                // Picks between alerting a known assignee and the unassigned
                                // message in the else branch.
                                logger.warn("assigned userUid is not null we can send a message {} ", assignedUserUid);
                                if (assignedUserUid != null) {
                                    Optional<User> assignedUser = userRepository.findByUid(assignedUserUid);
                                    if(assignedUser.isPresent()) {
                                        String chatUid = "<users/"+existing.getAssignedUser().getGoogleChatId()+">";
                                        Map<String, String> placeholders = new HashMap<>();
                                        placeholders.put("<userMention>", chatUid);
                                        placeholders.put("<workItemTitle>", existing.getTitle());
                                        placeholders.put("<currentStage>", existing.getStage().toString());
                                        placeholders.put("<adminMention>", getAdminUserGoogleId());
                                        placeholders.put("<managerMention>", getManagerUserGoogleId());

                                        String template = "Dear <userMention>, " +
                                                "Estimate change blocked for work item \"<workItemTitle>\" - estimates cannot be changed after work has started (current stage: <currentStage>) " +
                                                "CC <adminMention> <managerMention>";

                                        String message = googleChatService.sendNotificationWithTemplate(template, placeholders, null);


                                        HashMap<String, Object> body =new HashMap<>();
                                        // The write-back body carries the activity's
                                        // old_identifier as estimate_point, to be sent to Plane
                                        // below.
                                        body.put("estimate_point", activity.get("old_identifier"));
                                        if (!Objects.equals(actor.get("email"), adminUserEmail)) {
                                            googleChatService.sendMessage(message, null);
                                            // Blocked attempts are counted in one EstimateUpdated
                                            // row per item, type and assignee: the first creates
                                            // it at 1, and each later one adds 1.
                                            Optional<NotificationLog> oldNotificationLog = notificationLogRepository.findByWorkItemUidAndNotificationTypeAndUserUid(
                                                    existingItem.get().getUid(),
                                                    NotificationType.EstimateUpdated,
                                                    existingItem.get().getAssignedUid());

                                            // Looked up by assignee too, so a reassigned item
                                            // starts a new counter.
                                            if (oldNotificationLog.isEmpty()) {
                                                // Save notification log
                                                NotificationLog notification = new NotificationLog();
                                                notification.setUid(UUID.randomUUID().toString());
                                                notification.setUserUid(existing.getAssignedUid());
                                                notification.setWorkItemUid(workItemUid);
                                                notification.setNotificationType(NotificationType.EstimateUpdated);
                                                notification.setNotificationMsg("Estimate change blocked - work item is in <currentStage> stage \n It is unassigned task and action taken by <actorName>".replace("<currentStage>", existing.getStage().toString()));
                                                notification.setNotificationCount(1);
                                                notification.setIsEmailNotification(false);
                                                notificationLogRepository.save(notification);
                                            } else {
                                                oldNotificationLog.get().setNotificationCount(oldNotificationLog.get().getNotificationCount() + 1);
                                                notificationLogRepository.save(oldNotificationLog.get());
                                            }
                                            // Restore the previous estimate in Plane
                                            ResponseEntity<String> response = planeApiService.updateIssue(existingItem.get().getProjectLabel(), existing.getUid(), body);
                                            logger.info("Updated estimate for work item {} in Plane API: {}", workItemUid, response.getStatusCode());
                                        }
                                    }
                                }else {
                                    // With no assignee the message goes out with the actor's email
                                    // filled in, and no row is saved, since the row needs a user.
                                    logger.warn("assigned userUid is null we can send a message {} ", assignedUserUid);
                                    googleChatService.sendMessage(
                                            "Estimate change blocked - work item is in <currentStage> stage \n It is unassigned task and action taken by <actorName>"
                                                    .replace("<currentStage>", existing.getStage().toString())
                                                    .replace("<actorName>", actor.get("email"))
                                    , null);
                                }                            
                                // Leaves the switch for every blocked edit, whether or not anyone
                                // was notified.
                                break;
                            }

                            // Allowed edits: "5" stores 5; the text "null" clears the estimate and
                            // counts an EstimateUpdated row; any other non-number, such as "abc",
                            // leaves the estimate unchanged and is only logged.
                            try {
                                // The old value is kept only for the log line.
                                Integer oldEstimate = existing.getEstimate();
                                // parseInt takes whole-number text only, so "2.5" also goes to the
                                // catch.
                                Integer newEstimate = Integer.parseInt(newValue.toString());
                                existing.setEstimate(newEstimate);
                                logger.info("Updated estimate for {} from {} to {}", workItemUid, oldEstimate, newEstimate);
                            } catch (NumberFormatException e) {
                                // Fetched before the null test, though it is only used when the
                                // value is "null".
                                Optional<NotificationLog> oldNotificationLog = notificationLogRepository.findByWorkItemUidAndNotificationTypeAndUserUid(
                                        existingItem.get().getUid(),
                                        NotificationType.EstimateUpdated,
                                        existingItem.get().getAssignedUid());
                                // A cleared estimate in Plane comes through as the text "null"; it
                                // is the only non-number that changes stored data.
                                if(newValue.toString().equals("null")){
                                    // Also update the entity field to null
                                    existing.setEstimate(null);
                                    if (oldNotificationLog.isEmpty()) {
                                        // Save notification log
                                        NotificationLog notification = new NotificationLog();
                                        notification.setUid(UUID.randomUUID().toString());
                                        notification.setUserUid(existing.getAssignedUid());
                                        notification.setWorkItemUid(workItemUid);
                                        notification.setNotificationType(NotificationType.EstimateUpdated);
                                        notification.setNotificationMsg("Estimate cleared (set to null)");

                                        notification.setNotificationCount(1);
                                        notification.setIsEmailNotification(false);
                                        notificationLogRepository.save(notification);
                                    } else {
                                        oldNotificationLog.get().setNotificationCount(oldNotificationLog.get().getNotificationCount() + 1);
                                        notificationLogRepository.save(oldNotificationLog.get());
                                    }
                                }
                                // Logged for every non-number, including the handled "null" case.
                                logger.warn("Failed to parse estimate value: {}", newValue);
                            }
                        }
                        break;
                    case "state":
                        // A null new_value leaves the stage and the activity log unchanged.
                        if (newValue != null) {
                            // Old and new stage text are captured around the change for the
                            // activity log entry.
                            String oldStage = existing.getStage().toString();
                            existing.setStage(mapStateNameToStage(newValue.toString()));
                            String newStage = existing.getStage().toString();

                            // Save activity log to metadata
                            saveActivityLogToMetadata(existing, oldStage, newStage);

                            logger.info("Updated stage for {}: {} also saved in metadata", workItemUid, newValue);
                        }
                        break;
                    // new_value is a state uid, mapped through the local states table.
                    case "state_id":
                        if (newValue != null) {
                            // A null stage is written as "UNKNOWN" in the activity log, both
                            // before and after the change.
                            String oldStage = existing.getStage() != null ? existing.getStage().toString() : "UNKNOWN";
                            // An unknown state uid returns null from getStageFromStateId.
                            existing.setStage(getStageFromStateId(newValue.toString()));
                            String newStage = existing.getStage() != null ? existing.getStage().toString() : "UNKNOWN";

                            // Save activity log to metadata
                            saveActivityLogToMetadata(existing, oldStage, newStage);

                            logger.info("Updated stage for {}: {} also saved in metadata", workItemUid, newValue);
                        }
                        break;
                    // The new assignee comes from the payload data, not from the activity; only
                    // the first one is used.
                    case "assignees":
                        // An empty assignee list, meaning everyone was removed, leaves the stored
                        // assignee unchanged.
                        if (webhookPayload.getData().getAssignees() != null && !webhookPayload.getData().getAssignees().isEmpty()) {
                            try {
                                // The id is a Plane user id, turned into the local uid below; if
                                // no local user has it, nothing changes.
                                String assigneeId = (String) webhookPayload.getData().getAssignees().get(0).get("id");
                                Optional<User> mayBeUser = userRepository.findByPlaneUid(assigneeId);
                                if (mayBeUser.isPresent()) {
                                    existing.setAssignedUid(mayBeUser.get().getUid());
                                    logger.info("Updated assignee for {}: {}", workItemUid, assigneeId);
                                }
                            } catch (Exception e) {
                                logger.warn("Failed to update assignee: {}", e.getMessage());
                            }
                        }
                        break;
                    // Same capitalisation rule as when syncing, but an unknown name keeps the old
                    // priority instead of setting None.
                    case "priority":
                        if (newValue != null) {
                            try {
                                String priorityStr = newValue.toString();
                                // Example: "medium" becomes "Medium". An empty string makes
                                // substring throw, which is caught and logged.
                                existing.setPriority(WorkItemPriority.valueOf(priorityStr.substring(0, 1).toUpperCase() + priorityStr.substring(1).toLowerCase()));
                                logger.info("Updated priority for {}: {}", workItemUid, newValue);
                            } catch (Exception e) {
                                logger.warn("Failed to update priority: {}", newValue);
                            }
                        }
                        break;
                    // The title is replaced as sent, with no trimming.
                    case "name":
                        if (newValue != null) {
                            existing.setTitle(newValue.toString());
                            logger.info("Updated title for {}: {}", workItemUid, newValue);
                        }
                        break;
                    // Reads the stripped description from the payload data; the activity new_value
                    // is not used for this field.
                    case "description":
                        // A null stripped description keeps the stored one.
                        if (webhookPayload.getData().getDescriptionStripped() != null) {
                            existing.setDescription(webhookPayload.getData().getDescriptionStripped().toString());
                            logger.info("Updated description for {}", workItemUid);
                        }
                        break;
                    // Label edits arrive one at a time and are merged into the stored list.
                    case "labels":
                        processLabelUpdate(existing, activity, workItemUid);
                        break;
                    // A cleared start date arrives as null or the text "null" and leaves the
                    // stored date unchanged.
                    case "start_date":
                        // Only ISO yyyy-MM-dd parses; other text is logged and ignored.
                        if (newValue != null && !newValue.toString().equals("null")) {
                            try {
                                existing.setStartDate(LocalDate.parse(newValue.toString()));
                                logger.info("Updated start date for {}: {}", workItemUid, newValue);
                            } catch (Exception e) {
                                logger.warn("Failed to parse start date: {}", newValue);
                            }
                        }
                        break;
                    // Stores the new due date, counts the change in one DueDateUpdate row per
                    // item, type and assignee, and queues an overdue check at the new date and
                    // label time.
                    case "target_date":
                        // A cleared due date is ignored, so the stored date and any queued overdue
                        // job stay as they are.
                        if (newValue != null && !newValue.toString().equals("null")) {
                            try {
                                // Trimmed before parsing, so surrounding spaces do not fail the
                                // parse.
                                existing.setDueDate(LocalDate.parse(newValue.toString().trim()));
                                // Looked up by assignee too: the first change creates the row at
                                // 1, and each later change adds 1.
                                Optional<NotificationLog> mayBeNotification = notificationLogRepository.findByWorkItemUidAndNotificationTypeAndUserUid(
                                        workItemUid,
                                        NotificationType.DueDateUpdate,
                                        existing.getAssignedUid());
                                // An existing row only has its count raised; its message stays
                                // "Due date updated".
                                if(mayBeNotification.isPresent()){
                                    mayBeNotification.get().setNotificationCount(mayBeNotification.get().getNotificationCount()+1);
                                    notificationLogRepository.save(mayBeNotification.get());
                                }else{
                                    NotificationLog notificationLog = new NotificationLog();
                                    notificationLog.setUid(UUID.randomUUID().toString());
                                    notificationLog.setUserUid(existing.getAssignedUid());
                                    notificationLog.setWorkItemUid(workItemUid);
                                    notificationLog.setNotificationType(NotificationType.DueDateUpdate);
                                    notificationLog.setNotificationMsg("Due date updated");
                                    notificationLog.setNotificationCount(1);
                                    notificationLog.setIsEmailNotification(false);
                                    notificationLogRepository.save(notificationLog);
                                }
                                // The time comes from the labels stored before this event, e.g.
                                // "end-6pm" makes the check run at 18:01.
                                LocalTime time = extractTimeFromLabels(existing.getLabels());
                                // This is the same overdue endpoint used by scheduleOverdueCheck.
                                String scheduledUrl = appBaseUrl + "/api/check-overdue-item-by-uid?uid=" + existing.getUid();
                                LocalDateTime checkTime = existing.getDueDate().atTime(time);
                                // The job is created directly, and its uuid is not written to
                                // metadata the way scheduleOverdueCheck writes it.
                                schedulerService.scheduleOneTimeJob(
                                        scheduledUrl, checkTime,
                                        "GET", "Scheduled overdue check for item " + existing.getUid(), "{}", "{}", "IST");
                                logger.info("Updated due date for {}: {}", workItemUid, newValue);
                            } catch (Exception e) {
                                logger.warn("Failed to parse due date: {} e {}", newValue, e.getMessage());
                            }
                        }
                        break;

                    // Unlisted fields still lead to a save below with a new updatedAt.
                    default:
                        logger.info("Unhandled field update: {} = {}", field, newValue);
                        break;
                }
                
                // Update timestamp and save
                existing.setUpdatedAt(LocalDateTime.now());
                // updatedAt is set to server time just before the save, replacing the value taken
                // from Plane during the fetch.
                workItemRepository.save(existing);
                
                logger.info("Successfully updated work item {} for field: {} {}", workItemUid, field,existing.getStage());
            } else {
                // If no specific activity, fetch latest data from API
                logger.info("No specific activity field, fetching latest data from API for: {}", workItemUid);
                // With no field named, the best available update is a fresh copy from Plane.
                fetchAndCreateWorkItemFromAPI(workItemUid);
            }
            
        } catch (Exception e) {
            logger.error("Error processing activity-based update: {}", e.getMessage(), e);
        }
    }
    
    /**
     * Returns the stage of the local state with this uid, or null if the uid is unknown.
     */
    private WorkItemStage getStageFromStateId(String stateUid){
        Optional<State> mayBeState =  stateRepository.findByUid(stateUid);
        if(mayBeState.isPresent()){
            return mayBeState.get().getStage();
        }
        return null;
    }


    /**
     * Process label updates with remove and add functionality
     * @param existing The existing work item
     * @param activity The activity payload
     * @param workItemUid The work item UID
     */
    private void processLabelUpdate(PlaneWorkItem existing, Map<String, Object> activity, String workItemUid) {
        // Applies a single label add, remove or replace from a webhook activity to the stored
        // comma-separated labels, then recomputes projectName. The entity is changed but not saved
        // here; processActivityBasedUpdate saves it. Errors are logged and swallowed.
        try {
            // Handle both string and object values
            Object newValue = activity.get("new_value");
            // Both values are Objects; the text "null" is treated the same as a missing value in
            // every branch below.
            Object oldValue = activity.get("old_value");

            // Get current labels as a set for easy manipulation
            Set<String> currentLabels = new LinkedHashSet<>();
            // Stored labels are split, trimmed and deduplicated in their original order; empty
            // parts are dropped.
            if (existing.getLabels() != null && !existing.getLabels().trim().isEmpty()) {
                String[] labelArray = existing.getLabels().split(",");
                for (String label : labelArray) {
                    String trimmedLabel = label.trim();
                    if (!trimmedLabel.isEmpty()) {
                        currentLabels.add(trimmedLabel);
                    }
                }
            }

            // New value only means an add. Example: "web,start-9am" plus {"name":"end-6pm"} gives
            // "web,start-9am,end-6pm", and adding an existing label changes nothing.
            if(newValue != null && !newValue.toString().equals("null") && (oldValue == null || oldValue.toString().equals("null"))){
                // New value exists, old value is null/empty - Add operation
                String labelToAdd = extractLabelName(newValue);
                if (!labelToAdd.isEmpty()) {
                    currentLabels.add(labelToAdd);
                    logger.info("Added label '{}' to work item {}", labelToAdd, workItemUid);
                }

            } else if((newValue == null || newValue.toString().equals("null")) && (oldValue != null && !oldValue.toString().equals("null"))){
                // New value is null/empty, old value exists - Remove operation
                String labelToRemove = extractLabelName(oldValue);
                // Removal matches the exact extracted name, with case kept; a label that is not
                // found is only logged.
                if (!labelToRemove.isEmpty()) {
                    boolean removed = currentLabels.remove(labelToRemove);
                    if (removed) {
                        logger.info("Removed label '{}' from work item {}", labelToRemove, workItemUid);
                    } else {
                        logger.warn("Label '{}' not found in work item {} for removal", labelToRemove, workItemUid);
                    }
                }
            } else if(newValue != null && !newValue.toString().equals("null") && oldValue != null && !oldValue.toString().equals("null")){
                // Both values exist - Replace operation (remove old, add new)
                String labelToRemove = extractLabelName(oldValue);
                // Both present means a replace, done as remove then add, so the new label goes to
                // the end of the list.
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

            // Update the labels field with the modified set
            String updatedLabels = String.join(",", currentLabels);
            // An empty set is stored as null rather than an empty string. With neither value
            // present, the labels are still rewritten in trimmed, deduplicated form.
            existing.setLabels(updatedLabels.isEmpty() ? null : updatedLabels);

            // Same rule as when syncing: the last label that is not a time label becomes
            // projectName. If no such label is left, the old projectName stays.
            if(existing.getLabels() != null){
                String[] labels = existing.getLabels().split(",");
                for (String label : labels) {
                    // This prefix test keeps case, so "Start-9am" counts as a project label here,
                    // while the sync lowercases before testing.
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
     * Extract label name from a JSON object or string value
     * @param labelValue The label value (can be JSON object or string)
     * @return The extracted label name as a string
     */
    private String extractLabelName(Object labelValue) {
        // Gives "" for null, blank or "null", so the callers' isEmpty checks skip the label.
        if (labelValue == null) {
            return "";
        }

        // Works on the value's text form; a map value is seen through its toString.
        String labelStr = labelValue.toString().trim();
        // Trimmed text "null" is treated as no label, the same as null.
        if (labelStr.equals("null") || labelStr.isEmpty()) {
            return "";
        }

        // If it's a JSON object, try to extract the name
        if (labelStr.startsWith("{") && labelStr.contains("name")) {
            // JSON is tried only for text that starts with "{" and contains "name". Text such as a
            // Java map's toString, "{name=web}", fails to parse and is returned whole.
            try {
                // Fallback order matches convertJsonToWorkItem: name, then title, then id.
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
                // The unparsed text is used as the label name, so a later removal only matches if
                // the same text was stored.
                return labelStr; // Return as-is if parsing fails
            }
        }

        // If it's already a string, return as-is
        return labelStr;
    }

    /**
     * Map state name to WorkItemStage enum
     * @param stateName The state name from webhook
     * @return Corresponding WorkItemStage
     */
    private WorkItemStage mapStateNameToStage(String stateName) {
        if (stateName == null) {
            return WorkItemStage.TODO;
        }
        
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
            // Hyphenated forms are required here: "in-review" and "on-hold" match, while spaced
            // versions fall to the default.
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
                return WorkItemStage.TODO; // Default fallback
        }
    }
    
    /**
     * Handle work item becoming in-progress - execute todo actions
     * Schedules validation check 1 minute from now
     * @param workItemUid The work item UID that became in-progress
     */
    private void handleInProgressTodo(String workItemUid) {
       
        // Starts the reminder chain: check #1 runs one minute from now and is recorded as
        // VALIDATION_CHECK.
        logger.info("Work item {} is now IN_PROGRESS - executing todo actions", workItemUid);
        // count=1 sets the reminder numbering back to the start for this chain.
        String scheduledUrl = appBaseUrl + "/api/check-missing-data-by-uid?uid=" + workItemUid + "&count=" +1;
        // Unlike the other scheduling helpers there is no try here, so a scheduler error goes up
        // to the webhook handler's catch.
        SchedulerResponse schedulerResponse = schedulerService.scheduleOneTimeJob(
            scheduledUrl, 
            LocalDateTime.now().plusMinutes(1),
            "GET",
                "Scheduled 5 min check for item "+ workItemUid,
            "{}", "{}",
            "IST"
        );
        
        // Save scheduler job UUID to metadata
        if (schedulerResponse.getUuid() != null) {
            // The recorded trigger time is computed again, so it may be a few milliseconds later
            // than the one sent to the scheduler.
            saveSchedulerJobToMetadata(workItemUid, schedulerResponse.getUuid(), LocalDateTime.now().plusMinutes(1), "VALIDATION_CHECK");
        }
    }



    /**
     * Save activity log to work item metadata
     * @param workItem The work item to update
     * @param oldStage The old stage
     * @param newStage The new stage
     */
    private void saveActivityLogToMetadata(PlaneWorkItem workItem, String oldStage, String newStage) {
        // Appends a stage-change entry to the entity's activityLogs in metadata, without saving.
        // The caller must save afterwards, or the entry is lost.
        try {
            // Unreadable metadata gives an empty map, so the JSON written back holds only what
            // this call adds.
            Map<String, Object> metadata = getMetadataAsMap(workItem);
            
            // Get or create activityLogs array in metadata
            List<Map<String, Object>> activityLogs = (List<Map<String, Object>>) metadata.get("activityLogs");
            // The first stage change creates the list; after that the list keeps growing, one
            // entry per change.
            if (activityLogs == null) {
                activityLogs = new ArrayList<>();
            }
            
            // Create new activity log entry
            Map<String, Object> activityLog = new HashMap<>();
            // Each entry gets a random uid, so two identical changes are still two separate
            // entries.
            activityLog.put("uid", UUID.randomUUID().toString());
            // The user recorded is the assignee at the time of the change, not the person who made
            // the edit.
            activityLog.put("userUid", workItem.getAssignedUid());
            activityLog.put("workItemUid", workItem.getUid());
            activityLog.put("oldStage", oldStage);
            activityLog.put("newStage", newStage);
            activityLog.put("updatedAt", LocalDateTime.now().toString());
            
            // Add to activity logs array
            activityLogs.add(activityLog);
            
            // Update metadata
            metadata.put("activityLogs", activityLogs);
            // Only the entity's field is set here; the database row changes when the caller saves.
            workItem.setMetadata(toJson(metadata));
        } catch (Exception e) {
            logger.error("Error saving activity log to metadata for work item {}: {}", workItem.getUid(), e.getMessage(), e);
        }
    }
    
    /**
     * Save scheduler job UUID to work item metadata
     * @param workItemUid The work item UID
     * @param jobUuid The scheduler job UUID
     * @param nextTriggerTime The next trigger time
     * @param jobType The job type
     */
    private void saveSchedulerJobToMetadata(String workItemUid, String jobUuid, LocalDateTime nextTriggerTime, String jobType) {
        // Records a scheduler job in the item's metadata and saves at once. Any earlier entry of
        // the same type still marked SCHEDULED is replaced, while entries with another status stay
        // as history. Errors are logged and swallowed.
        try {
            // The item is reloaded here, so this save writes the freshly read copy, not any copy
            // the caller holds.
            Optional<PlaneWorkItem> workItemOpt = workItemRepository.findByUid(workItemUid);
            if (!workItemOpt.isPresent()) {
                logger.warn("Work item not found for scheduler job metadata: {}", workItemUid);
                return;
            }
            
            PlaneWorkItem workItem = workItemOpt.get();
            // Unreadable metadata parses to an empty map, so the save below replaces it with just
            // the job list.
            Map<String, Object> metadata = getMetadataAsMap(workItem);
            
            // Get or create schedulerJobs array in metadata
            List<Map<String, Object>> schedulerJobs = (List<Map<String, Object>>) metadata.get("schedulerJobs");
            // The first job creates the list.
            if (schedulerJobs == null) {
                schedulerJobs = new ArrayList<>();
            }
            
            // Remove any scheduled job of the same type to avoid duplicates
            schedulerJobs.removeIf(job -> 
                jobType.equals(job.get("jobType")) && "SCHEDULED".equals(job.get("status"))
            );
            
            // Add new scheduler job
            Map<String, Object> schedulerJob = new HashMap<>();
            // Each entry holds the uuid, trigger time, type, status and creation time;
            // updateSchedulerJobStatus later finds it by jobUUID.
            schedulerJob.put("jobUUID", jobUuid);
            schedulerJob.put("nextTriggerTime", nextTriggerTime.toString());
            schedulerJob.put("jobType", jobType); // OVERDUE_CHECK, MISSING_DATA_CHECK, VALIDATION_CHECK
            schedulerJob.put("status", "SCHEDULED");
            schedulerJob.put("createdAt", LocalDateTime.now().toString());
            
            schedulerJobs.add(schedulerJob);
            metadata.put("schedulerJobs", schedulerJobs);
            workItem.setMetadata(toJson(metadata));
            
            // Saved right away, unlike saveActivityLogToMetadata.
            workItemRepository.save(workItem);
        } catch (Exception e) {
            logger.error("Error saving scheduler job to metadata for work item {}: {}", workItemUid, e.getMessage(), e);
        }
    }
    
    /**
     * Get work item metadata as a Map
     * @param workItem The work item
     * @return Map representation of metadata
     */
    private Map<String, Object> getMetadataAsMap(PlaneWorkItem workItem) {
        // Null or blank metadata gives a new empty map. Unparseable metadata also gives an empty
        // map, with only a warning, so a caller that writes the map back replaces the old content.
        try {
            // Whitespace-only metadata counts as empty.
            if (workItem.getMetadata() == null || workItem.getMetadata().trim().isEmpty()) {
                return new HashMap<>();
            }
            
            // Parse the JSON metadata as a Map
            return fromJson(workItem.getMetadata(), HashMap.class);
        } catch (Exception e) {
            // The parse error is logged but not thrown, so callers go on with an empty map.
            logger.warn("Error parsing metadata for work item {}, returning empty map: {}", workItem.getUid(), e.getMessage());
            return new HashMap<>();
        }
    }
    
    /**
     * Update scheduler job status in metadata
     * @param workItemUid The work item UID
     * @param jobUuid The scheduler job UUID
     * @param status The new status
     * @return Map containing the update result
     */
    public Map<String, Object> updateSchedulerJobStatus(String workItemUid, String jobUuid, String status) {
        // Sets the status of the first metadata job whose jobUUID matches and saves the item. Any
        // status other than SCHEDULED takes the job out of the duplicate check in
        // validateAllInProgressItems and out of replacement in saveSchedulerJobToMetadata.
        Map<String, Object> response = new HashMap<>();
        try {
            // An unknown item gives success false without touching anything.
            Optional<PlaneWorkItem> workItemOpt = workItemRepository.findByUid(workItemUid);
            if (!workItemOpt.isPresent()) {
                response.put("success", false);
                response.put("message", "Work item not found");
                return response;
            }
            
            PlaneWorkItem workItem = workItemOpt.get();
            Map<String, Object> metadata = getMetadataAsMap(workItem);
            // With no job list stored, nothing can match, so this returns early.
            List<Map<String, Object>> schedulerJobs = (List<Map<String, Object>>) metadata.get("schedulerJobs");
            
            if (schedulerJobs == null) {
                response.put("success", false);
                response.put("message", "No scheduler jobs found");
                return response;
            }
            
            // Find and update the job
            boolean updated = false;
            // Only the first match changes, and the loop stops there.
            for (Map<String, Object> job : schedulerJobs) {
                // jobUuid must be non-null, or equals throws into the catch and the result is an
                // error.
                if (jobUuid.equals(job.get("jobUUID"))) {
                    job.put("status", status);
                    job.put("updatedAt", LocalDateTime.now().toString());
                    updated = true;
                    break;
                }
            }
            
            // The item is saved only when something changed.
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
     * Validate all in-progress work items and schedule validation checks
     * @return Map containing validation results
     */
    public Map<String, Object> validateAllInProgressItems() {
        // For each in-progress item that has no SCHEDULED validation job in metadata, queues check
        // #1 five minutes out and records it as VALIDATION_CHECK. The chain's own jobs are
        // MISSING_DATA_CHECK, so these entries stay SCHEDULED until updateSchedulerJobStatus
        // changes them, and later runs skip those items.
        Map<String, Object> response = new HashMap<>();
        
        try {
            // Fetch all in-progress work items
            List<PlaneWorkItem> inProgressItems = workItemRepository.findByStage(WorkItemStage.IN_PROGRESS);
            
            // skippedCount covers both items that already have a job and items whose scheduling
            // returned no uuid.
            int scheduledCount = 0;
            int skippedCount = 0;
            
            // Items are handled one by one; a scheduler exception ends the whole loop in the catch
            // below, and items already scheduled stay scheduled.
            for (PlaneWorkItem item : inProgressItems) {
                // Check if there's already a scheduled validation job
                if (hasActiveValidationJob(item)) {
                    // An existing SCHEDULED validation entry means this item is left alone.
                    skippedCount++;
                    continue;
                }
                
                // Schedule validation check in 5 minutes
                String scheduledUrl = appBaseUrl + "/api/check-missing-data-by-uid?uid=" + item.getUid() + "&count=" + 1;
                // Five minutes from the JVM clock, handed to the scheduler as IST.
                LocalDateTime nextCheckTime = LocalDateTime.now().plusMinutes(5);
                
                // Check #1 has the same URL form as handleInProgressTodo, so it starts a normal
                // reminder chain.
                SchedulerResponse schedulerResponse = schedulerService.scheduleOneTimeJob(
                    scheduledUrl, 
                    nextCheckTime,
                    "GET",
                    "Validation check for item " + item.getUid(),
                    "{}", "{}",
                    "IST"
                );
                
                // Save scheduler job UUID to metadata
                if (schedulerResponse.getUuid() != null) {
                    // Recording the job is what makes later runs skip this item.
                    saveSchedulerJobToMetadata(item.getUid(), schedulerResponse.getUuid(), nextCheckTime, "VALIDATION_CHECK");
                    scheduledCount++;
                } else {
                    // With no uuid nothing is recorded, so the next run tries this item again.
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
     * Check if a work item has an active validation job scheduled
     * @param workItem The work item to check
     * @return true if there's an active validation job, false otherwise
     */
    private boolean hasActiveValidationJob(PlaneWorkItem workItem) {
        // True when metadata holds a VALIDATION_CHECK still marked SCHEDULED. Unreadable metadata
        // or any error gives false, so such an item gets scheduled again.
        try {
            Map<String, Object> metadata = getMetadataAsMap(workItem);
            List<Map<String, Object>> schedulerJobs = (List<Map<String, Object>>) metadata.get("schedulerJobs");
            
            if (schedulerJobs == null) {
                return false;
            }
            
            // Only type and status are compared; the trigger time is not, so an entry whose time
            // has passed still counts until its status changes.
            return schedulerJobs.stream()
                .anyMatch(job -> 
                    "VALIDATION_CHECK".equals(job.get("jobType")) && 
                    "SCHEDULED".equals(job.get("status"))
                );
        } catch (Exception e) {
            // False here lets the caller schedule again rather than skip.
            logger.warn("Error checking for active validation job for work item {}: {}", workItem.getUid(), e.getMessage());
            return false;
        }
    }
    
    /**
     * Send notification to admin and manager when an absent user has work items
     * @param absentUser The user who is marked as absent
     * @param workItem The work item that needs attention
     */
    private void sendAbsentUserNotification(User absentUser, PlaneWorkItem workItem) {
        // Posts one Google Chat message that mentions every admin and manager with a chat id,
        // naming the absent user and the paused item. Errors are logged and swallowed, so the
        // paused-check response still goes back.
        try {
            // Get admin and manager users
            String[] roles = {"ROLE_ADMIN", "ROLE_MANAGER"};
            // The same role query as the reminders, but here every match is mentioned rather than
            // one per role.
            List<User> authorizedUsers = userRepository.findByRolesIn(roles);
            
            // Prepare notification placeholders
            Map<String, String> placeholders = new HashMap<>();
            // Name parts are joined with a space; a missing part shows as "null".
            placeholders.put("<absentUserName>", absentUser.getFirstname() + " " + absentUser.getSurname());
            placeholders.put("<absentUserEmail>", absentUser.getEmail());
            placeholders.put("<workItemTitle>", workItem.getTitle());
            placeholders.put("<workItemId>", workItem.getUid());
            placeholders.put("<workItemUrl>", getWorkItemUrl(workItem.getUid()));
            placeholders.put("<currentStage>", workItem.getStage().toString());
            
            // Build admin/manager mentions
            StringBuilder adminMentions = new StringBuilder();
           
            
            // Each user with a non-blank chat id adds "<users/ID> "; users without one are left
            // out.
            for (User admin : authorizedUsers) {
                // Whitespace-only chat ids are skipped, like missing ones.
                if (admin.getGoogleChatId() != null && !admin.getGoogleChatId().trim().isEmpty()) {
                    adminMentions.append("<users/").append(admin.getGoogleChatId()).append("> ");
                }
            }
            // The trailing space is trimmed; if no user has a chat id, the mention token is filled
            // with an empty string.
            placeholders.put("<adminMentions>", adminMentions.toString().trim());
            placeholders.put("<manageradmin>", googleManagerChatId.toString().trim());
            
            // Create notification template
            String template = "\ud83d\udea8 *User Absent - Work Item Check Paused*\n\n" +
                    "User <absentUserName> (<absentUserEmail>) is currently absent.\n" +
                    "Work item checks have been paused for:\n\n" +
                    "\ud83d\udccb *Work Item:* <workItemTitle>\n" +
                    "\ud83d\udd17 *Link:* <workItemUrl>\n" +
                    "\ud83d\udcca *Stage:* <currentStage>\n" +
                    "\ud83c\udd94 *ID:* <workItemId>\n\n" +
                    "\u23f8\ufe0f *Action:* Automated checks paused until user returns\n" +
                    "\ud83d\udc65 *Attention:* <adminMentions>\n\n";
                
            // Send notification
            googleChatService.sendNotificationWithTemplate(template, placeholders, null);
            
            logger.info("Sent absent user notification for work item {} and user {}", 
                workItem.getUid(), absentUser.getEmail());
                
        } catch (Exception e) {
            logger.error("Error sending absent user notification for work item {} and user {}: {}", 
                workItem.getUid(), absentUser.getEmail(), e.getMessage(), e);
        }
    }
}
