/*
 * Gives a one-use code for whoever is typed into the form and swaps it for a bearer token that
 * userinfo accepts; codes and tokens live in memory only.
 */
package io._2dots.apps.statusgrid.stubs;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.util.HtmlUtils;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Plain stand-in for Google sign-in (OAuth2 authorization code): an authorize page where you type
 * the email and first and last name to sign in as, the token endpoint and the userinfo endpoint.
 */
@RestController
public class SignInStub {

    private final Map<String, Map<String, Object>> codes = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> tokens = new ConcurrentHashMap<>();

    @Value("${stubs.signin.client-id}")
    private String clientId;

    @Value("${stubs.signin.client-secret}")
    private String clientSecret;

    @GetMapping(value = "/oauth/authorize", produces = MediaType.TEXT_HTML_VALUE)
    public ResponseEntity<String> authorizePage(@RequestParam("client_id") String client,
            @RequestParam("redirect_uri") String redirectUri, @RequestParam(defaultValue = "") String state) {
        if (!clientId.equals(client)) {
            return ResponseEntity.badRequest().body("Unknown client");
        }
        String page = """
                <!DOCTYPE html><html><head><meta charset="UTF-8"><title>Sign in (stand-in)</title></head><body>
                <h1>Sign in (local stand-in for Google)</h1>
                <form method="post" action="/oauth/authorize">
                <input type="hidden" name="redirect_uri" value="%s"><input type="hidden" name="state" value="%s">
                <p><label>Email <input type="email" name="email" required></label></p>
                <p><label>First name <input type="text" name="given_name"></label></p>
                <p><label>Last name <input type="text" name="family_name"></label></p>
                <button type="submit">Sign in</button></form></body></html>
                """.formatted(HtmlUtils.htmlEscape(redirectUri), HtmlUtils.htmlEscape(state));
        return ResponseEntity.ok(page);
    }

    @PostMapping("/oauth/authorize")
    public ResponseEntity<Void> authorize(@RequestParam("redirect_uri") String redirectUri, @RequestParam(defaultValue = "") String state,
            @RequestParam String email, @RequestParam(name = "given_name", defaultValue = "") String givenName,
            @RequestParam(name = "family_name", defaultValue = "") String familyName) {
        String code = UUID.randomUUID().toString();
        // Unlike Google, whose sub is an account id not derived from the address, sub here is a
        // name-based UUID of the lowercased email, so one address always maps to one user.
        codes.put(code, Map.of("sub", UUID.nameUUIDFromBytes(email.toLowerCase().getBytes(StandardCharsets.UTF_8)).toString(),
                "email", email, "given_name", givenName, "family_name", familyName, "redirect_uri", redirectUri));
        String location = UriComponentsBuilder.fromUriString(redirectUri).queryParam("code", code).queryParam("state", state)
                .encode().build().toUriString();
        return ResponseEntity.status(HttpStatus.FOUND).header("Location", location).build();
    }

    @PostMapping("/oauth/token")
    public ResponseEntity<Map<String, Object>> token(@RequestHeader(value = "Authorization", defaultValue = "") String authorization,
            @RequestParam String code, @RequestParam("redirect_uri") String redirectUri) {
        String expected = "Basic " + Base64.getEncoder().encodeToString((clientId + ":" + clientSecret).getBytes(StandardCharsets.UTF_8));
        Map<String, Object> user = codes.remove(code);
        // Only HTTP Basic client credentials are accepted and grant_type is not read, whereas
        // Google also takes the credentials in the body and requires grant_type.
        if (!expected.equals(authorization) || user == null || !redirectUri.equals(user.get("redirect_uri"))) {
            return ResponseEntity.badRequest().body(Map.of("error", "invalid_grant"));
        }
        String accessToken = UUID.randomUUID().toString();
        // Tokens are never removed, so they keep working past the stated expires_in, unlike
        // Google's.
        tokens.put(accessToken, user);
        return ResponseEntity.ok(Map.of("access_token", accessToken, "token_type", "Bearer", "expires_in", 3600, "scope", "profile email"));
    }

    @GetMapping("/oauth/userinfo")
    public ResponseEntity<Map<String, Object>> userinfo(@RequestHeader(value = "Authorization", defaultValue = "") String authorization) {
        Map<String, Object> user = tokens.get(authorization.replaceFirst("^Bearer ", ""));
        if (user == null) {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(Map.of("error", "invalid_token"));
        }
        return ResponseEntity.ok(Map.of("sub", user.get("sub"), "email", user.get("email"),
                "given_name", user.get("given_name"), "family_name", user.get("family_name")));
    }
}
