/*
 * Drives the callback endpoints that scheduled jobs call, and the admin validation and report
 * pages, against the fake outside services. Each test pins the clock, builds items, calls an
 * endpoint, then checks the effects: chat messages sent, notification logs written and jobs posted
 * to the scheduler, whose webhook URL and trigger time encode the next check. When a check is
 * called on a weekend or after hours it is moved to 09:00 on the next working day instead of
 * running.
 */
package io._2dots.apps.statusgrid;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.flash;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.fasterxml.jackson.databind.JsonNode;

import io._2dots.apps.statusgrid.db.notification.NotificationLog;
import io._2dots.apps.statusgrid.db.notification.NotificationType;
import io._2dots.apps.statusgrid.db.planeworkitem.PlaneWorkItem;
import io._2dots.apps.statusgrid.db.planeworkitem.WorkItemStage;
import io._2dots.apps.statusgrid.db.user.User;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 14, 16, 22 and 23: validation scheduling, the reports, the task monitor and the scheduled per-item checks. */
class ScheduledChecksTest extends StatusgridTestBase {

    /**
     * A Monday inside working hours, so checks run at once rather than being rescheduled.
     */
    private static final LocalDateTime MONDAY_11AM = LocalDateTime.of(2026, 12, 14, 11, 0);

    private User admin;
    private User dev;

    @BeforeEach
    void data() {
        admin = user("ada@example.com", "ROLE_ADMIN");
        dev = user("dev@example.com", "ROLE_USER");
        // The project key TESTP is what the expected browse link in chat messages is built from.
        project(PROJECT, "TESTP");
    }

    /**
     * Clears estimate and start date and leaves only a "web" label, so the check finds three field
     * gaps, the last being the missing start and end labels.
     */
    private PlaneWorkItem itemMissingData(String uid) {
        PlaneWorkItem item = item(uid, dev, WorkItemStage.IN_PROGRESS);
        item.setEstimate(null);
        item.setStartDate(null);
        item.setLabels("web");
        return workItems.save(item);
    }

    @Test
    void missingDataCheckNotifiesLogsAndSchedulesTheNextCheck() throws Exception {
        clockAt(MONDAY_11AM);
        itemMissingData("w-1");
        fake.answer("POST /ai", aiAnswer("No, the description says nothing of the title."));
        // The AI answer begins with No, so "Description-not-clear" is added after the three field
        // gaps; contains() also fixes the order of the listed fields.
        mvc.perform(get("/api/check-missing-data-by-uid").param("uid", "w-1").param("count", "1"))
                .andExpect(jsonPath("$.success").value(true))
                .andExpect(jsonPath("$.has_missing_data").value(true))
                .andExpect(jsonPath("$['Missing Fields']").value(org.hamcrest.Matchers.contains(
                        "estimate", "start_date", "required_labels (start, end)", "Description-not-clear")));

        // One chat message goes to dev's chat id with the title and the browse link of the item.
        assertThat(chatMessages()).hasSize(1);
        assertThat(chatMessages().get(0).body()).contains("Hello <users/chat-u-dev>", "*Title* : Task w-1", "/ws/browse/TESTP-7");
        // The prompt quotes title and description with their quotes escaped inside the JSON body
        // sent to the AI.
        assertThat(fake.sent("POST", "/ai").get(0).body()).contains("Title: \\\"Task w-1\\\" Description: \\\"Work on task w-1\\\"");
        NotificationLog log = notifications.findByWorkItemUidAndNotificationType("w-1", NotificationType.MissingData).get(0);
        assertThat(log.getNotificationCount()).isEqualTo(1);
        // The next check carries count 2 and fires ten minutes later: 11:00 becomes 11:10.
        JsonNode next = scheduledJobs().get(0);
        assertThat(next.path("webhook_url").asText()).isEqualTo("http://app.test/api/check-missing-data-by-uid?uid=w-1&count=2");
        assertThat(next.path("trigger_timestamp").asText()).isEqualTo("2026-12-14 11:10:00");
        // Item metadata records the job type and the uuid that the fake scheduler generated.
        assertThat(workItems.findByUid("w-1").orElseThrow().getMetadata()).contains("MISSING_DATA_CHECK", "\"jobUUID\":\"job-");
    }

    @Test
    void fromTheFourthCheckManagersAreCopied() throws Exception {
        clockAt(MONDAY_11AM);
        itemMissingData("w-1");
        // Four checks through the products path with no AI answer set, so the fake gives 200 and
        // "{}". One log row is updated each time, reaching count 4, and five chat messages go out,
        // the last being the alert to managers.
        for (int count = 1; count <= 4; count++) {
            mvc.perform(get("/api/products/check-missing-data-by-uid").param("uid", "w-1").param("count", String.valueOf(count)));
        }
        NotificationLog log = notifications.findByWorkItemUidAndNotificationType("w-1", NotificationType.MissingData).get(0);
        assertThat(log.getNotificationCount()).isEqualTo(4);
        assertThat(log.getNotificationMsg()).contains("\"notificationNumber\":4");
        assertThat(chatMessages()).hasSize(5);
        assertThat(chatMessages().get(4).body()).contains("Missing Data - Multiple Notifications Alert");
    }

    @Test
    void aWeekendOrAnEveningCheckMovesToTheNextWorkingMorning() throws Exception {
        // Called on a Saturday the check moves to Monday 09:00, and on a Tuesday evening to
        // Wednesday 09:00. The moved jobs keep count 3, and nothing is sent to chat.
        itemMissingData("w-1");
        clockAt(LocalDateTime.of(2026, 12, 12, 11, 0));
        mvc.perform(get("/api/check-missing-data-by-uid").param("uid", "w-1").param("count", "3"))
                .andExpect(jsonPath("$.rescheduled_for").value("2026-12-14T09:00"));
        clockAt(LocalDateTime.of(2026, 12, 15, 19, 0));
        mvc.perform(get("/api/check-missing-data-by-uid").param("uid", "w-1").param("count", "3"))
                .andExpect(jsonPath("$.rescheduled_for").value("2026-12-16T09:00"));
        assertThat(scheduledJobs()).extracting(job -> job.path("webhook_url").asText())
                .containsOnly("http://app.test/api/check-missing-data-by-uid?uid=w-1&count=3");
        assertThat(chatMessages()).isEmpty();
    }

    @Test
    void aCompleteItemGetsItsOverdueCheckAtTheLabelTime() throws Exception {
        clockAt(MONDAY_11AM);
        item("w-1", dev, WorkItemStage.IN_PROGRESS);
        PlaneWorkItem startOnly = item("w-2", dev, WorkItemStage.IN_PROGRESS);
        startOnly.setLabels("web,start-10am");
        workItems.save(startOnly);
        // w-1 has all its data, so instead of another missing-data check an overdue check is
        // scheduled for 18:01 on its due day.
        mvc.perform(get("/api/check-missing-data-by-uid").param("uid", "w-1").param("count", "1"))
                .andExpect(jsonPath("$.has_missing_data").value(false));
        // w-2 carries a start-10am label, so its overdue check fires at 10:00 on that same day
        // rather than 18:01.
        mvc.perform(get("/api/check-missing-data-by-uid").param("uid", "w-2").param("count", "1"));
        List<JsonNode> jobs = scheduledJobs();
        assertThat(jobs.get(0).path("webhook_url").asText()).isEqualTo("http://app.test/api/check-overdue-item-by-uid?uid=w-1");
        assertThat(jobs.get(0).path("trigger_timestamp").asText()).isEqualTo("2026-12-17 18:01:00");
        assertThat(jobs.get(1).path("trigger_timestamp").asText()).isEqualTo("2026-12-17 10:00:00");
        assertThat(chatMessages()).isEmpty();
    }

    @Test
    void checksPauseWhileTheAssigneeIsAbsentAndUnknownItemsFail() throws Exception {
        clockAt(MONDAY_11AM);
        // dev is marked absent before the check: the check pauses, tells chat that the user is
        // absent and schedules nothing further.
        dev.setIsPresent(false);
        users.save(dev);
        itemMissingData("w-1");
        mvc.perform(get("/api/check-missing-data-by-uid").param("uid", "w-1").param("count", "2"))
                .andExpect(jsonPath("$.action").value("checks_paused"));
        assertThat(chatMessages().get(0).body()).contains("User Absent - Work Item Check Paused");
        assertThat(scheduledJobs()).isEmpty();
        // An unknown uid gives success false on both check endpoints.
        mvc.perform(get("/api/check-missing-data-by-uid").param("uid", "nope").param("count", "1"))
                .andExpect(jsonPath("$.success").value(false));
        mvc.perform(get("/api/check-overdue-item-by-uid").param("uid", "nope"))
                .andExpect(jsonPath("$.success").value(false));
    }

    @Test
    void overdueCheckNotifiesOnlyPastTheLabelTime() throws Exception {
        clockAt(MONDAY_11AM);
        // Due on the Saturday and checked on Monday, so two calendar days overdue; a null priority
        // is reported as "None".
        PlaneWorkItem late = item("w-1", dev, WorkItemStage.IN_PROGRESS);
        late.setDueDate(LocalDate.of(2026, 12, 12));
        late.setPriority(null);
        workItems.save(late);
        // Due on the day of the check: at 11:00 it is not yet past its label time, so it is not
        // overdue.
        PlaneWorkItem dueTonight = item("w-2", dev, WorkItemStage.IN_PROGRESS);
        dueTonight.setDueDate(LocalDate.of(2026, 12, 14));
        workItems.save(dueTonight);

        mvc.perform(get("/api/products/check-overdue-item-by-uid").param("uid", "w-1"))
                .andExpect(jsonPath("$.is_overdue").value(true))
                .andExpect(jsonPath("$.days_overdue").value(2))
                .andExpect(jsonPath("$.priority").value("None"));
        assertThat(chatMessages().get(0).body()).contains("[Overdue]", "Title: Task w-1");
        assertThat(notifications.findByWorkItemUidAndNotificationType("w-1", NotificationType.OverDue)).hasSize(1);
        mvc.perform(get("/api/check-overdue-item-by-uid").param("uid", "w-2"))
                .andExpect(jsonPath("$.is_overdue").value(false));
        // An unassigned overdue item must still be answered with 200; only the status is checked.
        PlaneWorkItem unassigned = item("w-3", null, WorkItemStage.IN_PROGRESS);
        unassigned.setDueDate(LocalDate.of(2026, 12, 12));
        workItems.save(unassigned);
        mvc.perform(get("/api/check-overdue-item-by-uid").param("uid", "w-3"))
                .andExpect(org.springframework.test.web.servlet.result.MockMvcResultMatchers.status().isOk());
        // On a Sunday the overdue check moves to Monday 09:00 and sends nothing, so the chat count
        // stays at one.
        clockAt(LocalDateTime.of(2026, 12, 13, 11, 0));
        mvc.perform(get("/api/check-overdue-item-by-uid").param("uid", "w-1"))
                .andExpect(jsonPath("$.rescheduled_for").value("2026-12-14T09:00"));
        assertThat(chatMessages()).hasSize(1);
    }

    @Test
    void validationIsScheduledOncePerInProgressItem() throws Exception {
        // Three cases: w-1 in progress with no job is scheduled, w-2 already holds a scheduled
        // VALIDATION_CHECK and is skipped, and the done w-3 is not counted at all.
        item("w-1", dev, WorkItemStage.IN_PROGRESS);
        PlaneWorkItem already = item("w-2", dev, WorkItemStage.IN_PROGRESS);
        already.setMetadata("{\"schedulerJobs\":[{\"jobUUID\":\"j-0\",\"jobType\":\"VALIDATION_CHECK\",\"status\":\"SCHEDULED\"}]}");
        workItems.save(already);
        item("w-3", dev, WorkItemStage.DONE);
        // The POST needs a CSRF token besides the admin login.
        mvc.perform(post("/admin/validate-all-in-progress").with(as(admin)).with(csrf()))
                .andExpect(flash().attribute("success", "Validation scheduled for 1 items, 1 items skipped (already scheduled)"));
        assertThat(scheduledJobs()).hasSize(1);
        // The validation job starts the missing-data chain at count 1 and names its timezone.
        assertThat(scheduledJobs().get(0).path("webhook_url").asText()).isEqualTo("http://app.test/api/check-missing-data-by-uid?uid=w-1&count=1");
        assertThat(scheduledJobs().get(0).path("timezone").asText()).isEqualTo("IST");
        assertThat(workItems.findByUid("w-1").orElseThrow().getMetadata()).contains("VALIDATION_CHECK");
    }

    @Test
    void reportsListMissingDataAndLogOverdueItemsOnce() throws Exception {
        item("w-1", dev, WorkItemStage.IN_PROGRESS);
        // Unassigned with a blank description: assigned_user heads the critical fields of the
        // first listed issue, and two of the three items are reported with issues.
        PlaneWorkItem bare = item("w-2", null, WorkItemStage.TODO);
        bare.setDescription(" ");
        workItems.save(bare);
        PlaneWorkItem late = item("w-3", dev, WorkItemStage.IN_PROGRESS);
        late.setDueDate(LocalDate.now().minusDays(4));
        late.setPriority(null);
        workItems.save(late);

        mvc.perform(get("/admin/check-missing-data").with(as(admin)))
                .andExpect(jsonPath("$.total_items").value(3))
                .andExpect(jsonPath("$.critical_issues[0].critical_fields[0]").value("assigned_user"))
                .andExpect(jsonPath("$.items_with_issues").value(2));
        // Running the overdue report twice still leaves one OverDue log for w-3, so repeated runs
        // do not add duplicates; four days overdue each time.
        for (int run = 0; run < 2; run++) {
            mvc.perform(get("/admin/check-overdue-items").with(as(admin)))
                    .andExpect(jsonPath("$.overdue_count").value(1))
                    .andExpect(jsonPath("$.overdue_items[0].days_overdue").value(4));
        }
        assertThat(notifications.findByWorkItemUidAndNotificationType("w-3", NotificationType.OverDue)).hasSize(1);
        // A plain user is refused the admin report with 403.
        mvc.perform(get("/admin/check-overdue-items").with(as(dev))).andExpect(org.springframework.test.web.servlet.result.MockMvcResultMatchers.status().isForbidden());
    }

    @Test
    void taskMonitorNudgesPresentUsersWithoutWorkInBusinessHours() throws Exception {
        clockAt(MONDAY_11AM);
        User idle = user("ida@example.com", "ROLE_USER");
        User away = user("away@example.com", "ROLE_USER");
        away.setIsPresent(false);
        users.save(away);
        fake.answer(PLANE + PROJECT + "/issues/", "{\"results\":[{\"id\":\"i-1\",\"name\":\"Busy\",\"state\":{\"name\":\"In Progress\"},\"assignees\":[\""
                + dev.getPlaneUid() + "\"]},{\"id\":\"i-2\",\"state\":{\"name\":\"Todo\"},\"assignees\":[\"" + admin.getPlaneUid() + "\"]}]}");
        mvc.perform(get("/api/check-in-progress-tasks"))
                .andExpect(jsonPath("$.total_in_progress").value(1))
                .andExpect(jsonPath("$.users_without_tasks[*].user_id").value(org.hamcrest.Matchers.containsInAnyOrder(admin.getUid(), idle.getUid())));
        // Each nudged user gets one NoCurrentTask log and one chat message, two in all. The Plane
        // call asks only for the fields it reads.
        assertThat(notifications.findByUserUidAndNotificationType(idle.getUid(), NotificationType.NoCurrentTask)).hasSize(1);
        assertThat(chatMessages()).hasSize(2).anyMatch(message -> message.body().contains("Hello <users/chat-u-ida>"));
        assertThat(fake.sent("GET", "/plane").get(0).uri()).contains("fields=state,id,name,assignees");
        // A second project with no fake answer gets 404 from Plane, which turns the whole run into
        // a 500 with no new chat messages.
        project("p-2", "GONE");
        mvc.perform(get("/api/check-in-progress-tasks"))
                .andExpect(org.springframework.test.web.servlet.result.MockMvcResultMatchers.status().isInternalServerError());
        assertThat(chatMessages()).hasSize(2);

        // At 17:30 on a Monday the monitor declines to run and answers with a message.
        clockAt(LocalDateTime.of(2026, 12, 14, 17, 30));
        mvc.perform(get("/api/check-in-progress-tasks"))
                .andExpect(jsonPath("$.message").value(org.hamcrest.Matchers.startsWith("Task monitoring only runs during business hours")));
    }

    @Test
    void userTaskCheckNudgesOnlyAUserWithNothingInProgress() throws Exception {
        // dev has one item in progress and is left alone; idle has none and is nudged, while an
        // unknown uid gives 400.
        item("w-1", dev, WorkItemStage.IN_PROGRESS);
        User idle = user("ida@example.com", "ROLE_USER");
        mvc.perform(get("/api/check-user-tasks").param("userUid", dev.getUid()))
                .andExpect(jsonPath("$.active_tasks_count").value(1))
                .andExpect(jsonPath("$.message").value("User has active tasks"));
        assertThat(chatMessages()).isEmpty();
        mvc.perform(get("/api/check-user-tasks").param("userUid", idle.getUid()))
                .andExpect(jsonPath("$.message").value("User has no active tasks - notification sent"));
        assertThat(chatMessages()).isNotEmpty();
        mvc.perform(get("/api/check-user-tasks").param("userUid", "nobody"))
                .andExpect(org.springframework.test.web.servlet.result.MockMvcResultMatchers.status().isBadRequest());
    }
}
