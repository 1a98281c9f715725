/*
 * Drives the Plane issue webhook, the leave webhook and the present endpoint over MockMvc without
 * signing in or sending a CSRF token. It then checks the stored rows, the jobs posted to the fake
 * scheduler, the chat messages and any PATCH sent back to Plane. Every test starts from an admin,
 * a plain user and project PROJECT made in data(). The plane helpers wrap one activity into an
 * issue event, so each test states only the field, the old and new values and the actor.
 */
package io._2dots.apps.statusgrid;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;

import io._2dots.apps.statusgrid.db.notification.NotificationType;
import io._2dots.apps.statusgrid.db.planeworkitem.PlaneWorkItem;
import io._2dots.apps.statusgrid.db.planeworkitem.WorkItemStage;
import io._2dots.apps.statusgrid.db.state.State;
import io._2dots.apps.statusgrid.db.user.User;

import java.time.LocalDate;
import java.time.LocalDateTime;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.ResultActions;

/** Jobs 19 to 21: the Plane webhook, the HR portal's leave webhook and the present mark. */
class WebhookTest extends StatusgridTestBase {

    private User admin;
    private User dev;

    @BeforeEach
    void data() {
        // dev is the assignee of every item built here, and admin is the other editor whose
        // changes go unreported; both are made after cleanUp has emptied the tables.
        admin = user("ada@example.com", "ROLE_ADMIN");
        dev = user("dev@example.com", "ROLE_USER");
        project(PROJECT, "TESTP");
    }

    private ResultActions plane(String action, String activity) throws Exception {
        return plane(action, "{\"id\":\"w-1\",\"state\":{\"name\":\"In Progress\"}}", activity);
    }

    private ResultActions plane(String action, String data, String activity) throws Exception {
        // data and activity are pasted in as raw JSON, so values are passed as JSON literals:
        // quoted strings, bare numbers or null.
        return mvc.perform(post("/api/plane/webhook").contentType(MediaType.APPLICATION_JSON)
                .content("{\"event\":\"issue\",\"action\":\"" + action + "\",\"data\":" + data + ",\"activity\":" + activity + "}"));
    }

    private static String activity(String field, String oldValue, String newValue, String actorEmail) {
        // The actor's name is always Ann Other, which is the name the chat report quotes.
        return "{\"field\":\"" + field + "\",\"old_value\":" + oldValue + ",\"new_value\":" + newValue
                + ",\"actor\":{\"email\":\"" + actorEmail + "\",\"first_name\":\"Ann\",\"last_name\":\"Other\"}}";
    }

    @Test
    void aCreatedIssueIsFetchedFromPlaneAndItsCheckScheduled() throws Exception {
        // The created event makes the program fetch the issue list from Plane; the key expands to
        // GET /plane/api/v1/workspaces/ws/projects/p-1/issues/. The first scheduled job calls back
        // the missing-data check with count=1.
        fake.answer(PLANE + PROJECT + "/issues/", "{\"results\":[" + planeIssue("w-1", "In Progress", "high", admin.getPlaneUid(),
                dev.getPlaneUid(), "{\"name\":\"end-6pm\"}", "3", "2026-12-01", "2026-12-20") + "]}");
        plane("created", activity("state", "null", "\"In Progress\"", "ada@example.com"))
                .andExpect(content().string("Webhook handled: issue"));
        assertThat(workItems.findByUid("w-1").orElseThrow().getStage()).isEqualTo(WorkItemStage.IN_PROGRESS);
        assertThat(scheduledJobs().get(0).path("webhook_url").asText())
                .isEqualTo("http://app.test/api/products/check-missing-data-by-uid?uid=w-1&count=1");
    }

    @Test
    void aStateChangeToInProgressByNameOrByIdStartsTheChecks() throws Exception {
        item("w-1", dev, WorkItemStage.TODO);
        plane("updated", activity("state", "\"Todo\"", "\"In Progress\"", "dev@example.com"));
        PlaneWorkItem item = workItems.findByUid("w-1").orElseThrow();
        assertThat(item.getStage()).isEqualTo(WorkItemStage.IN_PROGRESS);
        assertThat(item.getMetadata()).contains("\"oldStage\":\"Todo\"", "\"newStage\":\"In Progress\"", "VALIDATION_CHECK");
        assertThat(scheduledJobs()).hasSize(1);

        // With state_id, the stage is looked up in the states table. s-review mapped to IN_REVIEW
        // moves the item without a job, and the same id remapped to IN_PROGRESS posts a second
        // one.
        State state = new State();
        state.setUid("s-review");
        state.setProjectUid(PROJECT);
        state.setStage(WorkItemStage.IN_REVIEW);
        states.save(state);
        plane("updated", activity("state_id", "null", "\"s-review\"", "dev@example.com"));
        assertThat(workItems.findByUid("w-1").orElseThrow().getStage()).isEqualTo(WorkItemStage.IN_REVIEW);
        assertThat(scheduledJobs()).hasSize(1);
        state.setStage(WorkItemStage.IN_PROGRESS);
        states.save(state);
        plane("updated", activity("state_id", "null", "\"s-review\"", "dev@example.com"));
        assertThat(scheduledJobs()).hasSize(2);
    }

    @Test
    void anEstimateChangeWhileInProgressIsBlockedAndUndoneInPlane() throws Exception {
        item("w-1", dev, WorkItemStage.IN_PROGRESS);
        // An estimate change while IN_PROGRESS is refused. It gives a chat message, an
        // EstimateUpdated notification and a PATCH putting 3 back in Plane, and the stored
        // estimate stays at 3. The chat body is JSON, hence the escaped quotes in the expected
        // text.
        plane("updated", activity("estimate_point", "3", "8", "dev@example.com"));
        assertThat(chatMessages().get(0).body()).contains("Estimate change blocked for work item \\\"Task w-1\\\"");
        assertThat(notifications.findByWorkItemUidAndNotificationType("w-1", NotificationType.EstimateUpdated)).hasSize(1);
        FakeServices.Request undo = fake.sent("PATCH", "/plane").get(0);
        assertThat(undo.path()).isEqualTo("/plane/api/v1/workspaces/ws/projects/p-1/issues/w-1/");
        assertThat(undo.body()).isEqualTo("{\"estimate_point\":3}");
        assertThat(workItems.findByUid("w-1").orElseThrow().getEstimate()).isEqualTo(3);
    }

    @Test
    void anAllowedEstimateChangeTakesPlanesValue() throws Exception {
        item("w-1", dev, WorkItemStage.TODO);
        fake.answer(PLANE + PROJECT + "/issues/w-1/", "{\"event\":\"issue\",\"action\":\"get\",\"data\":{\"id\":\"w-1\",\"estimate\":\"5\"}}");
        plane("updated", activity("estimate_point", "3", "5", "dev@example.com"));
        assertThat(workItems.findByUid("w-1").orElseThrow().getEstimate()).isEqualTo(5);
        assertThat(fake.sent("PATCH", "/plane")).isEmpty();
    }

    @Test
    void aNewTargetDateMovesTheOverdueCheck() throws Exception {
        PlaneWorkItem item = item("w-1", dev, WorkItemStage.IN_PROGRESS);
        // Seeds the metadata with a scheduled OVERDUE_CHECK job named old, which the fake
        // scheduler agrees to stop.
        item.setMetadata("{\"schedulerJobs\":[{\"jobUUID\":\"old\",\"jobType\":\"OVERDUE_CHECK\",\"status\":\"SCHEDULED\"}]}");
        workItems.save(item);
        fake.answer("DELETE /scheduler/api/schedule/stop/old", "{\"uuid\":\"old\",\"status\":\"success\"}");
        plane("updated", activity("target_date", "null", "\"2026-12-30\"", "dev@example.com"));

        // The new target date is stored, the old job is marked CANCELLED, an overdue check is
        // posted for 18:01 on the new date and a DueDateUpdated notification is logged.
        item = workItems.findByUid("w-1").orElseThrow();
        assertThat(item.getDueDate()).isEqualTo(LocalDate.of(2026, 12, 30));
        assertThat(item.getMetadata()).contains("\"status\":\"CANCELLED\"");
        JsonNode job = scheduledJobs().get(0);
        assertThat(job.path("webhook_url").asText()).isEqualTo("http://app.test/api/check-overdue-item-by-uid?uid=w-1");
        assertThat(job.path("trigger_timestamp").asText()).isEqualTo("2026-12-30 18:01:00");
        assertThat(notifications.findByWorkItemUidAndNotificationType("w-1", NotificationType.DueDateUpdated)).hasSize(1);

        plane("updated", "{\"id\":\"w-1\",\"state\":{\"name\":\"Todo\"}}", activity("target_date", "null", "\"2027-01-05\"", "dev@example.com"));
        assertThat(workItems.findByUid("w-1").orElseThrow().getDueDate()).isEqualTo(LocalDate.of(2026, 12, 30));
    }

    @Test
    void labelsAreAddedAndRemovedOneAtATime() throws Exception {
        item("w-1", dev, WorkItemStage.TODO);
        // An added label is appended to the comma list. A removed one is cut out with the rest
        // kept in order, and projectName then reads api.
        plane("updated", activity("labels", "null", "\"api\"", "dev@example.com"));
        assertThat(workItems.findByUid("w-1").orElseThrow().getLabels()).isEqualTo("web,start-9am,end-6pm,api");
        plane("updated", activity("labels", "\"start-9am\"", "null", "dev@example.com"));
        PlaneWorkItem item = workItems.findByUid("w-1").orElseThrow();
        assertThat(item.getLabels()).isEqualTo("web,end-6pm,api");
        assertThat(item.getProjectName()).isEqualTo("api");
    }

    @Test
    void anEditByNeitherTheAssigneeNorTheAdminIsReported() throws Exception {
        item("w-1", dev, WorkItemStage.TODO);
        plane("updated", activity("name", "\"Task w-1\"", "\"Renamed\"", "ann@example.com"));
        assertThat(workItems.findByUid("w-1").orElseThrow().getTitle()).isEqualTo("Renamed");
        assertThat(chatMessages()).hasSize(1).allMatch(message -> message.body().contains("was updated by Ann Other (ann@example.com)"));
        // Reset clears the recorded requests, so the next checks see only new messages; it drops
        // the canned answers from cleanUp too.
        fake.reset();
        plane("updated", activity("priority", "\"high\"", "\"low\"", "dev@example.com"));
        assertThat(chatMessages()).isEmpty();
        plane("updated", activity("name", "\"Renamed\"", "\"Again\"", "ada@example.com"));
        assertThat(chatMessages()).isEmpty();
        // An event other than issue is only acknowledged by name.
        mvc.perform(post("/api/plane/webhook").contentType(MediaType.APPLICATION_JSON).content("{\"event\":\"cycle\"}"))
                .andExpect(content().string("Webhook handled: cycle"));
    }

    private ResultActions leave(String body) throws Exception {
        return mvc.perform(post("/api/portal/webhook").contentType(MediaType.APPLICATION_JSON).content(body));
    }

    @Test
    void leaveTodayMarksAbsenceAndLeaveLaterIsScheduled() throws Exception {
        // Pinned to 2026-12-14 10:00, so leave dated that day counts as today. The user is marked
        // absent at once, one job sets them present again at 23:50, and the chat message names
        // their chat id chat-u-dev.
        clockAt(LocalDateTime.of(2026, 12, 14, 10, 0));
        leave("{\"event\":\"emergency-leave\",\"data\":{\"email\":\"dev@example.com\",\"date\":\"2026-12-14\"}}").andExpect(status().isOk());
        assertThat(users.findByEmail("dev@example.com").orElseThrow().getIsPresent()).isFalse();
        JsonNode reset = scheduledJobs().get(0);
        assertThat(reset.path("webhook_url").asText()).isEqualTo("http://app.test/api/present?email=dev%40example.com&present=true&token=test-token");
        assertThat(reset.path("trigger_timestamp").asText()).isEqualTo("2026-12-14 23:50:00");
        assertThat(chatMessages().get(0).body()).contains("The user <users/chat-u-dev> is not present for today.");

        // Leave on a later day keeps the user present now and posts two jobs for that day: absent
        // at 08:00 and present again at 23:50. The email is percent-encoded in the callback URL.
        leave("{\"event\":\"planned-leave\",\"data\":{\"email\":\"ada@example.com\",\"date\":\"2026-12-18\"}}").andExpect(status().isOk());
        assertThat(users.findByEmail("ada@example.com").orElseThrow().getIsPresent()).isTrue();
        JsonNode absence = scheduledJobs().get(1);
        assertThat(absence.path("webhook_url").asText()).endsWith("email=ada%40example.com&present=false&token=test-token");
        assertThat(absence.path("trigger_timestamp").asText()).isEqualTo("2026-12-18 08:00:00");
        JsonNode back = scheduledJobs().get(2);
        assertThat(back.path("webhook_url").asText()).endsWith("email=ada%40example.com&present=true&token=test-token");
        assertThat(back.path("trigger_timestamp").asText()).isEqualTo("2026-12-18 23:50:00");
    }

    @Test
    void aLeaveWebhookWithMissingOrBadFieldsIsRefused() throws Exception {
        // Only the first call checks the 400 status; each case gives its own message. A date must
        // read like 2026-12-18, and data must be an object. No job is posted for any of them.
        leave("{\"data\":{}}").andExpect(status().isBadRequest()).andExpect(content().string("Missing event field"));
        leave("{\"event\":\"planned-leave\",\"data\":{\"date\":\"2026-12-18\"}}").andExpect(content().string("Missing email field"));
        leave("{\"event\":\"planned-leave\",\"data\":{\"email\":\"dev@example.com\",\"date\":\"18/12/2026\"}}")
                .andExpect(content().string("Invalid date format"));
        leave("{\"event\":\"planned-leave\",\"data\":\"dev\"}").andExpect(content().string("Invalid data field"));
        assertThat(scheduledJobs()).isEmpty();
    }

    @Test
    void presentMarkNeedsTheWebhookToken() throws Exception {
        // Without the token, or with a wrong one, the answer is 401 and presence is unchanged.
        mvc.perform(get("/api/present").param("email", "dev@example.com").param("present", "false"))
                .andExpect(status().isUnauthorized());
        mvc.perform(get("/api/present").param("email", "dev@example.com").param("present", "false").param("token", "wrong"))
                .andExpect(status().isUnauthorized());
        assertThat(users.findByEmail("dev@example.com").orElseThrow().getIsPresent()).isTrue();

        mvc.perform(get("/api/present").param("email", "dev@example.com").param("present", "false").param("token", "test-token"))
                .andExpect(content().string("Request processed"));
        assertThat(users.findByEmail("dev@example.com").orElseThrow().getIsPresent()).isFalse();
        // Marking absent sends one chat message; marking present again sends none, so the count
        // stays at one.
        assertThat(chatMessages()).hasSize(1);
        mvc.perform(get("/api/present").param("email", "dev@example.com").param("present", "true").param("token", "test-token"));
        assertThat(users.findByEmail("dev@example.com").orElseThrow().getIsPresent()).isTrue();
        assertThat(chatMessages()).hasSize(1);
    }
}
