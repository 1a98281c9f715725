package io._2dots.apps.statusgrid.controllers;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io._2dots.apps.statusgrid.db.user.User;
import io._2dots.apps.statusgrid.user.CustomOAuth2User;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.ui.Model;

/**
 * Shared helpers of the controllers and of ProductProjectService: JSON conversion, redirects and
 * the model attributes every page needs.
 */
public abstract class BaseServiceController {

    /**
     * A plain ObjectMapper built here, so settings made on Spring's own mapper do not apply to
     * fromJson and toJson.
     */
    protected final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * The "redirect:" prefix makes Spring MVC send a redirect instead of rendering a view.
     */
    protected String redirect(String path) {
        return "redirect:" + path;
    }

    /**
     * Puts the signed-in user under "user" for the pages' common header.
     */
    protected void addCommonAttributes(Model model) {
        // With no CustomOAuth2User signed in, "user" is not set at all, so templates must allow it
        // to be absent.
        User currentUser = getCurrentUser(SecurityContextHolder.getContext().getAuthentication());
        if (currentUser != null) {
            model.addAttribute("user", currentUser);
        }
    }

    // Helper method to get current user from authentication
    protected User getCurrentUser(Authentication authentication) {
        // Returns null for a missing authentication or any principal type other than
        // CustomOAuth2User. Every endpoint treats null as unauthenticated.
        if (authentication != null && authentication.getPrincipal() instanceof CustomOAuth2User) {
            CustomOAuth2User oAuth2User = (CustomOAuth2User) authentication.getPrincipal();
            return oAuth2User.getUser();
        }
        return null;
    }

    /**
     * Malformed JSON or a type mismatch throws JsonProcessingException, which the caller must
     * handle.
     */
    protected <T> T fromJson(String json, Class<T> type) throws JsonProcessingException {
        return objectMapper.readValue(json, type);
    }

    protected String toJson(Object value) throws JsonProcessingException {
        return objectMapper.writeValueAsString(value);
    }
}
