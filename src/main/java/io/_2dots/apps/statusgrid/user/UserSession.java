/*
 * Holds a signed-in user's identity, default organisation, profile details, roles with admin
 * flags, and display preference as mutable fields. Lombok's @Data generates the accessors, and the
 * explicit toString prints only some fields.
 */
package io._2dots.apps.statusgrid.user;

import java.time.LocalDateTime;
import java.util.Set;

import lombok.Data;

import org.springframework.context.annotation.Configuration;

/**
 * For the boolean fields named isRoleAdmin and isRoleSuperAdmin, Lombok generates
 * isRoleAdmin()/setRoleAdmin() and isRoleSuperAdmin()/setRoleSuperAdmin(), dropping the "is"
 * prefix from the setter names.
 */
@Data
@Configuration
public class UserSession {

    private String uid;
    private String email;
    private String defaultOrgUid;
    private String defaultOrgName;
    private String profilePic;
    private String profileBgColor;
    private String fullname;
    private String contact1;
    private LocalDateTime createdAt;

    private Set<String> roles;
    private boolean isRoleAdmin;
    private boolean isRoleSuperAdmin;
    private String roleStatus;
    
    // User preferences
    private String displayPreference;
	
	/**
	 * Leaves every field null or false, so it must be filled in through the setters.
	 */
	public UserSession() {}
	
	// Convenience constructor for creating populated session
	public UserSession(String uid, String email, String defaultOrgUid, String defaultOrgName, 
	                  String profilePic, String profileBgColor, String fullname, String contact1, 
	                  LocalDateTime createdAt, Set<String> roles, boolean isRoleAdmin, 
	                  boolean isRoleSuperAdmin, String roleStatus, String displayPreference) {
	    this.uid = uid;
	    this.email = email;
	    this.defaultOrgUid = defaultOrgUid;
	    this.defaultOrgName = defaultOrgName;
	    this.profilePic = profilePic;
	    this.profileBgColor = profileBgColor;
	    this.fullname = fullname;
	    this.contact1 = contact1;
	    this.createdAt = createdAt;
	    // The caller's Set itself is stored, not a copy, so later changes to it show through
	    // getRoles().
	    this.roles = roles;
	    this.isRoleAdmin = isRoleAdmin;
	    this.isRoleSuperAdmin = isRoleSuperAdmin;
	    this.roleStatus = roleStatus;
	    this.displayPreference = displayPreference;
	}

    // Includes only identifying fields and role flags
    @Override
    public String toString() {
        // Profile details, organisation, contact number, roles, roleStatus and displayPreference
        // are left out of this text.
        return "UserSession{" +
               "uid='" + uid + '\'' +
               ", email='" + email + '\'' +
               ", fullname='" + fullname + '\'' +
               ", isRoleAdmin=" + isRoleAdmin +
               ", isRoleSuperAdmin=" + isRoleSuperAdmin +
               '}';
    }

}
