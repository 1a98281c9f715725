/*
 * Answers from prompts.json, which is read once at start, so edits to it need a restart. A missing
 * or non-text entry for the app and feature gives 404.
 */
package io._2dots.apps.statusgrid.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.ClassPathResource;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Stand-in for the prompt app: answers ?app=&feature=&SessionKey= with {"prompt": ...} from
 * prompts.json, and refuses a wrong session key.
 */
@RestController
public class PromptStub {

    private final JsonNode prompts;

    @Value("${stubs.prompt.session-key}")
    private String sessionKey;

    public PromptStub() throws IOException {
        try (InputStream in = new ClassPathResource("prompts.json").getInputStream()) {
            prompts = new ObjectMapper().readTree(in);
        }
    }

    @GetMapping("/prompts")
    public ResponseEntity<Map<String, String>> prompt(@RequestParam String app, @RequestParam String feature,
            @RequestParam(name = "SessionKey", required = false) String key) {
        if (!sessionKey.equals(key)) {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(Map.of("error", "Invalid session key"));
        }
        JsonNode prompt = prompts.path(app).path(feature);
        if (!prompt.isTextual()) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(Map.of("error", "No prompt for " + app + "/" + feature));
        }
        return ResponseEntity.ok(Map.of("prompt", prompt.asText()));
    }
}
