/*
 * Loads the user info through DefaultOAuth2UserService, which calls the provider's userinfo
 * endpoint. It then finds or creates the matching local user and returns a CustomOAuth2User.
 * SecurityConfig plugs it in through userInfoEndpoint.
 */
package io._2dots.apps.statusgrid.user;

import io._2dots.apps.statusgrid.db.user.User;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.oauth2.client.userinfo.DefaultOAuth2UserService;
import org.springframework.security.oauth2.client.userinfo.OAuth2UserRequest;
import org.springframework.security.oauth2.core.OAuth2AuthenticationException;
import org.springframework.security.oauth2.core.user.OAuth2User;
import org.springframework.stereotype.Service;

/**
 * Google sign-in: reads the userinfo, finds the local user by email and creates it as ROLE_USER
 * on the first sign-in.
 */
@Service
public class CustomOAuth2UserService extends DefaultOAuth2UserService {

    @Autowired
    private UserService userService;

    @Override
    public OAuth2User loadUser(OAuth2UserRequest userRequest) throws OAuth2AuthenticationException {
        OAuth2User oAuth2User = super.loadUser(userRequest);
        String email = oAuth2User.getAttribute("email");
        // orElseGet calls createUser only when no user has this email, so a later sign-in does not
        // change names or roles; given_name or family_name absent from the provider reach
        // createUser as null.
        User user = userService.findByEmail(email).orElseGet(() -> userService.createUser(email,
                oAuth2User.getAttribute("given_name"), oAuth2User.getAttribute("family_name"), "ROLE_USER"));
        return new CustomOAuth2User(user, oAuth2User.getAttributes());
    }
}
