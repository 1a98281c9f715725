/*
 * Exercises the dashboard page and its JSON endpoints through MockMvc against a fixture of four
 * users, four work items and one notification that is rebuilt before each test. Each test signs in
 * with as(...) as a given role and compares model attributes or JSON fields with counts worked out
 * from that fixture, so any change in data() shifts the expected numbers in every test. Some tests
 * then change items, the clock or the fake AI answer, and the later asserts in the same test
 * depend on those changes.
 */
package io._2dots.apps.statusgrid;

import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.hasItem;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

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

/** Jobs 2 to 6 and 8: the dashboard page, its statistics, charts, work summary and scheduler jobs, and the users for pickers. */
class DashboardTest extends StatusgridTestBase {

    /**
     * The users built in data(); the tests sign in as them and pass their uids as request
     * parameters.
     */
    private User admin;
    private User manager;
    private User dev;

    @BeforeEach
    void data() {
        // The clock is pinned to a Wednesday at 11:00 before any row is written, so the overdue
        // offset below and periods such as today or thisWeek are measured from that moment.
        clockAt(LocalDateTime.of(2026, 12, 16, 11, 0));
        admin = user("ada@example.com", "ROLE_ADMIN");
        manager = user("max@example.com", "ROLE_MANAGER");
        dev = user("dev@example.com", "ROLE_USER");
        // This second plain user owns w-4, so the admin totals (four items, two done) differ from
        // dev's own totals (three items, one done); it also brings the user count to four.
        User other = user("oli@example.com", "ROLE_USER");
        item("w-1", dev, WorkItemStage.IN_PROGRESS);
        PlaneWorkItem late = item("w-2", dev, WorkItemStage.TODO);
        late.setDueDate(LocalDate.now().minusDays(2));
        workItems.save(late);
        item("w-3", dev, WorkItemStage.DONE);
        item("w-4", other, WorkItemStage.DONE);
        // The single notification belongs to dev, which gives dev's totalNotifications of 1.
        NotificationLog log = new NotificationLog();
        log.setUid("n-1");
        log.setUserUid(dev.getUid());
        log.setWorkItemUid("w-1");
        log.setNotificationType(NotificationType.MissingData);
        log.setNotificationCount(1);
        log.setIsEmailNotification(false);
        notifications.save(log);
    }

    @Test
    void dashboardShowsEachRoleItsFigures() throws Exception {
        // The admin sees global figures: four users, four items, one in progress (w-1), one
        // overdue (w-2), and a link to the projects page.
        mvc.perform(get("/dashboard").with(as(admin)))
                .andExpect(view().name("index"))
                .andExpect(model().attribute("totalUsers", 4))
                .andExpect(model().attribute("totalWorkItems", 4))
                .andExpect(model().attribute("inProgressItems", 1L))
                .andExpect(model().attribute("overdueItems", 1L))
                .andExpect(content().string(containsString("href=\"/admin/projects\"")));
        // The manager gets a team size and the work-items link, but the page must not offer the
        // projects link that only the admin saw.
        mvc.perform(get("/dashboard").with(as(manager)))
                .andExpect(model().attribute("teamSize", 2))
                .andExpect(content().string(containsString("href=\"/admin/work-items\"")))
                .andExpect(content().string(org.hamcrest.Matchers.not(containsString("href=\"/admin/projects\""))));
        // A plain user sees only their own items: three in total, of which w-3 is the one done.
        mvc.perform(get("/dashboard").with(as(dev)))
                .andExpect(model().attribute("totalWorkItems", 3))
                .andExpect(model().attribute("completedItems", 1L))
                .andExpect(model().attribute("totalNotifications", 1))
                .andExpect(content().string(org.hamcrest.Matchers.not(containsString("href=\"/users\""))));
        // Without a signed-in user the page redirects to the login URL.
        mvc.perform(get("/dashboard")).andExpect(redirectedUrl("http://localhost/login"));
    }

    @Test
    void statsFollowTheRoleAndOnlyPrivilegedCallersMayPickAUser() throws Exception {
        // Done is 2 for the admin because both w-3 and w-4 count; stage names are the JSON map
        // keys.
        mvc.perform(get("/api/dashboard/stats").with(as(admin)))
                .andExpect(jsonPath("$.success").value(true))
                .andExpect(jsonPath("$.totalWorkItems").value(4))
                .andExpect(jsonPath("$.stageStats['Done']").value(2));
        mvc.perform(get("/api/dashboard/stats").with(as(admin)).param("period", "today"))
                .andExpect(jsonPath("$.totalWorkItems").value(0))
                .andExpect(jsonPath("$.totalNotifications").value(0));
        // A manager may choose another user and gets that user's figures: dev's three items.
        mvc.perform(get("/api/dashboard/stats").with(as(manager)).param("userUid", dev.getUid()))
                .andExpect(jsonPath("$.totalWorkItems").value(3));
        // A fresh plain user asking for dev gets 0 items rather than dev's 3, so a plain caller
        // cannot read another user's figures this way.
        mvc.perform(get("/api/dashboard/stats").with(as(user("oli2@example.com", "ROLE_USER"))).param("userUid", dev.getUid()))
                .andExpect(jsonPath("$.totalWorkItems").value(0));
    }

    @Test
    void everyChartTypeAnswersAndAnUnknownOneIsRefused() throws Exception {
        // Every supported chart type must answer with success and a labels array for the same
        // admin and period.
        for (String chart : List.of("workItems", "notifications", "progress", "activityTrend", "notificationTypes",
                "workItemPriority", "userPerformance", "userComparison", "notificationCount")) {
            mvc.perform(get("/api/dashboard/chart-data").with(as(admin)).param("chartType", chart).param("period", "thisWeek"))
                    .andExpect(jsonPath("$.success").value(true))
                    .andExpect(jsonPath("$.labels").isArray());
        }
        // The workItems chart labels stages by display name, so Done must appear among them.
        mvc.perform(get("/api/dashboard/chart-data").with(as(admin)).param("chartType", "workItems"))
                .andExpect(jsonPath("$.labels", hasItem("Done")));
        // For the admin, the first userPerformance bar belongs to dev under dev's display name,
        // with a value of 1.
        mvc.perform(get("/api/dashboard/chart-data").with(as(admin)).param("chartType", "userPerformance"))
                .andExpect(jsonPath("$.labels[0]").value("Dev Doe"))
                .andExpect(jsonPath("$.series[0]").value(1));
        // A plain user is refused the per-user chart with an error message instead of data.
        mvc.perform(get("/api/dashboard/chart-data").with(as(dev)).param("chartType", "userPerformance"))
                .andExpect(jsonPath("$.error").value("Access denied"));
        // Three OverDue logs are written with the clock moved to different days and inserted out
        // of order, so the later assert shows that the chart sorts its labels by date.
        for (int day : new int[] {9, 2, 10}) {
            clockAt(LocalDateTime.of(2026, 12, day, 10, 0));
            NotificationLog log = new NotificationLog();
            log.setUid("n-" + day);
            log.setUserUid(dev.getUid());
            log.setNotificationType(NotificationType.OverDue);
            log.setIsEmailNotification(false);
            notifications.save(log);
        }
        // The clock goes back to the fixture time, so thisMonth covers all three inserted days.
        clockAt(LocalDateTime.of(2026, 12, 16, 11, 0));
        // The labels are month-day strings in ascending order, and contains() requires exactly
        // these three in this order.
        mvc.perform(get("/api/dashboard/chart-data").with(as(admin)).param("chartType", "notifications").param("period", "thisMonth"))
                .andExpect(jsonPath("$.labels").value(org.hamcrest.Matchers.contains("12-02", "12-09", "12-10")));
        // An unknown chart type yields an error field and no success field at all.
        mvc.perform(get("/api/dashboard/chart-data").with(as(admin)).param("chartType", "pie"))
                .andExpect(jsonPath("$.error").value("Invalid chart type"))
                .andExpect(jsonPath("$.success").doesNotExist());
    }

    @Test
    void workSummaryCarriesTheAiText() throws Exception {
        // The same canned AI text answers every request to the fake AI below.
        fake.answer("POST /ai", aiAnswer("Dev finished one of three items."));
        mvc.perform(get("/api/dashboard/work-summary").with(as(dev)))
                .andExpect(jsonPath("$.success").value(true))
                .andExpect(jsonPath("$.totalWorkItems").value(3))
                .andExpect(jsonPath("$.doneItems").value(1))
                .andExpect(jsonPath("$.aiSummary").value("Dev finished one of three items."));
        // The prompt sent to the AI carries dev's own item total of three.
        org.assertj.core.api.Assertions.assertThat(fake.sent("POST", "/ai").get(0).body()).contains("Total Work Items: 3");
        mvc.perform(get("/api/dashboard/work-summary").with(as(admin)))
                .andExpect(jsonPath("$.success").value(true))
                .andExpect(jsonPath("$.aiSummary").value("Dev finished one of three items."));
        // The admin's prompt carries the team rate: 2 done of 4 items gives 50.0%.
        org.assertj.core.api.Assertions.assertThat(fake.sent("POST", "/ai").get(1).body()).contains("Completion Rate: 50.0%");

        // Clearing the stage of w-3, dev's only done item, must not fail: dev's done count drops
        // to 0 and the team rate becomes 1 of 4, which is 25.0.
        PlaneWorkItem unstaged = workItems.findByUid("w-3").orElseThrow();
        unstaged.setStage(null);
        workItems.save(unstaged);
        mvc.perform(get("/api/dashboard/work-summary").with(as(dev)))
                .andExpect(jsonPath("$.totalWorkItems").value(3))
                .andExpect(jsonPath("$.doneItems").value(0));
        mvc.perform(get("/api/dashboard/work-summary").with(as(admin)))
                .andExpect(jsonPath("$.teamCompletionRate").value(25.0));
    }

    @Test
    void schedulerInfoListsOnlyScheduledJobs() throws Exception {
        // w-1 gets one scheduled and one cancelled job: totalJobs counts both (2), but the listed
        // jobs hold only the scheduled j-1. Only w-1 carries jobs, so totalItems is 1.
        PlaneWorkItem item = workItems.findByUid("w-1").orElseThrow();
        item.setMetadata("{\"schedulerJobs\":[{\"jobUUID\":\"j-1\",\"status\":\"SCHEDULED\"},{\"jobUUID\":\"j-0\",\"status\":\"CANCELLED\"}]}");
        workItems.save(item);
        mvc.perform(get("/api/dashboard/scheduler-info").with(as(dev)))
                .andExpect(jsonPath("$.totalItems").value(1))
                .andExpect(jsonPath("$.schedulerData[0].totalJobs").value(2))
                .andExpect(jsonPath("$.schedulerData[0].schedulerJobs[0].jobUUID").value("j-1"))
                .andExpect(jsonPath("$.schedulerData[0].assignedUser").value("Dev Doe"));
    }

    @Test
    void onlyAdminsAndManagersListUsers() throws Exception {
        // A manager may list all four users; a plain user gets success false with Access denied.
        // Only JSON fields are checked, not the HTTP status.
        mvc.perform(get("/api/users/all").with(as(manager)))
                .andExpect(jsonPath("$.success").value(true))
                .andExpect(jsonPath("$.total").value(4))
                .andExpect(jsonPath("$.users[*].email", hasItem("dev@example.com")));
        mvc.perform(get("/api/users/all").with(as(dev)))
                .andExpect(jsonPath("$.success").value(false))
                .andExpect(jsonPath("$.error").value("Access denied"));
    }
}
