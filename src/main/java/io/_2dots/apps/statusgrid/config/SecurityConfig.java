/*
 * Sets up web security as one filter chain. It leaves the login and error pages, the OAuth2
 * callback paths and a fixed list of machine-called endpoints open, and requires a signed-in user
 * for every other request. Sign-in goes through OAuth2, with CustomOAuth2UserService turning the
 * provider's user into the local principal. @EnableMethodSecurity makes the endpoints'
 * @PreAuthorize checks apply on top of this chain. The class also supplies a BCrypt password
 * encoder bean and maps the login route straight to its template.
 */
package io._2dots.apps.statusgrid.config;

import io._2dots.apps.statusgrid.user.CustomOAuth2UserService;
import io._2dots.apps.statusgrid.utils.Routes;
import io._2dots.apps.statusgrid.utils.Templates;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.method.configuration.EnableMethodSecurity;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.web.servlet.config.annotation.ViewControllerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Google sign-in for people; the calls made by machines (Plane, the HR portal, the scheduler)
 * are open. Each admin endpoint checks its role with @PreAuthorize.
 */
@Configuration
@EnableMethodSecurity
public class SecurityConfig implements WebMvcConfigurer {

    /**
     * Order matters in this chain: the permitAll matchers must come before
     * anyRequest().authenticated(), because Spring Security applies the first rule that matches.
     * The two check paths are listed both as literals and as Routes constants because
     * ProductProjectController answers at both forms. Removing either form would send those calls
     * to the login page instead of to the controller.
     */
    @Bean
    public SecurityFilterChain securityFilterChain(HttpSecurity http, CustomOAuth2UserService userService) throws Exception {
        // defaultSuccessUrl with true always lands on the dashboard after sign-in, even when
        // another page was first requested. CSRF protection is lifted only under Routes.api, so
        // POSTs elsewhere, such as the /admin forms, need a token or get 403.
        http
                .authorizeHttpRequests(auth -> auth
                        .requestMatchers(Routes.login, Routes.error, "/oauth2/**", "/login/oauth2/**",
                                Routes.planeWebhook, Routes.portalWebhook, Routes.userPresentMark,
                                Routes.checkInProgressTasks, Routes.checkUserTasks,
                                "/api/check-missing-data-by-uid", "/api/check-overdue-item-by-uid",
                                Routes.checkMissingDataByUidForProductProject,
                                Routes.checkOverdueItemByUidForProductProject).permitAll()
                        .anyRequest().authenticated())
                .oauth2Login(oauth -> oauth
                        .loginPage(Routes.login)
                        .userInfoEndpoint(info -> info.userService(userService))
                        .defaultSuccessUrl(Routes.dashboard, true))
                .logout(logout -> logout.logoutUrl(Routes.logout).logoutSuccessUrl(Routes.login + "?logout"))
                .csrf(csrf -> csrf.ignoringRequestMatchers(Routes.api + "/**"));
        return http.build();
    }

    @Bean
    public PasswordEncoder passwordEncoder() {
        // BCrypt with the library's default cost; each encode salts afresh, so equal passwords
        // give different hashes and must be compared with matches.
        return new BCryptPasswordEncoder();
    }

    @Override
    public void addViewControllers(ViewControllerRegistry registry) {
        // A GET to the login route renders its template without any controller method.
        registry.addViewController(Routes.login).setViewName(Templates.login);
    }
}
