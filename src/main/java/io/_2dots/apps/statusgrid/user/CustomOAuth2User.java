/*
 * Wraps the local User and the provider's attributes into the principal that Spring Security keeps
 * after OAuth2 sign-in. BaseServiceController reads the User back out of it, and getName uses the
 * email, so the email is the principal's name.
 */
package io._2dots.apps.statusgrid.user;

import io._2dots.apps.statusgrid.db.user.User;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.oauth2.core.user.OAuth2User;

/**
 * The signed-in principal: the provider's attributes and the local User, whose roles (a
 * comma-separated string such as ROLE_ADMIN) are its authorities.
 */
public class CustomOAuth2User implements OAuth2User {

    private final User user;
    private final Map<String, Object> attributes;

    public CustomOAuth2User(User user, Map<String, Object> attributes) {
        this.user = user;
        this.attributes = attributes;
    }

    public User getUser() {
        return user;
    }

    @Override
    public Map<String, Object> getAttributes() {
        return attributes;
    }

    /**
     * Parses the roles string on each call, for example "ROLE_MANAGER, ROLE_USER," split at commas
     * gives ROLE_MANAGER and " ROLE_USER" (split drops the trailing empty piece), trimmed to two
     * authorities. Null roles give none, so such a user is signed in but fails every role check.
     */
    @Override
    public Collection<? extends GrantedAuthority> getAuthorities() {
        if (user.getRoles() == null) {
            return List.of();
        }
        return Arrays.stream(user.getRoles().split(","))
                .map(String::trim)
                .filter(role -> !role.isEmpty())
                .map(SimpleGrantedAuthority::new)
                .toList();
    }

    @Override
    public String getName() {
        return user.getEmail();
    }
}
