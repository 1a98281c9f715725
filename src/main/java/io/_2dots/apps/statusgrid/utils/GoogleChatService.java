/*
 * Posts plain-text and card messages to a Google Chat incoming webhook whose URL is read from
 * AppProperties on every call. Every text helper, including the missing-data and mention variants,
 * ends in sendMessage(String, List), which appends "<users/ID>" tokens and matching USER_MENTION
 * annotations; sendCardMessage builds its own card payload. Both send paths log and return false
 * when the URL is null or empty, when the post throws RestClientException, or when the status is
 * not 2xx. One RestTemplate instance serves all calls.
 */
package io._2dots.apps.statusgrid.utils;

import java.util.ArrayList;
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

@Service
public class GoogleChatService {

    private static final Logger logger = LoggerFactory.getLogger(GoogleChatService.class);

    @Autowired
    private AppProperties appProperties;

    /**
     * Created with default settings, so its default error handler turns 4xx and 5xx replies into
     * RestClientException subclasses that reach the catch blocks; the non-2xx else branches only
     * see other statuses.
     */
    private final RestTemplate restTemplate = new RestTemplate();

    public boolean sendMessage(String text) {
        return sendMessage(text, null);
    }

    /**
     * text must not be null: the StringBuilder constructor would throw a NullPointerException that
     * the catch does not cover. The annotations list is added to the payload only when at least
     * one mention was appended.
     */
    public boolean sendMessage(String text, List<String> mentions) {
        try {
            if (appProperties.getGoogleChatWebhookUrl() == null || appProperties.getGoogleChatWebhookUrl().isEmpty()) {
                logger.warn("Google Chat webhook URL is not configured");
                return false;
            }

            Map<String, Object> messagePayload = new HashMap<>();
            StringBuilder messageText = new StringBuilder(text);
            List<Map<String, Object>> annotations = new ArrayList<>();

            // Offsets count UTF-16 chars. Example: text "Hi" (length 2) with ids "123" and "45": "
            // <users/123>" gets startIndex 2 and length 12, then " <users/45>" gets startIndex 14
            // and length 11, leading space included.
            int startIndex = messageText.length();

            if (mentions != null && !mentions.isEmpty()) {
                for (String mentionId : mentions) {
                    messageText.append(" <users/").append(mentionId).append(">");

                    Map<String, Object> annotation = new HashMap<>();
                    annotation.put("type", "USER_MENTION");
                    Map<String, Object> userMention = new HashMap<>();
                    userMention.put("user", new HashMap<String, String>() {
                        {
                            put("name", "users/" + mentionId);
                        }
                    });
                    annotation.put("userMention", userMention);

                    // Rebuilt from the same pieces appended above, so both must change together or
                    // the annotation will cover the wrong characters.
                    int mentionLength = (" <users/" + mentionId + ">").length();
                    annotation.put("startIndex", startIndex);
                    annotation.put("length", mentionLength);

                    annotations.add(annotation);
                    startIndex += mentionLength;
                }
            }

            messagePayload.put("text", messageText.toString());
            if (!annotations.isEmpty()) {
                messagePayload.put("annotations", annotations);
            }

            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);

            HttpEntity<Map<String, Object>> entity = new HttpEntity<>(messagePayload, headers);

            ResponseEntity<String> response = restTemplate.exchange(
                    appProperties.getGoogleChatWebhookUrl(),
                    HttpMethod.POST,
                    entity,
                    String.class);

            if (response.getStatusCode().is2xxSuccessful()) {
                logger.info("Successfully sent Google Chat message");
                return true;
            } else {
                logger.error("Failed to send Google Chat message. Status code: {}", response.getStatusCode());
                logger.error("Response body: {}", response.getBody());
                return false;
            }

        } catch (RestClientException e) {
            logger.error("Error sending Google Chat message: {}", e.getMessage(), e);
            return false;
        }
    }

    /**
     * data fills the single %s, printing "null" when null; an empty id leaves the list empty,
     * which sendMessage treats as no mentions.
     */
    public boolean sendMissingDataNotification(String userGoogleId, String data) {
        String template = "Please check \u2014 the following required data is missing:\n\n%s\n\nKindly update the information as soon as possible.";

        String message = String.format(template, data);

        List<String> mentions = new ArrayList<>();
        if (userGoogleId != null && !userGoogleId.isEmpty()) {
            mentions.add(userGoogleId);
        }

        return sendMessage(message, mentions);
    }

    /**
     * Blank ids are dropped from the mentions, but the "cc Manager" wording stays in the text
     * either way.
     */
    public boolean sendMissingDataNotification(String userGoogleId, String managerGoogleId, String data) {
        String template = "Please check \u2014 the following required data is missing:\n\n%s\n\nKindly update the information as soon as possible.\n\ncc Manager";

        String message = String.format(template, data);

        List<String> mentions = new ArrayList<>();
        if (userGoogleId != null && !userGoogleId.isEmpty()) {
            mentions.add(userGoogleId);
        }
        if (managerGoogleId != null && !managerGoogleId.isEmpty()) {
            mentions.add(managerGoogleId);
        }

        return sendMessage(message, mentions);
    }

    public boolean sendMissingDataNotification(String userGoogleId, String managerGoogleId, String adminGoogleId, String data) {
        String template = "Please check \u2014 the following required data is missing:\n\n%s\n\nKindly update the information as soon as possible.\n\ncc Manager, Admin";

        String message = String.format(template, data);

        List<String> mentions = new ArrayList<>();
        if (userGoogleId != null && !userGoogleId.isEmpty()) {
            mentions.add(userGoogleId);
        }
        if (managerGoogleId != null && !managerGoogleId.isEmpty()) {
            mentions.add(managerGoogleId);
        }
        if (adminGoogleId != null && !adminGoogleId.isEmpty()) {
            mentions.add(adminGoogleId);
        }

        return sendMessage(message, mentions);
    }

    /**
     * Replaces each key literally, not as a regex, in the map's iteration order, so a value
     * containing a later key is replaced again. The result of sendMessage is discarded and the
     * substituted text is returned whether or not the post succeeded.
     */
    public String generateNotificationWithTemplate(String template, Map<String, String> placeholders, List<String> mentions) {
        String message = template;

        if (placeholders != null) {
            for (Map.Entry<String, String> entry : placeholders.entrySet()) {
                message = message.replace(entry.getKey(), entry.getValue());
            }
        }

        sendMessage(message, null);
        return message;
    }

    /**
     * userId gets none of the null or empty checks the missing-data helpers apply, so it is always
     * appended as a mention token.
     */
    public boolean sendMessageWithMention(String text, String userId) {
        List<String> mentions = new ArrayList<>();
        mentions.add(userId);
        return sendMessage(text, mentions);
    }

    public boolean sendMessageWithMultipleMentions(String text, List<String> userIds) {
        return sendMessage(text, userIds);
    }

    /**
     * Payload is
     * {cards:[{header:{title,subtitle},sections:[{widgets:[{textParagraph:{text}}]}]}]}. Map.of
     * rejects null, so a null text throws NullPointerException outside the RestClientException
     * catch; null title or subtitle go into the HashMap.
     */
    public boolean sendCardMessage(String title, String subtitle, String text) {
        try {
            if (appProperties.getGoogleChatWebhookUrl() == null || appProperties.getGoogleChatWebhookUrl().isEmpty()) {
                logger.warn("Google Chat webhook URL is not configured");
                return false;
            }

            Map<String, Object> card = new HashMap<>();
            Map<String, Object> header = new HashMap<>();
            header.put("title", title);
            header.put("subtitle", subtitle);

            Map<String, Object> section = new HashMap<>();
            section.put("widgets", List.of(
                    Map.of("textParagraph", Map.of("text", text))
            ));

            card.put("header", header);
            card.put("sections", List.of(section));

            Map<String, Object> message = new HashMap<>();
            message.put("cards", List.of(card));

            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);

            HttpEntity<Map<String, Object>> entity = new HttpEntity<>(message, headers);

            ResponseEntity<String> response = restTemplate.exchange(
                    appProperties.getGoogleChatWebhookUrl(),
                    HttpMethod.POST,
                    entity,
                    String.class);

            if (response.getStatusCode().is2xxSuccessful()) {
                logger.info("Successfully sent Google Chat card message");
                return true;
            } else {
                logger.error("Failed to send Google Chat card message: {}", response.getStatusCode());
                return false;
            }

        } catch (RestClientException e) {
            logger.error("Error sending Google Chat card message: {}", e.getMessage(), e);
            return false;
        }
    }

    /**
     * Uses the same null-or-empty URL test that guards both send methods.
     */
    public boolean isConfigured() {
        return appProperties.getGoogleChatWebhookUrl() != null && !appProperties.getGoogleChatWebhookUrl().isEmpty();
    }
}
