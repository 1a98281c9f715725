/*
 * Answers POST /ai/chat/completions from the last user message alone and ignores the model and
 * every other request field. Unlike a real chat-completions service, its reply holds only choices
 * with index and message, with no id, model, usage or finish_reason.
 */
package io._2dots.apps.statusgrid.stubs;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * Plain stand-in for an AI chat-completions endpoint, answering in the choices[0].message.content
 * form. A description check (a prompt naming the task title "..." and description "...") is
 * answered Yes when the description shares a word of four or more letters with the title, and No
 * with the reason otherwise; any other prompt gets its figures ("Name: value" lines) back as one
 * sentence.
 */
@RestController
public class AiStub {

    private static final Pattern TITLE = Pattern.compile("title:?\\s*\"(.*?)\"", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    private static final Pattern DESCRIPTION = Pattern.compile("description:?\\s*\"(.*?)\"", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    private static final Pattern FIGURE = Pattern.compile("^([A-Za-z ]+): (\\S+)$", Pattern.MULTILINE);

    @PostMapping("/ai/chat/completions")
    public Map<String, Object> complete(@RequestBody Map<String, Object> request) {
        String prompt = "";
        for (Object message : (List<?>) request.getOrDefault("messages", List.of())) {
            if (message instanceof Map<?, ?> entry && "user".equals(entry.get("role"))) {
                prompt = String.valueOf(entry.get("content"));
            }
        }
        Matcher title = TITLE.matcher(prompt);
        Matcher description = DESCRIPTION.matcher(prompt);
        String answer = title.find() && description.find()
                ? judge(title.group(1), description.group(1).replaceAll("<[^>]*>", " "))
                : summarise(prompt);
        return Map.of("choices", List.of(Map.of("index", 0, "message", Map.of("role", "assistant", "content", answer))));
    }

    private String judge(String title, String description) {
        Set<String> titleWords = words(title);
        titleWords.retainAll(words(description));
        if (!titleWords.isEmpty()) {
            return "Yes";
        }
        return "No. The description does not speak to the title \"" + title.trim()
                + "\": none of the title's words appear in it. It should say what \"" + title.trim() + "\" involves.";
    }

    private String summarise(String prompt) {
        StringBuilder summary = new StringBuilder("Summary:");
        Matcher figure = FIGURE.matcher(prompt);
        while (figure.find()) {
            summary.append(' ').append(figure.group(1).trim().toLowerCase(Locale.ROOT)).append(' ').append(figure.group(2)).append(',');
        }
        return summary.length() > "Summary:".length() ? summary.substring(0, summary.length() - 1) + "." : "No figures were given.";
    }

    private static Set<String> words(String text) {
        Set<String> words = new HashSet<>();
        for (String word : text.toLowerCase(Locale.ROOT).split("[^a-z0-9]+")) {
            if (word.length() >= 4) {
                words.add(word);
            }
        }
        return words;
    }
}
