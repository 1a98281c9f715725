/*
 * Builds job requests for a remote scheduler HTTP API and sends them through one shared
 * RestTemplate. Most failures come back as a SchedulerResponse with status "error" and a null uuid
 * instead of being thrown. The convenience methods (LocalDateTime, daily, weekly, POST and GET
 * webhook) format times with the shared formatter and pass everything to the two core builders.
 * Those builders fill a SchedulerJobRequest or RecurringJobRequest and hand it to
 * sendSchedulerRequest. Pause, resume and stop build their own per-job requests. Every outbound
 * path reads the key and base URL from AppProperties on each call and sends nothing while the key
 * is blank.
 */
package io._2dots.apps.statusgrid.utils;

import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.fasterxml.jackson.databind.ObjectMapper;

import io._2dots.apps.statusgrid.scheduler.RecurringJobRequest;
import io._2dots.apps.statusgrid.scheduler.SchedulerJobRequest;
import io._2dots.apps.statusgrid.scheduler.SchedulerResponse;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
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
public class SchedulerService {
    private static final Logger logger = LoggerFactory.getLogger(SchedulerService.class);

    /**
     * Spring injects this after the constructor has run, so the constructor must not use it; the
     * methods read it afresh on every call.
     */
    @Autowired
    private AppProperties appProperties;

    /**
     * A default RestTemplate built once and shared by all outbound calls. Its default error
     * handler throws RestClientException subclasses on 4xx and 5xx replies, which the catch blocks
     * below turn into error responses.
     */
    private final RestTemplate restTemplate;

    public SchedulerService() {
        this.restTemplate = new RestTemplate();
    }


    /**
     * Public so callers can produce matching timestamps. The output is year-month-day with a
     * 24-hour time and seconds, and no zone or offset, so the zone travels separately in the
     * timezone field. DateTimeFormatter is immutable and can be shared across threads.
     */
    public final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Copies the arguments one to one into a SchedulerJobRequest and posts it to /api/schedule. A
     * null timezone becomes IST; all other values, nulls included, pass through unchecked. Any
     * exception raised while building is logged and returned as an error response.
     */
    public SchedulerResponse scheduleOneTimeJob(
            String webhookUrl,
            String triggerTimestamp,
            String requestType,
            String name,
            String payload,
            String headers,
            String timezone
    ) {
        try {
            SchedulerJobRequest request = new SchedulerJobRequest();
            request.setWebhookUrl(webhookUrl);
            request.setTriggerTimestamp(triggerTimestamp);
            request.setRequestType(requestType);
            request.setName(name);
            request.setPayload(payload);
            request.setHeaders(headers);
            request.setTimezone(timezone != null ? timezone : "IST");

            return sendSchedulerRequest("/api/schedule", request);

        } catch (Exception e) {
            logger.error("Error scheduling one-time job: {}", e.getMessage(), e);
            return new SchedulerResponse(null, "error", "Failed to schedule job: " + e.getMessage());
        }
    }

    //timezone is by default -> IST
    //name can be null
    //payload, headers can be null in case of GET requests
    public SchedulerResponse scheduleOneTimeJob(String webhookUrl, String triggerTimestamp, String requestType) {
        return scheduleOneTimeJob(webhookUrl, triggerTimestamp, requestType, null, null, null, "IST");
    }

    /**
     * triggerTime is formatted before the delegate's try block, so a null triggerTime throws
     * NullPointerException to the caller instead of coming back as an error response.
     */
    public SchedulerResponse scheduleOneTimeJob(String webhookUrl, LocalDateTime triggerTime, String requestType, String name, String payload, String headers, String timezone) {
        String timestampStr = triggerTime.format(formatter);
        return scheduleOneTimeJob(webhookUrl, timestampStr, requestType, name,
                                payload, headers, timezone);
    }

    /**
     * Same flow as the one-time builder, but it also fills the recurrence fields and posts to
     * /api/schedule-recursive. None of pattern, interval, end date, limit, weekly days or monthly
     * months is validated here, so any check of their combination happens remotely.
     */
    public SchedulerResponse scheduleRecurringJob(
            String webhookUrl,
            String triggerTimestamp,
            String requestType,
            String name,
            String recurrencePattern,
            Integer recurrenceInterval,
            String scheduledTime,
            String recurrenceEndDate,
            Integer recurrenceLimit,
            String weeklyDays,
            String monthlyMonths,
            String payload,
            String headers,
            String timezone
    ) {
        try {
            RecurringJobRequest request = new RecurringJobRequest();
            request.setWebhookUrl(webhookUrl);
            request.setTriggerTimestamp(triggerTimestamp);
            request.setRequestType(requestType);
            request.setName(name);
            request.setPayload(payload);
            request.setHeaders(headers);
            request.setTimezone(timezone != null ? timezone : "IST");
            request.setRecurrencePattern(recurrencePattern);
            request.setRecurrenceInterval(recurrenceInterval);
            request.setScheduledTime(scheduledTime);
            request.setRecurrenceEndDate(recurrenceEndDate);
            request.setRecurrenceLimit(recurrenceLimit);
            request.setWeeklyDays(weeklyDays);
            request.setMonthlyMonths(monthlyMonths);

            return sendSchedulerRequest("/api/schedule-recursive", request);

        } catch (Exception e) {
            logger.error("Error scheduling recurring job: {}", e.getMessage(), e);
            return new SchedulerResponse(null, "error", "Failed to schedule recurring job: " + e.getMessage());
        }
    }

    /**
     * Fixed to DAILY with interval 1 and timezone IST, with no end date, limit, weekly days or
     * monthly months.
     */
    public SchedulerResponse scheduleDailyJob(
            String webhookUrl,
            String scheduledTime,
            String requestType,
            String name,
            String payload,
            String headers
    ) {
        // The first trigger is exactly 24 hours from now in IST, the zone the app sets at start;
        // the time of day comes from scheduledTime.
        LocalDateTime tomorrow = LocalDateTime.now().plusDays(1);
        // The timestamp keeps the current time of day. For example, a call at 14:05:30 yields the
        // next day's date at 14:05:30, while scheduledTime is sent as its own field.
        String triggerTimestamp = tomorrow.format(formatter);

        return scheduleRecurringJob(
                webhookUrl,
                triggerTimestamp,
                requestType,
                name,
                "DAILY",
                1,
                scheduledTime,
                null,
                null,
                null,
                null,
                payload,
                headers,
                "IST"
        );
    }

    /**
     * The first trigger is seven days from now at the current time of day. The job is WEEKLY with
     * interval 1, and weeklyDays is passed through in whatever format the caller supplies.
     */
    public SchedulerResponse scheduleWeeklyJob(
            String webhookUrl,
            String scheduledTime,
            String requestType,
            String name,
            String weeklyDays,
            String payload,
            String headers
    ) {
        LocalDateTime nextWeek = LocalDateTime.now().plusDays(7);
        String triggerTimestamp = nextWeek.format(formatter);

        return scheduleRecurringJob(
                webhookUrl,
                triggerTimestamp,
                requestType,
                name,
                "WEEKLY",
                1,
                scheduledTime,
                null,
                null,
                weeklyDays,
                null,
                payload,
                headers,
                "IST"
        );
    }

    /**
     * payloadData goes through convertMapToJson, so a null, empty or unserializable map is sent as
     * "{}". The job is fixed to POST, with no headers and timezone IST.
     */
    public SchedulerResponse schedulePostWebhook(
            String webhookUrl,
            LocalDateTime triggerTime,
            String name,
            Map<String, Object> payloadData
    ) {
        String payload = convertMapToJson(payloadData);
        String timestamp = triggerTime.format(formatter);

        return scheduleOneTimeJob(webhookUrl, timestamp, "POST", name, payload, null, "IST");
    }

    /**
     * For GET, both payload and headers are null and the zone is IST.
     */
    public SchedulerResponse scheduleGetWebhook(
            String webhookUrl,
            LocalDateTime triggerTime,
            String name
    ) {
        String timestamp = triggerTime.format(formatter);

        return scheduleOneTimeJob(webhookUrl, timestamp, "GET", name, null, null, "IST");
    }

    /**
     * Shared sender for both schedule endpoints. It checks the key, sets a JSON content type and
     * X-API-Key, appends endpoint to the configured base URL and POSTs the request object, which
     * RestTemplate serializes with its own message converters. It returns the parsed body as is,
     * which is null when the reply has no body.
     */
    private SchedulerResponse sendSchedulerRequest(String endpoint, Object request) {
        try {
            // A null or whitespace-only key stops here with an error response and no HTTP call.
            if (appProperties.getSchedulerApiProjectKey() == null ||
                    appProperties.getSchedulerApiProjectKey().trim().isEmpty()) {
                logger.error("Scheduler API key is not configured");
                return new SchedulerResponse(null, "error", "Scheduler API key not configured");
            }

            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);
            headers.set("X-API-Key", appProperties.getSchedulerApiProjectKey());

            HttpEntity<Object> entity = new HttpEntity<>(request, headers);
            // Plain concatenation adds or removes no slash, so a base URL ending in / produces a
            // double slash before the endpoint.
            String url = appProperties.getSchedulerApiUrl() + endpoint;

            logger.info("Sending scheduler request to: {}", url);
            logger.debug("Request payload: {}", request.toString());

            ObjectMapper mapper = new ObjectMapper();
            // This JSON is built only for the debug log, since the entity carries the object
            // itself. Because it runs before the exchange, a Jackson failure here aborts the send
            // and surfaces through the generic catch as "Unexpected error".
            String json = mapper.writeValueAsString(request);
            logger.debug("JSON payload: {}", json);

            ResponseEntity<SchedulerResponse> response = restTemplate.exchange(
                    url, HttpMethod.POST, entity, SchedulerResponse.class
            );

            SchedulerResponse schedulerResponse = response.getBody();

            if (schedulerResponse != null) {
                logger.info("Scheduler response: UUID={}, Status={}",
                        schedulerResponse.getUuid(), schedulerResponse.getStatus());
            }

            return schedulerResponse;

        } catch (RestClientException e) {
            // Covers connection failures and, with the default error handler, non-2xx replies.
            logger.error("Error calling scheduler API: {}", e.getMessage(), e);
            return new SchedulerResponse(null, "error", "API call failed: " + e.getMessage());
        } catch (Exception e) {
            logger.error("Unexpected error in scheduler service: {}", e.getMessage(), e);
            return new SchedulerResponse(null, "error", "Unexpected error: " + e.getMessage());
        }
    }

    /**
     * Null or empty input and any serialization failure all yield "{}", so a caller cannot tell an
     * empty map from a failed one. A new ObjectMapper is built on each call.
     */
    public String convertMapToJson(Map<String, Object> data) {
        try {
            if (data == null || data.isEmpty()) {
                return "{}";
            }

            ObjectMapper mapper = new ObjectMapper();
            return mapper.writeValueAsString(data);

        } catch (Exception e) {
            logger.error("Error converting map to JSON: {}", e.getMessage(), e);
            return "{}";
        }
    }

    /**
     * Keys and values are escaped as JSON strings. Returns null, not "{}", for null or empty input,
     * which matches the headers field being optional.
     */
    public  String createHeadersJson(Map<String, String> headers) {
        if (headers == null || headers.isEmpty()) {
            return null;
        }

        StringBuilder json = new StringBuilder("{");
        boolean first = true;
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            if (!first) json.append(",");
            // quoteAsString escapes without adding quotes, so the quotes are written here. For
            // example, key Accept with value text/plain gives {"Accept":"text/plain"}, and a value
            // a"b is written as "a\"b". Entries follow the map's iteration order, with a comma
            // before every entry except the first.
            json.append("\"").append(JsonStringEncoder.getInstance().quoteAsString(entry.getKey()))
                    .append("\":\"").append(JsonStringEncoder.getInstance().quoteAsString(entry.getValue())).append("\"");
            first = false;
        }
        json.append("}");
        return json.toString();
    }

    /**
     * POSTs with no body to /api/schedule/pause/ followed by jobUuid. It uses the same key check
     * and error mapping as sendSchedulerRequest, with log and error messages that name the job.
     */
    public SchedulerResponse pauseJob(String jobUuid) {
        try {
            if (appProperties.getSchedulerApiProjectKey() == null ||
                    appProperties.getSchedulerApiProjectKey().trim().isEmpty()) {
                logger.error("Scheduler API key is not configured");
                return new SchedulerResponse(null, "error", "Scheduler API key not configured");
            }

            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);
            headers.set("X-API-Key", appProperties.getSchedulerApiProjectKey());

            // There is no body, yet the JSON content type header is still sent.
            HttpEntity<Object> entity = new HttpEntity<>(null, headers);
            String url = appProperties.getSchedulerApiUrl() + "/api/schedule/pause/" + jobUuid;

            logger.info("Pausing job with UUID: {}", jobUuid);
            ResponseEntity<SchedulerResponse> response = restTemplate.exchange(
                    url, HttpMethod.POST, entity, SchedulerResponse.class
            );

            SchedulerResponse schedulerResponse = response.getBody();
            if (schedulerResponse != null) {
                logger.info("Pause job response: UUID={}, Status={}",
                        schedulerResponse.getUuid(), schedulerResponse.getStatus());
            }

            return schedulerResponse;

        } catch (RestClientException e) {
            logger.error("Error pausing job {}: {}", jobUuid, e.getMessage(), e);
            return new SchedulerResponse(null, "error", "Failed to pause job: " + e.getMessage());
        } catch (Exception e) {
            logger.error("Unexpected error pausing job {}: {}", jobUuid, e.getMessage(), e);
            return new SchedulerResponse(null, "error", "Unexpected error: " + e.getMessage());
        }
    }

    /**
     * Same as pauseJob except for the resume path segment and the wording of its messages.
     */
    public SchedulerResponse resumeJob(String jobUuid) {
        try {
            if (appProperties.getSchedulerApiProjectKey() == null ||
                    appProperties.getSchedulerApiProjectKey().trim().isEmpty()) {
                logger.error("Scheduler API key is not configured");
                return new SchedulerResponse(null, "error", "Scheduler API key not configured");
            }

            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);
            headers.set("X-API-Key", appProperties.getSchedulerApiProjectKey());

            HttpEntity<Object> entity = new HttpEntity<>(null, headers);
            String url = appProperties.getSchedulerApiUrl() + "/api/schedule/resume/" + jobUuid;

            logger.info("Resuming job with UUID: {}", jobUuid);
            ResponseEntity<SchedulerResponse> response = restTemplate.exchange(
                    url, HttpMethod.POST, entity, SchedulerResponse.class
            );

            SchedulerResponse schedulerResponse = response.getBody();
            if (schedulerResponse != null) {
                logger.info("Resume job response: UUID={}, Status={}",
                        schedulerResponse.getUuid(), schedulerResponse.getStatus());
            }

            return schedulerResponse;

        } catch (RestClientException e) {
            logger.error("Error resuming job {}: {}", jobUuid, e.getMessage(), e);
            return new SchedulerResponse(null, "error", "Failed to resume job: " + e.getMessage());
        } catch (Exception e) {
            logger.error("Unexpected error resuming job {}: {}", jobUuid, e.getMessage(), e);
            return new SchedulerResponse(null, "error", "Unexpected error: " + e.getMessage());
        }
    }

    /**
     * Uses HTTP DELETE instead of POST on /api/schedule/stop/ plus jobUuid; otherwise it follows
     * the same flow as pauseJob.
     */
    public SchedulerResponse stopJob(String jobUuid) {
        try {
            if (appProperties.getSchedulerApiProjectKey() == null ||
                    appProperties.getSchedulerApiProjectKey().trim().isEmpty()) {
                logger.error("Scheduler API key is not configured");
                return new SchedulerResponse(null, "error", "Scheduler API key not configured");
            }

            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);
            headers.set("X-API-Key", appProperties.getSchedulerApiProjectKey());

            HttpEntity<Object> entity = new HttpEntity<>(null, headers);
            String url = appProperties.getSchedulerApiUrl() + "/api/schedule/stop/" + jobUuid;

            logger.info("Stopping job with UUID: {}", jobUuid);
            ResponseEntity<SchedulerResponse> response = restTemplate.exchange(
                    url, HttpMethod.DELETE, entity, SchedulerResponse.class
            );

            SchedulerResponse schedulerResponse = response.getBody();
            if (schedulerResponse != null) {
                logger.info("Stop job response: UUID={}, Status={}",
                        schedulerResponse.getUuid(), schedulerResponse.getStatus());
            }

            return schedulerResponse;

        } catch (RestClientException e) {
            logger.error("Error stopping job {}: {}", jobUuid, e.getMessage(), e);
            return new SchedulerResponse(null, "error", "Failed to stop job: " + e.getMessage());
        } catch (Exception e) {
            logger.error("Unexpected error stopping job {}: {}", jobUuid, e.getMessage(), e);
            return new SchedulerResponse(null, "error", "Unexpected error: " + e.getMessage());
        }
    }
}
