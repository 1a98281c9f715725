/*
 * Pulls the project list from the Plane API, turns each element of the response's results array
 * into a PlaneProject and saves it through PlaneProjectRepository. Results are reported as counts
 * in a map rather than thrown. The private converter is the only place where JSON fields are
 * mapped onto entity fields. The read methods return stored rows paged, in full or as a count.
 */
package io._2dots.apps.statusgrid.db.planeproject;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io._2dots.apps.statusgrid.utils.PlaneApiService;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class ProjectService {

    private static final Logger logger = LoggerFactory.getLogger(ProjectService.class);

    @Autowired
    private PlaneProjectRepository projectRepository;

    @Autowired
    private PlaneApiService planeApiService;

    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Returns a map with success and message always set; the three count keys appear only after a
     * 2xx reply. A failure of the whole call, including an unparsable body, lands in the outer
     * catch, while a failure on one element is counted as skipped and the loop goes on.
     */
    public Map<String, Object> syncProjectsFromPlane() {
        Map<String, Object> response = new HashMap<>();

        try {
            ResponseEntity<String> planeResponse = planeApiService.getProjects();

            if (planeResponse.getStatusCode().is2xxSuccessful()) {
                JsonNode rootNode = objectMapper.readTree(planeResponse.getBody());

                int addedProjects = 0;
                int updatedProjects = 0;
                int skippedProjects = 0;

                // Process results array
                JsonNode resultsNode = rootNode.path("results");
                // If results is missing or not an array, the loop is skipped and the sync still
                // reports success with all counts at zero.
                if (resultsNode.isArray()) {
                    for (JsonNode projectNode : resultsNode) {
                        try {
                            PlaneProject project = convertJsonToProject(projectNode);

                            // Check if project exists
                            if (projectRepository.findByUid(project.getUid()).isPresent()) {
                                // Update existing project
                                projectRepository.save(project);
                                updatedProjects++;
                            } else {
                                // Insert new project
                                projectRepository.save(project);
                                addedProjects++;
                            }
                        } catch (Exception e) {
                            // Catching per element keeps one bad project from aborting the rest;
                            // for example, with three elements and one failing, added plus updated
                            // is two and skipped is one.
                            logger.error("Error processing project: {}", e.getMessage(), e);
                            skippedProjects++;
                        }
                    }
                }

                response.put("success", true);
                response.put("message", String.format("Sync completed. Added %d, updated %d, skipped %d projects.",
                        addedProjects, updatedProjects, skippedProjects));
                response.put("addedProjects", addedProjects);
                response.put("updatedProjects", updatedProjects);
                response.put("skippedProjects", skippedProjects);

            } else {
                response.put("success", false);
                response.put("message", "Failed to fetch projects from Plane API: " + planeResponse.getStatusCode());
            }

        } catch (Exception e) {
            logger.error("Error syncing projects from Plane: {}", e.getMessage(), e);
            response.put("success", false);
            response.put("message", "Error syncing projects: " + e.getMessage());
        }

        return response;
    }

    /**
     * Builds a new entity from one JSON element without touching the database. In Jackson, asText
     * gives an empty string for a missing field and the text null for a JSON null, which the
     * timestamp checks below exclude.
     */
    private PlaneProject convertJsonToProject(JsonNode projectNode) {
        PlaneProject project = new PlaneProject();

        // Extract basic fields from JSON
        project.setUid(projectNode.path("id").asText());
        project.setName(projectNode.path("name").asText());
        project.setDescription(projectNode.path("description_stripped").asText());
        project.setIdentifier(projectNode.path("identifier").asText());
        // asInt falls back to 2 when network is missing, null or not numeric.
        project.setNetwork(projectNode.path("network").asInt(2));
        project.setWorkspaceId(projectNode.path("workspace").asText());

        // Parse timestamps with timezone handling
        String createdAtStr = projectNode.path("created_at").asText();
        String updatedAtStr = projectNode.path("updated_at").asText();

        if (StringUtils.hasText(createdAtStr) && !createdAtStr.equals("null")) {
            try {
                // Parse with timezone and convert to local time
                OffsetDateTime offsetDateTime = OffsetDateTime.parse(createdAtStr,
                        DateTimeFormatter.ISO_OFFSET_DATE_TIME);
                // toLocalDateTime keeps the date and time as written and drops the offset, so a
                // time of 10:00 at offset +02:00 is stored as 10:00, not shifted into any other
                // zone.
                project.setCreatedAt(offsetDateTime.toLocalDateTime());
            } catch (Exception e) {
                // A bad timestamp is only logged; the field stays unset and the project is still
                // returned.
                logger.warn("Failed to parse created_at: {}", createdAtStr);
            }
        }

        if (StringUtils.hasText(updatedAtStr) && !updatedAtStr.equals("null")) {
            try {
                // Parse with timezone and convert to local time
                OffsetDateTime offsetDateTime = OffsetDateTime.parse(updatedAtStr,
                        DateTimeFormatter.ISO_OFFSET_DATE_TIME);
                project.setUpdatedAt(offsetDateTime.toLocalDateTime());
            } catch (Exception e) {
                logger.warn("Failed to parse updated_at: {}", updatedAtStr);
            }
        }

        return project;
    }

    /**
     * page is zero-based and PageRequest.of rejects a negative page or a size below one; rows come
     * back with the newest updatedAt first.
     */
    public Page<PlaneProject> getProjects(String search, int page, int size) {
        Pageable pageable = PageRequest.of(page, size, Sort.by("updatedAt").descending());

        return projectRepository.findAll(pageable);
    }

    public List<PlaneProject> getAllProjects() {
        return projectRepository.findAll();
    }

    public long getTotalProjects() {
        return projectRepository.count();
    }

}
