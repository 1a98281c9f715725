/*
 * Keeps jobs only in memory, on a two-thread scheduled executor. schedule parses the timestamp in
 * the job's zone, stores the job and arms its timer. fire makes the call with no body, logs the
 * outcome and drops the job, so later pause, resume or stop calls get 404. A trigger time already
 * past fires at once, because arm clamps the delay to zero.
 */
package io._2dots.apps.statusgrid.stubs;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RestController;

/**
 * Stand-in for the scheduler service: keeps each job in memory and calls its webhook_url with its
 * request_type at trigger_timestamp (yyyy-MM-dd HH:mm:ss in the job's timezone, IST being
 * India's).
 */
@RestController
public class SchedulerStub {

    private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** The body of /api/schedule. */
    public record JobRequest(@JsonProperty("webhook_url") String webhookUrl,
            @JsonProperty("trigger_timestamp") String triggerTimestamp,
            @JsonProperty("request_type") String requestType,
            @JsonProperty("timezone") String timezone) {
    }

    private static final class Job {
        final String uuid;
        final JobRequest request;
        final ZonedDateTime trigger;
        ScheduledFuture<?> future;

        Job(String uuid, JobRequest request, ZonedDateTime trigger) {
            this.uuid = uuid;
            this.request = request;
            this.trigger = trigger;
        }
    }

    private final Map<String, Job> jobs = new ConcurrentHashMap<>();
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2);
    private final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    @Value("${stubs.scheduler.api-key}")
    private String apiKey;

    @PostMapping("/api/schedule")
    public ResponseEntity<Map<String, String>> schedule(@RequestHeader(value = "X-API-Key", required = false) String key,
            @RequestBody JobRequest request) {
        if (!apiKey.equals(key)) {
            return answer(HttpStatus.UNAUTHORIZED, null, "error", "Invalid API key");
        }
        ZonedDateTime trigger;
        try {
            trigger = LocalDateTime.parse(request.triggerTimestamp(), TIMESTAMP).atZone(zone(request.timezone()));
        } catch (Exception e) {
            return answer(HttpStatus.BAD_REQUEST, null, "error", "Invalid trigger_timestamp or timezone");
        }
        Job job = new Job(UUID.randomUUID().toString(), request, trigger);
        jobs.put(job.uuid, job);
        arm(job);
        System.out.println("[scheduler] " + job.uuid + " scheduled for " + trigger + ": " + request.requestType() + " " + request.webhookUrl());
        return answer(HttpStatus.OK, job.uuid, "scheduled", "Job scheduled for " + trigger);
    }

    @PostMapping("/api/schedule/pause/{uuid}")
    public ResponseEntity<Map<String, String>> pause(@RequestHeader(value = "X-API-Key", required = false) String key,
            @PathVariable String uuid) {
        return control(key, uuid, "paused", job -> job.future.cancel(false));
    }

    @PostMapping("/api/schedule/resume/{uuid}")
    public ResponseEntity<Map<String, String>> resume(@RequestHeader(value = "X-API-Key", required = false) String key,
            @PathVariable String uuid) {
        return control(key, uuid, "resumed", job -> {
            job.future.cancel(false);
            arm(job);
        });
    }

    @DeleteMapping("/api/schedule/stop/{uuid}")
    public ResponseEntity<Map<String, String>> stop(@RequestHeader(value = "X-API-Key", required = false) String key,
            @PathVariable String uuid) {
        return control(key, uuid, "stopped", job -> {
            job.future.cancel(false);
            jobs.remove(job.uuid);
        });
    }

    private ResponseEntity<Map<String, String>> control(String key, String uuid, String done, Consumer<Job> action) {
        if (!apiKey.equals(key)) {
            return answer(HttpStatus.UNAUTHORIZED, uuid, "error", "Invalid API key");
        }
        Job job = jobs.get(uuid);
        if (job == null) {
            return answer(HttpStatus.NOT_FOUND, uuid, "error", "Job not found");
        }
        action.accept(job);
        System.out.println("[scheduler] " + uuid + " " + done);
        return answer(HttpStatus.OK, uuid, "success", "Job " + done);
    }

    private void arm(Job job) {
        long delay = Math.max(0, Duration.between(ZonedDateTime.now(), job.trigger).toMillis());
        job.future = executor.schedule(() -> fire(job), delay, TimeUnit.MILLISECONDS);
    }

    private void fire(Job job) {
        JobRequest request = job.request;
        String method = request.requestType() == null ? "GET" : request.requestType().toUpperCase();
        try {
            HttpRequest call = HttpRequest.newBuilder(URI.create(request.webhookUrl()))
                    .timeout(Duration.ofMinutes(2))
                    .method(method, HttpRequest.BodyPublishers.noBody())
                    .build();
            HttpResponse<String> response = client.send(call, HttpResponse.BodyHandlers.ofString());
            System.out.println("[scheduler] " + job.uuid + " called " + method + " " + request.webhookUrl() + " -> "
                    + response.statusCode() + " " + response.body());
        } catch (Exception e) {
            System.out.println("[scheduler] " + job.uuid + " call to " + request.webhookUrl() + " failed: " + e);
        }
        jobs.remove(job.uuid);
    }

    private static ZoneId zone(String timezone) {
        if (timezone == null || timezone.isBlank()) {
            return ZoneId.systemDefault();
        }
        return "IST".equalsIgnoreCase(timezone) ? ZoneId.of("Asia/Kolkata") : ZoneId.of(timezone);
    }

    private static ResponseEntity<Map<String, String>> answer(HttpStatus status, String uuid, String state, String message) {
        Map<String, String> body = new HashMap<>();
        body.put("uuid", uuid);
        body.put("status", state);
        body.put("message", message);
        return ResponseEntity.status(status).body(body);
    }
}
