/*
 * Serves one workspace from a single JSON tree read once at start-up. Every mapped endpoint is
 * synchronized on this object, runs admit first, and then finds records with find and ofProject.
 * Reads return copies or new wrappers, but PATCH changes the stored issue itself, so later reads
 * see the change until the stub restarts.
 */
package io._2dots.apps.statusgrid.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ClassPathResource;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

/**
 * Stand-in for the Plane REST API (/api/v1): one workspace's projects, project members, states
 * and issues, held in memory from plane-data.json and changed by PATCH. Dates in the file may be
 * written relative to the start day, as "today", "today+3" or "today-2".
 */
@RestController
@RequestMapping("/plane/api/v1/workspaces/{slug}")
public class PlaneStub {

    private static final Pattern RELATIVE_DAY = Pattern.compile("today([+-]\\d+)?");

    private final ObjectMapper mapper = new ObjectMapper();
    private final ObjectNode data;

    @Value("${stubs.plane.api-key:local-plane-key}")
    private String apiKey;

    public PlaneStub() throws IOException {
        try (InputStream in = new ClassPathResource("plane-data.json").getInputStream()) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            Matcher matcher = RELATIVE_DAY.matcher(text);
            StringBuilder resolved = new StringBuilder();
            while (matcher.find()) {
                int days = matcher.group(1) == null ? 0 : Integer.parseInt(matcher.group(1));
                matcher.appendReplacement(resolved, LocalDate.now().plusDays(days).toString());
            }
            matcher.appendTail(resolved);
            data = (ObjectNode) mapper.readTree(resolved.toString());
        }
    }

    @GetMapping("/projects/")
    public synchronized ResponseEntity<JsonNode> projects(@PathVariable String slug, @RequestHeader(value = "X-API-Key", required = false) String key) {
        admit(slug, key);
        return ResponseEntity.ok(results(data.withArray("projects")));
    }

    @GetMapping("/projects/{projectId}/members/")
    public synchronized ResponseEntity<JsonNode> members(@PathVariable String slug, @PathVariable String projectId,
            @RequestHeader(value = "X-API-Key", required = false) String key) {
        admit(slug, key);
        JsonNode project = find("projects", projectId);
        if (project == null) {
            return notFound();
        }
        ArrayNode members = mapper.createArrayNode();
        for (JsonNode memberId : project.path("members")) {
            JsonNode member = find("members", memberId.asText());
            if (member != null) {
                members.add(member);
            }
        }
        return ResponseEntity.ok(members);
    }

    @GetMapping("/projects/{projectId}/states/")
    public synchronized ResponseEntity<JsonNode> states(@PathVariable String slug, @PathVariable String projectId,
            @RequestHeader(value = "X-API-Key", required = false) String key) {
        admit(slug, key);
        return find("projects", projectId) == null ? notFound() : ResponseEntity.ok(results(ofProject("states", projectId)));
    }

    @GetMapping("/projects/{projectId}/issues/")
    public synchronized ResponseEntity<JsonNode> issues(@PathVariable String slug, @PathVariable String projectId,
            @RequestParam(defaultValue = "") String expand, @RequestParam(defaultValue = "") String fields,
            @RequestHeader(value = "X-API-Key", required = false) String key) {
        admit(slug, key);
        if (find("projects", projectId) == null) {
            return notFound();
        }
        List<String> expanded = Arrays.asList(expand.split(","));
        ArrayNode issues = mapper.createArrayNode();
        for (JsonNode issue : ofProject("issues", projectId)) {
            ObjectNode shown = expand(issue, expanded);
            if (!fields.isEmpty()) {
                shown.retain(fields.split(","));
            }
            issues.add(shown);
        }
        return ResponseEntity.ok(results(issues));
    }

    /**
     * One issue, in the form of Plane's webhook body: event, action and the issue as data, with
     * its estimate point's value under "estimate".
     */
    @GetMapping("/projects/{projectId}/issues/{issueId}/")
    public synchronized ResponseEntity<JsonNode> issue(@PathVariable String slug, @PathVariable String projectId,
            @PathVariable String issueId, @RequestHeader(value = "X-API-Key", required = false) String key) {
        admit(slug, key);
        JsonNode issue = find("issues", issueId);
        if (issue == null || !projectId.equals(issue.path("project").asText())) {
            return notFound();
        }
        ObjectNode shown = issue.deepCopy();
        JsonNode point = find("estimate_points", issue.path("estimate_point").asText());
        shown.put("estimate", point != null ? point.path("value").asText() : null);
        // Unlike Plane's own issue endpoint, which returns the issue object itself, this answer
        // puts the issue inside an event/action/data wrapper.
        ObjectNode body = mapper.createObjectNode();
        body.put("event", "issue");
        body.put("action", "get");
        body.set("data", shown);
        return ResponseEntity.ok(body);
    }

    /**
     * Changes the given fields of an issue. An estimate_point may be given as the point's id or as
     * its value in the issue's project.
     */
    @PatchMapping("/projects/{projectId}/issues/{issueId}/")
    public synchronized ResponseEntity<JsonNode> updateIssue(@PathVariable String slug, @PathVariable String projectId,
            @PathVariable String issueId, @RequestBody ObjectNode changes,
            @RequestHeader(value = "X-API-Key", required = false) String key) {
        admit(slug, key);
        JsonNode found = find("issues", issueId);
        if (found == null || !projectId.equals(found.path("project").asText())) {
            return notFound();
        }
        ObjectNode issue = (ObjectNode) found;
        JsonNode estimate = changes.remove("estimate_point");
        if (estimate != null) {
            JsonNode point = find("estimate_points", estimate.asText());
            for (JsonNode candidate : ofProject("estimate_points", projectId)) {
                if (point == null && candidate.path("value").asText().equals(estimate.asText())) {
                    point = candidate;
                }
            }
            if (point == null && !estimate.isNull()) {
                return ResponseEntity.badRequest().body(mapper.createObjectNode().put("error", "Unknown estimate point"));
            }
            issue.put("estimate_point", point != null ? point.path("id").asText() : null);
        }
        issue.setAll(changes);
        issue.put("updated_at", OffsetDateTime.now(ZoneOffset.UTC).toString());
        System.out.println("[plane] PATCH issue " + issueId + ": " + changes + (estimate != null ? " estimate_point=" + estimate : ""));
        return ResponseEntity.ok(issue);
    }

    private ObjectNode expand(JsonNode issue, List<String> expanded) {
        ObjectNode shown = issue.deepCopy();
        if (expanded.contains("state")) {
            shown.set("state", find("states", issue.path("state").asText()));
        }
        if (expanded.contains("labels")) {
            ArrayNode labels = mapper.createArrayNode();
            for (JsonNode labelId : issue.path("labels")) {
                JsonNode label = find("labels", labelId.asText());
                if (label != null) {
                    labels.add(label);
                }
            }
            shown.set("labels", labels);
        }
        if (expanded.contains("estimate_point")) {
            shown.set("estimate_point", find("estimate_points", issue.path("estimate_point").asText()));
        }
        return shown;
    }

    /** Refuses a wrong API key (401) and an unknown workspace (404). */
    private void admit(String slug, String key) {
        if (key == null || !key.equals(apiKey)) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "Invalid API key");
        }
        if (!slug.equals(data.path("workspace").asText())) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "Not found");
        }
    }

    private ResponseEntity<JsonNode> notFound() {
        return ResponseEntity.status(HttpStatus.NOT_FOUND).body(mapper.createObjectNode().put("error", "Not found"));
    }

    @ExceptionHandler(ResponseStatusException.class)
    public ResponseEntity<JsonNode> refused(ResponseStatusException e) {
        return ResponseEntity.status(e.getStatusCode()).body(mapper.createObjectNode().put("error", e.getReason()));
    }

    private JsonNode find(String collection, String id) {
        for (JsonNode node : data.withArray(collection)) {
            if (node.path("id").asText().equals(id)) {
                return node;
            }
        }
        return null;
    }

    private ArrayNode ofProject(String collection, String projectId) {
        ArrayNode nodes = mapper.createArrayNode();
        for (JsonNode node : data.withArray(collection)) {
            if (node.path("project").asText().equals(projectId)) {
                nodes.add(node);
            }
        }
        return nodes;
    }

    /**
     * Plane pages its list responses with cursor fields such as next_cursor and total_count. This
     * wrapper holds only "results", so the whole list always comes back in one answer.
     */
    private ObjectNode results(ArrayNode nodes) {
        ObjectNode body = mapper.createObjectNode();
        body.set("results", nodes);
        return body;
    }
}
