/*
 * Wraps the user repository for creating, finding, counting and changing users, where "active"
 * means deleted == 0. Methods that change an existing user share one pattern: look up by uid,
 * change fields, save, then return true, or false when no user matches. The two list queries catch
 * any exception and return an empty list, while the other methods let repository exceptions reach
 * the caller. Display preferences are not stored: the getter returns "system" and the setter does
 * nothing.
 */
package io._2dots.apps.statusgrid.user;

import io._2dots.apps.statusgrid.db.user.User;
import io._2dots.apps.statusgrid.db.user.UserRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;

/**
 * Service for user management and database operations
 */
@Service
public class UserService {
    
    private static final Logger logger = LoggerFactory.getLogger(UserService.class);
    
    @Autowired
    private UserRepository userRepository;
    
    @Autowired
    private PasswordEncoder passwordEncoder;
    
    /**
     * Get user display preference
     */
    public String getUserDisplayPreference(String userUid) {
        // Preferences are not stored; always "system"
        return "system";
    }
    
    /**
     * Create a new user
     */
    public User createUser(String email, String firstname, String surname, String role) {
        // The uid is a fresh random UUID and role defaults to "USER" when null; enabled=1, spam=0
        // and deleted=0 make the new user active at once. existsByEmail is the separate check for
        // an email already in use.
        User user = new User();
        user.setUid(UUID.randomUUID().toString());
        user.setEmail(email);
        user.setFirstname(firstname);
        user.setSurname(surname);
        user.setRoles(role != null ? role : "USER");
        // The random plain text is encoded and then discarded, so nobody knows this password until
        // updatePassword sets a new one.
        user.setPassword(passwordEncoder.encode(UUID.randomUUID().toString())); // Random password
        user.setEnabled(1);
        user.setSpam(0);
        user.setDeleted(0);
        user.setCn1Verified(false);
        
        return userRepository.save(user);
    }
    
    /**
     * Find user by email
     */
    public Optional<User> findByEmail(String email) {
        return userRepository.findByEmail(email);
    }
    
    /**
     * Find user by UID
     */
    public Optional<User> findByUid(String uid) {
        return userRepository.findByUid(uid);
    }
    
    /**
     * Get all active users
     */
    public List<User> findAllActiveUsers() {
        try {
            // Only the deleted flag is filtered, so disabled users (enabled=0, deleted=0) are
            // still returned here.
            List<User> users = userRepository.findByDeleted(0);
            logger.debug("Successfully loaded {} active users", users.size());
            return users;
        } catch (Exception e) {
            logger.error("Error loading active users: {}", e.getMessage(), e);
            // A failed query gives an empty list, which callers cannot tell apart from having no
            // active users.
            return new ArrayList<>();
        }
    }
    
    /**
     * Get users by role
     */
    public List<User> findByRole(String role) {
        try {
            List<User> users = userRepository.findByRolesAndDeleted(role, 0);
            logger.debug("Successfully loaded {} users with role: {}", users.size(), role);
            return users;
        } catch (Exception e) {
            logger.error("Error loading users by role {}: {}", role, e.getMessage(), e);
            return new ArrayList<>();
        }
    }
    
    /**
     * Update user
     */
    public User updateUser(User user) {
        // The entity is saved as given; its password is not encoded here, since only createUser
        // and updatePassword pass passwords through the encoder.
        return userRepository.save(user);
    }
    
    /**
     * Soft delete user
     */
    public void deleteUser(String userUid) {
        // A soft delete keeps the row, so findByUid still finds it. If enableUser is called
        // afterwards, enabled becomes 1 but deleted stays 1, and the user is still left out of the
        // active lists and counts. An unknown uid is silently ignored.
        Optional<User> userOptional = userRepository.findByUid(userUid);
        if (userOptional.isPresent()) {
            User user = userOptional.get();
            user.setDeleted(1);
            user.setEnabled(0);
            userRepository.save(user);
        }
    }
    
    /**
     * Enable/activate user
     */
    public boolean enableUser(String userUid) {
        // Only enabled changes; the deleted flag is left untouched.
        Optional<User> userOptional = userRepository.findByUid(userUid);
        if (userOptional.isPresent()) {
            User user = userOptional.get();
            user.setEnabled(1);
            userRepository.save(user);
            return true;
        }
        return false;
    }
    
    /**
     * Disable/deactivate user
     */
    public boolean disableUser(String userUid) {
        Optional<User> userOptional = userRepository.findByUid(userUid);
        if (userOptional.isPresent()) {
            User user = userOptional.get();
            user.setEnabled(0);
            userRepository.save(user);
            return true;
        }
        return false;
    }
    
    /**
     * Update user role
     */
    public boolean updateUserRole(String userUid, String role) {
        Optional<User> userOptional = userRepository.findByUid(userUid);
        if (userOptional.isPresent()) {
            User user = userOptional.get();
            // The role is stored verbatim, even null, unlike createUser, which replaces a null
            // role with "USER".
            user.setRoles(role);
            userRepository.save(user);
            return true;
        }
        return false;
    }
    
    /**
     * Update user password
     */
    public boolean updatePassword(String userUid, String newPassword) {
        Optional<User> userOptional = userRepository.findByUid(userUid);
        if (userOptional.isPresent()) {
            User user = userOptional.get();
            user.setPassword(passwordEncoder.encode(newPassword));
            userRepository.save(user);
            return true;
        }
        return false;
    }
    
    /**
     * Update user profile (firstname, surname, contact info, profile picture)
     */
    public boolean updateProfile(String userUid, String firstname, String surname, String contact1, String profilePic) {
        Optional<User> userOptional = userRepository.findByUid(userUid);
        if (userOptional.isPresent()) {
            // Null arguments leave a field unchanged, while an empty string overwrites it; for
            // example, firstname="" with surname=null clears the first name and keeps the surname.
            User user = userOptional.get();
            
            // Update profile fields if provided
            if (firstname != null) user.setFirstname(firstname);
            if (surname != null) user.setSurname(surname);
            if (contact1 != null) user.setContact1(contact1);
            if (profilePic != null) user.setProfilePic(profilePic);
            
            userRepository.save(user);
            return true;
        }
        return false;
    }
    
    /**
     * Get user statistics
     */
    public long countActiveUsers() {
        // As with findAllActiveUsers, disabled but undeleted users are included in this count.
        return userRepository.countByDeleted(0);
    }
    
    /**
     * Get user count by role
     */
    public long countByRole(String role) {
        return userRepository.countByRolesAndDeleted(role, 0);
    }
    
    /**
     * Check if user exists by email
     */
    public boolean existsByEmail(String email) {
        return userRepository.existsByEmail(email);
    }

    /**
     * No value is kept, so getUserDisplayPreference returns "system" whatever is passed here.
     */
    public void setUserDisplayPreference(String userUid, String preference) {
        // Preferences are not stored; nothing to do
    }
}
