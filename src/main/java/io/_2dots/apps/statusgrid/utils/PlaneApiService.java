/*
 * Wraps a remote REST API whose base URL, workspace slug and key come from AppProperties. Each
 * public call builds a URL, hands it to makeRequest for a lazy Mono of the raw response text, then
 * passes that Mono to handleResponse, which blocks on it and wraps the outcome in a
 * ResponseEntity<String>. Failures are never thrown back to callers: they come back as an error
 * status with a short JSON error body. Because appProperties is field-injected after construction,
 * the constructor never touches it, and settings are read only when a request is built.
 */
package io._2dots.apps.statusgrid.utils;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.ExchangeStrategies;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.client.WebClientResponseException;

import reactor.core.publisher.Mono;

@Service
public class PlaneApiService {
    
    private static final Logger logger = LoggerFactory.getLogger(PlaneApiService.class);
    
    @Autowired
    private AppProperties appProperties;
    
    /**
     * Built once and shared by every call; it holds no per-request state.
     */
    private final WebClient webClient;
    
    public PlaneApiService() {
        // Raises the in-memory decode limit to 10 * 1024 * 1024 = 10,485,760 bytes, because each
        // whole response is buffered into a single String and large list responses could exceed
        // the codec's default limit.
        this.webClient = WebClient.builder()
                .exchangeStrategies(ExchangeStrategies.builder()
                        .codecs(configurer -> configurer.defaultCodecs().maxInMemorySize(10 * 1024 * 1024))
                        .build())
                .build();
    }
    
    /**
     * Nothing is sent until the returned Mono is subscribed, which happens in handleResponse. The
     * key is read from configuration on every call, and the JSON Content-Type header is added even
     * to bodiless GET and DELETE requests.
     */
    private Mono<String> makeRequest(String url, HttpMethod method, Object body) {
        WebClient.RequestBodyUriSpec requestSpec = webClient.method(method);
        
        // A body is attached only when non-null; a Map is encoded as JSON, while a String is
        // written out exactly as given.
        if (body != null) {
            return requestSpec
                    .uri(url)
                    .header("X-API-Key", appProperties.getPlaneApiKey())
                    .header("Content-Type", "application/json")
                    .bodyValue(body)
                    .retrieve()
                    .bodyToMono(String.class);
        } else {
            return requestSpec
                    .uri(url)
                    .header("X-API-Key", appProperties.getPlaneApiKey())
                    .header("Content-Type", "application/json")
                    .retrieve()
                    .bodyToMono(String.class);
        }
    }
    
    private ResponseEntity<String> handleResponse(Mono<String> responseMono, String operation) {
        try {
            // Waits with no timeout of its own. An empty response body, as a DELETE may return,
            // makes block() return null, so the result is 200 OK with a null body.
            String responseBody = responseMono.block();
            logger.info("Successfully completed {} via Plane API", operation);
            return ResponseEntity.ok(responseBody);
        } catch (WebClientResponseException e) {
            logger.error("Failed to complete {} via Plane API: {}", operation, e.getMessage(), e);
            return ResponseEntity.status(e.getStatusCode())
                    .body("{\"error\":\"" + operation + " failed\"}");
        } catch (Exception e) {
            // Any other failure, such as a connection error, is reported as 500.
            logger.error("Failed to complete {} via Plane API: {}", operation, e.getMessage(), e);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body("{\"error\":\"" + operation + " failed\"}");
        }
    }
    
    // Core API Methods
    
    public ResponseEntity<String> getProjects() {
        String url = String.format("%s/workspaces/%s/projects/", 
                appProperties.getPlaneApiUrl(), appProperties.getPlaneApiWorkplaceSlug());
        return handleResponse(makeRequest(url, HttpMethod.GET, null), "get projects");
    }

    public ResponseEntity<String> getProject(String projectId) {
        String url = String.format("%s/workspaces/%s/projects/%s/", 
                appProperties.getPlaneApiUrl(), appProperties.getPlaneApiWorkplaceSlug(), projectId);
        return handleResponse(makeRequest(url, HttpMethod.GET, null), "get project " + projectId);
    }

    public ResponseEntity<String> getProjectIssues(String projectId) {
        String url = String.format("%s/workspaces/%s/projects/%s/issues/?expand=estimate_point,state,labels", 
                appProperties.getPlaneApiUrl(), appProperties.getPlaneApiWorkplaceSlug(), projectId);
        return handleResponse(makeRequest(url, HttpMethod.GET, null), "get project issues for " + projectId);
    }

    public ResponseEntity<String> getProjectIssuesForInProgress(String projectId) {
        String url = String.format("%s/workspaces/%s/projects/%s/issues/?expand=state&fields=state,id,name,assignees", 
                appProperties.getPlaneApiUrl(), appProperties.getPlaneApiWorkplaceSlug(), projectId);
        return handleResponse(makeRequest(url, HttpMethod.GET, null), "get project issues for " + projectId);
    }
    
    public ResponseEntity<String> getAllIssues() {
        String url = String.format("%s/workspaces/%s/issues/", 
                appProperties.getPlaneApiUrl(), appProperties.getPlaneApiWorkplaceSlug());
        return handleResponse(makeRequest(url, HttpMethod.GET, null), "get all issues");
    }
    
    public ResponseEntity<String> getIssue(String projectId, String issueId) {
        String url = String.format("%s/workspaces/%s/projects/%s/issues/%s/", 
                appProperties.getPlaneApiUrl(), appProperties.getPlaneApiWorkplaceSlug(), projectId, issueId);
        return handleResponse(makeRequest(url, HttpMethod.GET, null), 
                "get issue " + issueId + " from project " + projectId);
    }
    
    /**
     * The map is sent as a JSON object built from its entries.
     */
    public ResponseEntity<String> createIssue(String projectId, Map<String, Object> issueData) {
        String url = String.format("%s/workspaces/%s/projects/%s/issues/", 
                appProperties.getPlaneApiUrl(), appProperties.getPlaneApiWorkplaceSlug(), projectId);
        return handleResponse(makeRequest(url, HttpMethod.POST, issueData), 
                "create issue in project " + projectId);
    }
    
    /**
     * issueData is a String, so it goes out unchanged and must already be serialized JSON for the
     * application/json header to hold.
     */
    public ResponseEntity<String> updateIssue(String projectId, String issueId, String issueData) {
        String url = String.format("%s/workspaces/%s/projects/%s/issues/%s/", 
                appProperties.getPlaneApiUrl(), appProperties.getPlaneApiWorkplaceSlug(), projectId, issueId);
        return handleResponse(makeRequest(url, HttpMethod.PATCH, issueData), 
                "update issue " + issueId + " in project " + projectId);
    }
    
    public ResponseEntity<String> deleteIssue(String projectId, String issueId) {
        String url = String.format("%s/workspaces/%s/projects/%s/issues/%s/", 
                appProperties.getPlaneApiUrl(), appProperties.getPlaneApiWorkplaceSlug(), projectId, issueId);
        return handleResponse(makeRequest(url, HttpMethod.DELETE, null), 
                "delete issue " + issueId + " from project " + projectId);
    }
    
    public ResponseEntity<String> getProjectStates(String projectId) {
        String url = String.format("%s/workspaces/%s/projects/%s/states/", 
                appProperties.getPlaneApiUrl(), appProperties.getPlaneApiWorkplaceSlug(), projectId);
        return handleResponse(makeRequest(url, HttpMethod.GET, null), 
                "get project states for " + projectId);
    }

    public ResponseEntity<String> getWorkspaceMembers() {
        String url = String.format("%s/workspaces/%s/members/",
                appProperties.getPlaneApiUrl(),
                appProperties.getPlaneApiWorkplaceSlug());

        return handleResponse(makeRequest(url, HttpMethod.GET, null), "get workspace members");
    }

    public ResponseEntity<String> getWorkplaceMembersByProjects(String projectId) {
        String url = String.format("%s/workspaces/%s/projects/%s/members/",
                appProperties.getPlaneApiUrl(),
                appProperties.getPlaneApiWorkplaceSlug(),
                projectId);

        return handleResponse(makeRequest(url, HttpMethod.GET, null), "get workspace members");
    }

    /**
     * Uses only the base URL, with no workspace slug.
     */
    public ResponseEntity<String> getUserProfile() {
        String url = String.format("%s/users/me/", appProperties.getPlaneApiUrl());
        return handleResponse(makeRequest(url, HttpMethod.GET, null), "get user profile");
    }
    
    public ResponseEntity<String> makeApiCall(String endpoint, HttpMethod method, Map<String, Object> requestBody) {
        // Removes at most one leading slash so that "/workspaces/x/" and "workspaces/x/" both
        // become base + "/workspaces/x/". A null endpoint throws here, before handleResponse, so
        // that error does reach the caller.
        String url = appProperties.getPlaneApiUrl() + "/" + endpoint.replaceFirst("^/", "");
        return handleResponse(makeRequest(url, method, requestBody), method + " request to endpoint " + endpoint);
    }
    
    // Utility methods
    
    public String getPlaneApiUrl() {
        return appProperties.getPlaneApiUrl();
    }
    
    public String getWorkplaceSlug() {
        return appProperties.getPlaneApiWorkplaceSlug();
    }
    
    /**
     * Checks only the key and slug, not the base URL. A whitespace-only value still counts as set,
     * since the check uses isEmpty rather than a trim.
     */
    public boolean isConfigured() {
        return appProperties.getPlaneApiKey() != null && !appProperties.getPlaneApiKey().isEmpty() &&
               appProperties.getPlaneApiWorkplaceSlug() != null && !appProperties.getPlaneApiWorkplaceSlug().isEmpty();
    }
}
