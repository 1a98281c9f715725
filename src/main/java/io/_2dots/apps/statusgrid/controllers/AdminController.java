/*
 * Spring MVC controller behind the admin and manager screens for users, work items, projects,
 * Plane states and scheduler jobs. Page handlers call addCommonAttributes, load data into the
 * Model and return a template name. POST actions run a sync or update, turn the outcome into a
 * successMessage or errorMessage flash attribute and redirect back to the page, so the message
 * survives the redirect. JSON endpoints return maps with success and message keys. State syncing
 * runs through syncStatesFromPlaneAPI or syncStatesByProjectFromPlaneAPI, then processStateNodes
 * and saveOrUpdateState, with StatesSyncResult carrying the counts back up; objectMapper,
 * addCommonAttributes and redirect come from BaseServiceController.
 */
package io._2dots.apps.statusgrid.controllers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import io._2dots.apps.statusgrid.db.planeproject.PlaneProject;
import io._2dots.apps.statusgrid.db.planeproject.PlaneProjectRepository;
import io._2dots.apps.statusgrid.db.planeproject.ProjectService;
import io._2dots.apps.statusgrid.db.planeworkitem.PlaneWorkItem;
import io._2dots.apps.statusgrid.db.planeworkitem.WorkItemPriority;
import io._2dots.apps.statusgrid.db.planeworkitem.WorkItemStage;
import io._2dots.apps.statusgrid.db.state.State;
import io._2dots.apps.statusgrid.db.state.StateRepository;
import io._2dots.apps.statusgrid.db.user.User;
import io._2dots.apps.statusgrid.db.user.UserRepository;
import io._2dots.apps.statusgrid.scheduler.SchedulerResponse;
import io._2dots.apps.statusgrid.services.ProductProjectService;
import io._2dots.apps.statusgrid.user.UserService;
import io._2dots.apps.statusgrid.utils.NotificationService;
import io._2dots.apps.statusgrid.utils.PlaneApiService;
import io._2dots.apps.statusgrid.utils.PlaneStateMapper;
import io._2dots.apps.statusgrid.utils.Routes;
import io._2dots.apps.statusgrid.utils.SchedulerService;
import io._2dots.apps.statusgrid.utils.Templates;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * Controller for admin functions
 */
@Controller
public class AdminController extends BaseServiceController {

    /**
     * One logger shared by every request handled by this controller; used by the page loaders, the
     * path-variable scheduler endpoints and the state sync helpers.
     */
    private static final Logger logger = LoggerFactory.getLogger(AdminController.class);

    @Autowired
    private UserRepository userRepository;

    @Autowired
    private PlaneApiService planeApiService;

    @Autowired
    private UserService userService;

    @Autowired
    private ProductProjectService productProjectService;

    @Autowired
    private ProjectService projectService;

    /**
     * Used only by the user sync, to hash the random password given to each user it creates.
     */
    @Autowired
    private PasswordEncoder passwordEncoder;

    @Autowired
    private NotificationService notificationService;

    @Autowired
    private SchedulerService schedulerService;

    @Autowired
    private PlaneProjectRepository planeProjectRepository;

    @Autowired
    private StateRepository stateRepository;

    /**
     * Turns a Plane state name into a WorkItemStage; processStateNodes treats a null result as "no
     * matching stage" and skips that state.
     */
    @Autowired
    private PlaneStateMapper planeStateMapper;


    /**
     * User management page for admins
     * Shows all non-deleted users with their roles and status
     */
    @GetMapping(Routes.userManagement)
    @PreAuthorize("hasRole('ROLE_ADMIN')")
    public String userManagement(Model model) {
        // Called before the try block so the shared layout attributes are present even when
        // loading users fails and the error branch is taken.
        addCommonAttributes(model);
        
        try {
            // Retrieve all non-deleted users from the database
            List<User> users = userRepository.findByDeleted(0);
            model.addAttribute("users", users);
            
            logger.info("Successfully loaded {} users for admin management", users.size());
            
        } catch (Exception e) {
            logger.error("Error loading users for admin management: {}", e.getMessage(), e);
            model.addAttribute("error", "Error loading users. Please try again.");
            // An empty list instead of no attribute lets the template iterate users without a null
            // check when the query fails.
            model.addAttribute("users", new ArrayList<>());
        }
        
        return Templates.adminUsers;
    }

    /**
     * Syncs users from Plane.so API
     * Fetches project members, adds new users to the database and updates existing ones
     */
    @PostMapping(Routes.syncUsers)
    @PreAuthorize("hasRole('ROLE_ADMIN')")
    public String syncUsersFromPlane(RedirectAttributes redirectAttributes) {
        // Collects success and message as the sync runs; only these two keys decide which flash
        // attribute is set after the redirect.
        Map<String, Object> response = new HashMap<>();

        try {
            // Fetch all Plane projects uid
            List<String> planeProjectsUid = planeProjectRepository.findAll().stream().map(PlaneProject::getUid).toList();
            ArrayNode combinedArray = objectMapper.createArrayNode();

            for (String planeProjectUid : planeProjectsUid) {
                // Fetch Project Users
                ResponseEntity<String> membersResponse = planeApiService.getWorkplaceMembersByProjects(planeProjectUid);

                // Parse workspace members
                if (membersResponse.getStatusCode().is2xxSuccessful() && membersResponse.getBody() != null) {
                    JsonNode arrayNode = objectMapper.readTree(membersResponse.getBody());
                    // Only a top-level JSON array is merged; any other shape, such as an object,
                    // is dropped without error.
                    if (arrayNode.isArray()) {
                        combinedArray.addAll((ArrayNode) arrayNode);
                    }
                }

            }

                // The merged members are written back to a JSON string and wrapped in an OK
                // response with JSON content type, then parsed again below as one list.
                String combinedJson = objectMapper.writeValueAsString(combinedArray);
                ResponseEntity<String> planeResponse = ResponseEntity.ok()
                        .contentType(MediaType.APPLICATION_JSON)
                        .body(combinedJson);

                if (planeResponse.getStatusCode().is2xxSuccessful()) {
                    // Parse workspace members
                    JsonNode rootNode = objectMapper.readTree(planeResponse.getBody());

                    int addedUsers = 0;
                    int existingUsers = 0;

                    if (rootNode.isArray()) {
                        for (JsonNode memberNode : rootNode) {

                            // path(...).asText() returns an empty string for a missing field, not
                            // null, so a member with no email field is caught by the isEmpty check
                            // and skipped.
                            String email = memberNode.path("email").asText();
                            String firstName = memberNode.path("first_name").asText();
                            String lastName = memberNode.path("last_name").asText();
                            String displayName = memberNode.path("display_name").asText();

                            if (email == null || email.isEmpty()) {
                                continue; // Skip if no email
                            }

                            // Save or find user
                            Optional<User> mayBeUser = userRepository.findByEmail(email);

                            // Users are matched by email only; the Plane member id does not take
                            // part in the lookup.
                            if (mayBeUser.isEmpty()) {
                                // Create new user
                                User newUser = new User();
                                // The local uid is a fresh random UUID, separate from the Plane
                                // member id kept in planeUid.
                                newUser.setUid(UUID.randomUUID().toString());
                                newUser.setEmail(email);

                                // Validate and set names with fallbacks
                                String finalFirstName = (firstName != null && !firstName.isEmpty()) ? firstName :
                                        (displayName != null && !displayName.isEmpty()) ? displayName.split(" ")[0].trim() : "";
                                newUser.setFirstname(finalFirstName);

                                // Splitting with a limit of 2 keeps everything after the first
                                // space, so "Ana Maria Lopez" gives the surname "Maria Lopez",
                                // while a single-word display name like "Ana" gives "".
                                String finalLastName = (lastName != null && !lastName.isEmpty()) ? lastName :
                                        (displayName != null && displayName.contains(" ")) ? displayName.split(" ", 2)[1].trim() : "";
                                newUser.setSurname(finalLastName);

                                // Synced users always start with only ROLE_USER; admin or manager
                                // rights must be granted afterwards through updateUserRole.
                                newUser.setRoles("ROLE_USER");
                                // The stored password is the encoded form of a random UUID that is
                                // not kept or returned anywhere, so no one knows a password for
                                // this account.
                                newUser.setPassword(passwordEncoder.encode(UUID.randomUUID().toString())); // Random password
                                newUser.setAuthProvider("PLANE");
                                // Enabled 1 and deleted 0 make the new user appear both on the
                                // user page (findByDeleted(0)) and in the assignee dropdown
                                // (findByEnabledAndDeleted(1, 0)).
                                newUser.setEnabled(1);
                                newUser.setSpam(0);
                                newUser.setDeleted(0);
                                newUser.setCn1Verified(false); // Default to unverified
                                // A member without an id field gets an empty planeUid, because
                                // asText on a missing path yields "".
                                newUser.setPlaneUid(memberNode.path("id").asText());
                                newUser.setGoogleChatId("");

                                userRepository.save(newUser);

                                addedUsers++;
                            } else {
                                // Update existing user's auth provider and Plane id
                                User existingUser = mayBeUser.get();
                                // Set role to "ROLE_USER" if it contains "USER" and no admin or manager role
                                if (existingUser.getRoles() != null && existingUser.getRoles().contains("USER")
                                        && !existingUser.getRoles().contains("ROLE_ADMIN") && !existingUser.getRoles().contains("ROLE_MANAGER")) {
                                    existingUser.setRoles("ROLE_USER");
                                }
                                // An existing user's auth provider is overwritten to PLANE
                                // whatever it was before, and planeUid takes the id from the last
                                // occurrence of this email in the merged array.
                                existingUser.setAuthProvider("PLANE");

                                existingUser.setPlaneUid(memberNode.path("id").asText());

                                userRepository.save(existingUser);
                                existingUsers++;
                            }
                    }
                }
                
                // The counts are collected here and shown on the user page after the redirect.
                response.put("success", true);
                // The counts count array entries, not distinct people; with 3 new members and 5
                // known ones the message reads "Added 3 new users, 5 users already existed."
                response.put("message", String.format("Sync completed. Added %d new users, %d users already existed.", addedUsers, existingUsers));
                response.put("addedUsers", addedUsers);
                response.put("existingUsers", existingUsers);
                
            } else {
                response.put("success", false);
                response.put("message", "Failed to fetch users from Plane API: " + planeResponse.getStatusCode());
            }
            
        } catch (Exception e) {
            // Any exception, from JSON parsing or the database, stops the loop; users saved before
            // the failure stay saved, because each repository save is its own call.
            response.put("success", false);
            response.put("message", "Error syncing users: " + e.getMessage());
        }
        
        // The outcome in the response map is shown on the user page.
        redirectAttributes.addFlashAttribute(Boolean.TRUE.equals(response.get("success")) ? "successMessage" : "errorMessage", response.get("message"));
        // Post/redirect/get: reloading the resulting page repeats the GET, not the sync.
        return redirect(Routes.userManagement);
    }

    @PostMapping(Routes.updateUserRole)
    @PreAuthorize("hasRole('ROLE_ADMIN')")
    public String updateUserRole(@RequestParam String userUid,
            @RequestParam String role, RedirectAttributes redirectAttributes) {
        Map<String, Object> response = new HashMap<>();

        try {
            // Use UserService to update user role
            boolean updated = userService.updateUserRole(userUid, role);

            if (updated) {
                response.put("success", true);
                response.put("message", "User role updated successfully");
            } else {
                response.put("success", false);
                response.put("message", "User not found or update failed");
            }

        } catch (Exception e) {
            response.put("success", false);
            response.put("message", "Error updating user role: " + e.getMessage());
        }

        // The success flag picks the flash key, successMessage or errorMessage, and
        // Boolean.TRUE.equals treats a missing flag as failure.
        redirectAttributes.addFlashAttribute(Boolean.TRUE.equals(response.get("success")) ? "successMessage" : "errorMessage", response.get("message"));
        return redirect(Routes.userManagement);
    }

    /**
     * Fetch Plane issues for the given project (server-side proxy)
     * GET /admin/issues/all?projectUid={uid}
     * 
     * @param projectUid   the Plane project UID
     * @return JSON response with all issues
     */
    @GetMapping(Routes.getAllIssues)
    @PreAuthorize("hasRole('ROLE_ADMIN')")
    @ResponseBody
    public ResponseEntity<String> getAllIssues(@RequestParam String projectUid) {
        // The service's response, including its status code and body, is returned unchanged; only
        // a thrown exception is turned into a 500.
        try {
            // Use Plane API service to get project issues
            return planeApiService.getProjectIssues(projectUid);
        } catch (Exception e) {
            // The error body is a small JSON object with a single "error" field whose text
            // includes the exception message.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(objectMapper.createObjectNode().put("error", "Failed to retrieve all issues: " + e.getMessage()).toString());
        }
    }

    /**
     * Admin page for managing work items
     * Allows filtering of work items
     */
    @GetMapping(Routes.workItemsManagement)
    @PreAuthorize("hasRole('ROLE_ADMIN') or hasRole('ROLE_MANAGER')")
    public String workItemsManagement(Model model,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "100") int size,
            @RequestParam(required = false) String search,
            @RequestParam(required = false) String priority,
            @RequestParam(required = false) String stage,
            @RequestParam(required = false) String assigneeUid,
            @RequestParam(required = false) String projectLabel) {

        addCommonAttributes(model);

        // Convert string parameters to enums
        WorkItemPriority priorityEnum = null;
        // valueOf needs the exact constant name and is case-sensitive; an unknown value is dropped
        // and leaves priorityEnum null, the same argument the service gets when no priority is
        // sent.
        if (priority != null && !priority.isEmpty()) {
            try {
                priorityEnum = WorkItemPriority.valueOf(priority);
            } catch (IllegalArgumentException e) {
                // Invalid priority, ignore
            }
        }

        WorkItemStage stageEnum = null;
        // Same handling as priority: a stage name with no matching WorkItemStage constant is
        // ignored instead of failing the request.
        if (stage != null && !stage.isEmpty()) {
            try {
                stageEnum = WorkItemStage.valueOf(stage);
            } catch (IllegalArgumentException e) {
                // Invalid stage, ignore
            }
        }

        // Get paginated work items with filters
        Page<PlaneWorkItem> workItemsPage = productProjectService.getWorkItems(
                search, priorityEnum, stageEnum, assigneeUid, projectLabel, page, size);

        model.addAttribute("workItems", workItemsPage.getContent());
        // currentPage echoes the requested page number, not one read from the Page, so a page past
        // the end is shown with an empty list and the real totalPages.
        model.addAttribute("currentPage", page);
        model.addAttribute("totalPages", workItemsPage.getTotalPages());
        model.addAttribute("totalItems", workItemsPage.getTotalElements());

        // Add projects for filter dropdown
        model.addAttribute("projects", projectService.getAllProjects());

        // Add users for assignee filter dropdown (limit to 100 users)
        List<User> allUsers = userRepository.findByEnabledAndDeleted(1, 0);
        // All enabled, non-deleted users are loaded first and then cut to the first 100 in
        // repository order; an assignee beyond that cut is missing from the dropdown but can still
        // be filtered by assigneeUid.
        List<User> limitedUsers = allUsers.stream()
                .limit(100)
                .collect(Collectors.toList());
        model.addAttribute("allUsers", limitedUsers);

        // Get all project labels for the filter dropdown
        List<String> projectLabels = productProjectService.getAllProjectLabels();
        model.addAttribute("projectLabels", projectLabels);

        return Templates.workItemsManagement;
    }

    /**
     * Pause a scheduled job
     */
    @PostMapping(Routes.schedulerPauseJobByUuid)
    @PreAuthorize("hasRole('ROLE_ADMIN')")
    @ResponseBody
    public Map<String, Object> pauseScheduledJob(@PathVariable String jobUuid) {
        Map<String, Object> response = new HashMap<>();

        try {
            // The response uses the status "success" as its success test and puts the raw status
            // in message; a null scheduler response throws when read and ends in the catch block
            // with success false.
            SchedulerResponse schedulerResponse = schedulerService.pauseJob(jobUuid);

            response.put("success", "success".equals(schedulerResponse.getStatus()));
            response.put("message", schedulerResponse.getStatus());
            response.put("uuid", schedulerResponse.getUuid());

        } catch (Exception e) {
            response.put("success", false);
            response.put("message", "Error pausing job: " + e.getMessage());
            logger.error("Error pausing job {}: {}", jobUuid, e.getMessage(), e);
        }

        return response;
    }

    /**
     * Resume a paused scheduled job
     */
    @PostMapping(Routes.schedulerResumeJobByUuid)
    @PreAuthorize("hasRole('ROLE_ADMIN')")
    @ResponseBody
    public Map<String, Object> resumeScheduledJob(@PathVariable String jobUuid) {
        Map<String, Object> response = new HashMap<>();

        try {
            // Same status-to-response mapping as the pause endpoint, calling resumeJob instead.
            SchedulerResponse schedulerResponse = schedulerService.resumeJob(jobUuid);

            response.put("success", "success".equals(schedulerResponse.getStatus()));
            response.put("message", schedulerResponse.getStatus());
            response.put("uuid", schedulerResponse.getUuid());

        } catch (Exception e) {
            response.put("success", false);
            response.put("message", "Error resuming job: " + e.getMessage());
            logger.error("Error resuming job {}: {}", jobUuid, e.getMessage(), e);
        }

        return response;
    }

    /**
     * Stop a scheduled job completely
     */
    @DeleteMapping(Routes.schedulerStopJobByUuid)
    @PreAuthorize("hasRole('ROLE_ADMIN')")
    @ResponseBody
    public Map<String, Object> stopScheduledJob(@PathVariable String jobUuid) {
        Map<String, Object> response = new HashMap<>();

        try {
            // Same mapping again, calling stopJob; the job is identified by the path variable, not
            // by a request parameter.
            SchedulerResponse schedulerResponse = schedulerService.stopJob(jobUuid);

            response.put("success", "success".equals(schedulerResponse.getStatus()));
            response.put("message", schedulerResponse.getStatus());
            response.put("uuid", schedulerResponse.getUuid());

        } catch (Exception e) {
            response.put("success", false);
            response.put("message", "Error stopping job: " + e.getMessage());
            logger.error("Error stopping job {}: {}", jobUuid, e.getMessage(), e);
        }

        return response;
    }

    /**
     * Validate all items that are currently in progress
     */
    @PostMapping(Routes.validateAllInProgress)
    @PreAuthorize("hasRole('ROLE_ADMIN')")
    public String validateAllInProgress(RedirectAttributes redirectAttributes) {
        try {
            // The cast unboxes result.get("success"), so a missing success key throws a
            // NullPointerException, which the catch below turns into the generic error flash.
            Map<String, Object> result = productProjectService.validateAllInProgressItems();

            if ((Boolean) result.get("success")) {
                // The flash keys here are success and error, not the successMessage and
                // errorMessage pair that the sync actions use.
                redirectAttributes.addFlashAttribute("success", result.get("message"));
            } else {
                redirectAttributes.addFlashAttribute("error", result.get("message"));
            }

        } catch (Exception e) {
            logger.error("Error validating all in-progress items: {}", e.getMessage(), e);
            redirectAttributes.addFlashAttribute("error", "Error validating in-progress items");
        }

        return "redirect:/admin/work-items";
    }

    @PostMapping(Routes.syncWorkItems)
    @PreAuthorize("hasRole('ROLE_ADMIN') or hasRole('ROLE_MANAGER')")
    public String syncWorkItems(RedirectAttributes redirectAttributes) {
        try {
            // Syncs work items for all projects in one service call; the service builds the
            // success flag and message, and this method only passes them on as flash attributes.
            Map<String, Object> result = productProjectService.syncWorkItemsFromPlane();

            if ((Boolean) result.get("success")) {
                redirectAttributes.addFlashAttribute("successMessage", result.get("message"));
            } else {
                redirectAttributes.addFlashAttribute("errorMessage", result.get("message"));
            }

        } catch (Exception e) {
            redirectAttributes.addFlashAttribute("errorMessage", "Error syncing work items: " + e.getMessage());
        }

        return redirect(Routes.workItemsManagement);
    }

    @PostMapping(Routes.syncWorkItemsByProject)
    @PreAuthorize("hasRole('ROLE_ADMIN') or hasRole('ROLE_MANAGER')")
    public String syncWorkItemsByProject(@RequestParam String projectId, RedirectAttributes redirectAttributes) {
        try {
            // @RequestParam makes projectId required, so a missing parameter is rejected before
            // this method runs; a blank value such as "   " gets here and is answered with a flash
            // error and no sync.
            if (projectId == null || projectId.trim().isEmpty()) {
                redirectAttributes.addFlashAttribute("errorMessage", "Please select a project to sync");
                return redirect(Routes.workItemsManagement);
            }

            // The id is trimmed before use, so "  abc " syncs project "abc".
            Map<String, Object> result = productProjectService.syncWorkItemsFromPlane(projectId.trim());

            if ((Boolean) result.get("success")) {
                redirectAttributes.addFlashAttribute("successMessage", result.get("message"));
            } else {
                redirectAttributes.addFlashAttribute("errorMessage", result.get("message"));
            }

        } catch (Exception e) {
            redirectAttributes.addFlashAttribute("errorMessage", "Error syncing work items: " + e.getMessage());
        }

        return redirect(Routes.workItemsManagement);
    }

    @GetMapping(Routes.projectsManagement)
    @PreAuthorize("hasRole('ROLE_ADMIN')")
    public String projectsManagement(Model model,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "10") int size,
            @RequestParam(required = false) String search) {

        addCommonAttributes(model);

        // Get paginated projects with optional search
        Page<PlaneProject> projectsPage = projectService.getProjects(search, page, size);

        model.addAttribute("projects", projectsPage.getContent());
        model.addAttribute("currentPage", page);
        model.addAttribute("totalPages", projectsPage.getTotalPages());
        model.addAttribute("totalItems", projectsPage.getTotalElements());

        return Templates.projectsManagement;
    }

    @PostMapping(Routes.syncProjects)
    @PreAuthorize("hasRole('ROLE_ADMIN')")
    public String syncProjects(RedirectAttributes redirectAttributes) {
        try {
            // Project sync is done entirely by the service; this method only turns its success
            // flag into the matching flash key.
            Map<String, Object> result = projectService.syncProjectsFromPlane();

            if ((Boolean) result.get("success")) {
                redirectAttributes.addFlashAttribute("successMessage", result.get("message"));
            } else {
                redirectAttributes.addFlashAttribute("errorMessage", result.get("message"));
            }

        } catch (Exception e) {
            redirectAttributes.addFlashAttribute("errorMessage", "Error syncing projects: " + e.getMessage());
        }

        return redirect(Routes.projectsManagement);
    }

    /**
     * Check for missing data
     * Returns JSON response with the check result
     */
    @GetMapping(Routes.checkMissingData)
    @PreAuthorize("hasRole('ROLE_ADMIN') or hasRole('ROLE_MANAGER')")
    @ResponseBody
    public ResponseEntity<Map<String, Object>> checkMissingData() {
        try {
            // The service's map is returned with status 200 whatever its own success value is;
            // only a thrown exception gives a 500.
            Map<String, Object> result = productProjectService.checkMissingData();
            return ResponseEntity.ok(result);

        } catch (Exception e) {
            Map<String, Object> errorResponse = new HashMap<>();
            errorResponse.put("success", false);
            errorResponse.put("message", "Error checking missing data: " + e.getMessage());
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(errorResponse);
        }
    }

    /**
     * Check for overdue work items
     * Returns JSON response with overdue items details
     */
    @GetMapping(Routes.checkOverdueItems)
    @PreAuthorize("hasRole('ROLE_ADMIN') or hasRole('ROLE_MANAGER')")
    @ResponseBody
    public ResponseEntity<Map<String, Object>> checkOverdueItems() {
        try {
            // Same pattern as the missing-data check: the service result goes back as is, and 500
            // is used only when an exception is thrown.
            Map<String, Object> result = productProjectService.checkOverdueItems();
            return ResponseEntity.ok(result);

        } catch (Exception e) {
            Map<String, Object> errorResponse = new HashMap<>();
            errorResponse.put("success", false);
            errorResponse.put("message", "Error checking overdue items: " + e.getMessage());
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(errorResponse);
        }
    }

    /**
     * Pause a scheduled job (server-side proxy to scheduler service)
     * POST /admin/scheduler/pause
     */
    @PostMapping(Routes.schedulerPauseJob)
    @PreAuthorize("hasRole('ROLE_ADMIN') or hasRole('ROLE_MANAGER')")
    @ResponseBody
    public ResponseEntity<Map<String, Object>> pauseSchedulerJob(@RequestParam String jobUuid) {
        Map<String, Object> response = new HashMap<>();

        try {
            SchedulerResponse schedulerResponse = schedulerService.pauseJob(jobUuid);

            // Unlike the path-variable endpoints, which treat the status "success" as success,
            // this one treats the status "scheduled" as success; any other status, or a null
            // response, gives a 500 with the status or a fixed text as message.
            if (schedulerResponse != null && "scheduled".equals(schedulerResponse.getStatus())) {
                response.put("success", true);
                response.put("message", "Job paused successfully");
                response.put("jobUuid", schedulerResponse.getUuid());
                response.put("status", schedulerResponse.getStatus());
                return ResponseEntity.ok(response);
            } else {
                response.put("success", false);
                response.put("message", schedulerResponse != null ? schedulerResponse.getStatus() : "Failed to pause job");
                return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(response);
            }

        } catch (Exception e) {
            response.put("success", false);
            response.put("message", "Error pausing job: " + e.getMessage());
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(response);
        }
    }

    /**
     * Resume a paused scheduled job (server-side proxy to scheduler service)
     * POST /admin/scheduler/resume
     */
    @PostMapping(Routes.schedulerResumeJob)
    @PreAuthorize("hasRole('ROLE_ADMIN') or hasRole('ROLE_MANAGER')")
    @ResponseBody
    public ResponseEntity<Map<String, Object>> resumeSchedulerJob(@RequestParam String jobUuid) {
        Map<String, Object> response = new HashMap<>();

        try {
            SchedulerResponse schedulerResponse = schedulerService.resumeJob(jobUuid);

            // Success again depends on the status being "scheduled", and the JSON carries jobUuid
            // and status only in that case.
            if (schedulerResponse != null && "scheduled".equals(schedulerResponse.getStatus())) {
                response.put("success", true);
                response.put("message", "Job resumed successfully");
                response.put("jobUuid", schedulerResponse.getUuid());
                response.put("status", schedulerResponse.getStatus());
                return ResponseEntity.ok(response);
            } else {
                response.put("success", false);
                response.put("message", schedulerResponse != null ? schedulerResponse.getStatus() : "Failed to resume job");
                return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(response);
            }

        } catch (Exception e) {
            response.put("success", false);
            response.put("message", "Error resuming job: " + e.getMessage());
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(response);
        }
    }

    /**
     * Stop a scheduled job (server-side proxy to scheduler service)
     * DELETE /admin/scheduler/stop
     */
    @DeleteMapping(Routes.schedulerStopJob)
    @PreAuthorize("hasRole('ROLE_ADMIN') or hasRole('ROLE_MANAGER')")
    @ResponseBody
    public ResponseEntity<Map<String, Object>> stopSchedulerJob(@RequestParam String jobUuid) {
        Map<String, Object> response = new HashMap<>();

        try {
            SchedulerResponse schedulerResponse = schedulerService.stopJob(jobUuid);

            // Same rule for stop: only the status "scheduled" gives a 200, and anything else gives
            // a 500.
            if (schedulerResponse != null && "scheduled".equals(schedulerResponse.getStatus())) {
                response.put("success", true);
                response.put("message", "Job stopped successfully");
                response.put("jobUuid", schedulerResponse.getUuid());
                response.put("status", schedulerResponse.getStatus());
                return ResponseEntity.ok(response);
            } else {
                response.put("success", false);
                response.put("message", schedulerResponse != null ? schedulerResponse.getStatus() : "Failed to stop job");
                return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(response);
            }

        } catch (Exception e) {
            response.put("success", false);
            response.put("message", "Error stopping job: " + e.getMessage());
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(response);
        }
    }

    @GetMapping(Routes.statesManagement)
    @PreAuthorize("hasRole('ROLE_ADMIN')")
    public String statesManagement(Model model) {
        addCommonAttributes(model);

        try {
            // Loads states from every project; the projects list feeds the per-project sync
            // selector on the same page.
            List<State> states = stateRepository.findAll();
            List<PlaneProject> projects = projectService.getAllProjects();

            model.addAttribute("states", states);
            model.addAttribute("projects", projects);

            logger.info("Successfully loaded {} states for admin management", states.size());

        } catch (Exception e) {
            logger.error("Error loading states for admin management: {}", e.getMessage(), e);
            model.addAttribute("error", "Error loading states. Please try again.");
            model.addAttribute("states", new ArrayList<>());
            // Both lists are reset to empty so the template renders without null checks when the
            // load fails.
            model.addAttribute("projects", new ArrayList<>());
        }

        return Templates.statesManagement;
    }

    @PostMapping(Routes.syncStates)
    @PreAuthorize("hasRole('ROLE_ADMIN')")
    public String syncStatesFromPlane(RedirectAttributes redirectAttributes) {
        try {
            // The helper catches its own errors, so this catch handles only failures in reading
            // its result.
            Map<String, Object> result = syncStatesFromPlaneAPI();

            if ((Boolean) result.get("success")) {
                redirectAttributes.addFlashAttribute("successMessage", result.get("message"));
            } else {
                redirectAttributes.addFlashAttribute("errorMessage", result.get("message"));
            }

        } catch (Exception e) {
            redirectAttributes.addFlashAttribute("errorMessage", "Error syncing states: " + e.getMessage());
        }

        return redirect(Routes.statesManagement);
    }

    /**
     * Sync all states by fetching them from all Plane projects
     * This calls Plane API for each project and processes each response
     */
    private Map<String, Object> syncStatesFromPlaneAPI() {
        Map<String, Object> response = new HashMap<>();
        
        // Fetch all projects from database
        List<PlaneProject> projects = projectService.getAllProjects();
        // Kept only for the error log in the outer catch.
        int projectCount = projects.size();
        
        try {
            int totalStatesAdded = 0;
            int totalStatesUpdated = 0;
            int failedProjectCount = 0;
            
            // Iterate through each project and call Plane API
            for (PlaneProject project : projects) {
                // Each project has its own try block, so one project's HTTP or parse failure is
                // counted in failedProjectCount and the loop goes on with the rest.
                try {
                    // Call Plane API to fetch states for this project
                    ResponseEntity<String> planeResponse = planeApiService.getProjectStates(project.getUid());
                    
                    if (planeResponse.getStatusCode().is2xxSuccessful() && planeResponse.getBody() != null) {
                        // Parse the response and process states
                        JsonNode rootNode = objectMapper.readTree(planeResponse.getBody());
                        // A body without a results field gives a missing node, which is not an
                        // array, so that project adds and updates nothing and is not counted as
                        // failed.
                        JsonNode resultsNode = rootNode.path("results");
                        
                        StatesSyncResult syncResult = processStateNodes(resultsNode, project.getUid());
                        totalStatesAdded += syncResult.statesAdded;
                        totalStatesUpdated += syncResult.statesUpdated;
                    } else {
                        logger.warn("Failed to fetch states for project {}: HTTP {}", project.getUid(), planeResponse.getStatusCode());
                        failedProjectCount++;
                    }
                } catch (Exception e) {
                    logger.error("Error fetching states for project {}: {}", project.getUid(), e.getMessage(), e);
                    failedProjectCount++;
                }
            }
            
            // The overall flag stays true even if every project failed; for example, with 5
            // projects and 1 failure the message reads "Sync completed. Added 4 new states,
            // updated 10 existing states. 1 project(s) failed to sync."
            response.put("success", true);
            String message = String.format("Sync completed. Added %d new states, updated %d existing states.", 
                totalStatesAdded, totalStatesUpdated);
            if (failedProjectCount > 0) {
                message += String.format(" %d project(s) failed to sync.", failedProjectCount);
            }
            response.put("message", message);
            
        } catch (Exception e) {
            logger.error("Error syncing states from Plane API. Total projects: {}, Error: {}", 
                projectCount, e.getMessage(), e);
            response.put("success", false);
            response.put("message", "Error syncing states: " + e.getMessage());
        }
        
        return response;
    }

    @PostMapping(Routes.syncStatesByProject)
    @PreAuthorize("hasRole('ROLE_ADMIN')")
    public String syncStatesByProject(@RequestParam String projectUid, RedirectAttributes redirectAttributes) {
        try {
            if (projectUid == null || projectUid.trim().isEmpty()) {
                redirectAttributes.addFlashAttribute("errorMessage", "Please select a project to sync states");
                return redirect(Routes.statesManagement);
            }

            // The trimmed uid is passed to the Plane call and is also stored as projectUid on any
            // state this sync creates.
            Map<String, Object> result = syncStatesByProjectFromPlaneAPI(projectUid.trim());

            if ((Boolean) result.get("success")) {
                redirectAttributes.addFlashAttribute("successMessage", result.get("message"));
            } else {
                redirectAttributes.addFlashAttribute("errorMessage", result.get("message"));
            }

        } catch (Exception e) {
            redirectAttributes.addFlashAttribute("errorMessage", "Error syncing states by project: " + e.getMessage());
        }

        return redirect(Routes.statesManagement);
    }

    /**
     * Sync states for a specific project from Plane API
     */
    private Map<String, Object> syncStatesByProjectFromPlaneAPI(String projectUid) {
        Map<String, Object> response = new HashMap<>();

        try {
            // Call Plane API to fetch states for the specific project
            ResponseEntity<String> planeResponse = planeApiService.getProjectStates(projectUid);

            // Unlike the all-project sync, a non-2xx or empty response here sets success to false
            // and includes the HTTP status in the message.
            if (planeResponse.getStatusCode().is2xxSuccessful() && planeResponse.getBody() != null) {
                // Parse the response
                JsonNode rootNode = objectMapper.readTree(planeResponse.getBody());
                JsonNode resultsNode = rootNode.path("results");

                StatesSyncResult syncResult = processStateNodes(resultsNode, projectUid);

                response.put("success", true);
                response.put("message", String.format("Project states sync completed. Added %d new states, updated %d existing states.",
                    syncResult.statesAdded, syncResult.statesUpdated));

            } else {
                response.put("success", false);
                response.put("message", "Failed to fetch states from Plane API: " + planeResponse.getStatusCode());
            }

        } catch (Exception e) {
            logger.error("Error syncing states by project from Plane API for project {}: {}", projectUid, e.getMessage(), e);
            response.put("success", false);
            response.put("message", "Error syncing states by project: " + e.getMessage());
        }

        return response;
    }

    /**
     * Helper class to track sync results
     */
    private static class StatesSyncResult {
        /**
         * A fresh instance is made on every processStateNodes call, so the counts cover exactly
         * one API response; the all-project sync adds them together itself.
         */
        int statesAdded = 0;
        int statesUpdated = 0;
    }

    /**
     * Process state nodes from Plane API response
     */
    private StatesSyncResult processStateNodes(JsonNode resultsNode, String projectUid) {
        StatesSyncResult result = new StatesSyncResult();

        if (resultsNode.isArray()) {
            for (JsonNode stateNode : resultsNode) {
                // asText returns "" for a missing id or name, so the emptiness check below drops
                // those nodes.
                String stateId = stateNode.path("id").asText();
                String stateName = stateNode.path("name").asText();

                if (stateId == null || stateId.isEmpty() || stateName == null || stateName.isEmpty()) {
                    continue; // Skip if missing required data
                }

                // Map Plane state name to WorkItemStage
                WorkItemStage mappedStage = planeStateMapper.mapPlaneStateToWorkItemStage(stateName);
                if (mappedStage == null) {
                    continue; // Skip unmapped states
                }

                // Save or update state
                if (saveOrUpdateState(stateId, projectUid, mappedStage)) {
                    result.statesAdded++;
                } else {
                    result.statesUpdated++;
                }
            }
        }

        return result;
    }

    /**
     * Save a new state or update an existing one
     * @return true if added (new), false if updated (existing)
     */
    private boolean saveOrUpdateState(String stateId, String projectUid, WorkItemStage mappedStage) {
        // The Plane state id is the repository key, so a state is looked up by id alone, with no
        // check on which project it came from.
        Optional<State> existingState = stateRepository.findById(stateId);

        if (existingState.isEmpty()) {
            // Create new state
            State newState = new State();
            newState.setUid(stateId);
            newState.setProjectUid(projectUid);
            newState.setStage(mappedStage);

            stateRepository.save(newState);
            return true; // Added new
        } else {
            // Update existing state
            State state = existingState.get();
            // Only the stage is refreshed; projectUid keeps the value from when the state was
            // created, even if the same id now arrives while syncing another project.
            state.setStage(mappedStage);
            stateRepository.save(state);
            return false; // Updated existing
        }
    }
}
