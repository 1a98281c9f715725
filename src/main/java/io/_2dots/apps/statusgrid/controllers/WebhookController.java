/*
 * Receives three kinds of inbound webhook calls and turns them into service calls, stored user
 * flags, scheduled jobs and chat messages. Issue events go to ProductProjectService according to
 * their action. A portal leave event marks a user absent. If the leave date is today, this happens
 * at once; otherwise it schedules GET callbacks to the present-status endpoint, which is also
 * defined here. That endpoint stores the flag and posts the absence message to chat. Callback URLs
 * carry the configured webhook token, and hasValidWebhookToken checks it on the way back in.
 */
package io._2dots.apps.statusgrid.controllers;

import io._2dots.apps.statusgrid.db.user.User;
import io._2dots.apps.statusgrid.db.user.UserRepository;
import io._2dots.apps.statusgrid.scheduler.SchedulerResponse;
import io._2dots.apps.statusgrid.services.ProductProjectService;
import io._2dots.apps.statusgrid.utils.AppProperties;
import io._2dots.apps.statusgrid.utils.GoogleChatService;
import io._2dots.apps.statusgrid.utils.MessageTemplates;
import io._2dots.apps.statusgrid.utils.Routes;
import io._2dots.apps.statusgrid.utils.SchedulerService;
import io._2dots.apps.statusgrid.webhook.WebhookPayload;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.HashMap;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@RestController

public class WebhookController extends BaseServiceController {

    @Autowired
    private ProductProjectService productProjectService;

    @Autowired
    private UserRepository userRepository;

    @Autowired
    private SchedulerService schedulerService;


    private static final Logger logger = LoggerFactory.getLogger(WebhookController.class);
    
    private final ConcurrentHashMap<String, AtomicInteger> requestCounts = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Long> lastRequestTime = new ConcurrentHashMap<>();
    private static final int MAX_REQUESTS_PER_MINUTE = 10;
    private static final long TIME_WINDOW_MS = 60000; // 1 minute

    /**
     * Supplies the base URL and token for callback URLs, and the manager and admin chat ids used
     * in absence messages.
     */
    @Autowired
    private AppProperties appProperties;
    @Autowired
    private GoogleChatService googleChatService;

    // ------------------------------
    // Plane webhook endpoint
    // ------------------------------
    @PostMapping(Routes.planeWebhook)
    public ResponseEntity<String> handlePlaneWebhook(@RequestBody WebhookPayload webhookPayload) {
        // Any exception thrown by a handler is caught and turned into a 500 with a generic body,
        // so callers never see the error text.
        try {
            String event = webhookPayload.getEvent();
            logger.info("Handling webhook event: " + event);

            // A null event makes the string switch throw a NullPointerException, which the catch
            // below turns into a 500.
            switch (event) {
                case "issue" -> {
                    assert webhookPayload.getData() != null;
                    String action = webhookPayload.getAction();
                    // Actions other than created and updated are ignored, but the call still
                    // returns 200.
                    if ("created".equals(action)) {
                        productProjectService.handleCreateEvent(webhookPayload);
                    } else if ("updated".equals(action)) {
                        productProjectService.handleUpdateEvent(webhookPayload);
                    }
                }
                // Unknown event types are only logged and still answered with 200, so the sender
                // does not retry them.
                default -> logger.info("Unhandled event type: {}", event);
            }

            return ResponseEntity.ok("Webhook handled: " + event);
        } catch (Exception e) {
            System.err.println("❌ Error handling webhook: " + e.getMessage());
            return ResponseEntity.status(500).body("Error processing webhook");
        }
    }


    // ------------------------------
    // Portal webhook endpoint
    // ------------------------------
    @PostMapping(Routes.portalWebhook)
    @ResponseBody
    public ResponseEntity<String> handlePortalWebhook(@RequestBody HashMap<String, Object> payload) {


        // A payload without an event field is rejected with 400 before any lookup happens.
        Object eventObj = payload.get("event");
            if (eventObj == null) {
                logger.warn("Missing event field in portal webhook payload");
                return ResponseEntity.badRequest().body("Missing event field");
            }
            String event = eventObj.toString();


            // Only the two leave events change anything; every other event falls through to the
            // 200 at the end without side effects.
            if("emergency-leave".equals(event)|| "planned-leave".equals(event)) {

                logger.info("Updating user data according to the webhook");

                Object dataObj = payload.get("data");
                // The data field must have been bound as a HashMap instance; a string, array or
                // missing value gets a 400.
                if (!(dataObj instanceof HashMap<?, ?> data)) {
                    logger.warn("Invalid data field in portal webhook payload");
                    return ResponseEntity.badRequest().body("Invalid data field");
                }

                Object emailObj = data.get("email");
                if (emailObj == null) {
                    logger.warn("Missing email field in portal webhook data");
                    return ResponseEntity.badRequest().body("Missing email field");
                }
                String userEmail = emailObj.toString();

            Object dateObj = data.get("date");
            if (dateObj == null) {
                logger.warn("Missing date field in portal webhook data");
                return ResponseEntity.badRequest().body("Missing date field");
            }
            java.sql.Date date;
            try {
                // java.sql.Date.valueOf accepts only yyyy-[m]m-[d]d text and throws
                // IllegalArgumentException on anything else, which becomes a 400 here.
                date = java.sql.Date.valueOf(dateObj.toString());
            } catch (IllegalArgumentException e) {
                logger.warn("Invalid date format in portal webhook data: {}", dateObj);
                return ResponseEntity.badRequest().body("Invalid date format");
            }

            // Uses the server's default time zone, so the today comparison below depends on where
            // the process runs.
            LocalDateTime today = LocalDateTime.now();
            // Start of the leave day plus one day minus ten minutes is 23:50 on the leave day
            // itself, when the user is reset to present.
            LocalDateTime nextDayTime = date.toLocalDate().atStartOfDay().plusDays(1).minusMinutes(10);

            // Start time of the absence when the leave is not for today: 08:00 on the leave date.
            LocalDateTime absentDateAndTime = LocalDateTime.of(date.toLocalDate(), LocalTime.of(8, 0));
            // An unknown email does nothing; the request still gets 200.
            Optional<User> mayBeUser = userRepository.findByEmail(userEmail);

            if(mayBeUser.isPresent()) {
                User user = mayBeUser.get();

                // Only a leave dated today takes this branch; any other date, past or future, goes
                // to the scheduling branch.
                if(today.toLocalDate().equals(date.toLocalDate())) {

                    // A same-day leave is applied at once, so there is no job for the absence
                    // itself, only for its reset.
                    user.setIsPresent(false);
                    userRepository.save(user);

                    // The email is URL-encoded so characters such as + and @ survive the query
                    // string; the token is added only when one is configured, matching
                    // hasValidWebhookToken.
                    String webhookUrl = appProperties.getAppBaseUrl() + "/api/present?email=" + URLEncoder.encode(userEmail, StandardCharsets.UTF_8) + "&present=true" + (
                                    appProperties.getAppWebhookToken() != null && !appProperties.getAppWebhookToken().isEmpty()
                                                    ? "&token=" + appProperties.getAppWebhookToken()
                                                    : "");
                    // The job calls userPresentMark with present=true at 23:50 on the leave day.
                    SchedulerResponse schedulerResponse = schedulerService.scheduleOneTimeJob(webhookUrl, nextDayTime, "GET", "Reset present status", "{}", "{}", "IST");
                    logger.info(schedulerResponse.toString());

                    String googleChatId = user.getGoogleChatId();

                    // Fills the template's three placeholders with chat mention markup of the form
                    // <users/id>.
                    String messageWithMentions = MessageTemplates.ABSENT_USER_STATUS
                            .replace("<managerMention>", "<users/" + appProperties.getGoogleManagerChatId() + ">")
                            .replace("<userMention>", "<users/" + googleChatId + ">")
                            .replace("<adminMention>", "<users/" + appProperties.getGoogleAdminChatId() + ">");

                    // The message is sent only when the user has a chat id.
                    if (googleChatId != null && !googleChatId.isEmpty()) {
                        googleChatService.sendMessage(messageWithMentions);
                    }

                } else {
                    // Same callback URL with present=false; when it fires, userPresentMark stores
                    // the absence and sends the chat message itself.
                    String webhookUrl = appProperties.getAppBaseUrl() + "/api/present?email=" + URLEncoder.encode(userEmail, StandardCharsets.UTF_8) + "&present=false" + (
                                    appProperties.getAppWebhookToken() != null && !appProperties.getAppWebhookToken().isEmpty()
                                                    ? "&token=" + appProperties.getAppWebhookToken()
                                                    : "");
                    // Marks the user absent at 08:00 on the leave date.
                    SchedulerResponse schedulerResponse = schedulerService.scheduleOneTimeJob(webhookUrl, absentDateAndTime, "GET", "For upcoming day", "{}", "{}", "IST");
                    logger.info(schedulerResponse.toString());
                    // The leave day ends like a same-day leave: present again shortly before midnight.
                    schedulerResponse = schedulerService.scheduleOneTimeJob(webhookUrl.replace("&present=false", "&present=true"), nextDayTime, "GET", "Reset present status", "{}", "{}", "IST");
                    logger.info(schedulerResponse.toString());
                }

            }






                return ResponseEntity.ok("Webhook processed successfully");
            }

            // Non-leave events are acknowledged with the same body as processed ones.
            return ResponseEntity.ok("Webhook processed successfully");
        }






    // ------------------------------
    // User present status update endpoint
    // ------------------------------
    @GetMapping(Routes.userPresentMark)
    public ResponseEntity<String> userPresentMark(@RequestParam String email, @RequestParam boolean present) {

            // The token is checked before any lookup; a mismatch returns 401 and changes nothing.
            if (!hasValidWebhookToken()) {
                logger.warn("Rejected present status update for user: {} due to invalid token", email);
                return ResponseEntity.status(401).body("Unauthorized");
            }

            // Once past the token check, every outcome, including an unknown email or an
            // exception, returns 200 "Request processed".
            try {

                Optional<User> mayBeUser = userRepository.findByEmail(email);

                if(mayBeUser.isPresent()) {
                    User user = mayBeUser.get();
                    user.setIsPresent(present);
                    userRepository.save(user);

                    String googleChatId = user.getGoogleChatId();
                    // Only a switch to absent produces a chat message, and only for users with a
                    // chat id; a reset to present is silent.
                    if (!present && googleChatId != null && !googleChatId.isEmpty()) {
                        String messageWithMentions = MessageTemplates.ABSENT_USER_STATUS
                                .replace("<managerMention>", "<users/" + appProperties.getGoogleManagerChatId() + ">")
                                .replace("<userMention>", "<users/" + googleChatId + ">")
                                .replace("<adminMention>", "<users/" + appProperties.getGoogleAdminChatId() + ">");

                        googleChatService.sendMessage(messageWithMentions);
                    }

                    logger.info("Present status updated for user: {}", email);
                } else {
                    logger.warn("Attempt to update present status for non-existent user: {} from IP: {}", email);
                }

                return ResponseEntity.ok("Request processed");

            } catch (Exception e) {
                logger.error("Error processing present status update for email: {} from IP: {}", email, e);
                return ResponseEntity.ok("Request processed");
            }
        }

    /**
     * Reads the token from the current request's parameters, so it works only while a servlet
     * request is bound to the thread. With no token configured, every request passes. Outside a
     * servlet request, the check fails. MessageDigest.isEqual compares the full byte arrays rather
     * than returning at the first differing byte.
     */
    private boolean hasValidWebhookToken() {
        String expected = appProperties.getAppWebhookToken();
        if (expected == null || expected.isEmpty()) {
            return true;
        }
        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        if (!(attributes instanceof ServletRequestAttributes servletAttributes)) {
            return false;
        }
        String provided = servletAttributes.getRequest().getParameter("token");
        return provided != null && MessageDigest.isEqual(
                expected.getBytes(StandardCharsets.UTF_8),
                provided.getBytes(StandardCharsets.UTF_8));
    }


}
