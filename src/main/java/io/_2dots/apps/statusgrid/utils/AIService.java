package io._2dots.apps.statusgrid.utils;

import java.util.HashMap;
import java.util.List;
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

/**
 * Every public send method returns null rather than throwing, so callers must null-check the
 * result; failures show up only in the log.
 */
@Service
public class AIService {
    private static final Logger logger = LoggerFactory.getLogger(AIService.class);
    
    /**
     * Field-injected, so it is still null while the constructor runs; nothing here touches it
     * before a request is made.
     */
    @Autowired
    private AppProperties appProperties;
    private final RestTemplate restTemplate;
    
    public AIService() {
        // One client per service instance; the default factory applies no timeout of its own.
        this.restTemplate = new RestTemplate();
    }
    
    /**
     * Sends a request to the configured AI endpoint and returns the response
     * 
     * @param prompt The user prompt to send to the AI
     * @return The AI response text, or null if the request failed
     */
    public String sendRequest(String prompt) {
        return sendRequest(prompt, null);
    }
    
    /**
     * Sends a request to the configured AI endpoint with an optional system message
     * 
     * @param prompt The user prompt to send to the AI
     * @param systemMessage Optional system message to set context
     * @return The AI response text, or null if the request failed
     */
    public String sendRequest(String prompt, String systemMessage) {
        try {
            // A blank or whitespace-only prompt fails here, before any configuration is read or
            // any request is built.
            if (prompt == null || prompt.trim().isEmpty()) {
                logger.error("Prompt cannot be null or empty");
                return null;
            }
            
            // The endpoint and model checks run on every call, so a property changed at runtime
            // takes effect on the next request.
            if (appProperties.getAiEndpointUrl() == null || appProperties.getAiEndpointUrl().trim().isEmpty()) {
                logger.error("AI endpoint URL is not configured");
                return null;
            }
            
            if (appProperties.getAiModelName() == null || appProperties.getAiModelName().trim().isEmpty()) {
                logger.error("AI model name is not configured");
                return null;
            }
            
            // Build request body
            Map<String, Object> requestBody = buildRequestBody(prompt, systemMessage);
            
            // Build headers
            HttpHeaders headers = buildHeaders();
            
            // Create HTTP entity
            HttpEntity<Map<String, Object>> request = new HttpEntity<>(requestBody, headers);
            
            logger.info("Sending AI request to: {} with model: {}", appProperties.getAiEndpointUrl(), appProperties.getAiModelName());
            
            // Make the request
            ResponseEntity<Map> response = restTemplate.exchange(
                appProperties.getAiEndpointUrl(),
                HttpMethod.POST,
                request,
                Map.class
            );
            
            // With the default error handler, 4xx and 5xx replies arrive as RestClientException in
            // the catch below, so this branch mostly sees other non-2xx codes such as 3xx.
            if (response.getStatusCode().is2xxSuccessful()) {
                return extractResponseText(response.getBody());
            } else {
                logger.error("AI request failed with status: {}", response.getStatusCode());
                return null;
            }
            
        } catch (RestClientException e) {
            // The exception is logged twice over, message and stack trace; the caller still gets
            // only null.
            logger.error("Failed to send AI request: {}", e.getMessage(), e);
            return null;
        } catch (Exception e) {
            logger.error("Unexpected error in AI request: {}", e.getMessage(), e);
            return null;
        }
    }
    
    /**
     * Sends a request with custom parameters
     * 
     * @param prompt The user prompt
     * @param systemMessage Optional system message
     * @param customMaxTokens Override default max_tokens
     * @param customTemperature Override default temperature
     * @return The AI response text, or null if the request failed
     */
    public String sendRequestWithParameters(String prompt, String systemMessage, 
                                          int customMaxTokens, double customTemperature) {
        // Unlike the two-argument overload, this path does not check the endpoint or model first.
        // A blank endpoint fails inside exchange and ends in the catch below as null.
        try {
            if (prompt == null || prompt.trim().isEmpty()) {
                logger.error("Prompt cannot be null or empty");
                return null;
            }
            
            // Build request body with custom parameters
            Map<String, Object> requestBody = buildRequestBody(prompt, systemMessage, 
                                                             customMaxTokens, customTemperature);
            
            // Build headers
            HttpHeaders headers = buildHeaders();
            
            // Create HTTP entity
            HttpEntity<Map<String, Object>> request = new HttpEntity<>(requestBody, headers);
            
            logger.info("Sending custom AI request to: {} with model: {}", appProperties.getAiEndpointUrl(), appProperties.getAiModelName());
            
            // Make the request
            ResponseEntity<Map> response = restTemplate.exchange(
                appProperties.getAiEndpointUrl(),
                HttpMethod.POST,
                request,
                Map.class
            );
            
            if (response.getStatusCode().is2xxSuccessful()) {
                return extractResponseText(response.getBody());
            } else {
                logger.error("AI request failed with status: {}", response.getStatusCode());
                return null;
            }
            
        } catch (Exception e) {
            logger.error("Failed to send custom AI request: {}", e.getMessage(), e);
            return null;
        }
    }
    
    /**
     * Builds the request body for the AI API
     */
    private Map<String, Object> buildRequestBody(String prompt, String systemMessage) {
        // Defaults used by sendRequest, for example 1000 max_tokens at temperature 0.7.
        int maxTokens = 1000;
        double temperature = 0.7;
        return buildRequestBody(prompt, systemMessage, maxTokens, temperature);
    }
    
    /**
     * Builds the request body with custom parameters
     */
    private Map<String, Object> buildRequestBody(String prompt, String systemMessage, 
                                               int tokens, double temp) {
        // The keys are serialized as JSON field names, so their spelling must match what the
        // remote API expects.
        Map<String, Object> requestBody = new HashMap<>();
        
        // Set model
        requestBody.put("model", appProperties.getAiModelName());
        
        // Set parameters
        requestBody.put("max_tokens", tokens);
        requestBody.put("temperature", temp);
        
        // Build messages
        Map<String, Object>[] messages;
        
        // A blank system message is dropped rather than sent as an empty entry, so the array has
        // one or two elements and the user message is always last.
        if (systemMessage != null && !systemMessage.trim().isEmpty()) {
            // Include system message
            messages = new Map[] {
                Map.of("role", "system", "content", systemMessage),
                Map.of("role", "user", "content", prompt)
            };
        } else {
            // User message only
            messages = new Map[] {
                Map.of("role", "user", "content", prompt)
            };
        }
        
        // Map.of rejects null values, but prompt was already checked and systemMessage is only
        // used when non-blank.
        requestBody.put("messages", messages);
        
        return requestBody;
    }
    
    /**
     * Builds the HTTP headers for the request
     */
    private HttpHeaders buildHeaders() {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        
        // Add API key if present
        if (appProperties.getAiApiKey() != null && !appProperties.getAiApiKey().trim().isEmpty()) {
            // Both headers are sent only when a key is configured; without a key the request goes
            // out with just the content type.
            headers.setBearerAuth(appProperties.getAiApiKey());
            headers.set("anthropic-version", "2023-06-01");
        }
        
        return headers;
    }
    
    /**
     * Extracts the response text from the API response
     */
    @SuppressWarnings("unchecked")
    private String extractResponseText(Map<String, Object> responseBody) {
        try {
            if (responseBody == null) {
                logger.error("Response body is null");
                return null;
            }
            
            // Handle choices/message/content format
            if (responseBody.containsKey("choices")) {
                Object choices = responseBody.get("choices");
                // Only the first choice is read; any further choices are ignored.
                if (choices instanceof List<?> choicesList && !choicesList.isEmpty() && choicesList.get(0) instanceof Map) {
                    Map<?, ?> firstChoice = (Map<?, ?>) choicesList.get(0);
                    if (firstChoice.containsKey("message")) {
                        // A "message" that is not a map throws ClassCastException here, which the
                        // catch below turns into null.
                        Map<?, ?> message = (Map<?, ?>) firstChoice.get("message");
                        if (message.containsKey("content")) {
                            // A present but null "content" throws NullPointerException on toString
                            // and also ends as null. Non-string content is returned as its
                            // toString form.
                            return message.get("content").toString();
                        }
                    }
                }
            }
            
            // Handle direct text response
            if (responseBody.containsKey("text")) {
                return responseBody.get("text").toString();
            }
            
            // Handle "response" field
            if (responseBody.containsKey("response")) {
                return responseBody.get("response").toString();
            }
            
            // Logs the whole response body, which may be large.
            logger.error("Unable to extract text from AI response: {}", responseBody);
            return null;
            
        } catch (Exception e) {
            logger.error("Error extracting response text: {}", e.getMessage(), e);
            return null;
        }
    }
    
    /**
     * Checks if the AI endpoint and model are configured
     */
    public boolean isConfigured() {
        // Mirrors the checks at the start of sendRequest, except that the API key is optional and
        // not tested.
        return appProperties.getAiEndpointUrl() != null && !appProperties.getAiEndpointUrl().trim().isEmpty() &&
               appProperties.getAiModelName() != null && !appProperties.getAiModelName().trim().isEmpty();
    }
    
    /**
     * Gets the configured model name
     */
    public String getConfiguredModel() {
        return appProperties.getAiModelName();
    }
    
    /**
     * Gets the configured endpoint URL
     */
    public String getConfiguredEndpoint() {
        return appProperties.getAiEndpointUrl();
    }
}
