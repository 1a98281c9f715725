/*
 * Each test scripts the fake scheduler's replies with fake.answer, keyed by method and path under
 * /scheduler/api/schedule. It then calls the admin controls through MockMvc as a given user with a
 * CSRF token and checks the JSON the controller builds from the reply. The same scheduler status
 * goes through both route forms, so each test shows one form accepting it and the other refusing
 * it.
 */
package io._2dots.apps.statusgrid;

import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import io._2dots.apps.statusgrid.db.user.User;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Job 17: pause, resume and stop a scheduler job. The /{jobUuid} forms count the scheduler's
 * "success" as success; the ?jobUuid= forms count only "scheduled".
 */
class SchedulerControlTest extends StatusgridTestBase {

    /**
     * Made again in each test's own setup, because the base class's cleanUp, which JUnit runs
     * first, deletes every user.
     */
    private User admin;

    @BeforeEach
    void data() {
        admin = user("ada@example.com", "ROLE_ADMIN");
    }

    @Test
    void pathFormsAcceptSuccess() throws Exception {
        fake.answer("POST /scheduler/api/schedule/pause/j-1", "{\"uuid\":\"j-1\",\"status\":\"success\"}");
        fake.answer("POST /scheduler/api/schedule/resume/j-1", "{\"uuid\":\"j-1\",\"status\":\"success\"}");
        fake.answer("DELETE /scheduler/api/schedule/stop/j-1", "{\"uuid\":\"j-1\",\"status\":\"success\"}");
        // Each call runs as the admin through as(), with no sign-in flow, and carries a CSRF
        // token, which Spring Security asks of POST and DELETE unless it is turned off.
        mvc.perform(post("/admin/scheduler/pause/j-1").with(as(admin)).with(csrf()))
                .andExpect(jsonPath("$.success").value(true)).andExpect(jsonPath("$.uuid").value("j-1"));
        mvc.perform(post("/admin/scheduler/resume/j-1").with(as(admin)).with(csrf()))
                .andExpect(jsonPath("$.success").value(true));
        mvc.perform(delete("/admin/scheduler/stop/j-1").with(as(admin)).with(csrf()))
                .andExpect(jsonPath("$.success").value(true));
        // The scheduler's success reply through the ?jobUuid= form becomes a 500 whose message is
        // the scheduler's own status text.
        mvc.perform(post("/admin/scheduler/pause").param("jobUuid", "j-1").with(as(admin)).with(csrf()))
                .andExpect(status().isInternalServerError())
                .andExpect(jsonPath("$.message").value("success"));
    }

    @Test
    void parameterFormsAcceptScheduled() throws Exception {
        fake.answer("POST /scheduler/api/schedule/pause/j-2", "{\"uuid\":\"j-2\",\"status\":\"scheduled\"}");
        fake.answer("POST /scheduler/api/schedule/resume/j-2", "{\"uuid\":\"j-2\",\"status\":\"scheduled\"}");
        fake.answer("DELETE /scheduler/api/schedule/stop/j-2", "{\"uuid\":\"j-2\",\"status\":\"scheduled\"}");
        mvc.perform(post("/admin/scheduler/pause").param("jobUuid", "j-2").with(as(admin)).with(csrf()))
                .andExpect(jsonPath("$.message").value("Job paused successfully"));
        mvc.perform(post("/admin/scheduler/resume").param("jobUuid", "j-2").with(as(admin)).with(csrf()))
                .andExpect(jsonPath("$.message").value("Job resumed successfully"));
        // A ROLE_MANAGER user gets through the parameter stop route as well as the admin.
        mvc.perform(delete("/admin/scheduler/stop").param("jobUuid", "j-2").with(as(user("max@example.com", "ROLE_MANAGER"))).with(csrf()))
                .andExpect(jsonPath("$.message").value("Job stopped successfully"));
        // Through the path form, a scheduled reply gives success false.
        mvc.perform(post("/admin/scheduler/pause/j-2").with(as(admin)).with(csrf()))
                .andExpect(jsonPath("$.success").value(false));
    }

    @Test
    void anUnknownJobIsAnError() throws Exception {
        // The fake answers with HTTP 404; the path form passes the body's status on as the
        // message, while the parameter form fails with 500.
        fake.answer("DELETE /scheduler/api/schedule/stop/nope", 404, "{\"uuid\":\"nope\",\"status\":\"error\"}");
        mvc.perform(delete("/admin/scheduler/stop/nope").with(as(admin)).with(csrf()))
                .andExpect(jsonPath("$.success").value(false))
                .andExpect(jsonPath("$.message").value("error"));
        mvc.perform(delete("/admin/scheduler/stop").param("jobUuid", "nope").with(as(admin)).with(csrf()))
                .andExpect(status().isInternalServerError());
    }
}
