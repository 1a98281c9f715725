/*
 * Runs the program under the test profile with MockMvc and points every outside service URL at one
 * static FakeServices instance, so tests script its replies and read back what the program sent.
 * JUnit runs cleanUp before each test: it resets the fake, sets default AI and prompt answers and
 * empties the tables. Subclasses then build rows with user, project and item and send requests as
 * a user through as. clockAt pins now() for one test, and releaseClock undoes it after each test.
 */
package io._2dots.apps.statusgrid;

import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.mockStatic;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.authentication;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io._2dots.apps.statusgrid.db.estimatepoints.EstimatePointsRepository;
import io._2dots.apps.statusgrid.db.notification.NotificationLogRepository;
import io._2dots.apps.statusgrid.db.planeproject.PlaneProject;
import io._2dots.apps.statusgrid.db.planeproject.PlaneProjectRepository;
import io._2dots.apps.statusgrid.db.planeworkitem.PlaneWorkItem;
import io._2dots.apps.statusgrid.db.planeworkitem.PlaneWorkItemRepository;
import io._2dots.apps.statusgrid.db.planeworkitem.WorkItemPriority;
import io._2dots.apps.statusgrid.db.planeworkitem.WorkItemStage;
import io._2dots.apps.statusgrid.db.state.StateRepository;
import io._2dots.apps.statusgrid.db.user.User;
import io._2dots.apps.statusgrid.db.user.UserRepository;
import io._2dots.apps.statusgrid.user.CustomOAuth2User;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.mockito.MockedStatic;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.security.oauth2.client.authentication.OAuth2AuthenticationToken;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.RequestPostProcessor;

/**
 * The whole program on H2, with its outside services answered by {@link FakeServices}.
 */
@SpringBootTest
@AutoConfigureMockMvc
@ActiveProfiles("test")
public abstract class StatusgridTestBase {

    protected static final FakeServices fake;

    static {
        try {
            fake = new FakeServices();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * PROJECT is the project uid that item() and planeIssue() use. PLANE is the answer-key prefix
     * for GETs on Plane projects, and its ws matches the workspace slug set below.
     */
    protected static final String PROJECT = "p-1";
    protected static final String PLANE = "GET /plane/api/v1/workspaces/ws/projects/";

    @DynamicPropertySource
    static void services(DynamicPropertyRegistry registry) {
        // Each outside service is a path on the one fake server, so answers and recorded requests
        // are told apart by path, for example the scheduler under /scheduler and chat under /chat.
        registry.add("plane.api.url", () -> fake.url("/plane/api/v1"));
        registry.add("plane.api.workplace.slug", () -> "ws");
        registry.add("scheduler.api.url", () -> fake.url("/scheduler"));
        registry.add("google.chat.webhook.url", () -> fake.url("/chat"));
        registry.add("ai.endpoint.url", () -> fake.url("/ai"));
        registry.add("prompt.app.base.url", () -> fake.url("/prompt"));
        registry.add("app.base.url", () -> "http://app.test");
        registry.add("spring.security.oauth2.client.provider.google.token-uri", () -> fake.url("/oauth/token"));
        registry.add("spring.security.oauth2.client.provider.google.user-info-uri", () -> fake.url("/oauth/userinfo"));
    }

    @Autowired
    protected MockMvc mvc;
    @Autowired
    protected UserRepository users;
    @Autowired
    protected PlaneWorkItemRepository workItems;
    @Autowired
    protected PlaneProjectRepository projects;
    @Autowired
    protected StateRepository states;
    @Autowired
    protected NotificationLogRepository notifications;
    @Autowired
    protected EstimatePointsRepository estimatePoints;

    private MockedStatic<LocalDate> fixedDate;
    private MockedStatic<LocalDateTime> fixedDateTime;

    @BeforeEach
    void cleanUp() {
        // Reset drops the previous test's answers and recorded requests, so the defaults are set
        // again after it and tests may override them. The AI answers Yes, and the prompt template
        // has two %s slots, for title and description.
        fake.reset();
        fake.answer("POST /ai", aiAnswer("Yes"));
        fake.answer("GET /prompt", "{\"prompt\":\"Title: \\\"%s\\\" Description: \\\"%s\\\"\"}");
        // Work items hold an assigned user, so they are emptied before users; keep rows that point
        // at others ahead of their targets when adding a table.
        notifications.deleteAll();
        workItems.deleteAll();
        states.deleteAll();
        estimatePoints.deleteAll();
        projects.deleteAll();
        users.deleteAll();
    }

    @AfterEach
    void releaseClock() {
        if (fixedDate != null) {
            fixedDate.close();
            fixedDateTime.close();
            fixedDate = null;
        }
    }

    /** Sets the clock that LocalDate.now() and LocalDateTime.now() read, for this test's thread. */
    protected void clockAt(LocalDateTime now) {
        // Closes any earlier mocks first, since Mockito refuses a second static mock of the same
        // class on one thread.
        releaseClock();
        // CALLS_REAL_METHODS keeps of, parse and the rest real and stubs only now(). Static mocks
        // act only on this thread, which MockMvc requests also run on. For example,
        // clockAt(2026-12-14T10:00) makes LocalDate.now() give 2026-12-14.
        fixedDate = mockStatic(LocalDate.class, CALLS_REAL_METHODS);
        fixedDate.when(LocalDate::now).thenReturn(now.toLocalDate());
        fixedDateTime = mockStatic(LocalDateTime.class, CALLS_REAL_METHODS);
        fixedDateTime.when(LocalDateTime::now).thenReturn(now);
    }

    protected static String aiAnswer(String text) {
        // The text is pasted into the JSON as it is, so it must hold no quote or backslash.
        return "{\"choices\":[{\"message\":{\"role\":\"assistant\",\"content\":\"" + text + "\"}}]}";
    }

    protected User user(String email, String role) {
        User user = new User();
        user.setUid("u-" + email.substring(0, email.indexOf('@')));
        user.setEmail(email);
        user.setFirstname(email.substring(0, 1).toUpperCase() + email.substring(1, email.indexOf('@')));
        user.setSurname("Doe");
        user.setRoles(role);
        user.setEnabled(1);
        user.setSpam(0);
        user.setDeleted(0);
        user.setIsPresent(true);
        user.setPlaneUid("plane-" + user.getUid());
        user.setGoogleChatId("chat-" + user.getUid());
        return users.save(user);
    }

    protected PlaneProject project(String uid, String identifier) {
        PlaneProject project = new PlaneProject();
        project.setUid(uid);
        project.setName("Project " + identifier);
        project.setIdentifier(identifier);
        project.setUpdatedAt(LocalDateTime.now());
        return projects.save(project);
    }

    /** A complete in-progress item: nothing missing, due in three days. */
    protected PlaneWorkItem item(String uid, User assignee, WorkItemStage stage) {
        // Dates follow now(), so under clockAt(2026-12-14T10:00) the item starts on 2026-12-13 and
        // is due on 2026-12-17.
        PlaneWorkItem item = new PlaneWorkItem();
        item.setUid(uid);
        item.setTitle("Task " + uid);
        item.setDescription("Work on task " + uid);
        item.setStage(stage);
        item.setPriority(WorkItemPriority.High);
        item.setAssignedUser(assignee);
        item.setProjectLabel(PROJECT);
        item.setSequenceId(7);
        item.setLabels("web,start-9am,end-6pm");
        item.setEstimate(3);
        item.setStartDate(LocalDate.now().minusDays(1));
        item.setDueDate(LocalDate.now().plusDays(3));
        item.setCreatedAt(LocalDateTime.now().minusDays(1));
        item.setUpdatedAt(LocalDateTime.now().minusHours(1));
        return workItems.save(item);
    }

    /** One issue as Plane's issue list gives it with state, labels and estimate_point expanded. */
    protected static String planeIssue(String id, String state, String priority, String creator, String assignee,
            String labels, String estimate, String startDate, String targetDate) {
        // Written with single quotes that are then all turned into double quotes, so no argument
        // may hold an apostrophe. A null start, target or estimate becomes JSON null, and a null
        // assignee becomes an empty list. Labels go in raw, so callers pass JSON objects such as
        // {"name":"end-6pm"}.
        return ("{'id':'%s','name':'Issue %s','description_html':'<p>About issue %s</p>','created_at':'2026-12-01T10:00:00.000000Z',"
                + "'updated_at':'2026-12-02T11:30:00Z','priority':'%s','sequence_id':12,'created_by':'%s','state':{'name':'%s'},"
                + "'project':'%s','assignees':[%s],'labels':[%s],'estimate_point':%s,'start_date':%s,'target_date':%s,'parent':null}")
                .formatted(id, id, id, priority, creator, state, PROJECT, assignee == null ? "" : "'" + assignee + "'", labels,
                        estimate == null ? "null" : "{'value':'" + estimate + "'}", startDate == null ? "null" : "'" + startDate + "'",
                        targetDate == null ? "null" : "'" + targetDate + "'")
                .replace('\'', '"');
    }

    protected static RequestPostProcessor as(User user) {
        // The principal carries only the email attribute. authentication() puts the token into the
        // security context of that one request, under the google registration that sign-in uses.
        CustomOAuth2User principal = new CustomOAuth2User(user, Map.of("email", user.getEmail()));
        return authentication(new OAuth2AuthenticationToken(principal, principal.getAuthorities(), "google"));
    }

    protected List<FakeServices.Request> chatMessages() {
        return fake.sent("POST", "/chat");
    }

    /** The jobs the program asked the scheduler for, oldest first. */
    protected List<JsonNode> scheduledJobs() throws IOException {
        List<JsonNode> jobs = new java.util.ArrayList<>();
        // Each body is parsed as JSON, so a recorded request under this path whose body is not
        // JSON makes this method throw.
        for (FakeServices.Request request : fake.sent("POST", "/scheduler/api/schedule")) {
            jobs.add(new ObjectMapper().readTree(request.body()));
        }
        return jobs;
    }
}
