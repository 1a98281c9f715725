package io._2dots.apps.statusgrid.stubs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * Stand-in for a Google Chat incoming webhook: keeps each posted message (text with annotations,
 * or cards) in order, prints it, and gives them all back on a GET of the same path.
 */
@RestController
public class ChatStub {

    private final List<Map<String, Object>> messages = new ArrayList<>();

    @PostMapping("/chat/webhook")
    public synchronized Map<String, Object> post(@RequestBody Map<String, Object> message) {
        messages.add(message);
        System.out.println("[chat] message #" + messages.size() + ":\n"
                + (message.containsKey("text") ? message.get("text") : message.get("cards")));
        // Only a name comes back here; Google Chat returns the whole created message.
        return Map.of("name", "messages/" + messages.size());
    }

    @GetMapping("/chat/webhook")
    public synchronized List<Map<String, Object>> messages() {
        return new ArrayList<>(messages);
    }
}
