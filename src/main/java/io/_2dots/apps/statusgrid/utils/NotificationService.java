package io._2dots.apps.statusgrid.utils;

import io._2dots.apps.statusgrid.db.user.User;
import io._2dots.apps.statusgrid.db.user.UserRepository;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.mail.MailException;
import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

@Service("notificationService")
public class NotificationService {
    
    private static final Logger logger = LoggerFactory.getLogger(NotificationService.class);
    
    @Autowired
    private JavaMailSender mailSender;

    @Autowired
    private UserRepository userRepository;

    @Autowired
    private AppProperties appProperties;
    
    /**
     * One RestTemplate built here is shared by all sends; it has default timeouts and error
     * handling.
     */
    private final RestTemplate restTemplate = new RestTemplate();

    /**
     * Send email notification to a specific recipient
     * 
     * @param to The email address to send the notification to
     * @param subject The email subject
     * @param body The email body content
     * @return true if email was sent successfully, false otherwise
     */
    public boolean sendEmailNotification(String to, String subject, String body) {
        return sendEmailNotification(to, subject, body, false);
    }
    
    /**
     * Send email notification with HTML content support
     * 
     * @param to The email address to send the notification to
     * @param subject The email subject
     * @param body The email body content (can be HTML if isHtml is true)
     * @param isHtml Whether the body contains HTML content
     * @return true if email was sent successfully, false otherwise
     */
    public boolean sendEmailNotification(String to, String subject, String body, boolean isHtml) {
        // Every failure path, including unchecked exceptions from the helpers, ends as false;
        // callers never see an exception.
        try {
            if (isHtml) {
                return sendHtmlEmail(to, subject, body);
            } else {
                return sendTextEmail(to, subject, body);
            }
        } catch (Exception e) {
            logger.error("Failed to send email notification to {}: {}", to, e.getMessage(), e);
            return false;
        }
    }
    
    /**
     * Send plain text email
     */
    private boolean sendTextEmail(String to, String subject, String body) {
        try {
            SimpleMailMessage message = new SimpleMailMessage();
            // Sender address always comes from configuration, never from the caller.
            message.setFrom(appProperties.getSpringMailFrom());
            message.setTo(to);
            message.setSubject(subject);
            message.setText(body);
            
            mailSender.send(message);
            logger.info("Text email sent successfully to: {}", to);
            return true;
            
        } catch (MailException e) {
            logger.error("Failed to send text email to {}: {}", to, e.getMessage(), e);
            return false;
        }
    }
    
    /**
     * Send HTML email
     */
    private boolean sendHtmlEmail(String to, String subject, String body) {
        try {
            MimeMessage mimeMessage = mailSender.createMimeMessage();
            // The multipart flag and UTF-8 are set here so HTML and non-ASCII subjects and bodies
            // are encoded.
            MimeMessageHelper helper = new MimeMessageHelper(mimeMessage, true, "UTF-8");
            
            helper.setFrom(appProperties.getSpringMailFrom());
            helper.setTo(to);
            helper.setSubject(subject);
            helper.setText(body, true); // true for HTML content
            
            mailSender.send(mimeMessage);
            logger.info("HTML email sent successfully to: {}", to);
            return true;
            
        } catch (MessagingException | MailException e) {
            logger.error("Failed to send HTML email to {}: {}", to, e.getMessage(), e);
            return false;
        }
    }
    
    /**
     * Send Google Channel webhook notification
     * 
     * @param webhookUrl The Google Channel webhook URL
     * @param message The message to send
     * @return true if webhook was sent successfully, false otherwise
     */
    public boolean sendGoogleChannelWebhook(String webhookUrl, String message) {
        return sendGoogleChannelWebhook(webhookUrl, message, null);
    }
    
    /**
     * Send Google Channel webhook notification with thread support
     * 
     * @param webhookUrl The Google Channel webhook URL
     * @param message The message to send
     * @param threadId Optional thread ID for threaded messages
     * @return true if webhook was sent successfully, false otherwise
     */
    public boolean sendGoogleChannelWebhook(String webhookUrl, String message, String threadId) {
        try {
            // Blank URL or message is rejected before any request is built, so no HTTP call is
            // made for them.
            if (webhookUrl == null || webhookUrl.trim().isEmpty()) {
                logger.error("Webhook URL is null or empty");
                return false;
            }
            
            if (message == null || message.trim().isEmpty()) {
                logger.error("Message is null or empty");
                return false;
            }
            
            // Prepare the payload
            Map<String, Object> payload = new HashMap<>();
            payload.put("text", message);
            
            // Add thread information if provided
            if (threadId != null && !threadId.trim().isEmpty()) {
                Map<String, String> thread = new HashMap<>();
                thread.put("name", threadId);
                payload.put("thread", thread);
            }
            
            // Set headers
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);
            
            // Create the request entity
            HttpEntity<Map<String, Object>> request = new HttpEntity<>(payload, headers);
            
            // Send the POST request
            ResponseEntity<String> response = restTemplate.exchange(
                webhookUrl,
                HttpMethod.POST,
                request,
                String.class
            );
            
            // RestTemplate's default error handler throws on 4xx/5xx, so most failures reach the
            // catch below instead of this else branch.
            if (response.getStatusCode().is2xxSuccessful()) {
                logger.info("Google Channel webhook sent successfully to: {}", webhookUrl);
                return true;
            } else {
                logger.error("Google Channel webhook failed with status: {} for URL: {}", 
                           response.getStatusCode(), webhookUrl);
                return false;
            }
            
        } catch (RestClientException e) {
            logger.error("Failed to send Google Channel webhook to {}: {}", webhookUrl, e.getMessage(), e);
            return false;
        } catch (Exception e) {
            logger.error("Unexpected error sending Google Channel webhook to {}: {}", webhookUrl, e.getMessage(), e);
            return false;
        }
    }
    
    /**
     * Send Google Chat notification to a specific user with rich text formatting and user mentions
     *
     * @param userUid The UID of the user to send the notification to
     * @param data The data that is missing (will be inserted into the template)
     * @return true if the notification was sent successfully, false otherwise
     */
    public boolean sendGoogleChatNotification(String userUid, String data) {
        try {
            // Get the user
            Optional<User> userOptional = userRepository.findById(userUid);
            if (!userOptional.isPresent()) {
                logger.warn("User not found with UID: {}", userUid);
                return false;
            }
            
            User user = userOptional.get();
            String userGoogleId = user.getGoogleChatId();
            
            // The single-user form needs the user's chat id; unlike the CC forms it has no one
            // else to fall back on.
            if (userGoogleId == null || userGoogleId.trim().isEmpty()) {
                logger.warn("User {} does not have Google Chat ID configured", userUid);
                return false;
            }
            
            // Send the notification with the user mention
            return sendGoogleChatWithMentions(
                "Please check — the following required data is missing:\n\n%s\n\nKindly update the information as soon as possible.",
                data,
                List.of(userGoogleId)
            );
            
        } catch (Exception e) {
            logger.error("Error sending Google Chat notification to user {}: {}", userUid, e.getMessage(), e);
            return false;
        }
    }
    
    /**
     * Send Google Chat notification to both user and CC manager with rich text formatting and user mentions
     *
     * @param userUid The UID of the user to send the notification to
     * @param managerUid The UID of the manager to CC on the notification
     * @param data The data that is missing (will be inserted into the template)
     * @return true if the notification was sent successfully, false otherwise
     */
    public boolean sendGoogleChatNotification(String userUid, String managerUid, String data) {
        try {
            // Get both user and manager
            Optional<User> userOptional = userRepository.findById(userUid);
            Optional<User> managerOptional = userRepository.findById(managerUid);
            
            if (!userOptional.isPresent()) {
                logger.warn("User not found with UID: {}", userUid);
                return false;
            }
            
            if (!managerOptional.isPresent()) {
                logger.warn("Manager not found with UID: {}", managerUid);
                return false;
            }
            
            User user = userOptional.get();
            User manager = managerOptional.get();
            
            // Get Google Chat IDs
            String userGoogleId = user.getGoogleChatId();
            String managerGoogleId = manager.getGoogleChatId();
            
            // Prepare mentions list
            List<String> mentions = new ArrayList<>();
            if (userGoogleId != null && !userGoogleId.trim().isEmpty()) {
                mentions.add(userGoogleId);
            }
            if (managerGoogleId != null && !managerGoogleId.trim().isEmpty()) {
                mentions.add(managerGoogleId);
            }
            
            if (mentions.isEmpty()) {
                logger.warn("No valid Google Chat IDs found for user {} and manager {}", userUid, managerUid);
                return false;
            }
            
            // Send the notification with user and manager mentions
            return sendGoogleChatWithMentions(
                "Please check — the following required data is missing:\n\n%s\n\nKindly update the information as soon as possible.\n\ncc Manager",
                data,
                mentions
            );
            
        } catch (Exception e) {
            logger.error("Error sending Google Chat notification to user {} and manager {}: {}", 
                        userUid, managerUid, e.getMessage(), e);
            return false;
        }
    }
    
    /**
     * Send Google Chat notification to user, manager, and admin with rich text formatting and user mentions
     *
     * @param userUid The UID of the user to send the notification to
     * @param managerUid The UID of the manager to CC on the notification
     * @param adminUid The UID of the admin to CC on the notification
     * @param data The data that is missing (will be inserted into the template)
     * @return true if the notification was sent successfully, false otherwise
     */
    public boolean sendGoogleChatNotification(String userUid, String managerUid, String adminUid, String data) {
        try {
            // Get user, manager, and admin
            Optional<User> userOptional = userRepository.findById(userUid);
            Optional<User> managerOptional = userRepository.findById(managerUid);
            Optional<User> adminOptional = userRepository.findById(adminUid);
            
            if (!userOptional.isPresent()) {
                logger.warn("User not found with UID: {}", userUid);
                return false;
            }
            
            if (!managerOptional.isPresent()) {
                logger.warn("Manager not found with UID: {}", managerUid);
                return false;
            }
            
            if (!adminOptional.isPresent()) {
                logger.warn("Admin not found with UID: {}", adminUid);
                return false;
            }
            
            User user = userOptional.get();
            User manager = managerOptional.get();
            User admin = adminOptional.get();
            
            // Get Google Chat IDs
            String userGoogleId = user.getGoogleChatId();
            String managerGoogleId = manager.getGoogleChatId();
            String adminGoogleId = admin.getGoogleChatId();
            
            // Prepare mentions list
            List<String> mentions = new ArrayList<>();
            if (userGoogleId != null && !userGoogleId.trim().isEmpty()) {
                mentions.add(userGoogleId);
            }
            if (managerGoogleId != null && !managerGoogleId.trim().isEmpty()) {
                mentions.add(managerGoogleId);
            }
            if (adminGoogleId != null && !adminGoogleId.trim().isEmpty()) {
                mentions.add(adminGoogleId);
            }
            
            if (mentions.isEmpty()) {
                logger.warn("No valid Google Chat IDs found for user {}, manager {}, and admin {}", 
                           userUid, managerUid, adminUid);
                return false;
            }
            
            // Send the notification with user, manager, and admin mentions
            return sendGoogleChatWithMentions(
                "Please check — the following required data is missing:\n\n%s\n\nKindly update the information as soon as possible.\n\ncc Manager, Admin",
                data,
                mentions
            );
            
        } catch (Exception e) {
            logger.error("Error sending Google Chat notification to user {}, manager {}, and admin {}: {}", 
                        userUid, managerUid, adminUid, e.getMessage(), e);
            return false;
        }
    }
    
    /**
     * Helper method to send Google Chat message with Rich Text formatting and user mentions
     *
     * @param template The template with %s placeholder for the data
     * @param data The data to insert into the template
     * @param mentions List of Google Chat user IDs to mention
     * @return true if the message was sent successfully, false otherwise
     */
    private boolean sendGoogleChatWithMentions(String template, String data, List<String> mentions) {
        try {
            // Checked before any formatting so a missing webhook URL never causes an HTTP call;
            // the caller just gets false.
            if (appProperties.getGoogleChatWebhookUrl() == null || appProperties.getGoogleChatWebhookUrl().trim().isEmpty()) {
                logger.warn("Google Chat webhook URL is not configured");
                return false;
            }
            
            // Template must hold exactly one %s placeholder; data is passed as an argument, so a
            // '%' inside data is copied as text, and null data becomes the word "null".
            String message = String.format(template, data);
            
            // Create the message payload with Rich Text formatting and user mentions
            Map<String, Object> messagePayload = new HashMap<>();
            
            // Build the text with user mentions
            StringBuilder messageText = new StringBuilder(message);
            List<Map<String, Object>> annotations = new ArrayList<>();
            // Mentions are appended after the formatted message, so the first annotation starts at
            // its length. For example, if message is 100 chars long, the first mention starts at
            // 100.
            int startIndex = messageText.length();
            
            // Add user mentions with proper annotations
            if (mentions != null && !mentions.isEmpty()) {
                // Order of mentions fixes the order of the annotations and their offsets; each
                // annotation's startIndex depends on all earlier mentions.
                for (String mentionId : mentions) {
                    // Add the mention to the text
                    messageText.append(" <users/").append(mentionId).append(">");
                    
                    // Create annotation for the mention
                    Map<String, Object> annotation = new HashMap<>();
                    annotation.put("type", "USER_MENTION");
                    
                    Map<String, Object> userMention = new HashMap<>();
                    // The nested user object must be named "users/<id>", the same id as in the
                    // text token, for the mention to be matched.
                    userMention.put("user", new HashMap<String, String>() {{
                        put("name", "users/" + mentionId);
                    }});
                    annotation.put("userMention", userMention);
                    
                    // Calculate the length of this specific mention
                    int mentionLength = (" <users/" + mentionId + ">").length();
                    
                    annotation.put("startIndex", startIndex);
                    annotation.put("length", mentionLength);
                    annotations.add(annotation);
                    
                    // Update start index for next mention
                    startIndex += mentionLength;
                }
            }
            
            // Set the text and annotations
            messagePayload.put("text", messageText.toString());
            
            // Add annotations if we have mentions
            if (!annotations.isEmpty()) {
                messagePayload.put("annotations", annotations);
            }
            
            // Set headers
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);
            
            // Create request entity
            HttpEntity<Map<String, Object>> entity = new HttpEntity<>(messagePayload, headers);
            
            // Send the POST request
            ResponseEntity<String> response = restTemplate.exchange(
                appProperties.getGoogleChatWebhookUrl(),
                HttpMethod.POST,
                entity,
                String.class
            );
            
            if (response.getStatusCode().is2xxSuccessful()) {
                logger.info("Successfully sent Google Chat notification");
                return true;
            } else {
                logger.error("Failed to send Google Chat notification. Status code: {}", response.getStatusCode());
                logger.error("Response body: {}", response.getBody());
                return false;
            }
            
        } catch (RestClientException e) {
            logger.error("Error sending Google Chat notification: {}", e.getMessage(), e);
            return false;
        } catch (Exception e) {
            logger.error("Unexpected error sending Google Chat notification: {}", e.getMessage(), e);
            return false;
        }
    }
}
