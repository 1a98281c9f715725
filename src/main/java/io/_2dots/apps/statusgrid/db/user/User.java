package io._2dots.apps.statusgrid.db.user;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An account of this application, matched to Plane by planeUid and to Google Chat by
 * googleChatId. The flags enabled, spam and deleted are Integer values (1 or 0).
 */
@Entity
@Table(name = "users")
@Data
@NoArgsConstructor
public class User {

    @Id
    @Column(name = "uid", length = 50, nullable = false)
    private String uid;

    /**
     * Sign-in and member sync both match accounts by email, so the email must stay unique.
     */
    @Column(name = "email", unique = true)
    private String email;

    @Column(name = "firstname")
    private String firstname;

    @Column(name = "surname")
    private String surname;

    /** Kept out of JSON: endpoints such as /api/check-user-tasks return work items with their users. */
    @JsonIgnore
    @Column(name = "password")
    private String password;

    /**
     * Comma-separated with the ROLE_ prefix included, e.g. "ROLE_MANAGER,ROLE_USER". The member
     * sync leaves an existing user's roles as they are.
     */
    @Column(name = "roles")
    private String roles;

    @Column(name = "auth_provider")
    private String authProvider;

    @Column(name = "enabled")
    private Integer enabled;

    @Column(name = "spam")
    private Integer spam;

    @Column(name = "deleted")
    private Integer deleted;

    @Column(name = "cn1_verified")
    private Boolean cn1Verified;

    /**
     * Plane's member id. Work items resolve their assignee and creator through it.
     */
    @Column(name = "plane_uid", length = 50)
    private String planeUid;

    @Column(name = "google_chat_id")
    private String googleChatId;

    /** A new account counts as present until a leave or the present mark says otherwise. */
    @Column(name = "is_present")
    private Boolean isPresent = true;

    @Column(name = "contact1")
    private String contact1;

    @Column(name = "profile_pic")
    private String profilePic;
}
