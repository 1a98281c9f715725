/*
 * Integration tests that drive the admin pages and the Plane syncs through MockMvc, signed in as
 * an admin, a manager or a plain user. fake answers Plane's API with the body each test sets just
 * before the call. Each test checks the HTTP status, the redirect and flash message, and then the
 * rows the repositories hold. Expected counts, such as three users or a project that a sync
 * reports as updated, rest on the users and the project that data() saves before each test.
 */
package io._2dots.apps.statusgrid;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.not;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.flash;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import io._2dots.apps.statusgrid.db.planeworkitem.PlaneWorkItem;
import io._2dots.apps.statusgrid.db.planeworkitem.WorkItemPriority;
import io._2dots.apps.statusgrid.db.planeworkitem.WorkItemStage;
import io._2dots.apps.statusgrid.db.state.State;
import io._2dots.apps.statusgrid.db.user.User;

import java.time.LocalDate;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 9 to 13, 15 and 18: the admin pages and the syncs from Plane. */
class AdminPagesTest extends StatusgridTestBase {

    /**
     * Reassigned by data() before each test; the tests read their uid and planeUid to build
     * requests and expected values.
     */
    private User admin;
    private User manager;
    private User dev;

    /**
     * One user per role covers each access level the pages check; the one project is what fake's
     * PLANE + PROJECT answers are set up for.
     */
    @BeforeEach
    void data() {
        admin = user("ada@example.com", "ROLE_ADMIN");
        manager = user("max@example.com", "ROLE_MANAGER");
        dev = user("dev@example.com", "ROLE_USER");
        project(PROJECT, "TESTP");
    }

    /**
     * ROLE_MANAGER reaches the work items page and its per-project sync, but the page hides the
     * validate-all action, and /users and sync-projects stay forbidden.
     */
    @Test
    void eachAdminPageIsOpenOnlyToItsRoles() throws Exception {
        for (String page : new String[] {"/users", "/admin/projects", "/admin/states", "/admin/work-items"}) {
            mvc.perform(get(page).with(as(admin))).andExpect(status().isOk());
            mvc.perform(get(page).with(as(dev))).andExpect(status().isForbidden());
        }
        mvc.perform(get("/admin/work-items").with(as(admin)))
                .andExpect(content().string(containsString("/admin/validate-all-in-progress")));
        mvc.perform(get("/admin/work-items").with(as(manager))).andExpect(status().isOk())
                .andExpect(content().string(containsString("/admin/sync-work-items-by-project")))
                .andExpect(content().string(not(containsString("/admin/validate-all-in-progress"))));
        mvc.perform(get("/users").with(as(manager))).andExpect(status().isForbidden());
        // The manager sends a valid CSRF token here, so this 403 comes from the role check.
        mvc.perform(post("/admin/sync-projects").with(as(manager)).with(csrf())).andExpect(status().isForbidden());
        // The admin has the role but sends no token, so this 403 comes from CSRF protection on
        // paths outside Routes.api.
        mvc.perform(post("/admin/sync-work-items").with(as(admin))).andExpect(status().isForbidden());
    }

    @Test
    void adminChangesARoleOnTheUsersPage() throws Exception {
        // hasSize(3) counts only the three users from data().
        mvc.perform(get("/users").with(as(admin)))
                .andExpect(view().name("admin/users"))
                .andExpect(model().attribute("users", hasSize(3)))
                .andExpect(content().string(containsString("dev@example.com")));
        mvc.perform(post("/admin/update/role").with(as(admin)).with(csrf()).param("userUid", dev.getUid()).param("role", "ROLE_MANAGER"))
                .andExpect(redirectedUrl("/users"));
        // The role post replaces the roles string rather than adding to it: ROLE_USER becomes
        // ROLE_MANAGER, not ROLE_USER,ROLE_MANAGER.
        assertThat(users.findByUid(dev.getUid()).orElseThrow().getRoles()).isEqualTo("ROLE_MANAGER");
    }

    @Test
    void syncUsersAddsNewMembersAndLinksKnownOnes() throws Exception {
        // Two roles are set first so that the check after the sync can show that the sync leaves
        // the roles of existing users as they are.
        manager.setRoles("ROLE_MANAGER,ROLE_USER");
        users.save(manager);
        fake.answer(PLANE + PROJECT + "/members/", """
                [{"id":"pm-1","email":"dev@example.com","first_name":"Dev","last_name":"Doe"},
                 {"id":"pm-4","email":"max@example.com","first_name":"Max","last_name":"Doe"},
                 {"id":"pm-2","email":"new@example.com","first_name":"","last_name":"","display_name":"Ann Marie Lee"},
                 {"id":"pm-3","email":"","display_name":"No Mail"}]""");
        mvc.perform(post("/admin/sync-users").with(as(admin)).with(csrf())).andExpect(redirectedUrl("/users"))
                .andExpect(flash().attribute("successMessage", "Sync completed. Added 1 new users, 2 users already existed."));
        User added = users.findByEmail("new@example.com").orElseThrow();
        // With empty first and last names, display_name is split at its first space: Ann, then
        // Marie Lee.
        assertThat(added.getFirstname()).isEqualTo("Ann");
        assertThat(added.getSurname()).isEqualTo("Marie Lee");
        assertThat(added.getRoles()).isEqualTo("ROLE_USER");
        assertThat(added.getPlaneUid()).isEqualTo("pm-2");
        // The existing dev gains the member id pm-1, so known users are linked rather than
        // duplicated.
        assertThat(users.findByEmail("dev@example.com").orElseThrow().getPlaneUid()).isEqualTo("pm-1");
        assertThat(users.findAll()).hasSize(4);
        assertThat(users.findByEmail("max@example.com").orElseThrow().getRoles()).isEqualTo("ROLE_MANAGER,ROLE_USER");
        // A body that is not JSON ends the sync with an errorMessage flash instead of an error
        // page.
        fake.answer(PLANE + PROJECT + "/members/", "not json");
        mvc.perform(post("/admin/sync-users").with(as(admin)).with(csrf()))
                .andExpect(flash().attribute("errorMessage", org.hamcrest.Matchers.startsWith("Error syncing users: ")));
    }

    @Test
    void issuesOfAProjectComeThroughTheProxy() throws Exception {
        fake.answer(PLANE + PROJECT + "/issues/", "{\"results\":[{\"id\":\"i-1\"}]}");
        mvc.perform(get("/admin/issues/all").with(as(admin)).param("projectUid", PROJECT))
                .andExpect(content().json("{\"results\":[{\"id\":\"i-1\"}]}"));
        // The proxy returns Plane's body unchanged, and its request asks Plane to expand estimate
        // points, states and labels.
        assertThat(fake.sent("GET", "/plane").get(0).uri()).endsWith("/issues/?expand=estimate_point,state,labels");
    }

    @Test
    void workItemsPageFiltersAndPages() throws Exception {
        item("w-1", dev, WorkItemStage.IN_PROGRESS);
        PlaneWorkItem low = item("w-2", dev, WorkItemStage.TODO);
        low.setPriority(WorkItemPriority.Low);
        low.setTitle("Write notes");
        workItems.save(low);
        item("w-3", admin, WorkItemStage.IN_PROGRESS);

        mvc.perform(get("/admin/work-items").with(as(admin)).param("stage", "IN_PROGRESS").param("assigneeUid", dev.getUid()))
                .andExpect(model().attribute("totalItems", 1L))
                .andExpect(content().string(containsString("Task w-1")));
        // NOTES matches the title Write notes, so the search ignores case.
        mvc.perform(get("/admin/work-items").with(as(admin)).param("priority", "Low").param("search", "NOTES"))
                .andExpect(model().attribute("totalItems", 1L));
        // low does not match the enum name Low, and the filter is then dropped rather than
        // matching nothing, so all 3 items count.
        mvc.perform(get("/admin/work-items").with(as(admin)).param("priority", "low"))
                .andExpect(model().attribute("totalItems", 3L));
        // Pages count from zero: with size 2, page 1 is the second page and holds only the third
        // item, and totalPages is 3/2 rounded up, which is 2.
        mvc.perform(get("/admin/work-items").with(as(admin)).param("size", "2").param("page", "1"))
                .andExpect(model().attribute("workItems", hasSize(1)))
                .andExpect(model().attribute("totalPages", 2))
                .andExpect(content().string(containsString("Previous")));
    }

    @Test
    void syncWorkItemsConvertsPlaneIssues() throws Exception {
        User creator = users.findByEmail("ada@example.com").orElseThrow();
        fake.answer(PLANE + PROJECT + "/issues/", "{\"results\":["
                + planeIssue("i-1", "In Progress", "urgent", creator.getPlaneUid(), dev.getPlaneUid(),
                        "{\"name\":\"start-10am\"},{\"name\":\"web\"},\"api\"", "5", "2026-12-01", "2026-12-08") + ","
                + planeIssue("i-2", "On-Hold", "someday", creator.getPlaneUid(), "plane-unknown", "", null, null, null) + ","
                + planeIssue("i-3", "Done", "low", "plane-stranger", null, "", null, null, null) + "]}");
        // A manager may run this sync, unlike sync-projects; all 3 issues are new, so each one is
        // added.
        mvc.perform(post("/admin/sync-work-items").with(as(manager)).with(csrf()))
                .andExpect(redirectedUrl("/admin/work-items"))
                .andExpect(flash().attribute("successMessage", "Sync completed. Added 3, updated 0, skipped 0 items."));

        PlaneWorkItem first = workItems.findByUid("i-1").orElseThrow();
        // "In Progress" maps to IN_PROGRESS and "urgent" to Urgent; the labels join label objects'
        // names and a bare string in their given order.
        assertThat(first.getStage()).isEqualTo(WorkItemStage.IN_PROGRESS);
        assertThat(first.getPriority()).isEqualTo(WorkItemPriority.Urgent);
        assertThat(first.getLabels()).isEqualTo("start-10am,web,api");
        assertThat(first.getProjectName()).isEqualTo("api");
        assertThat(first.getEstimate()).isEqualTo(5);
        assertThat(first.getDueDate()).isEqualTo(LocalDate.of(2026, 12, 8));
        assertThat(first.getCreatedAt()).isEqualTo("2026-12-01T10:00:00");
        assertThat(first.getAssignedUser().getUid()).isEqualTo(dev.getUid());
        assertThat(first.getCreatedBy()).isEqualTo(creator.getUid());
        PlaneWorkItem second = workItems.findByUid("i-2").orElseThrow();
        // The unknown priority someday falls back to None, and On-Hold maps to ON_HOLD.
        assertThat(second.getPriority()).isEqualTo(WorkItemPriority.None);
        assertThat(second.getStage()).isEqualTo(WorkItemStage.ON_HOLD);
        // plane-unknown matches no user, so the assignee stays null and the issue is still saved.
        assertThat(second.getAssignedUser()).isNull();
        assertThat(second.getEstimate()).isNull();
        // The creator plane-stranger matches no user, so createdBy is null while the issue is
        // still added.
        assertThat(workItems.findByUid("i-3").orElseThrow().getCreatedBy()).isNull();

        // A scheduler job is stored in metadata first; the re-sync updates all 3 items but must
        // keep that job.
        first.setMetadata("{\"schedulerJobs\":[{\"jobUUID\":\"j-1\"}]}");
        workItems.save(first);
        // The message names the project without the padding, so projectId is trimmed before use.
        mvc.perform(post("/admin/sync-work-items-by-project").with(as(admin)).with(csrf()).param("projectId", " " + PROJECT + " "))
                .andExpect(flash().attribute("successMessage", "Sync completed for project p-1. Added 0, updated 3, skipped 0 items."));
        assertThat(workItems.findByUid("i-1").orElseThrow().getMetadata()).contains("j-1");
        // A blank projectId is refused before any call to Plane.
        mvc.perform(post("/admin/sync-work-items-by-project").with(as(admin)).with(csrf()).param("projectId", " "))
                .andExpect(flash().attribute("errorMessage", "Please select a project to sync"));
        // A 502 from Plane becomes an errorMessage with the status code and reason.
        fake.answer(PLANE + PROJECT + "/issues/", 502, "{}");
        mvc.perform(post("/admin/sync-work-items-by-project").with(as(admin)).with(csrf()).param("projectId", PROJECT))
                .andExpect(flash().attribute("errorMessage", "Failed to fetch issues from Plane API: 502 BAD_GATEWAY"));
    }

    @Test
    void syncProjectsFillsTheProjectsPage() throws Exception {
        // p-1 matches the project from data(), so it is updated; p-2 is new and added, and its
        // created_at is the string "null", which the sync must accept.
        fake.answer(PLANE, """
                {"results":[{"id":"p-1","name":"Renamed","identifier":"TESTP","workspace":"ws","updated_at":"2026-12-01T10:00:00+05:00"},
                            {"id":"p-2","name":"Services","identifier":"TDS","created_at":"null"}]}""");
        mvc.perform(post("/admin/sync-projects").with(as(admin)).with(csrf()))
                .andExpect(flash().attribute("successMessage", "Sync completed. Added 1, updated 1, skipped 0 projects."));
        // The +05:00 offset is dropped, not converted: 10:00 stays 10:00 in the stored local time.
        assertThat(projects.findByUid("p-1").orElseThrow().getUpdatedAt()).isEqualTo("2026-12-01T10:00:00");
        assertThat(projects.findByUid("p-2").orElseThrow().getNetwork()).isEqualTo(2);
        mvc.perform(get("/admin/projects").with(as(admin)))
                .andExpect(view().name("admin/projects"))
                .andExpect(model().attribute("totalItems", 2L))
                .andExpect(content().string(containsString("Renamed")));
    }

    @Test
    void syncStatesMapsNamesToStages() throws Exception {
        State old = new State();
        old.setUid("s-2");
        old.setProjectUid(PROJECT);
        old.setStage(WorkItemStage.TODO);
        states.save(old);
        fake.answer(PLANE + PROJECT + "/states/", """
                {"results":[{"id":"s-1","name":"In Progress"},{"id":"s-2","name":"Completed"},{"id":"s-3","name":""}]}""");
        mvc.perform(post("/admin/sync-states").with(as(admin)).with(csrf()))
                .andExpect(flash().attribute("successMessage", "Sync completed. Added 1 new states, updated 1 existing states."));
        assertThat(states.findByUid("s-1").orElseThrow().getStage()).isEqualTo(WorkItemStage.IN_PROGRESS);
        assertThat(states.findByUid("s-2").orElseThrow().getStage()).isEqualTo(WorkItemStage.DONE);
        // Only s-1 and s-2 are listed, which confirms that s-3 was skipped.
        mvc.perform(get("/admin/states").with(as(admin)))
                .andExpect(model().attribute("states", hasSize(2)))
                .andExpect(content().string(containsString("s-1")));

        // Syncing the one project again finds both stored states: 0 added and 2 updated.
        mvc.perform(post("/admin/sync-states-by-project").with(as(admin)).with(csrf()).param("projectUid", PROJECT))
                .andExpect(flash().attribute("successMessage", "Project states sync completed. Added 0 new states, updated 2 existing states."));
        // An empty projectUid is refused with its own message.
        mvc.perform(post("/admin/sync-states-by-project").with(as(admin)).with(csrf()).param("projectUid", ""))
                .andExpect(flash().attribute("errorMessage", "Please select a project to sync states"));
        // A 500 for the project's states does not fail the whole sync: it still reports success
        // and counts the 1 failed project.
        fake.answer(PLANE + PROJECT + "/states/", 500, "{}");
        mvc.perform(post("/admin/sync-states").with(as(admin)).with(csrf()))
                .andExpect(flash().attribute("successMessage", "Sync completed. Added 0 new states, updated 0 existing states. 1 project(s) failed to sync."));
    }
}
