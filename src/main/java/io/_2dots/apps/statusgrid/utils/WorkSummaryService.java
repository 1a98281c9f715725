/*
 * Builds per-user and team-wide work summaries as string-keyed maps from work items, users and
 * notification logs loaded through Spring Data repositories. Each public method loads its records,
 * keeps only those created inside the window from the period start to now, counts them by stage,
 * and computes completion and other metrics. It then passes its own partly built map to the
 * private prompt builder, which reads those keys back out to request a short narrative from the AI
 * service. The narrative is stored under "aiSummary", so it has to run after the metric keys are
 * filled in.
 */
package io._2dots.apps.statusgrid.utils;

import io._2dots.apps.statusgrid.db.notification.NotificationLog;
import io._2dots.apps.statusgrid.db.notification.NotificationLogRepository;
import io._2dots.apps.statusgrid.db.planeworkitem.PlaneWorkItem;
import io._2dots.apps.statusgrid.db.planeworkitem.PlaneWorkItemRepository;
import io._2dots.apps.statusgrid.db.planeworkitem.WorkItemStage;
import io._2dots.apps.statusgrid.db.user.User;
import io._2dots.apps.statusgrid.db.user.UserRepository;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring creates this bean and fills the annotated fields by field injection, so an instance built
 * with new has null collaborators.
 */
@Service
public class WorkSummaryService {

    @Autowired
    private PlaneWorkItemRepository workItemRepository;

    @Autowired
    private UserRepository userRepository;

    @Autowired
    private NotificationLogRepository notificationLogRepository;

    @Autowired
    private AIService aiService;

    /**
     * Returns a map holding only an "error" key when no user has the given uid; otherwise it
     * returns counts, rates, recent activity and an AI narrative, all limited to the items and
     * notifications created in the period.
     */
    public Map<String, Object> generateUserWorkSummary(String userUid, String period) {
        Map<String, Object> summary = new HashMap<>();
        
        // Get user information
        User user = userRepository.findByUid(userUid).orElse(null);
        // Returning early skips every repository query and the AI request for unknown users.
        if (user == null) {
            summary.put("error", "User not found");
            return summary;
        }

        // Get work items assigned to the user
        List<PlaneWorkItem> userWorkItems = workItemRepository.findByAssignedUserUid(userUid);
        
        // Get notification logs for the user
        List<NotificationLog> userNotifications = notificationLogRepository.findByUserUid(userUid);
        
        // Calculate period boundaries
        LocalDateTime startDate = DatePeriodUtils.getStartDateForPeriod(period);
        // Computing "now" once gives both filters the same window; isAfter and isBefore are
        // strict, so a record created exactly at the start or end instant is left out.
        LocalDateTime endDate = LocalDateTime.now();
        
        // Filter by period
        List<PlaneWorkItem> periodWorkItems = userWorkItems.stream()
                .filter(item -> item.getCreatedAt().isAfter(startDate) && item.getCreatedAt().isBefore(endDate))
                .collect(Collectors.toList());
        
        // Notifications use the same start and end as the work items, so "totalNotifications" and
        // "totalWorkItems" cover one window.
        List<NotificationLog> periodNotifications = userNotifications.stream()
                .filter(notif -> notif.getCreatedAt().isAfter(startDate) && notif.getCreatedAt().isBefore(endDate))
                .collect(Collectors.toList());

        // Generate summary data
        summary.put("user", user.getFirstname().concat("  "+user.getSurname()));
        summary.put("period", period);
        summary.put("totalWorkItems", periodWorkItems.size());
        summary.put("totalNotifications", periodNotifications.size());
        
        // Work item analysis
        Map<WorkItemStage, Long> stageDistribution = periodWorkItems.stream()
                .filter(item -> item.getStage() != null)
                .collect(Collectors.groupingBy(PlaneWorkItem::getStage, Collectors.counting()));
        
        // getOrDefault keeps all four stage keys present as Long, with 0 for stages not seen;
        // items with a null stage count toward "totalWorkItems" but toward no stage key.
        summary.put("todoItems", stageDistribution.getOrDefault(WorkItemStage.TODO, 0L));
        summary.put("inProgressItems", stageDistribution.getOrDefault(WorkItemStage.IN_PROGRESS, 0L));
        summary.put("doneItems", stageDistribution.getOrDefault(WorkItemStage.DONE, 0L));
        summary.put("cancelledItems", stageDistribution.getOrDefault(WorkItemStage.CANCELLED, 0L));
        
        // Due date analysis
        long overdueItems = periodWorkItems.stream()
                .filter(item -> item.getDueDate() != null && 
                        item.getDueDate().isBefore(LocalDate.now()) && 
                        item.getStage() != null &&
                        item.getStage() != WorkItemStage.DONE &&
                        item.getStage() != WorkItemStage.CANCELLED)
                .count();
        // An item counts as overdue only when its due date is before today and it has a non-null
        // stage other than DONE or CANCELLED, so items with no stage are never overdue.
        summary.put("overdueItems", overdueItems);
        
        // Completion rate
        double completionRate = periodWorkItems.isEmpty() ? 0 : 
                (double) stageDistribution.getOrDefault(WorkItemStage.DONE, 0L) / periodWorkItems.size() * 100;
        // The rate is a percentage rounded to two decimals: 1 done of 3 items gives 33.333…, times
        // 100 is 3333.33, which rounds to 3333, then divides back to 33.33; with no items the rate
        // is 0.
        summary.put("completionRate", Math.round(completionRate * 100.0) / 100.0);
        
        // Priority analysis
        long highPriorityItems = periodWorkItems.stream()
                .filter(item -> item.getPriority() != null && "high".equalsIgnoreCase(item.getPriority().toString()))
                .count();
        // Priority matches when its toString equals "high" in any letter case; null priorities are
        // skipped.
        summary.put("highPriorityItems", highPriorityItems);
        
        // Recent activity (last 7 days)
        List<PlaneWorkItem> recentItems = periodWorkItems.stream()
                .filter(item -> item.getUpdatedAt().isAfter(LocalDateTime.now().minusDays(7)))
                .sorted((a, b) -> b.getUpdatedAt().compareTo(a.getUpdatedAt()))
                .limit(5)
                .collect(Collectors.toList());
        
        // Recent activity keeps period items updated in the last seven days, newest first, at most
        // five, each reduced to title, stage (or "UNKNOWN") and a minute-precision timestamp.
        summary.put("recentActivity", recentItems.stream()
                .map(item -> {
                    Map<String, Object> activity = new HashMap<>();
                    activity.put("title", item.getTitle());
                    activity.put("stage", item.getStage() != null ? item.getStage().toString() : "UNKNOWN");
                    activity.put("updatedAt", item.getUpdatedAt().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")));
                    return activity;
                })
                .collect(Collectors.toList()));
        
        // Notification summary
        Map<String, Object> notificationSummary = new HashMap<>();
        notificationSummary.put("total", periodNotifications.size());
        // Takes the last element in the order the repository returned it, not the result of a date
        // sort; it holds "None" when the period has no notifications.
        notificationSummary.put("lastNotification", periodNotifications.isEmpty() ? "None" : 
                periodNotifications.get(periodNotifications.size() - 1).getCreatedAt().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")));
        summary.put("notifications", notificationSummary);
        
        // Generate AI summary
        String aiSummary = generateAISummary(summary);
        // The AI narrative is generated last because the prompt reads the totals and rates already
        // placed in this map.
        summary.put("aiSummary", aiSummary);
        
        return summary;
    }

    /**
     * Works like the per-user summary but over every work item and notification, adding a member
     * count and up to five top performers; it has no overdue, priority or recent-activity keys.
     */
    public Map<String, Object> generateTeamWorkSummary(String period) {
        Map<String, Object> summary = new HashMap<>();
        
        // Get all work items
        List<PlaneWorkItem> allWorkItems = workItemRepository.findAll();
        
        // Get all users
        List<User> allUsers = userRepository.findAll();
        
        // Get all notificationLogs
        List<NotificationLog> allNotifications = notificationLogRepository.findAll();
        
        // Calculate period boundaries
        LocalDateTime startDate = DatePeriodUtils.getStartDateForPeriod(period);
        LocalDateTime endDate = LocalDateTime.now();
        
        // Filter by period
        List<PlaneWorkItem> periodWorkItems = allWorkItems.stream()
                .filter(item -> item.getCreatedAt().isAfter(startDate) && item.getCreatedAt().isBefore(endDate))
                .collect(Collectors.toList());
        
        List<NotificationLog> periodNotifications = allNotifications.stream()
                .filter(notif -> notif.getCreatedAt().isAfter(startDate) && notif.getCreatedAt().isBefore(endDate))
                .collect(Collectors.toList());

        // Generate team summary
        summary.put("period", period);
        // Counts every user returned by findAll, whatever the period.
        summary.put("totalTeamMembers", allUsers.size());
        summary.put("totalWorkItems", periodWorkItems.size());
        summary.put("totalNotifications", periodNotifications.size());
        
        // Team work item analysis
        Map<WorkItemStage, Long> stageDistribution = periodWorkItems.stream()
                .filter(item -> item.getStage() != null)
                .collect(Collectors.groupingBy(PlaneWorkItem::getStage, Collectors.counting()));
        
        summary.put("todoItems", stageDistribution.getOrDefault(WorkItemStage.TODO, 0L));
        summary.put("inProgressItems", stageDistribution.getOrDefault(WorkItemStage.IN_PROGRESS, 0L));
        summary.put("doneItems", stageDistribution.getOrDefault(WorkItemStage.DONE, 0L));
        summary.put("cancelledItems", stageDistribution.getOrDefault(WorkItemStage.CANCELLED, 0L));
        
        // Team completion rate
        double teamCompletionRate = periodWorkItems.isEmpty() ? 0 : 
                (double) stageDistribution.getOrDefault(WorkItemStage.DONE, 0L) / periodWorkItems.size() * 100;
        // Uses the same two-decimal rounding as the per-user rate but stores it under a different
        // key, which the prompt builder reads when "completionRate" is absent.
        summary.put("teamCompletionRate", Math.round(teamCompletionRate * 100.0) / 100.0);
        
        // Top performers
        Map<String, Long> userCompletions = periodWorkItems.stream()
                .filter(item -> item.getStage() != null && item.getStage() == WorkItemStage.DONE)
                .collect(Collectors.groupingBy(item -> 
                    item.getAssignedUser() != null ? item.getAssignedUser().getUid() : "UNASSIGNED", Collectors.counting()));
        
        // Sorts uids by DONE count, highest first, and keeps five; the grouping map's iteration
        // order decides ties, and that order is not defined.
        List<Map<String, Object>> topPerformers = userCompletions.entrySet().stream()
                .sorted(Map.Entry.<String, Long>comparingByValue().reversed())
                .limit(5)
                .map(entry -> {
                    // One repository lookup runs per listed performer; a key with no matching
                    // user, such as "UNASSIGNED" if no user has that uid, is shown as "Unknown".
                    User user = userRepository.findByUid(entry.getKey()).orElse(null);
                    Map<String, Object> performer = new HashMap<>();
                    performer.put("name", user != null ? user.getFirstname() : "Unknown");
                    performer.put("completedItems", entry.getValue());
                    return performer;
                })
                .collect(Collectors.toList());
        // Only first names are reported here, unlike the per-user summary, which joins first name
        // and surname.
        summary.put("topPerformers", topPerformers);
        
        // Generate AI summary for team
        String aiSummary = generateAISummary(summary);
        // Team and per-user summaries share one prompt builder, so both narratives are based on
        // the same fields.
        summary.put("aiSummary", aiSummary);
        
        return summary;
    }

    /**
     * Builds a fixed-format prompt from the summary keys; values missing from the map are written
     * as "null" for plain get calls and as 0 where getOrDefault is used.
     */
    private String generateAISummary(Map<String, Object> summaryData) {
        try {
            StringBuilder prompt = new StringBuilder();
            prompt.append("Generate a concise work summary based on the following data:\n\n");
            prompt.append("Total Work Items: ").append(summaryData.get("totalWorkItems")).append("\n");
            prompt.append("Completed Items: ").append(summaryData.get("doneItems")).append("\n");
            prompt.append("In Progress Items: ").append(summaryData.get("inProgressItems")).append("\n");
            prompt.append("Overdue Items: ").append(summaryData.getOrDefault("overdueItems", 0)).append("\n");
            // A team summary has no "overdueItems" key, so that line reads 0 there; its rate is
            // stored as "teamCompletionRate".
            prompt.append("Completion Rate: ").append(summaryData.getOrDefault("completionRate", summaryData.getOrDefault("teamCompletionRate", 0))).append("%\n");
            prompt.append("Notifications: ").append(summaryData.get("totalNotifications")).append("\n\n");
            prompt.append("Please provide a brief, professional summary highlighting key achievements, areas for improvement, and overall performance insights. Keep it under 150 words.");
            
            // The service's reply is returned unchanged as the narrative text.
            return aiService.sendRequest(prompt.toString());
        } catch (Exception e) {
            // Any exception from building the prompt or calling the service is swallowed, so both
            // summaries still return with this fixed message under "aiSummary".
            return "Summary generation unavailable at the moment.";
        }
    }
}
