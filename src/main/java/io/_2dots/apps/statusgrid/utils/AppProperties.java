/*
 * Holds the external settings, each field filled by Spring from the named property when the
 * component is created; Lombok generates the getters that AIService reads for its endpoint, model
 * and key.
 */
package io._2dots.apps.statusgrid.utils;

import lombok.Data;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * A placeholder with no colon default has no fallback, so startup fails if that property is
 * missing.
 */
@Data
@Component
public class AppProperties {
    
    // Google Chat configuration
    @Value("${google.admin.chatId}")
    private String googleAdminChatId;
    
    @Value("${google.manager.chatId}")
    private String googleManagerChatId;
    
    @Value("${google.chat.webhook.url}")
    private String googleChatWebhookUrl;
    
    // Plane API configuration
    @Value("${plane.api.url}")
    private String planeApiUrl;
    
    @Value("${plane.api.key:}")
    private String planeApiKey;
    
    @Value("${plane.api.workplace.slug}")
    private String planeApiWorkplaceSlug;
    
    // Application configuration
    @Value("${app.base.url}")
    private String appBaseUrl;
    
    /**
     * The colon with nothing after it makes this optional, so it resolves to an empty string when
     * unset.
     */
    @Value("${app.webhook.token:}")
    private String appWebhookToken;
    
    // Scheduler API configuration
    @Value("${scheduler.api.url:http://localhost:8989}")
    private String schedulerApiUrl;
    
    @Value("${scheduler.api.project.key}")
    private String schedulerApiProjectKey;
    
    // AI configuration
    @Value("${ai.endpoint.url}")
    private String aiEndpointUrl;
    
    @Value("${ai.model.name}")
    private String aiModelName;
    
    /**
     * Optional: AIService adds the bearer token and version header only when this is non-blank.
     */
    @Value("${ai.api.key:}")
    private String aiApiKey;
    
    // Email configuration
    @Value("${spring.mail.from}")
    private String springMailFrom;
    
    // Prompt app configuration
    @Value("${prompt.app.base.url}")
    private String promptAppBaseUrl;
    
    @Value("${prompt.app.session.key}")
    private String promptAppSessionKey;
}
