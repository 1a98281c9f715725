/*
 * Runs the Google authorization-code sign-in end to end against the fake token and userinfo
 * endpoints, then checks the stored user, the dashboard and sign-out.
 */
package io._2dots.apps.statusgrid;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.csrf;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import io._2dots.apps.statusgrid.db.user.User;

import org.hamcrest.Matchers;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.web.util.UriComponentsBuilder;

/** Job 1: sign in with Google, sign out. */
class SignInTest extends StatusgridTestBase {

    /**
     * Starts the login, reads the state from the redirect, and calls the callback with that state
     * and the same session, so Spring Security finds the authorization request it saved. The
     * returned session carries the signed-in user. Token and userinfo replies are registered first
     * because the callback fetches both from the fake.
     */
    private MockHttpSession signIn(String email) throws Exception {
        fake.answer("POST /oauth/token", "{\"access_token\":\"token-1\",\"token_type\":\"Bearer\",\"expires_in\":3600}");
        fake.answer("GET /oauth/userinfo", "{\"sub\":\"42\",\"email\":\"" + email + "\",\"given_name\":\"Nia\",\"family_name\":\"Bell\"}");
        MvcResult start = mvc.perform(get("/oauth2/authorization/google")).andExpect(status().is3xxRedirection()).andReturn();
        MockHttpSession session = (MockHttpSession) start.getRequest().getSession();
        // The redirect's query values are still percent-encoded, so the state is decoded before it
        // is sent back.
        String state = java.net.URLDecoder.decode(UriComponentsBuilder.fromUriString(start.getResponse().getRedirectedUrl()).build().getQueryParams().getFirst("state"),
                java.nio.charset.StandardCharsets.UTF_8);
        mvc.perform(get("/login/oauth2/code/google").param("code", "code-1").param("state", state).session(session))
                .andExpect(redirectedUrl("/dashboard"));
        return session;
    }

    @Test
    void firstSignInCreatesAPlainUserAndSignOutEndsTheSession() throws Exception {
        mvc.perform(get("/login")).andExpect(content().string(Matchers.containsString("/oauth2/authorization/google")));
        MockHttpSession session = signIn("nia@example.com");

        // With no user for this email, sign-in created one with ROLE_USER and took the first name
        // from given_name in the userinfo reply.
        User created = users.findByEmail("nia@example.com").orElseThrow();
        assertThat(created.getRoles()).isEqualTo("ROLE_USER");
        assertThat(created.getFirstname()).isEqualTo("Nia");
        assertThat(fake.sent("GET", "/oauth/userinfo").get(0).uri()).isEqualTo("/oauth/userinfo");
        mvc.perform(get("/dashboard").session(session))
                .andExpect(status().isOk())
                .andExpect(content().string(Matchers.containsString("nia@example.com")));

        mvc.perform(post("/logout").with(csrf()).session(session)).andExpect(redirectedUrl("/login?logout"));
        // After logout the session no longer authenticates, so the dashboard redirects to the
        // login page.
        mvc.perform(get("/dashboard").session(session)).andExpect(redirectedUrl("http://localhost/login"));
    }

    @Test
    void aKnownEmailSignsInAsThatUserWithItsRole() throws Exception {
        // One user before and one after shows that sign-in matched the existing row by email
        // instead of adding another; reaching /users with that session shows its admin role was
        // kept.
        user("boss@example.com", "ROLE_ADMIN");
        MockHttpSession session = signIn("boss@example.com");
        assertThat(users.findAll()).hasSize(1);
        mvc.perform(get("/users").session(session)).andExpect(status().isOk());
    }
}
