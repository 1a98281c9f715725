package io._2dots.apps.statusgrid.utils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;
import org.springframework.web.util.UriUtils;

/**
 * Spring singleton that fetches prompt text over HTTP. Every public fetch method returns null
 * rather than throwing, so callers must treat null as "no prompt" for missing config, bad input,
 * non-2xx status, empty body or unparsable JSON.
 */
@Service
public class PromptAppService {
    
    private static final Logger logger = LoggerFactory.getLogger(PromptAppService.class);
    
    @Autowired
    private AppProperties appProperties;
    
    private final RestTemplate restTemplate;
    private final ObjectMapper objectMapper;
    
    /**
     * The client and mapper are built here rather than injected, so no timeouts or interceptors
     * from other beans apply. The properties field is field-injected and is still null inside this
     * constructor.
     */
    public PromptAppService() {
        this.restTemplate = new RestTemplate();
        this.objectMapper = new ObjectMapper();
    }
    
    /**
     * Fetches a prompt from the prompt app based on app name and feature name
     * 
     * @param appName The name of the application (e.g., "statusgrid")
     * @param featureName The name of the feature
     * @return The prompt text or null if not found or error occurs
     */
    public String getPrompt(String appName, String featureName) {
        try {
            // Validate configuration
            if (appProperties.getPromptAppBaseUrl() == null || appProperties.getPromptAppBaseUrl().trim().isEmpty()) {
                logger.error("Prompt app base URL is not configured");
                return null;
            }
            
            // The key is required because it travels as a query parameter, so without it the
            // request is never sent.
            if (appProperties.getPromptAppSessionKey() == null || appProperties.getPromptAppSessionKey().trim().isEmpty()) {
                logger.error("Prompt app session key is not configured");
                return null;
            }
            
            // Validate input parameters
            if (appName == null || appName.trim().isEmpty()) {
                logger.error("App name cannot be null or empty");
                return null;
            }
            
            if (featureName == null || featureName.trim().isEmpty()) {
                logger.error("Feature name cannot be null or empty");
                return null;
            }
            
            // Build URL with query parameters
            // Each value is encoded whole, so &, = or + in it stays part of that value.
            String sessionKey = UriUtils.encode(appProperties.getPromptAppSessionKey(), StandardCharsets.UTF_8);
            URI url = UriComponentsBuilder.fromHttpUrl(appProperties.getPromptAppBaseUrl())
                    .queryParam("app", UriUtils.encode(appName.trim(), StandardCharsets.UTF_8))
                    .queryParam("feature", UriUtils.encode(featureName.trim(), StandardCharsets.UTF_8))
                    .queryParam("SessionKey", sessionKey)
                    .build(true)
                    .toUri();
            
            // The key is masked by plain text replacement of its encoded form on the finished URL.
            logger.info("Fetching prompt from: {}", url.toString().replace(sessionKey, "***"));
            
            // Set up headers
            HttpHeaders headers = new HttpHeaders();
            // A GET carries no body here, so this Content-Type header has no payload to describe.
            headers.setContentType(MediaType.APPLICATION_JSON);
            HttpEntity<String> request = new HttpEntity<>(headers);
            
            // Make the HTTP GET request
            ResponseEntity<String> response = restTemplate.exchange(
                    url,
                    HttpMethod.GET,
                    request,
                    String.class
            );
            
            // Handle response
            if (!response.getStatusCode().is2xxSuccessful()) {
                // RestTemplate's default error handler throws on 4xx and 5xx, so those usually
                // land in the RestClientException catch below. This branch mostly sees other
                // non-2xx codes such as 3xx.
                logger.error("Failed to fetch prompt. HTTP status: {}", response.getStatusCode());
                return null;
            }
            
            String responseBody = response.getBody();
            if (responseBody == null || responseBody.trim().isEmpty()) {
                logger.warn("Empty response body received for app: {}, feature: {}", appName, featureName);
                return null;
            }
            
            // Parse the JSON response
            try {
                // The API returns {"prompt": "content"}, so parse the JSON
                Map<String, String> jsonResponse = objectMapper.readValue(responseBody, new TypeReference<Map<String, String>>() {});
                // Parsing into Map<String, String> makes any non-string value fail the whole
                // parse. For example, {"prompt":"x","n":1} goes to the inner catch, not to a null
                // prompt.
                String promptContent = jsonResponse.get("prompt");
                
                if (promptContent != null && !promptContent.trim().isEmpty()) {
                    logger.info("Successfully retrieved prompt for app: {}, feature: {}", appName, featureName);
                    // Surrounding whitespace is stripped before returning, so " Hi \n" comes back
                    // as "Hi".
                    return promptContent.trim();
                } else {
                    logger.warn("Empty prompt content in JSON response for app: {}, feature: {}", appName, featureName);
                    return null;
                }
            } catch (Exception jsonEx) {
                // The stack trace is not passed here, so only the message is logged. Malformed
                // JSON ends as null like every other failure.
                logger.error("Failed to parse JSON response for app: {}, feature: {}: {}", appName, featureName, jsonEx.getMessage());
                return null;
            }
            
        } catch (RestClientException e) {
            logger.error("Failed to fetch prompt for app: {}, feature: {}: {}", appName, featureName, e.getMessage(), e);
            return null;
        } catch (Exception e) {
            logger.error("Unexpected error while fetching prompt for app: {}, feature: {}: {}", appName, featureName, e.getMessage(), e);
            return null;
        }
    }
    
    /**
     * Convenience method to fetch a prompt for the statusgrid app
     * 
     * @param featureName The name of the feature
     * @return The prompt text or null if not found or error occurs
     */
    public String getStatusGridPrompt(String featureName) {
        // The app name is fixed, so only the feature name varies. A null or blank feature returns
        // null.
        return getPrompt("statusgrid", featureName);
    }
    
    /**
     * Fetches a prompt with additional parameters
     * 
     * @param appName The name of the application
     * @param featureName The name of the feature
     * @param additionalParams Additional query parameters to include
     * @return The prompt text or null if not found or error occurs
     */
    public String getPromptWithParams(String appName, String featureName, Map<String, String> additionalParams) {
        // Unlike getPrompt, this method does not validate inputs. A null appName or featureName
        // throws NullPointerException on trim, which the generic catch turns into null.
        try {
            if (appProperties.getPromptAppBaseUrl() == null || appProperties.getPromptAppBaseUrl().trim().isEmpty()) {
                logger.error("Prompt app base URL is not configured");
                return null;
            }
            
            if (appProperties.getPromptAppSessionKey() == null || appProperties.getPromptAppSessionKey().trim().isEmpty()) {
                logger.error("Prompt app session key is not configured");
                return null;
            }
            
            // The session key parameter is spelled "sessionKey" here but "SessionKey" in
            // getPrompt. If the server matches names case-sensitively, the two methods send
            // different parameters.
            String sessionKey = UriUtils.encode(appProperties.getPromptAppSessionKey(), StandardCharsets.UTF_8);
            UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(appProperties.getPromptAppBaseUrl())
                    .queryParam("app", UriUtils.encode(appName.trim(), StandardCharsets.UTF_8))
                    .queryParam("feature", UriUtils.encode(featureName.trim(), StandardCharsets.UTF_8))
                    .queryParam("sessionKey", sessionKey);
            
            // Add additional parameters
            if (additionalParams != null && !additionalParams.isEmpty()) {
                // Entries are appended after the fixed parameters. A key such as "app" is added
                // again rather than replacing the fixed one, giving a repeated query parameter.
                for (Map.Entry<String, String> entry : additionalParams.entrySet()) {
                    // Entries with a null key or value are skipped silently instead of being sent
                    // as empty.
                    if (entry.getKey() != null && entry.getValue() != null) {
                        builder.queryParam(UriUtils.encode(entry.getKey(), StandardCharsets.UTF_8), UriUtils.encode(entry.getValue(), StandardCharsets.UTF_8));
                    }
                }
            }
            
            URI url = builder.build(true).toUri();
            
            logger.info("Fetching prompt with params from: {}", url.toString().replace(sessionKey, "***"));
            
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);
            HttpEntity<String> request = new HttpEntity<>(headers);
            
            ResponseEntity<String> response = restTemplate.exchange(
                    url,
                    HttpMethod.GET,
                    request,
                    String.class
            );
            
            if (!response.getStatusCode().is2xxSuccessful()) {
                logger.error("Failed to fetch prompt with params. HTTP status: {}", response.getStatusCode());
                return null;
            }
            
            String responseBody = response.getBody();
            if (responseBody == null || responseBody.trim().isEmpty()) {
                logger.warn("Empty response body received for app: {}, feature: {} with params", appName, featureName);
                return null;
            }
            
            // Parse the JSON response
            try {
                // The API returns {"prompt": "content"}, so parse the JSON
                Map<String, String> jsonResponse = objectMapper.readValue(responseBody, new TypeReference<Map<String, String>>() {});
                String promptContent = jsonResponse.get("prompt");
                
                if (promptContent != null && !promptContent.trim().isEmpty()) {
                    logger.info("Successfully retrieved prompt with params for app: {}, feature: {}", appName, featureName);
                    return promptContent.trim();
                } else {
                    logger.warn("Empty prompt content in JSON response for app: {}, feature: {} with params", appName, featureName);
                    return null;
                }
            } catch (Exception jsonEx) {
                logger.error("Failed to parse JSON response with params for app: {}, feature: {}: {}", appName, featureName, jsonEx.getMessage());
                return null;
            }
            
        } catch (RestClientException e) {
            logger.error("Failed to fetch prompt with params for app: {}, feature: {}: {}", appName, featureName, e.getMessage(), e);
            return null;
        } catch (Exception e) {
            logger.error("Unexpected error while fetching prompt with params for app: {}, feature: {}: {}", appName, featureName, e.getMessage(), e);
            return null;
        }
    }
    
    /**
     * Checks if the prompt app service is properly configured
     * 
     * @return true if configured properly, false otherwise
     */
    public boolean isConfigured() {
        // Uses the same four checks that both fetch methods make before any request, so true means
        // those methods will reach the HTTP call.
        return appProperties.getPromptAppBaseUrl() != null 
            && !appProperties.getPromptAppBaseUrl().trim().isEmpty()
            && appProperties.getPromptAppSessionKey() != null 
            && !appProperties.getPromptAppSessionKey().trim().isEmpty();
    }
    
    /**
     * Gets the configured base URL
     * 
     * @return The base URL
     */
    public String getConfiguredBaseUrl() {
        // Returns the raw configured value, which may be null or blank, untrimmed.
        return appProperties.getPromptAppBaseUrl();
    }
}
